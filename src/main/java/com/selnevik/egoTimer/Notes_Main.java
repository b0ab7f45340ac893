/*
 * Main notes entry screen built on Notes: shows the notes header, restyles it for the theme and
 * hides the close button. It removes the next button handler, sends the main button to Review1,
 * and offers Settings and Feedback in the options menu. Each loadSettings redirects to
 * TimeManagerActivity1 and finishes when the mode is "EXTENDED".
 */
package com.selnevik.egoTimer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimerPlus.R;

public class Notes_Main extends Notes {
	
	private void onFocusSetup() {

	}
	
	/**
	 * Colours the header, divider and background from the theme. The close button becomes
	 * INVISIBLE, keeping its space; since this runs after super.loadSettings, it overrides the
	 * visibility set by setupCloseButton.
	 */
	private void styleHeader() {
		View mainLayout = findViewById(R.id.mainll1);
		TextView txtFocus = (TextView) findViewById(R.id.txtFocus);

		View divider = findViewById(R.id.divider);
		txtFocus.setTextColor(Settings.getHighlightColor2());
		divider.setBackgroundResource(Settings.getThemeSecondaryColor());
		mainLayout.setBackgroundResource(Settings.getThemeBackgroundRes());
		View closeButton = findViewById(R.id.btnClose);
		if (closeButton != null) {
			closeButton.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void deleteNote(String rowId) {
		database.markNoteDeleted(rowId);
		cloudSync.pushCloudChange(rowId, CloudSync.SyncTable.NOTES);
	}

	/**
	 * Left empty so the loadSettings call from Notes attaches no handler to the next button on
	 * this screen.
	 */
	@Override
 	public void setupNextButton() {
	}
     
	@Override
	public void openSettings() {
		 Intent intent = new Intent(this, Settings.class);
		 startActivity(intent);
	}
	
	public void openFeedback() {
		  Intent intent=new Intent(this, Feedback.class);
		  startActivity(intent);
	}
	
	public void openReview() {
		 Intent intent = new Intent(this, Review1.class);
		 startActivity(intent);
	}
	
	@Override
    public void initMainButton() {
    	ImageView mainButton = (ImageView) findViewById(R.id.btnMain);

    	mainButton.setOnClickListener(new View.OnClickListener()
    	{
    	    public void onClick(View v)
    	    {

    	    	openReview();
    	    }
    	} );

    	mainButton.setImageResource(com.selnevik.egoTimer.Settings.getMyLifeIcon(prefs.isTablet()));

    	final int pressedRes = com.selnevik.egoTimer.Settings.getMylifePressedRes(prefs.isTablet());
		final int normalRes = com.selnevik.egoTimer.Settings.getMyLifeIcon(prefs.isTablet());

    	mainButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					mainButton.setImageResource(pressedRes);

				} else {
					mainButton.setImageResource(normalRes);

				}
				return false;
			}

    	});
	}
     
    public @Override boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.optionsmenu1, menu);
        return true;
    }
    
    /**
     * Returns true for every item, including ones matching neither id.
     */
    public @Override boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.Settings) {
        	openSettings();
        } 
        else if (item.getItemId() == R.id.Feedback) {
            openFeedback();
        }
        return true;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
    
    }
    
	@Override
	public void onPause() {
	    super.onPause();
	    overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
		onFocusSetup();
	}
    
	@Override
	public void loadSettings() {
		// The header is shown after the base load. In "EXTENDED" mode the time manager is started
		// and this activity finished, but finish does not stop the method, so styleHeader still
		// runs.
		super.loadSettings();
		mainMenu = (LinearLayout) findViewById(R.id.llMainMenu);
		findViewById(R.id.llNotesHeaderMain).setVisibility(View.VISIBLE);
		
		String md = prefs.getMode();
		
		if (md.equals("EXTENDED")) {
			Intent intent = new Intent(this, TimeManagerActivity1.class);
			startActivity(intent);
			finish();
		}

		styleHeader();
	}
}
