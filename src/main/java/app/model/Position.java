/*
 * Labeled value with a sort index and two ranks, selected through pickRank.
 */
package app.model;

public class Position {
    public String label;
    public String value;
    public int sortIndex;
    public int rank = -1;
    public int altRank = -1;

    public int pickRank(boolean heightLimit) {
        return heightLimit ? altRank : rank;
    }
}
