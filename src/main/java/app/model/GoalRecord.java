package app.model;

/**
 * One goal row of the focus lists: a goal from a running goal span, a time slot ("now") or a
 * priority goal.
 */
public class GoalRecord {

    public String id;
    public String title;
    public String rank;
    public String parent;
    public int sharedState;
    public int backgroundRes = 0;
    public boolean isNow = false;
    public boolean fromGoalSpan = false;
    public String goalSpanId;

    public GoalRecord(String id, String title, String rank, String parent, int sharedState) {
        this.id = id;
        this.title = title;
        this.rank = rank;
        this.parent = parent;
        this.sharedState = sharedState;
    }

    public void setBackgroundRes(int backgroundRes) {
        this.backgroundRes = backgroundRes;
    }

    public void markAsNow() {
        isNow = true;
    }

    public void markAsGoalSpan() {
        fromGoalSpan = true;
    }

    public boolean isGoalSpan() {
        return fromGoalSpan;
    }

    public boolean equals(GoalRecord other) {
        return other != null && id != null && id.equals(other.id);
    }
}
