/*
 * Shows the contacts attached to one parent record and lets the user add, open, remove and email
 * them. The parent row id and table type arrive as intent extras. onCreate sets the theme and
 * layout, opens EgoTimerDatabase and wires the three buttons. Every onResume re-reads the extras
 * and rebuilds all rows, and closes the screen when either value is empty. Rows come from the
 * app's contact table, plus calendar-provider attendees when that provider table is in use.
 * selectedIds holds the first e-mail address of each checked row and is emptied on every rebuild.
 * The send button builds an ACTION_SEND intent from those addresses, optionally listing
 * participant names and task titles in the body.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.callback.Callback;
import app.dialog.PosNegDialog;
import app.feature.FeatureFlag;
import app.model.ContactInfo;
import calendar.CalendarStore;
import calendar.ContactEntry;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DeviceUtils;
import app.util.StringUtils;

import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.SideActivities.ContactsMakeshift;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.List;

public class Ass_Contacts extends Activity {

    /**
     * Stays empty unless the "parent_rowId" extra is present, in which case initContent closes the
     * screen.
     */
    String parentRowId = "";
    /**
     * Default used when no "TABLE_TYPE" extra is given; getTaskTitles returns titles only for this
     * value.
     */
    String tableType = "tasks";
    String origin = "";
    /**
     * Stays null unless the "parent_acount_name" extra is present; it is stored with each contact
     * inserted by applyPickedContact.
     */
    String accountName;

    DeviceUtils deviceInfo;
    AppController actionHelper;
    AppSettings prefs;

    LayoutInflater inflater;
    ContentResolver resolver;
    EgoTimerDatabase appointmentDb;
    /**
     * Holds e-mail addresses, not row ids: one entry per checked row. Two checked rows with the
     * same address give two entries, and unchecking one removes a single occurrence.
     */
    List<String> selectedIds;
    int textColor = EditViewHelper.getGreyOrWhite();

    /**
     * Refreshes rows
     * 
     * @return true if not EMPTY
     */
    private boolean loadContactRows() {
	    // The rows are recreated with unchecked boxes, so the old selection must go too, and the
	    // send button is hidden to match.
	    selectedIds.clear();
	    updateSendButtonVisibility();
        boolean rval = false;
	    ViewGroup parentLayout = (ViewGroup) findViewById(R.id.llHolder);
	    parentLayout.removeAllViews();

        Cursor csr = appointmentDb.getContactsByParent(parentRowId, tableType);
        if (null != csr) {

            if (csr.getCount() > 0) {

                 while (!csr.isAfterLast()) {

                     String date = csr.getString(csr.getColumnIndex("date"));
                     Long contactId = csr.getLong(csr.getColumnIndex("contact_cp_id"));
                     String lookupKey = csr.getString(csr.getColumnIndex("contact_id"));
	  				long dbRowId = csr.getLong(csr.getColumnIndex("_id"));

                     boolean isChanged = StringUtils.isDateStringNotBefore(prefs.getContactsDateChangedIdToLookupKey(), date, "yyyy-MM-dd HH:mm:ss");

                     View rowView = null;
                     // A positive contact_cp_id links the row to a system contact, whose name and
                     // e-mails are read live. Otherwise the title and addresses stored in the row
                     // itself are used. A linked contact with no display name yields a null view
                     // and is not shown.
                     if (contactId > 0) {
                         rowView = createContactView(contactId, lookupKey, dbRowId, false);
                     } else {
                         rowView = createRowViewById(dbRowId, false);
                     }
                     if (null != rowView) {
                         parentLayout.addView(rowView);
                     }

                     csr.moveToNext();
	 			}
                // True only when the database cursor had rows; calendar attendees below can also
                // set it.
                rval = true;
            }
            csr.close();
        }
        // Show Calendar Provider Contacts
        if (prefs.isUseCalendarProvider() && tableType.equals(EditAppointment.CALENDAR_PROVIDER_TABLE)) {

            CalendarStore cp = new CalendarStore(this);
            List<ContactEntry> AssGetList = cp.getAttendees(StringUtils.parseLongOrZero(parentRowId));
            for (ContactEntry entry : AssGetList) {

                List<String> emailList = new ArrayList<>();
                // An attendee without a title is not shown, but it still makes the method return
                // true.
                if (StringUtils.isNotEmpty(entry.title)) {
                    if (StringUtils.isNotEmpty(entry.email)) {
                        emailList.add(entry.email);
                    }
                    View view = createRowView(entry.title,0L,"",emailList, entry.rowId,true);
                    parentLayout.addView(view);
                }
                rval = true;
            }
        }
	    return rval;
	}

    private void updateSendButtonVisibility() {
        View btnSendEmail = findViewById(R.id.btnSendEmail);
        // The send button is visible exactly while at least one row is checked.
        btnSendEmail.setVisibility(selectedIds.size() > 0 ? View.VISIBLE : View.GONE);
    }

    private static String firstNonEmptyEmail(List<String> emailList) {
        if (emailList != null) {
            for (String email : emailList) {
                if (email != null && email.length() > 0) {
                    return email;
                }
            }
        }
        return null;
    }

    /**
     * Only the first picked contact is stored, with its first e-mail and first phone, or empty
     * strings when it has none.
     */
    private void applyPickedContact(List<ContactInfo> contactInfo) {
        if (contactInfo.size() > 0) {
            if (contactInfo.size() > 0) {
                ContactInfo contact = contactInfo.get(0);

                String contactLookupKey = contact.lookupKey;
                String name = contact.displayName;
                String email = "";
                if (contact.emails != null && contact.emails.size() > 0) {
                    email = contact.emails.get(0);
                }
                String phone = "";
                if (contact.phones != null && contact.phones.size() > 0) {
                    phone = contact.phones.get(0);
                }
                appointmentDb.insertContact(name, contactLookupKey, contact.contactId, email, phone, parentRowId,
                        tableType, accountName);
            }
        }
    }

    private void closeScreen() {
        finish();
    }

    /**
     * A positive contactId opens the system contact; otherwise a non-calendar row opens
     * ContactsMakeshift for its stored row, and a calendar attendee opens nothing.
     */
    public static void openContactOrCreate(Activity activity, ContentResolver resolver, Long contactId, String lookupKey, boolean fromCalendar, Long rowId) {
        if (contactId > 0) {
            openContact(activity, contactId, lookupKey);
        } else {
            if (!fromCalendar) {
                openContactsMakeshift(activity, rowId);
            }
        }
    }

    private static void openContactsMakeshift(Activity activity, Long rowId) {
        Intent i = new Intent(activity, ContactsMakeshift.class);
        i.putExtra("asscontactrowid", rowId);
        activity.startActivity(i);

    }

    private static void openContact(Activity activity, Long contactId, String lookupKey) {
        // The lookup URI is built from both the id and the lookup key.
        Uri contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(contactUri);
        activity.startActivity(i);
    }

    /**
     * Queries the contacts provider by _ID and returns "" when the cursor is null or empty, which
     * makes createContactView drop the row.
     */
    private String getDisplayName(String contactId) {
        String name = "";
        String[] projection = new String[] {ContactsContract.Contacts.DISPLAY_NAME};
        String selection = ContactsContract.Contacts._ID + "=?";
        String[] selectionArgs = new String[] {contactId};
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            }
            cursor.close();
        }

        return name;
    }

    private View createContactView(Long contactId, String lookupKey, long contactRowId, boolean isCalendarAppointment) {
        List<String> emailList = ContactInfo.loadEmails(contactId, resolver);

        String displayName = getDisplayName(Long.toString(contactId));
        if (StringUtils.isNotEmpty(displayName)) {
            return createRowView(displayName, contactId, lookupKey, emailList, contactRowId, isCalendarAppointment);
        } else {
            return null;
        }
    }

    /**
     * tableRowId carries the system contact id (0 for unlinked rows), and contactRowId carries the
     * database row or attendee row used for removal.
     */
    private View createRowView(String displayName, final long tableRowId, final String lookupKey,
                               List<String> emailList, final long contactRowId, final boolean isFromCalendar) {
        View rowView = inflater.inflate(R.layout.list_item_ass_contacts, null);
        TextView txtDate = (TextView) rowView.findViewById(R.id.txtTitle);
        ImageView imgDel = (ImageView) rowView.findViewById(R.id.btnDel);
        CheckBox cb = (CheckBox) rowView.findViewById(R.id.chkContact);

        // With no addresses the box is hidden but keeps its space, so the row layout stays
        // aligned.
        if (emailList == null || emailList.size() <= 0) {
            cb.setVisibility(View.INVISIBLE);
        }

        txtDate.setText(displayName);
        txtDate.setTextColor(textColor);
        txtDate.setTypeface(ViewUtils.getRobotoMedium(this));

        EditViewHelper.styleCheckBox(cb);
        // Computed once per row. If every address is empty the box still shows, and checking it
        // adds null, which getEmailAddresses filters out.
        final String firstEmail = firstNonEmptyEmail(emailList);

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The first non-empty address of the row is stored; getEmailAddresses later sends
                // to the stored addresses.
                String contactIdString = firstEmail;

                if (isChecked) {
                    selectedIds.add(contactIdString);
                } else {
                    if (selectedIds.contains(contactIdString)) {
                        selectedIds.remove(contactIdString);
                    }
                }
                updateSendButtonVisibility();
            }
        });
        txtDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openContactOrCreate(Ass_Contacts.this, resolver, tableRowId, lookupKey, isFromCalendar, contactRowId);
            }
        });

        // The smaller grey cross is used on small layouts.
        imgDel.setImageResource(Settings.isSmallLayout() ? R.drawable.cross_25_grey : R.drawable.cross_25);
        imgDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmRemove(displayName, contactRowId, isFromCalendar);
            }
        });

        return rowView;
    }

    /**
     * Attendee rows are deleted through CalendarStore, and only with a positive id. Database rows
     * are deleted locally and the deletion is pushed as a cloud change for that row id.
     */
    private void removeContact(Long contactRowId, boolean isCalendarContact) {
        if (isCalendarContact) {
            if (contactRowId > 0) {
                CalendarStore cp = new CalendarStore(this);
                cp.deleteAttendee(contactRowId);
            }
        } else {
            appointmentDb.deleteContact(contactRowId);
            actionHelper.pushCloudChange(contactRowId.toString(), CloudSync.SyncTable.ASS_CONTACTS);
        }
    }

    /**
     * Builds a row from the stored title and the addresses split from email_address. It returns
     * null for id 0, an empty cursor or an empty title, and the cursor is closed on every path
     * that opened one.
     */
    private View createRowViewById(final long contactRowId, final boolean fromCalendar) {
        if (contactRowId > 0) {
            Cursor c = appointmentDb.getContactById(contactRowId);
            if (null != c) {
                c.moveToFirst();
                if (c.getCount() > 0) {
                    String displayName = c.getString(c.getColumnIndex("title"));
                    String emailAddresses = c.getString(c.getColumnIndex("email_address"));

                    List<String> emails = null;
                    if (emailAddresses != null){
                        emails = ContactInfo.splitList(emailAddresses);
                    }

                    if (StringUtils.isNotEmpty(displayName)) {
                        c.close();
                        return createRowView(displayName, 0L, "", emails, contactRowId, fromCalendar);
                    }
                }
                c.close();
            }

        }
        return null;
    }

    /**
     *
     * @return email subject
     */
    private String getEmailSubject() {
        // For the calendar provider the parent id names a calendar event; otherwise it is a row in
        // the table named by tableType.
        if (tableType.equals(EditAppointment.CALENDAR_PROVIDER_TABLE)) {
            CalendarStore cp = new CalendarStore(this);
            return cp.getEventTitle(parentRowId);
        } else {
            return appointmentDb.getTitleFromTable(parentRowId, tableType);
        }
    }

    /**
     *
     * @return titles of the tasks under the parent
     */
    private List<String> getTaskTitles() {
        // Stays empty for any table type other than "tasks".
        List<String> taskStringList = new ArrayList<>();
        // ONLY TASKS
        if (tableType.equals("tasks")) {
            Cursor cs = appointmentDb.getTaskById(parentRowId);
            if (null != cs) {
                while (!cs.isAfterLast()) {

                    String s = cs.getString(cs.getColumnIndex("title"));
                    taskStringList.add(s);

                    cs.moveToNext();
                }
                cs.close();
            }
        }
        return taskStringList;
    }

    /**
     * The name of each contact
     * 
     * @return list of names
     */
    private List<String> getContactNames() {
        List<String> nameList = new ArrayList<>();
        // For the calendar provider a single attendee name is fetched for the event rather than
        // one per row.
        if (tableType.equals(EditAppointment.CALENDAR_PROVIDER_TABLE)) {
            CalendarStore cp = new CalendarStore(this);
            String name = cp.getAttendeeName(parentRowId);
            nameList.add(name);
        } else {
            Cursor cs = appointmentDb.getContactsByParent(parentRowId, tableType);
            if (null != cs) {
                while (!cs.isAfterLast()) {
                    String name = cs.getString(cs.getColumnIndex("title"));
                    nameList.add(name);
                    cs.moveToNext();
                }
                cs.close();
            }
        }
        return nameList;
    }

    /**
     * Generate the email body
     *
     * @param emailSubject subject, repeated in the body when 40 characters or longer
     * @return body text
     */
    private String buildEmailBody(String emailSubject, List<String> participantsList, List<String> taskStringList) {
        // SUBJECT AS TEXT
        StringBuffer res = new StringBuffer();
        // EXTRA_SUBJECT is cut to 40 characters in sendEmail, so a longer subject is repeated in
        // full here. With subject "Meeting", names ["Ann"] and no tasks the body is
        // "\n\nAnn\n\n\n".
        if (emailSubject.length() >= 40) {
            res.append("\n");
            res.append(emailSubject);
        }
        res.append("\n\n");

        for (String s : participantsList) {
            res.append(s);
            res.append("\n");
        }
        if (participantsList.size() > 0) {
            res.append("\n\n");
        }

        for (String task : taskStringList) {
            res.append(task);
            res.append("\n");
        }
        if (taskStringList.size() > 0) {
            res.append("\n\n");
        }

        return res.toString();
    }

    /**
     * Get the first non-empty email address of each selected contact.
     * @return email addresses
     */
    private String[] getEmailAddresses() {
        // Drops the null and empty entries that selectedIds can hold and copies the rest,
        // duplicates included, into an array for EXTRA_EMAIL.
        List<String> list = new ArrayList<>();

        for (String email : selectedIds) {
            if (null != email) {
                if (email.length() > 0) {
                    list.add(email);
                }
            }
        }
        int size = list.size();
        String[] res = new String[size];
        for (int x = 0; x < size; x++) {
            res[x] = list.get(x);
        }
        return res;
    }

    private void setupEditButton() {
    	View btnEditContacts = findViewById(R.id.btnEditContacts);
        TextView btnText = (TextView) findViewById(R.id.txtEditContacts);
        EditViewHelper.styleSecondaryText(btnText);
        int buttonBackgroundRes, buttonBackgroundPressedRes;

        // Normal layouts use the theme's alpha and selector backgrounds; small layouts use fixed
        // red and orange drawables. TouchFeedbackListener switches between the two on touch.
        if (!Settings.isSmallLayout()){
            buttonBackgroundRes = EditViewHelper.getAlphaBackground();
            buttonBackgroundPressedRes = EditViewHelper.getSelectorBackground();
        } else {
            buttonBackgroundRes = R.drawable.bg_shape_redbutton_w_bb;
            buttonBackgroundPressedRes = R.drawable.bg_shape_orange_w_bb;
        }
        btnEditContacts.setBackgroundResource(buttonBackgroundRes);


        btnEditContacts.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onCallback(Object object) {
                // Opening a new contact goes through AppController, not the picker.
                actionHelper.openNewContact();

            }
        }, buttonBackgroundRes, buttonBackgroundPressedRes));

    }

    private void setupSelectButton() {
        View btnSelectContacts = findViewById(R.id.btnSelectContact);// Select
        // New
        // Contact
        TextView btnText = (TextView) findViewById(R.id.txtSelectContact);
        EditViewHelper.styleSecondaryText(btnText);
        int buttonBackgroundRes, buttonBackgroundPressedRes;

        if (!Settings.isSmallLayout()) {
            buttonBackgroundRes = EditViewHelper.getAlphaBackground();
            buttonBackgroundPressedRes = EditViewHelper.getSelectorBackground();
        } else {
            buttonBackgroundRes = R.drawable.bg_shape_redbutton_w_bb;
            buttonBackgroundPressedRes = R.drawable.bg_shape_orange_w_bb;
        }
        btnSelectContacts.setBackgroundResource(buttonBackgroundRes);

        btnSelectContacts.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onCallback(Object object) {
                // The system picker opens only when AppController reports no monetization gate for
                // the contacts feature; otherwise its message or freemium prompt is shown.
                if (!actionHelper.shouldMonetize(FeatureFlag.CONTACTS)) {
                    pickContact();
                } else {
                    actionHelper.showMessageOrFreemium(Ass_Contacts.this, -1);
                }
            }
        }, buttonBackgroundRes, buttonBackgroundPressedRes));

    }

    private void setupSendEmailButton() {
        View btnSendEmail = findViewById(R.id.btnSendEmail);// Send
        // Email
        // to
        // all
        // Ass
        // Contacts
        TextView btnText = (TextView) findViewById(R.id.txtSendEmail);
        EditViewHelper.styleSecondaryText(btnText);
        int buttonBackgroundRes, buttonBackgroundPressedRes;

        if (!Settings.isSmallLayout()){
            buttonBackgroundRes = EditViewHelper.getAlphaBackground();
            buttonBackgroundPressedRes = EditViewHelper.getSelectorBackground();
        } else {
            buttonBackgroundRes = R.drawable.bg_shape_redbutton_w_bb;
            buttonBackgroundPressedRes = R.drawable.bg_shape_orange_w_bb;
        }

        btnSendEmail.setBackgroundResource(buttonBackgroundRes);

        btnSendEmail.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onCallback(Object object) {
                List<String> participantsList = getContactNames();
                List<String> taskStringList = getTaskTitles();
                // The question whether to attach names and task titles is asked only when there is
                // something to attach; otherwise the mail goes out with an empty list body.
                if (participantsList.size() > 0 || taskStringList.size() > 0) {
                    confirmSendEmail(participantsList, taskStringList);
                } else {
                    sendEmail(participantsList, taskStringList);
                }
            }
        }, buttonBackgroundRes, buttonBackgroundPressedRes));

    }

    private void sendEmail(List<String> participantsList, List<String> taskStringList) {
        String[] emailAddressList = getEmailAddresses();
        // Nothing happens when no checked row has a usable address.
        if (emailAddressList.length > 0) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");

            emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddressList);
            String emailSubject = getEmailSubject();
            String emailBody = buildEmailBody(emailSubject, participantsList, taskStringList);

            // The subject is cut to 40 characters, matching the threshold at which buildEmailBody
            // repeats it in the body.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, StringUtils.ellipsize(emailSubject, 40));
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

            // A chooser lets the user pick the mail app; the null title leaves the chooser's label
            // to the system.
            startActivity(Intent.createChooser(emailIntent, null));
        }
    }

    private void confirmSendEmail(final List<String> participantsList, final List<String> taskStringList) {

        int screenWidth = ViewUtils.getWindowWidth(this);

        final PosNegDialog dialog = new PosNegDialog(this, screenWidth);
        String strMsg = getString(R.string.QuestionAttachNotes);
        Callback yesCallback = new Callback() {
            @Override
            public void onCallback(Object object) {
                sendEmail(participantsList, taskStringList);
                dialog.dismiss();
            }
        };
        Callback noCallback = new Callback() {
            @Override
            public void onCallback(Object object) {
                // Declining still sends, but with empty lists, so the body holds at most the long
                // subject.
                sendEmail(new ArrayList<String>(), new ArrayList<String>());
                dialog.dismiss();
            }
        };
        dialog.useYesNoLabels();
        dialog.create(null, strMsg, yesCallback, noCallback);
        dialog.show();
    }

    public void confirmRemove(String contactName, final long tableRowId, final boolean isCalendar) {

        int screenWidth = ViewUtils.getWindowWidth(this);
        final PosNegDialog dialog = new PosNegDialog(this, screenWidth);

        String del = getString(R.string.RemoveContact) + ":";

        // Reloading after removal rebuilds the rows and clears the current selection.
        Callback rightCallback = new Callback() {
            @Override
            public void onCallback(Object object) {
                removeContact(tableRowId, isCalendar);
                loadContactRows();
                dialog.dismiss();
            }
        };
        Callback leftCallback = new Callback() {
            @Override
            public void onCallback(Object object) {
                dialog.dismiss();
            }
        };
        dialog.create(del, contactName, rightCallback, leftCallback);
        dialog.show();
    }

    private void setupTitle() {
        HeaderStyler.setupTitle(this, getString(R.string.Contacts), null);
    }

    public void pickContact() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        try {
            // Request code 1001 must match the check in onActivityResult.
            startActivityForResult(contactPickerIntent, 1001);
        } catch (ActivityNotFoundException ex) {
            Toast toast = Toast.makeText(this, "CONTACT PICKER NOT FOUND!", android.widget.Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Results with other request codes or a cancelled picker are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (reqCode == 1001) {
                if (data != null) {
                    List<ContactInfo> contactInfo = ContactInfo.loadContactInfo(data, resolver);
                    applyPickedContact(contactInfo);
                    // The rows are rebuilt so the new contact shows at once; onResume, which
                    // Android calls after this, rebuilds them again.
                    loadContactRows();
                    updateSendButtonVisibility();
                } else {
                    Toast.makeText(this, "Error accessing contacts", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void readIntentExtras() {
        // Absent extras leave the field defaults unchanged; the keys must match the spelling the
        // callers use, including "parent_acount_name".
        Bundle bundle = this.getIntent().getExtras();

        if (this.getIntent().hasExtra("parent_rowId")) {
            parentRowId = bundle.getString("parent_rowId");
        }

        if (this.getIntent().hasExtra("TABLE_TYPE")) {
            tableType = bundle.getString("TABLE_TYPE");
        }

        if (this.getIntent().hasExtra("origin")) {
            origin = bundle.getString("origin");
        }

        if (this.getIntent().hasExtra("parent_acount_name")) {
            accountName = bundle.getString("parent_acount_name");
        }
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppSettings(this);
        // The theme has to be set before setContentView. Tablets get a dialog-style window that
        // closes on an outside touch where the platform supports it.
        if (prefs.isTablet()) {
            super.setTheme(android.R.style.Theme_Dialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (DeviceUtils.supportsFinishOnTouchOutside()) {
                this.setFinishOnTouchOutside(true);
            }
        } else {
            super.setTheme(android.R.style.Theme_Black_NoTitleBar);
        }

        actionHelper = new AppController(this);
        deviceInfo = new DeviceUtils(this);

        setContentView(R.layout.ass_contacts);

        View v = findViewById(R.id.mainll1);
        // Sizes the main container as a fixed square on tablets via ViewUtils.
        ViewUtils.setFixedSquareSize(prefs.isTablet(), v, this);
        v.setBackgroundResource(Settings.getSettingsBackground());

        resolver = Ass_Contacts.this.getContentResolver();
        // Must exist before any row or button handler runs, since loadContactRows and
        // updateSendButtonVisibility use it.
        selectedIds = new ArrayList<>();

        setupTitle();

        inflater = LayoutInflater.from(this);
        appointmentDb = new EgoTimerDatabase(this);
        // The database is opened once here and used by every load, insert and delete on this
        // screen.
        appointmentDb.open();

        setupSelectButton();
        setupSendEmailButton();
        setupEditButton();
    }

    private void initContent() {
        // Runs from onResume, so each return to the screen re-reads the extras and rebuilds the
        // rows from current data.
        readIntentExtras();
        // Ensure that we can add contacts
        if ((parentRowId.length() > 0) && (tableType.length() > 0)) {
            loadContactRows();
        } else {
            closeScreen();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        // The fade transition is applied on both pause and resume.
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        initContent();
    }
}
