/*
 * Shows the Play in-app review prompt when the review-API setting is on, the prompt has not been
 * shown yet and the app has been started at least five times. showReviewIfEligible checks these
 * conditions and, when they hold, starts an asynchronous request for review info and then launches
 * the review flow. The callback receives null when the flow ends, when the request fails, or right
 * away when the app is not eligible. The shown flag is set only after a launched flow completes.
 */
package app.util;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.callback.Callback;

public class ReviewHelper {

    Activity activity;

    ReviewManager reviewManager = null;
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
     * The listeners run after this method returns. The shown flag is set once the flow completes
     * whatever the user did, because the launch task does not report whether a review was left.
     */
    private void requestReviewFlow(Callback callback) {
        DateTimeUtils.logMessage("xxx displayReviewAPI START");
        reviewManager = ReviewManagerFactory.create(activity);

        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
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

    /**
     * Returns true when a request was started, not when a review was shown; if starting it throws,
     * the error is printed and true is still returned. On the false path the callback runs
     * synchronously.
     */
    public Boolean showReviewIfEligible(Callback callback) {
        DateTimeUtils.logMessage("USE API " + preferences2);
        if (preferences2 && !preferences.isWasShownFeelingsAboutApp() && preferences.getNumberOfStarts() >= 5) {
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
