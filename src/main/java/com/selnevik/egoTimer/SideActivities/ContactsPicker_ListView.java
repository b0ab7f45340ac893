/*
 * Lets the user tick several device contacts and invite them by email. onCreate inflates the
 * layout, then setupHeader makes the header act as a back button and setupList binds a
 * display-name cursor from the contacts provider to a multiple-choice list. The done button runs
 * inviteSelected, which looks up one email per checked contact id and requires at least ten
 * addresses. It then opens a share chooser addressed to them and returns the address list to the
 * caller as the "result" extra.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.DateTimeUtils;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import app.model.NameList;

import completedTasksView.ContactsCursorAdapter;

import java.util.List;

public class ContactsPicker_ListView extends ListActivity {

	/**
	 * Starts empty; setupList fills this and displayViewIds with one entry each, so position i
	 * here is bound to view id i there.
	 */
	public String[] displayColumns = {};

	public int[] displayViewIds = {};

	public ListView listView;

	/**
	 * Fetches only _ID and display name for every contact, since the selection is null, sorted by
	 * name in locale-aware ascending order; managedQuery ties the cursor to this activity's
	 * lifecycle.
	 */
	private Cursor queryContacts() {
		String[] projection = new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME };
		String selection = null;
		String[] selectionArgs = null;
		String sortBy = ContactsContract.Contacts.DISPLAY_NAME
				+ " COLLATE LOCALIZED ASC";
		Cursor cursor = managedQuery(ContactsContract.Contacts.CONTENT_URI,
				projection, selection, selectionArgs, sortBy);
		return cursor;
	}

	private void inviteSelected() {
		listView = getListView();
		NameList nameList = new NameList();
		// Each checked item id is used as a contact id in the email lookup below.
		for (long id : listView.getCheckedItemIds()) {

			// Looks up the email data rows of this one contact, passing the id as a bound argument
			// rather than inside the SQL text.
			Cursor emailCur = getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Email.DATA,
							ContactsContract.CommonDataKinds.Email.DISPLAY_NAME },
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
					new String[] { id + "" }, null);
			if (emailCur != null) {
				// Only the first email row is read, so a contact with several addresses
				// contributes one and a contact with none contributes nothing.
				emailCur.moveToFirst();
				int cnt = emailCur.getCount();

				if (cnt > 0) {
					String userName = emailCur
							.getString(emailCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
					String emailId = emailCur
							.getString(emailCur
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

					// Blank addresses are skipped, so the count checked below is of usable
					// addresses, not of ticked contacts.
					if (DateTimeUtils.isNotEmpty(emailId)) {
						nameList.names.add(emailId);
					}
					
				}
				emailCur.close();
			}
		}
		// With fewer than ten addresses, for example twelve contacts ticked but only nine having
		// an email, a toast is shown and the picker stays open with no result set.
		if (nameList.names.size() < 10) {
			Toast.makeText(this,
					ContactsPicker_ListView.this.getString(R.string.SelectAtLeastXFriends), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent result = new Intent();
		result.putExtra("result", nameList);
		// The chooser starts before finish, so the sending UI opens while the result intent
		// carrying the NameList goes back to the caller.
		shareInvitation(nameList.names);
		setResult(RESULT_OK, result);
		finish();
	}

	private void setupList() {
		View done = findViewById(R.id.btnDoneSelecting);

		Cursor cursor = queryContacts();
		startManagingCursor(cursor);

		displayColumns = new String[] { ContactsContract.Contacts.DISPLAY_NAME };

		displayViewIds = new int[] { android.R.id.text1 };

		// The platform multiple-choice row layout gives each row a check mark next to the name
		// bound into text1.
		ContactsCursorAdapter cursorAdapter = new ContactsCursorAdapter(this, // context
				android.R.layout.simple_list_item_multiple_choice, // layout
				cursor, // cursor
				displayColumns, // bindFrom
				displayViewIds); // bindTo

		setListAdapter(cursorAdapter);

		listView = getListView();
		// Keeping row children unfocusable lets taps reach the list so they toggle check state;
		// multiple choice mode keeps many rows checked for inviteSelected to read.
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inviteSelected();
			}

		});

	}

	/**
	 * Sets the title and turns the whole header into a back control: a click finishes with no
	 * result, and touches swap the btnDone image to its pressed drawable on ACTION_DOWN and back
	 * on any other action.
	 */
	private void setupHeader() {

		TextView tvHeader = (TextView) findViewById(R.id.TextViewEditTask);
		tvHeader.setText(ContactsPicker_ListView.this.getString(R.string.SelectFriendsToInvite));

		final ImageView doneButton = (ImageView) findViewById(R.id.btnDone);

		View v = findViewById(R.id.header);

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					doneButton.setImageResource(R.drawable.btnback_topbar_pressed);
				} else {
					doneButton.setImageResource(R.drawable.btnback_topbar);
				}
				// Returning false leaves the touch unconsumed so the click listener still fires.
				return false;
			}

		});

	}

	/**
	 * Builds a plain-text ACTION_SEND intent with the addresses as EXTRA_EMAIL recipients, a
	 * subject and a body of the brand name plus a store link, then lets the user pick the sending
	 * app; the chooser title is null.
	 */
	private void shareInvitation(List<String> emailList) {

		String[] emailStringArray = emailList.toArray(new String[emailList
				.size()]);

		String subject = getString(R.string.LetMeRecommendYouAnApp);

		String textMessage = getString(R.string.AppBrand)
				+ "\nhttps://play.google.com/store/apps/details?id=com.example.egoTimerLight";

		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				emailStringArray);
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		sharingIntent
				.putExtra(android.content.Intent.EXTRA_TEXT, textMessage);
		startActivity(Intent.createChooser(sharingIntent, null));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupHeader and setupList look up their views.
		setContentView(R.layout.contacts_picker_list);

		findViewById(R.id.mainll1).setBackgroundResource(
				Settings.getSettingsBackground());

		setupHeader();

		setupList();

	}

}
