/*
 * Lets the user choose one person to share with or assign a task to, then collects an optional
 * message and returns the choice to the calling activity as result extras. onCreate opens the
 * database, reads the cloud user id and login email, and loadInitialState uses the intent extras
 * to pick one of three paths. A preset email goes straight to the send form; the categories or
 * goals table types list the people already sharing that list; any other table type lists
 * previously shared emails as suggestions. Tapping a row, typing an email or picking a phone
 * contact each build selectedMember and call showInviteForm, and Back returns to the list while
 * formVisible is true. The Invite button packs selectedMember into the result and finishes; Cancel
 * finishes without setting a result here.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.callback.Callback;
import app.model.ContactInfo;
import app.model.Invitation;
import app.ui.AnimationUtils2;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.KeyboardUtil;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.AppUtils;
import app.util.DateTimeUtils;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.List;

public class InviteUser extends Activity {

    EgoTimerDatabase dbAdapter;
    AppSettings preferences;

    /**
     * Cloud id of the logged-in user, read from preferences in onCreate; -1 until then. It is
     * passed into every Invitation built here and is also used as the self entry's contact id in
     * showMembers.
     */
    long rowId = -1;
    String currentUserEmail = "";
    LinearLayout memberListLayout;
    /**
     * Replaced in onCreate by the R.string.UserMe text and handed to every Invitation constructor.
     */
    String userLabel = "Me";
    /**
     * Cleared by EXTRA_MODE_PICK_ALL so that showMembers adds no self entry.
     */
    boolean showSelf = true;

    View selectUserPanel;
    View sendInvitePanel;

    /**
     * Set before each showInviteForm call and read by returnResult; while it is null, the result
     * intent carries no user extras.
     */
    Invitation selectedMember;
    TextView selectedItemText;
    TextView selectedUserText;
    EditText messageField;
    List<Invitation> members;
    EditText emailField;
    TextView emailOkButton;

    Typeface mediumFont;

    String message = "";

    /**
     * Label of the shared item, shown on the send form; empty unless the PREDICATE extra is
     * present.
     */
    String predicate = "";
    String categoryRowId = "";
    String goalRowId = "";
    String inviteEmail = "";
    String inviteName = "";

    /**
     * Presence of EXTRA_MODE_PICK_ALL; it shows the contact picker, the email field and the
     * recent-users header in bindViews.
     */
    boolean pickAll = false;
    /**
     * Presence of EXTRA_ASSIGN_TASK; it switches the title and makes loadInitialState keep
     * categoryRowId as the list id.
     */
    boolean assignTask = false;

    String tableType = "";

    boolean inviteWithoutSelect = false;

    /**
     * Five dp converted to pixels in onCreate, used on every side of each member row.
     */
    int padding;

    /**
     * Changes only when the expand or collapse animation ends, so a Back press during the collapse
     * still finishes the activity.
     */
    boolean formVisible = false;

    /**
     * Returns from the send form to the selection screen: it hides the send panel at once, shows
     * the list and expands the selection panel, clearing formVisible when the expand animation
     * ends.
     */
    private void showMemberList() {
        sendInvitePanel.setVisibility(LinearLayout.GONE);

        Animation.AnimationListener al = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                formVisible = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };

        if (memberListLayout != null) {
            memberListLayout.setVisibility(LinearLayout.VISIBLE);
        }
        AnimationUtils2.expand(selectUserPanel, -1, al);

    }

    /**
     * Requires selectedMember to be non-null because its email is read directly. Both labels are
     * set to empty rather than left alone when their source is empty, so text from an earlier
     * selection does not linger.
     */
    private void showInviteForm() {
        if (DateTimeUtils.isNotEmpty(predicate)) {
            selectedItemText.setText(predicate);
        } else {
            selectedItemText.setText("");
        }

        if (DateTimeUtils.isNotEmpty(selectedMember.email)) {
            selectedUserText.setText(selectedMember.email);
        } else {
            selectedUserText.setText("");
        }
        sendInvitePanel.setVisibility(LinearLayout.VISIBLE);

        Animation.AnimationListener al = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                formVisible = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };

        if (memberListLayout != null) {
            memberListLayout.setVisibility(LinearLayout.GONE);
        }
        // Collapses the selection panel so only the send form remains; formVisible becomes true
        // only when this animation ends.
        AnimationUtils2.collapse(selectUserPanel, -1, al);

    }

    /**
     * Builds the member list for one shared list from its sharing rows, where each row names two
     * people: the sharer (user_id_cloud, user_name, sharer_user_email) and the shared user
     * (shared_user_* columns). People are merged by cloud id, and later rows only overwrite name
     * or email with non-empty values. For example, rows "A shares with B" and "A shares with C"
     * yield [A, B, C], with A added once. The list is returned empty when listId or tableType is
     * empty or the cursor is null.
     */
    public static List<Invitation> loadMembers(EgoTimerDatabase mDbAdapter,
                                               String listId, String tableType, String userLabel, long rowId,
                                               String currentUserEmail) {
        List<Invitation> members = new ArrayList<Invitation>();
        if (!DateTimeUtils.isNotEmpty(listId)) {
            return members;
        }
        if (!DateTimeUtils.isNotEmpty(tableType)) {
            return members;
        }

        Cursor c = mDbAdapter.getSharings(tableType, listId);

        if (c != null) {
            int userNameCol = c
                    .getColumnIndex("user_name");
            int sharedUserNameCol = c
                    .getColumnIndex("shared_user_name");

            int sharedUserEmailCol = c
                    .getColumnIndex("shared_user_email");

            int sharedUserIdCloudCol = c
                    .getColumnIndex("shared_user_id_cloud");

            int userIdCloudCol = c
                    .getColumnIndex("user_id_cloud");

            int sharerUsernameCol = c
                    .getColumnIndex("sharer_user_email");

            int statusCol = c.getColumnIndex("status");

            // The loop reads before any move, so it relies on getSharings returning a cursor
            // already positioned on its first row.
            while (!c.isAfterLast()) {

                String userName = c.getString(userNameCol);
                String sharedUserName = c.getString(sharedUserNameCol);

                String sharedUserEmail = c.getString(sharedUserEmailCol);
                String sharerUsername = c.getString(sharerUsernameCol);
                String statusDB = c.getString(statusCol);
                DateTimeUtils
                        .logMessage("++++++++Compile Members shared_user_email "
                                + sharedUserEmail);
                DateTimeUtils.logMessage("status " + statusDB);

                // A null id column reads as 0 from an SQLite cursor, and 0 never matches in
                // findMemberByCloudId, so such a person is added as a new entry on every row.
                int sharedUserCloudId = c.getInt(sharedUserIdCloudCol);
                int userCloudId = c.getInt(userIdCloudCol);

                // The same row status is given to both the sharer and the shared user built from
                // this row.
                Invitation.InviteStatus status = Invitation.parseStatus(statusDB);

                String name = userName;
                String email = sharerUsername;

                Invitation member = findMemberByCloudId(members, userCloudId);

                if (member != null) {
                    if (DateTimeUtils.isNotEmpty(name)) {
                        member.name = name;
                    }
                } else {
                    // A sharer is added only when it has a name; its email comes from
                    // sharer_user_email.
                    if (DateTimeUtils.isNotEmpty(name)) {
                        member = new Invitation(name, email, userCloudId,
                                rowId, currentUserEmail, userLabel, status);
                        members.add(member);
                    }
                }

                member = findMemberByCloudId(members, sharedUserCloudId);
                name = sharedUserName;

                if (member != null) {
                    if (DateTimeUtils.isNotEmpty(name)) {
                        member.name = name;
                    }

                    if (DateTimeUtils.isNotEmpty(sharedUserEmail)) {
                        member.email = sharedUserEmail;
                    }

                } else {
                    // A shared user is added when it has either a name or an email, so email-only
                    // invitees still appear.
                    if (DateTimeUtils.isNotEmpty(name)
                            || DateTimeUtils.isNotEmpty(sharedUserEmail)) {
                        member = new Invitation(name, sharedUserEmail,
                                sharedUserCloudId, rowId, currentUserEmail,
                                userLabel, status);
                        members.add(member);
                    }
                }
                c.moveToNext();
            }
            c.close();
        }

        return members;

    }

    /**
     * Collects every non-empty shared_user_email across all sharings, without removing duplicates;
     * it has the same first-row cursor precondition as loadMembers.
     */
    private List<String> loadSharedEmails() {
        List<String> result = new ArrayList<String>();
        Cursor c = dbAdapter.getSharings();
        if (c != null) {

            int sharedUserEmailCol = c
                    .getColumnIndex("shared_user_email");

            while (!c.isAfterLast()) {

                String sharedUserEmail = c.getString(sharedUserEmailCol);

                if (DateTimeUtils.isNotEmpty(sharedUserEmail)) {
                    result.add(sharedUserEmail);
                }

                c.moveToNext();
            }
            c.close();
        }
        return result;
    }

    /**
     * Each string extra only replaces its field's default when present; the pick-all, assign-task
     * and invite-without-select flags depend on the key's presence, not its value.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent.hasExtra("EXTRA_CATEGORY_ROWID")) {
            categoryRowId = intent.getStringExtra("EXTRA_CATEGORY_ROWID");
        }
        if (intent.hasExtra("EXTRA_GOAL_ROWID")) {
            goalRowId = intent.getStringExtra("EXTRA_GOAL_ROWID");
        }
        if (intent.hasExtra("EXTRA_MODE_PICK_ALL")) {
            pickAll = true;
            showSelf = false;
        }
        if (intent.hasExtra("EXTRA_ASSIGN_TASK")) {
            assignTask = true;
        }
        if (intent.hasExtra("EXTRA_TABLE_TYPE")) {
            tableType = intent.getStringExtra("EXTRA_TABLE_TYPE");
        }
        if (intent.hasExtra("PREDICATE")) {
            predicate = intent.getStringExtra("PREDICATE");
        }

        // The preset email and name are reset before reading, so a missing key leaves them empty.
        if (intent.hasExtra("EXTRA_INVITE_WITHOUT_SELECT")) {
            inviteWithoutSelect = true;
            inviteEmail = "";
            inviteName = "";

            if (intent.hasExtra("EXTRA_INVITE_EMAIL")) {
                inviteEmail = intent.getStringExtra("EXTRA_INVITE_EMAIL");
            }
            if (intent.hasExtra("EXTRA_INVITE_EMAIL")) {
                inviteName = intent.getStringExtra("EXTRA_INVITE_NAME");
            }
        }

    }

    /**
     * Returns the first entry whose matched flag is set; that flag is what returnResult sends as
     * CHOSEN_USER_ISME.
     */
    private static Invitation findSelfMember(List<Invitation> members) {
        for (Invitation member : members) {
            if (member.matched) return member;
        }
        return null;
    }

    /**
     * Cloud id 0 is treated as "no id" and never matches, so entries without a cloud id are never
     * merged. Otherwise it does a linear scan comparing contactId.
     */
    private static Invitation findMemberByCloudId(List<Invitation> members, int cloudId) {
        if (cloudId == 0) return null;
        for (Invitation member : members) {
            if (member.contactId == cloudId) {
                return member;
            }
        }
        return null;
    }

    private void selectMember(Invitation user) {
        selectedMember = user;
        showInviteForm();
    }

    /**
     * Builds one tappable row: 16sp text, or 20sp on tablets, grey, with the shared padding. A tap
     * passes this member to selectMember, which opens the send form.
     */
    private TextView createMemberView(final Invitation member) {

        TextView tv = new TextView(this);
        tv.setText(member.getDisplayName());

        String sizeBig = "16";
        if (preferences.isTablet()) {
            sizeBig = "20";
        }

        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                Float.valueOf(sizeBig).floatValue());
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextColor(Color.GRAY);

        Callback onSelectCallback = new Callback() {
            @Override
            public void call(Object data) {
                selectMember(member);
            }
        };
        tv.setOnTouchListener(new TouchFeedbackListener(onSelectCallback, 0, R.drawable.bg_shape_selector_yellow));
        return tv;
    }

    /**
     * Intent extras must be read before bindViews, because bindViews uses pickAll and assignTask
     * for visibility and the title. The list id is the category unless this is not task assignment
     * and a goal id exists. For example, category "3" and goal "7" give "7", or "3" when
     * assignTask is set.
     */
    private void loadInitialState() {

        readIntentExtras();
        bindViews();
        bindSendViews();

        String listId = categoryRowId;
        DateTimeUtils.logMessage("INVITE USER INIT goal_rowId " + goalRowId);

        if (!assignTask && DateTimeUtils.isNotEmpty(goalRowId)) {
            listId = goalRowId;
        }

        // The preset email is used as both name and email, with cloud id 0, and the list is
        // skipped entirely.
        if (inviteWithoutSelect) {
            Invitation.InviteStatus status = Invitation.InviteStatus.Uninvited;
            selectedMember = new Invitation(inviteEmail, inviteEmail, 0,
                    rowId, currentUserEmail, userLabel, status);
            showInviteForm();
        } else {
            if (tableType.equals("categories")
                    || tableType.equals("goals")) {
                members = loadMembers(dbAdapter, listId, tableType, userLabel,
                        rowId, currentUserEmail);
                showMembers();
            } else {
                List<String> suggestions = loadSharedEmails();
                showEmailSuggestions(suggestions);
            }
        }

    }

    /**
     * Exact, case-sensitive comparison with the login email; the argument must not be null.
     */
    private boolean isCurrentUserEmail(String email) {
        if (email.equals(currentUserEmail)) {
            return true;
        }
        return false;
    }

    /**
     * Any non-empty text is accepted as the email and also used as the name; empty text shows a
     * toast and leaves the screen as it is.
     */
    private void sendEmailInvite() {
        String email = emailField.getText().toString();
        if (DateTimeUtils.isNotEmpty(email)) {
            Invitation.InviteStatus status = Invitation.InviteStatus.Uninvited;
            selectedMember = new Invitation(email, email, 0, rowId,
                    currentUserEmail, userLabel, status);
            showInviteForm();
        } else {
            Toast.makeText(InviteUser.this,
                    getString(R.string.PleaseEnterAValidEmailAddress),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void closeScreen() {
        finish();
    }

    private void confirmSelection() {
        returnResult();
    }

    /**
     * Only the first returned contact and its first email are used; a contact without an email
     * shows a toast and leaves the current screen in place.
     */
    private void onContactPicked(List<ContactInfo> contacts) {
        if (contacts.size() > 0) {
            if (contacts.size() > 0) {
                ContactInfo contact = contacts.get(0);
                String email = "";

                if (contact.emails != null) {
                    if (contact.emails.size() > 0) {
                        email = contact.emails.get(0);
                    }
                }

                if (!DateTimeUtils.isNotEmpty(email)) {
                    Toast.makeText(InviteUser.this,
                            getString(R.string.SelectedUserHasNoEmail),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                Invitation.InviteStatus status = Invitation.InviteStatus.Uninvited;
                selectedMember = new Invitation(contact.displayName, email, 0, rowId,
                        currentUserEmail, userLabel, status);
                showInviteForm();
            }
        }
    }

    private void setupPickContactsButton() {
        TextView tv = (TextView) findViewById(R.id.btnPickFromContacts);
        int bgRes = Settings.getCornerBg();
        tv.setBackgroundResource(bgRes);

        Callback onPickCallback = new Callback() {
            @Override
            public void call(Object data) {
                pickContact();
            }
        };
        tv.setOnTouchListener(new TouchFeedbackListener(
                onPickCallback, bgRes, R.drawable.bg_shape_selector_yellow));
    }

    private void setupEmailButton() {
        int bgRes = Settings.getCornerBg();
        Callback sendCallback = new Callback() {
            @Override
            public void call(Object data) {
                sendEmailInvite();
            }
        };
        emailOkButton.setOnTouchListener(new TouchFeedbackListener(
                sendCallback, bgRes, R.drawable.bg_shape_selector_yellow));
    }

    /**
     * Copies the message, then returns RESULT_OK. If no member is selected, the intent has no
     * extras. Both keyboards are hidden before finish so the soft keyboard does not stay over the
     * caller.
     */
    private void returnResult() {
        if (messageField != null) {
            message = messageField.getText().toString();
        }

        Intent mIntent = new Intent();
        if (selectedMember != null) {
            DateTimeUtils
                    .logMessage("setResultAndFinish selectedMember.user_id_cloud "
                            + selectedMember.contactId);

            mIntent.putExtra("CHOSEN_USER_ID", selectedMember.contactId);
            mIntent.putExtra("CHOSEN_USER_EMAIL", selectedMember.email);
            mIntent.putExtra("CHOSEN_USER_NAME", selectedMember.name);

            mIntent.putExtra("CHOSEN_USER_ISME", selectedMember.matched);
            mIntent.putExtra("MESSAGE", message);

        }

        setResult(RESULT_OK, mIntent);

        KeyboardUtil.hideKeyboard(this, emailField);
        KeyboardUtil.hideKeyboard(this, messageField);

        finish();
    }

    /**
     * Styles the selection panel. With pickAll, the hint is hidden and the contact button,
     * recent-users header and email entry are shown; otherwise the reverse, and the contact button
     * gets no touch handler. Tablets get 16sp text and a 200dp-wide email field, other devices
     * 12sp.
     */
    private void bindViews() {

        selectUserPanel = findViewById(R.id.llSelectUser);
        memberListLayout = (LinearLayout) findViewById(R.id.llListMembers);

        String title = getString(R.string.InviteUser);
        if (assignTask) {
            title = getString(R.string.AssignTask);
        }
        HeaderStyler.setupTitle(this, title, null);

        TextView txtHint2 = (TextView) findViewById(R.id.txtHintOnlyMembersOfList);
        TextView txtOR1 = (TextView) findViewById(R.id.txtOr1);
        TextView btnPickContact = (TextView) findViewById(R.id.btnPickFromContacts);
        TextView txtRecentUser = (TextView) findViewById(R.id.txtRecentlySharedUsers);
        View llEdTextHolder = findViewById(R.id.llEditText);
        emailField = (EditText) findViewById(R.id.edEmail);
        emailOkButton = (TextView) findViewById(R.id.btnOKEmail);

        txtRecentUser.setTypeface(mediumFont);

        EditViewHelper.styleSecondaryText(txtHint2);
        EditViewHelper.styleSecondaryText(txtOR1);
        EditViewHelper.styleTextView(emailOkButton);
        EditViewHelper.styleTextView(btnPickContact);
        EditViewHelper.styleSecondaryText(txtRecentUser);
        EditViewHelper.styleBackground(findViewById(R.id.divider1));

        if (pickAll) {
            txtHint2.setVisibility(View.GONE);
            txtOR1.setVisibility(View.VISIBLE);
            btnPickContact.setVisibility(View.VISIBLE);
            txtRecentUser.setVisibility(View.VISIBLE);
            llEdTextHolder.setVisibility(View.VISIBLE);

            setupPickContactsButton();
        } else {
            txtHint2.setVisibility(View.VISIBLE);
            btnPickContact.setVisibility(View.GONE);
            txtRecentUser.setVisibility(View.GONE);
            llEdTextHolder.setVisibility(View.GONE);
        }

        EditViewHelper.styleTextField(emailField);
        EditViewHelper.styleThemeText(emailField);
        emailField.setHint(getString(R.string.Email));
        emailField.setHintTextColor(Settings
                .getSeparatorColor(this));

        if (preferences.isTablet()) {
            emailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            emailField.getLayoutParams().width = ViewUtils.dpToPx(this,
                    200);
        } else {
            emailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        }

        setupEmailButton();
        setupEmailEditorAction();

    }

    /**
     * Wires the send form, which starts hidden: Invite goes through confirmSelection to
     * returnResult, and Cancel just finishes.
     */
    private void bindSendViews() {

        sendInvitePanel = findViewById(R.id.llSendInvite);

        TextView txtMessage = (TextView) findViewById(R.id.txtMessageHeader);
        selectedItemText = (TextView) findViewById(R.id.txtSelectedItem);
        selectedUserText = (TextView) findViewById(R.id.txtSelectedUser);
        messageField = (EditText) findViewById(R.id.edMessage);
        View divider = findViewById(R.id.divider);

        TextView btnInvite = (TextView) findViewById(R.id.btnInvite);
        TextView btnCancel = (TextView) findViewById(R.id.btnCancel);

        EditViewHelper.styleTextView(btnInvite);
        EditViewHelper.styleTextView(btnCancel);

        sendInvitePanel.setVisibility(LinearLayout.GONE);

        EditViewHelper.styleSecondaryText(txtMessage);
        EditViewHelper.styleSecondaryText(selectedItemText);
        EditViewHelper.styleSecondaryText(selectedUserText);
        EditViewHelper.styleBackground(divider);

        txtMessage.setTypeface(mediumFont);
        selectedItemText.setTypeface(mediumFont);
        selectedUserText.setTypeface(mediumFont);

        int bgRes = Settings.getCornerBg();
        Callback inviteCallback = new Callback() {
            @Override
            public void call(Object data) {
                confirmSelection();
            }
        };
        btnInvite.setOnTouchListener(new TouchFeedbackListener(
                inviteCallback, bgRes, R.drawable.bg_shape_selector_yellow));

        Callback cancelCallback = new Callback() {
            @Override
            public void call(Object data) {
                closeScreen();
            }
        };
        btnCancel.setOnTouchListener(new TouchFeedbackListener(
                cancelCallback, bgRes, R.drawable.bg_shape_selector_yellow));
    }

    /**
     * Lists the self entry first, either found through its matched flag or built with the Me
     * status, an empty name and rowId as its id. Then it lists every unmatched member, so self is
     * not shown twice. The recent-users header is hidden when members is empty, even if the self
     * row was added.
     */
    private void showMembers() {
        LinearLayout llListMembers = (LinearLayout) findViewById(R.id.llListMembers);

        if (showSelf) {
            Invitation selfMember = findSelfMember(members);
            if (selfMember == null) {
                Invitation.InviteStatus status = Invitation.InviteStatus.Me;
                selfMember = new Invitation("", currentUserEmail, rowId,
                        rowId, currentUserEmail, userLabel, status);
            }
            final Invitation selfMemberFinal = selfMember;

            TextView tv = createMemberView(selfMemberFinal);
            llListMembers.addView(tv);
        }

        for (Invitation member : members) {
            if (!member.matched) {

                TextView tv = createMemberView(member);
                llListMembers.addView(tv);
            }
        }

        if (members.size() == 0) {
            TextView otherHeader = ((TextView) findViewById(R.id.txtRecentlySharedUsers));
            otherHeader.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Adds one row per suggested email, including duplicates, skipping the user's own address. The
     * header is hidden only when the list was empty before that filter, so a list holding only the
     * own email leaves the header with no rows.
     */
    private void showEmailSuggestions(List<String> suggestions) {

        for (String email : suggestions) {

            if (!isCurrentUserEmail(email)) {
                String name = "";
                Invitation.InviteStatus status = Invitation.InviteStatus.Uninvited;
                Invitation member = new Invitation(name, email, 0, rowId,
                        currentUserEmail, userLabel, status);
                TextView tv = createMemberView(member);
                memberListLayout.addView(tv);
            }
        }

        if (suggestions.size() == 0) {
            TextView otherHeader = ((TextView) findViewById(R.id.txtRecentlySharedUsers));
            otherHeader.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Opens the system contact picker. The request code must equal the constant checked in
     * onActivityResult; a toast is shown when no app handles ACTION_PICK.
     */
    public void pickContact() {

        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        int CONTACT_PICKER_RESULT = 23451;

        AppUtils fn = new AppUtils(this);

        try {
            startActivityForResult(intent, CONTACT_PICKER_RESULT);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "CONTACT PICKER NOT FOUND!", Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Only the request code and a non-null data intent decide the path; the contact details are
     * loaded through ContactInfo.loadContactInfo, and a null intent shows an error toast.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        int CONTACT_PICKER_RESULT = 23451;
        if (reqCode == CONTACT_PICKER_RESULT) {
            if (data != null) {
                onContactPicked(ContactInfo.loadContactInfo(data, getContentResolver()));
            } else {
                Toast.makeText(this, "Error accessing contacts", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * While the send form is showing, Back clears the typed email and returns to the list instead
     * of leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if (formVisible) {
            emailField.setText("");
            showMemberList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters: the database is opened before AppSettings receives it, the layout is set
     * before any findViewById, and the font and padding are ready before loadInitialState uses
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbAdapter = new EgoTimerDatabase(this);
        dbAdapter.open();

        preferences = new AppSettings(this, dbAdapter);
        rowId = preferences.getCloudUserId();
        currentUserEmail = preferences.getLoginEmail();

        setRequestedOrientation(preferences.getOrientationCode());
        userLabel = getString(R.string.UserMe);

        setContentView(R.layout.assign_task_to);

        mediumFont = ViewUtils.getRobotoMedium(this);
        padding = ViewUtils.dpToPx(this, 5);

        View ll1 = findViewById(R.id.mainll1);
        ll1.setBackgroundResource(Settings.getThemeBackgroundRes());

        loadInitialState();
    }

    /**
     * Submits on the hardware Enter key or the IME Done action. It acts only on key down, or when
     * there is no event, and only with non-empty text, so the down and up of one Enter press do
     * not both submit. It returns true to consume the action even when nothing is sent.
     */
    public void setupEmailEditorAction() {
        if (emailField != null) {
            emailField
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                                      KeyEvent event) {
                            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                                    || actionId == EditorInfo.IME_ACTION_DONE) {
                                if (emailField.getText().toString().length() > 0
                                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                                    sendEmailInvite();
                                }

                                return true;
                            }

                            return false;
                        }
                    });
        }
    }
}
