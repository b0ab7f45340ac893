/*
 * Holds one public compile-time int constant named id.
 */
package app.ids.main;

public final class MainResIds {
    public static final int id = 2130968737;
}
