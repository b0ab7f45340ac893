/*
 * Groups integer threshold constants; the private constructor keeps the class from being
 * instantiated.
 */
package app.feature;

/**
 * Free-use thresholds of the gated features.
 */
public final class FeatureConst {
    public static final int MIN_STARTS = 0;
    public static final int PLAN_FUTURE_THRESHOLD = 0;
    public static final int TRIAL_THRESHOLD = 5;
    public static final int trialLimit = 5;

    private FeatureConst() {
    }
}
