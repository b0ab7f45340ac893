/*
 * Builds the planning tab, which has two buttons: one opens the goals list and the other opens
 * future planning. The future-planning button may open the freemium screen instead. onCreateView
 * only inflates the layout and creates helpers. onResume styles and wires both buttons each time
 * the tab is shown, so it depends on the container kept from onCreateView.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selnevik.egoTimer.PlanFuture.PlanFuture;
import com.selnevik.egoTimerPlus.R;

import app.callback.Callback;
import app.feature.FeatureConst;
import app.feature.FeatureFlag;
import app.ui.TouchFeedbackListener;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import java.util.Locale;

public class PlanFragment extends Fragment {

    LayoutInflater inflater;
    AppController goalStore;
    EgoTimerDatabase db;
    public AppSettings settings;
    public String nowTimestamp;
    ViewGroup container;

    static String getPlanTitle(final Context oContext, final int iItem) {
        String strRet = oContext.getString(R.string.Plan);
        return strRet;
    }

    public static final PlanFragment newInstance(String message) {
        PlanFragment f = new PlanFragment();
        return f;
    }

    /**
     * Styles the goals button with theme colours and uppercase text. It uses the theme background
     * at rest and the main background while pressed.
     */
    private void setupGoalsButton() {
        View llgoals = container.findViewById(R.id.btnGoals);
        TextView txtGoals = (TextView) container.findViewById(R.id.txtGoals);
        txtGoals.setTextColor(Settings.getPrimaryColor());
        txtGoals.setText(getString(R.string.Goals).toUpperCase(Locale.getDefault()));

        final int iBtnGoalsBackground = Settings.getThemeBackground();
        final int iBtnGoalsPressedBackground = Settings.getMainBackgroundRes();
        llgoals.setBackgroundResource(iBtnGoalsBackground);
        llgoals.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onResult(final Object oResult) {
                openGoals();
            }
        }
                , null
                , iBtnGoalsBackground
                , iBtnGoalsPressedBackground
                , TouchFeedbackListener.defaultSlop
        ));
        applyTabletWidth(llgoals);
    }

    /**
     * Wires the future-planning button with pressed feedback and applies the tablet width. On
     * phones it also sets the text size to 16sp.
     */
    private void setupPlanFutureButton(final TextView txtPlan) {
        final int iBtnBackground = Settings.getButtonBackground();
        final int iBtnPressedBackground = Settings.getPressedButtonBackground();
        txtPlan.setBackgroundResource(iBtnBackground);
        txtPlan.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onResult(final Object oResult) {
                onPlanClicked();
            }
        }
                , null
                , iBtnBackground
                , iBtnPressedBackground
                , TouchFeedbackListener.defaultSlop
        ));
        applyTabletWidth(txtPlan);

        if (!settings.isTablet()) {

            txtPlan.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
    }

    /**
     * Only on tablets using the tablet layout, sets a fixed width of 400 pixels, or 600 for wide
     * layouts, and lets the height wrap.
     */
    private void applyTabletWidth(final View ll) {

        if (settings.isTablet() && DeviceUtils.isTabletLayout(getActivity())) {
            int iWidth = 400;
            if (DeviceUtils.isWideLayout(getActivity())) {
                iWidth = 600;
            }
            ll.setLayoutParams(new LinearLayout.LayoutParams(iWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

    }

    private void openGoals() {
        final Intent myIntent = new Intent(getActivity(), myGoals.class);
        Bundle bundle = new Bundle();
        bundle.putString("origin", "");
        myIntent.putExtras(bundle);
        startActivity(myIntent);
    }

    private void openPlanFuture() {
        final Intent myIntent = new Intent(getActivity(), PlanFuture.class);
        startActivity(myIntent);
    }

    /**
     * Future planning opens freely unless monetization applies and the start count is above
     * PLAN_FUTURE_THRESHOLD + 6. When both hold, it opens the freemium screen instead.
     */
    private void onPlanClicked() {

        boolean shouldMonetize = goalStore.shouldMonetize(FeatureFlag.MONETIZE);
        if (shouldMonetize && settings.getNrTimesPlanFutureStarted() > FeatureConst.PLAN_FUTURE_THRESHOLD + 6) {
            goalStore.openFreemium();
        } else {
            openPlanFuture();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        this.inflater = inflater;
        goalStore = new AppController(getActivity());
        db = new EgoTimerDatabase(getActivity());
        settings = new AppSettings(getActivity());
        // The portrait layout is inflated first. Large screens in landscape replace it with the
        // landscape layout, which must contain the same button ids that onResume looks up.
        this.container = (ViewGroup) inflater.inflate(R.layout.main_fragm_plan, container, false);

        DeviceUtils oDeviceUtils = new DeviceUtils(getActivity());
        if (oDeviceUtils.isLargeScreen() && !DeviceUtils.isPortrait(getActivity())) {
            this.container = (ViewGroup) inflater.inflate(R.layout.main_fragm_plan_landscape, container, false);
        }
        return this.container;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume, so the timestamp reflects when the tab was last shown.
        nowTimestamp = DateTimeUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss", true);
        setupGoalsButton();

        TextView txtPlan = (TextView) container.findViewById(R.id.btnPlanFuture);
        setupPlanFutureButton(txtPlan);
    }
}
