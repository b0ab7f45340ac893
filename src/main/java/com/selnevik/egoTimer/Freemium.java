/*
 * Shows an upgrade screen with a buy button and a fixed list of feature rows, each an icon plus a
 * text. onCreate loads typefaces and dp-based spacing into fields, then updateLayout styles the
 * header and buy button and rebuilds the feature list. A tap on the button starts a purchase
 * through the shared ProductPurchase instance. If the launching intent carries a direct-purchase
 * extra, the screen is covered and the purchase starts at once. The purchase object is destroyed
 * with the activity.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.DeviceUtils;

import com.selnevik.egoTimerPlus.R;

import pricing.PriceHelper;
import app.callback.Callback;
import app.purchase.ProductPurchase;

public class Freemium extends Activity {

	AppController helper;
	
	ProductPurchase purchase;
	
	AppSettings settings;
	
	Handler handler;

	LayoutInflater inflater;

	Typeface titleTypeface;
	
	Typeface secondaryTypeface;
	
	Typeface featureTypeface;
	
	LinearLayout featureContainer;

	boolean isTablet;
	
	int smallMargin;

	int rowTopMargin;

	int horizontalPadding;

	int largeMargin;

	int verticalPadding;
	
	/**
	 * Picks a dp value from screen size and orientation, then converts it to pixels. Large tablets
	 * get 300 in portrait and 80 in landscape; other large screens get 150 and 50; all remaining
	 * screens get 40 and 20.
	 */
	private int computeBottomMargin() {
	    
	    int bottomDp = 0;
	    
	    if (DeviceUtils.isLargeScreen(this)) {
		bottomDp = DeviceUtils.isTablet(this) ? ((!DeviceUtils.isLandscape(this)) ? 300 : 80) : ((!DeviceUtils.isLandscape(this)) ? 150 : 50);
	    } else {
		bottomDp = (!DeviceUtils.isLandscape(this)) ? 40 : 20; 
	    }
	    
	    return ViewUtils.dpToPx(this, bottomDp);
	}
	
	/**
	 * Large tablets get 200 dp, other large screens 150, small screens 40, and everything else 80,
	 * converted to pixels.
	 */
	private int computeSideMargin() {
	    
	    int sideDp = 0;

	    if (DeviceUtils.isLargeScreen(this)) {
		sideDp = (DeviceUtils.isTablet(this)) ? 200 : 150;
	    } else if (DeviceUtils.isSmallScreen(this)) {
		sideDp = 40;
	    } else {
		sideDp = 80;
	    }
	    
	    return ViewUtils.dpToPx(this, sideDp);
	}
	
	/**
	 * The check consumes the extra, so a second call on the same Intent returns false.
	 */
	private boolean shouldStartPurchase() {
	    Intent i = getIntent();
	    if (i != null && i.hasExtra("STR_STARTPURCHASE_DIRECTLY")) {	
		i.removeExtra("STR_STARTPURCHASE_DIRECTLY");
		return true;
	    }
	    
	    return false;
	}
	
	/**
	 * The row is inflated without a parent, so its layout params are built here; rowTopMargin
	 * spaces consecutive rows.
	 */
	private void addFeatureRow(int featureResId, int featureIconResId) {
	
	    View featureRowView = inflater.inflate(R.layout.freemium_row, null);
	    
	    String txt = getString(featureResId);
	    
	    TextView featureText = (TextView) featureRowView.findViewById(R.id.txtFeature);
	    featureText.setText(txt);
	    featureText.setTypeface(featureTypeface);
	    
	    ImageView iconView = (ImageView) featureRowView.findViewById(R.id.imgFeature);
	    iconView.setImageResource(featureIconResId);
	    
	    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    rowParams.topMargin = rowTopMargin;
	    featureContainer.addView(featureRowView, rowParams);
	    
	}
	
	private void addFeatures() {
	    featureContainer = (LinearLayout) findViewById(R.id.llContainer);
	    // Clearing first means a repeated call rebuilds the eight rows instead of appending
	    // duplicates.
	    featureContainer.removeAllViews();
	  
	    addFeatureRow(R.string.Feature_BigPicture, R.drawable.freemium_feature_bigpicture);
	    addFeatureRow(R.string.Feature_ProgressReports, R.drawable.freemium_feature_progress_reports);
	    addFeatureRow(R.string.Feature_Backups, R.drawable.freemium_feature_backups);
	    addFeatureRow(R.string.Feature_SubSubTasks, R.drawable.freemium_feature_subsubtasks);
	    addFeatureRow(R.string.Feature_Collaborate, R.drawable.freemium_feature_collaborate);
	    addFeatureRow(R.string.Feature_PasswordProtection, R.drawable.freemium_feature_password);
	    addFeatureRow(R.string.Feature_ImportExportCSV, R.drawable.freemium_feature_export);
	    addFeatureRow(R.string.Feature_Draw, R.drawable.freemium_feature_drawing);
	}
	
	private void setPriceText(TextView txt) {
	    String price;
	    
	    // When isDisabledFeature is false the button just reads the Upgrade string. Otherwise it
	    // initialises billing and shows the formatted price followed by " / " and the month
	    // string.
	    if (!settings.isDisabledFeature()) {
		price = getString(R.string.Upgrade); 
	    } else {
		DeviceUtils.initBilling();
		double p = PriceHelper.getPrice();
		DateTimeUtils.logMessage("PRICE " + p);
		price = PriceHelper.formatPrice(p) + " / ";
		price += getString(R.string.month);
	    }
	    
	    txt.setText(price);
	}
	
	private void updateLayout() {
	    setupBuyButton();
	    addFeatures();
	    
	    TextView txtAppName = (TextView) findViewById(R.id.txtAppName);
	    txtAppName.setTypeface(titleTypeface);
	    
	    TextView txtDescription = (TextView) findViewById(R.id.txtDescription);
	    if (DeviceUtils.shouldShowDescription()) {
		txtDescription.setVisibility(View.VISIBLE);
		txtDescription.setTypeface(featureTypeface);
	    } else {
		txtDescription.setVisibility(View.GONE);
	    }
	    
	    // The settings tablet flag picks the larger sizes; within that, the device check chooses
	    // 40 or 36 sp for the title.
	    if (settings.isTablet()) {
		txtAppName.setTextSize(TypedValue.COMPLEX_UNIT_SP, (DeviceUtils.isTablet(this)) ? 40 : 36);
		txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
	    } else {
		txtAppName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
		txtDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	    }
	}
	
	public void setupBuyButton() {
	    TextView btnBuy = (TextView) findViewById(R.id.btnBuy);
	    btnBuy.setTypeface(titleTypeface);
	    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) btnBuy.getLayoutParams();
	    btnBuy.setTextSize(TypedValue.COMPLEX_UNIT_SP, (DeviceUtils.isLargeScreen(this)) ? 20 : 16);
	    // Left and right margins share one value, so the button stays centred between them.
	    p.leftMargin = p.rightMargin = computeSideMargin();
	    p.bottomMargin = computeBottomMargin();
	    btnBuy.setLayoutParams(p);

	    btnBuy.setBackgroundResource(R.color.freemium_btn);
	    
	    // A tap runs startPurchase; the two colour resources are handed to the touch listener.
	    btnBuy.setOnTouchListener(new TouchFeedbackListener(new Callback() {

		@Override
		public void call(Object o) {
		    startPurchase();
		}
		
	    }, R.color.freemium_btn, R.color.freemium_btn_pressed)); 
	    
	    // Set last, once typeface, size and margins are in place.
	    setPriceText(btnBuy);
	}
	
	public void startPurchase() {
	    DateTimeUtils.logMessage("START PURCHASE");
	    launchPurchase();
	}

	public void launchPurchase() {
	    // Kept in a field so onDestroy can release it; it is created with the application context
	    // rather than the activity.
	    purchase = ProductPurchase.getInstance(this);
	    purchase.setAutoStart(true);

	    Context c = getApplicationContext();
	    purchase.create(c);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		helper = new AppController(Freemium.this);
		
		settings = new AppSettings(this);
		setRequestedOrientation(settings.getOrientationCode());
		
		handler = new Handler();
		
		isTablet = settings.isTablet();
		
		setContentView(R.layout.freemium);
		
		final View content = findViewById(R.id.mainll1);
		// Only portrait tablets get the extra 25 dp side and 100 dp top and bottom padding.
		if (DeviceUtils.isTablet(this) && !DeviceUtils.isLandscape(this)) {
		    int hPad = ViewUtils.dpToPx(this, 25);
		    int vPad = ViewUtils.dpToPx(this, 100);
		    content.setPadding(hPad, vPad, hPad, vPad);
		}
		
		// Covers the screen while a purchase is started directly
		final View coverView = findViewById(R.id.llCoverer);
		coverView.setVisibility(View.GONE);
		
		final View bgView = findViewById(R.id.rlHolder);
		ViewUtils.setHorizontalMargins(null, bgView, settings, this);
		
		// Applied to the whole tree first; updateLayout then overrides specific views, so this
		// must come before it.
		ViewUtils.applyTypefaceRecursive(ViewUtils.getRobotoMedium(this), content);
		
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		titleTypeface = ViewUtils.getRobotoBold(this);
		secondaryTypeface = ViewUtils.getRobotoRegular(this);
		featureTypeface = ViewUtils.getRobotoMedium(this);
		
		this.smallMargin = ViewUtils.dpToPx(this, 5);
		this.rowTopMargin = ViewUtils.dpToPx(this, 10);
		
		this.horizontalPadding = ViewUtils.dpToPx(this, 25);
		this.largeMargin = ViewUtils.dpToPx(this, 50);
		this.verticalPadding = ViewUtils.dpToPx(this, 100);
		
		// Needs inflater, the typefaces and rowTopMargin set above, because addFeatureRow and the
		// styling read them.
		updateLayout();
		
		if (shouldStartPurchase()) {
		    // The cover hides the screen while a purchase requested through the intent extra is
		    // launched.
		    coverView.setVisibility(View.VISIBLE);
		    startPurchase();
		}
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Null unless a purchase was started during this activity's life.
	    if (purchase != null) {
		purchase.destroy();
	    }
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	}

	@Override
	public void onResume() {
	    super.onResume();
	}
}
