/*
 * Plain holder of public fields: two flags, a label, a timestamp, a code and four strings.
 */
package app.ui;

public class TimeRecord {
    public boolean enabled = true;
    public boolean selected = false;

    public String label;
    public long timestamp;
    public int code;

    public String first, second, third, fourth;

}
