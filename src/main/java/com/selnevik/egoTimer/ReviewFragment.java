/*
 * onCreateView builds the tab in code rather than from a layout resource: a vertical LinearLayout
 * holding two buttons made by createButton, each starting a fixed activity when tapped. Colours,
 * typeface and backgrounds are read from Settings when the buttons are made, so later changes show
 * only once the view is rebuilt.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selnevik.egoTimer.ProgressReport.ProgressOverview;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;

/**
 * The Review tab: a button for the review screen and one for the progress reports.
 */
public class ReviewFragment extends Fragment {

    /**
     * Returns the same fixed label whatever the arguments.
     */
    static String getReviewTitle(final Context oContext, final int iItem) {
        return "Review";
    }

    /**
     * message is not stored, and each call gives a fresh fragment without arguments.
     */
    public static final ReviewFragment newInstance(String message) {
        return new ReviewFragment();
    }

    private TextView createButton(String text, final Class<?> target) {
        // Read once so the touch listener gets the same normal background the button starts with.
        final int iBtnBackground = Settings.getButtonBackground();
        TextView btn = new TextView(getActivity());
        btn.setText(text);
        btn.setTextColor(Settings.getPrimaryColor());
        btn.setTypeface(ViewUtils.getRobotoMedium(getActivity()));
        // 12dp in pixels for this screen's density, used as padding on all four sides and as the
        // gap above each button.
        int pad = ViewUtils.dpToPx(getActivity(), 12);
        btn.setPadding(pad, pad, pad, pad);
        btn.setBackgroundResource(iBtnBackground);
        // The listener is given the normal and pressed backgrounds and a touch slop. Its callback
        // ignores the result object and starts target from this fragment's activity.
        btn.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onResult(final Object oResult) {
                startActivity(new Intent(getActivity(), target));
            }
        }, null, iBtnBackground, Settings.getPressedButtonBackground(), TouchFeedbackListener.defaultSlop));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad;
        btn.setLayoutParams(lp);
        return btn;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout holder = new LinearLayout(getActivity());
        holder.setOrientation(LinearLayout.VERTICAL);
        holder.addView(createButton(getReviewTitle(getActivity(), 0), Review1.class));
        holder.addView(createButton(getString(R.string.ProgressReports), ProgressOverview.class));
        return holder;
    }
}
