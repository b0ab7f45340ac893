package app.feature;

/**
 * Features that the free build gates. AppController.shouldMonetize asks whether a premium feature
 * is gated: isPremium, and the start count above which the gate applies (feature).
 */
public enum FeatureFlag {
    SCHEDULED_TASKS, TASK_REVIEW, GOAL_LEVELS, CONTACTS, PHOTO, SUBTASKS, SUGGESTIONS, CSV_IMPORT, CSV_EXPORT,
    LOCATION, DRAWING, PROGRESS_REPORT, FILES, SUBTASK_LIMIT, CONVERT_ITEMS, START_MY_DAY, TIMER, SUB_SUBTASKS,
    BACKUPS, SHIFT_TASKS, BACKUP, MY_LIFE, PASSWORD, RESET, MONETIZE, DIARY_ENCRYPTION, DIARY_PASSWORD,
    INCLUDE_ASSIGN_TIME, WIDGET_LIST, WIDGET_AGENDA, WIDGET_MONTHLY, WIDGET_WEEKLY, WIDGET_DAILY;

    public final boolean isPremium = true;
    public final int feature = 0;
}
