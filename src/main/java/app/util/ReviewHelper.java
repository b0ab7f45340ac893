package app.util;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.callback.Callback;

/**
 * Offers the in-app review only when the review API setting is on, the feelings prompt is not yet
 * marked shown, and the app has started at least 5 times.
 */
public class ReviewHelper {

    Activity activity;

    t1.b_2 reviewManager = null;
    /**
     * Read once in the constructor, so later changes to the setting are not seen by this instance.
     */
    Boolean preferences2 = false;

    AppSettings preferences;

    public ReviewHelper(Activity activity) {
        this.activity = activity;
        preferences = new AppSettings(activity);
        preferences2 = preferences.isUseReviewApi();
    }

    /**
     * Each branch of the listener calls the callback once with null. Only the inner listener marks
     * the prompt as shown.
     */
    private void requestReviewFlow(Callback callback) {
        DateTimeUtils.logMessage("xxx displayReviewAPI START");
        reviewManager = ReviewManagerFactory.create(activity);

        x1.e_2<ReviewInfo> request = reviewManager.b();
        request.a(new x1.a_2<ReviewInfo>() {
            @Override
            public void a(x1.e_2<ReviewInfo> task) {
                if (task.g()) {
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = task.e();
                    x1.e_2<Void> flow = reviewManager.a(activity, reviewInfo);
                    flow.a(new x1.a_2<Void>() {
                        @Override
                        public void a(x1.e_2<Void> task) {
                            DateTimeUtils.logMessage("xxx displayReviewAPI SUCCESS");

                            preferences.markFeelingsShown();

                            if (callback != null) {
                                callback.onResult(null);
                            }
                        }
                    });
                } else {
                    DateTimeUtils.logMessage("xxx displayReviewAPI 2: There was some problem");
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        });

    }

    public Boolean showReviewIfEligible(Callback callback) {
        DateTimeUtils.logMessage("USE API " + preferences2);
        if (preferences2 && !preferences.isWasShownFeelingsAboutApp() && preferences.getNumberOfStarts() >= 5) {
            // An exception here is only printed. The method still returns true, and the callback
            // is not called on this path.
            try {
                requestReviewFlow(callback);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }

        if (callback != null) {
            callback.onResult(null);
        }

        return false;
    }

}
