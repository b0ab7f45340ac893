/*
 * Shows one contact stored in the app database: its name, plus each email address and phone number
 * on its own text line. The row id comes from the intent extra asscontactrowid; without that extra
 * the activity finishes right after setup.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.model.ContactInfo;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.util.List;

public class ContactsMakeshift extends Activity {
	EgoTimerDatabase db;
	
	long contactRowId;
	
	/**
	 * Reads the row id into contactRowId; a missing extra calls finish and returns false, so
	 * onCreate skips loading.
	 */
	private boolean hasContactIdExtra() {
		if (getIntent().hasExtra("asscontactrowid")) {
			contactRowId = getIntent().getLongExtra("asscontactrowid", 0L);
			return true;
		} else {
			finish();
		}
		return false;
	}
	
	
	private TextView createValueView(String text) {
		TextView txtValue = new TextView(this);
		txtValue.setText(text);
		EditViewHelper.styleSecondaryText(txtValue);
		txtValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
		return txtValue;
	}
	
	/**
	 * Only a row id above 0 is queried, so an extra holding 0 shows an empty screen. Null name,
	 * email or phone columns are skipped, and the cursor is closed after use.
	 */
	private void showContactDetails() {
		TextView txtName = (TextView) findViewById(R.id.txtName);
		if (contactRowId > 0) {
			Cursor c = db.getContactById(contactRowId);
			if (c != null) {
				c.moveToFirst();
				if (c.getCount() > 0) {
					String name = c.getString(c.getColumnIndex("title"));
					String emails = c.getString(c.getColumnIndex("email_address"));
					String numbers = c.getString(c.getColumnIndex("phone_number"));
					
					if (name != null) {
						txtName.setText(name);
					}
					
					if (emails != null) {
						addEmails(emails);
					}
					if (numbers != null) {
						addPhones(numbers);
					}
				}
				c.close();
			}
			
		}
	}
	
	/**
	 * ContactInfo.splitList turns the single stored column into separate entries, each shown as
	 * its own styled line.
	 */
	private void addEmails(String emails) {
		LinearLayout llEmails = (LinearLayout) findViewById(R.id.llEmails);
		List<String> list = ContactInfo.splitList(emails);
		DateTimeUtils.logMessage("LOAD MAKESHIFT EMAILS " + list.size());
		for (String email : list) {
			llEmails.addView(createValueView(email));
		}
	}
	
	/**
	 * Works like addEmails but fills the phone number container.
	 */
	private void addPhones(String emails) {
		LinearLayout llPhoneNumbers = (LinearLayout) findViewById(R.id.llPhoneNumbers);
		List<String> list = ContactInfo.splitList(emails);
		for (String email : list) {
			llPhoneNumbers.addView(createValueView(email));
		}
	}
	
	public void showHelp() {
		HeaderStyler.setupTitle(this, getString(R.string.Contact), null);
	}

	
	/**
	 * setContentView must run before the name view is styled and before showContactDetails looks
	 * up its views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppSettings prefs = new AppSettings(this);

		db = new EgoTimerDatabase(this);
        db.open();
        
        setRequestedOrientation(prefs.getOrientationCode());
        
        setContentView(R.layout.contacts_makeshift);
        
        EditViewHelper.styleSecondaryText((TextView)  findViewById(R.id.txtName));
        
        
        View mainll1 = (View) findViewById(R.id.mainll1);
		mainll1.setBackgroundResource(Settings.getSettingsBackground());
		
		showHelp();
		
        
        if (hasContactIdExtra()) {
        	showContactDetails();
        }
	}
	
	@Override
    public void onResume() {
            super.onResume();
    }
	
}
