/*
 * Lets the user write a comment on a shared item and pick which members appear as recipients, then
 * hands the text to SharingController to send in the background. onCreate opens the database and
 * builds the settings before initData runs. initData then works in a fixed order: intent extras
 * first, because rowId and tableType decide which members load and which row the comment belongs
 * to; then the views; then the member list. The member rows need the paddings and tablet flag set
 * up in onCreate. Each member row writes its checkbox state back into the shared members list by
 * position, and sending closes the screen.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.callback.Callback;
import app.model.Invitation;
import app.ui.EditViewHelper;
import app.ui.HeaderStyler;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;
import app.util.SharingController;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.List;

public class ShareMessage extends Activity {

    EgoTimerDatabase database;

    /**
     * Filled in onCreate from the signed-in cloud user id and login email, and passed with
     * userName into each member lookup in loadMembers.
     */
    long parentId = -1;
    String cloudRowId = "";
    String userName = "Me";
    /**
     * rowId, cloudTableRowId and tableType keep their empty defaults when the launching intent
     * lacks the matching extra; with an empty tableType, loadMembers takes the InviteUser branch.
     */
    String rowId = "";
    String cloudTableRowId = "";
    String tableType = "";

    TextView sendButton;
    EditText messageEdit;
    View sendView;
    View selectUserView;

    int smallPadding;
    int largePadding;
    Typeface typeface;

    /**
     * Built once by loadMembers. Row listeners index into it by position, so it must not be
     * reordered or replaced after addMemberViews has run.
     */
    List<Invitation> members;

    /**
     * Appends one row per member to llListMembers in list order, passing each position so that
     * row's checkbox updates the matching entry.
     */
    private void addMemberViews() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.llListMembers);

        int size = members.size();
        for (int i = 0; i < size; i++) {
            Invitation member = members.get(i);
            ll.addView(createMemberRow(member, i));
        }
    }

    /**
     * Returns a two-element array {id, name} for the user assigned to the current task or subtask.
     * For any other table type, or when the query yields no rows, both entries stay empty strings
     * rather than null. The cursor is closed here once read.
     */
    private String[] getAssignedUser() {
        String assignedUserId = "";
        String assignedUserName = "";

        Cursor c = null;

        if (tableType.equals("tasks") || tableType.equals("subtasks")) {
            c = database.getTaskAssignedUser(rowId);
        }

        if (c != null) {
            if (c.getCount() > 0) {
                assignedUserId = c.getString(c.getColumnIndex("assigned_user_id"));
                assignedUserName = c.getString(c
                        .getColumnIndex("assigned_user_name"));
            }
            c.close();
        }

        return new String[] { assignedUserId, assignedUserName };
    }

    AppController helper;
    AppSettings preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paddings are converted to pixels once here and reused by every member row and text view,
        // so they must be set before initData builds the list.
        smallPadding = ViewUtils.dpToPx(this, 5);
        largePadding = ViewUtils.dpToPx(this, 10);
        typeface = ViewUtils.getRobotoMedium(this);

        database = new EgoTimerDatabase(this);
        database.open();

        preferences = new AppSettings(this, database);
        helper = new AppController(this, database);

        parentId = preferences.getCloudUserId();
        cloudRowId = preferences.getLoginEmail();

        final int orientation = preferences.getOrientationCode();
        setRequestedOrientation(orientation);

        setContentView(R.layout.share_message);

        View main = findViewById(R.id.mainll1);

        int black = Settings.getThemeBackgroundRes();
        main.setBackgroundResource(black);

        initData();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();

        if (intent.hasExtra("EXTRA_ROWID")) {
            rowId = intent.getStringExtra("EXTRA_ROWID");
        }
        if (intent.hasExtra("EXTRA_CLOUD_ROWID")) {
            cloudTableRowId = intent.getStringExtra("EXTRA_CLOUD_ROWID");
        }
        if (intent.hasExtra("EXTRA_TABLE_TYPE")) {
            tableType = intent.getStringExtra("EXTRA_TABLE_TYPE");
        }
    }

    /**
     * Builds a horizontal row with a checkbox and the member's display name. The captured index
     * ties the checkbox to members.get(index), so checking it sets that member's notified flag.
     * Tapping the name toggles the checkbox, which fires the same listener. The name text is 20sp
     * on tablets and 16sp otherwise.
     */
    private LinearLayout createMemberRow(final Invitation member,
            final int index) {

        LinearLayout ll = new LinearLayout(this);
        ll.setPadding(largePadding, largePadding, largePadding, largePadding);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        boolean isTablet = preferences.isTablet();

        final CheckBox box = new CheckBox(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.rightMargin = params.leftMargin = largePadding;
        box.setLayoutParams(params);

        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                members.get(index).notified = isChecked;
            }
        });

        final TextView textView = new TextView(this);
        textView.setText(member.getDisplayName());
        int px = isTablet ? 20 : 16;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, px);
        textView.setPadding(smallPadding, smallPadding, smallPadding,
                smallPadding);
        textView.setTextColor(Color.GRAY);

        int cornerBg = R.drawable.bg_shape_selector_yellow;
        textView.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object object) {
                box.setChecked(!box.isChecked());
            }
        }, 0, cornerBg));

        ll.addView(box);
        ll.addView(textView);

        return ll;
    }

    /**
     * readIntentExtras must come first, because loadMembers branches on tableType and reads rowId.
     */
    private void initData() {
        readIntentExtras();
        setupSelectUserView();
        setupViews();
        loadMembers();
    }

    private void cancel() {
        finish();
    }

    /**
     * Only a non-empty message is sent: the controller is pointed at the current row and table,
     * sends the comment in the background, and the activity closes without waiting for the
     * outcome. An empty message leaves the screen open and shows a prompt toast.
     */
    private void sendMessage() {
        String msg = messageEdit.getText().toString();
        if (DateTimeUtils.isNotEmpty(msg)) {
            SharingController sharingController = new SharingController(this,
                    database, helper, preferences);
            sharingController.setRowAndTable(this, rowId, tableType);
            sharingController.sendCommentAsync(msg, false);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.EnterMessage), Toast.LENGTH_SHORT).show();
        }
    }

    private void setupCancelButton() {
        int cornerBg = Settings.getCornerBg();

        TextView btn = (TextView) findViewById(R.id.btnCancel);

        btn.setBackgroundResource(cornerBg);

        btn.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object object) {
                cancel();
            }
        }, cornerBg, R.drawable.bg_shape_selector_yellow));
    }

    private void setupSendButton() {
        int cornerBg = Settings.getCornerBg();

        sendButton.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void onResult(Object object) {
                sendMessage();
            }
        }, cornerBg, R.drawable.bg_shape_selector_yellow));
    }

    private void setupViews() {
        sendView = findViewById(R.id.llSendMessage);
        HeaderStyler.setupTitle(this, getString(R.string.SendMessage), null);
        TextView selectView = (TextView) findViewById(R.id.txtSelectUsers);

        View llEdit = findViewById(R.id.llEditText);

        messageEdit = (EditText) findViewById(R.id.edMessage);

        sendButton = (TextView) findViewById(R.id.btnOKSend);

        EditViewHelper.styleTextView(sendButton);
        EditViewHelper.styleSecondaryText(selectView);
        EditViewHelper.styleBackground(findViewById(R.id.divider1));
        EditViewHelper.styleTextField(messageEdit);
        EditViewHelper.styleThemeText(messageEdit);
        // On tablets the edit field is fixed at 200dp wide with 16sp text; elsewhere it keeps its
        // layout width and uses 12sp.
        if (preferences.isTablet()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageEdit
                    .getLayoutParams();
            params.width = ViewUtils.dpToPx(this, 200);
            messageEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else {
            messageEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }

        setupSendButton();
        setupCancelButton();
        setupEnterKeyListener();
    }

    private void setupSelectUserView() {
        selectUserView = findViewById(R.id.llSelectUser);
    }

    /**
     * Tasks and subtasks have a single recipient, the assigned user, wrapped in an Invitation
     * marked Uninvited whose first two fields both carry the assigned name. If nothing is
     * assigned, that one entry has an empty name and the id parsed from an empty string. Other
     * table types load the full member list through InviteUser.
     */
    private void loadMembers() {
        if (tableType.equals("tasks") || tableType.equals("subtasks")) {
            members = new ArrayList<Invitation>();
            String[] assignedUser = getAssignedUser();
            long userId = DateTimeUtils.parseLongOrZero(assignedUser[0]);
            String userNameString = assignedUser[1];
            Invitation member = new Invitation(userNameString, userNameString,
                    userId, parentId, cloudRowId, userName,
                    Invitation.InviteStatus.Uninvited);

            members.add(member);
        } else {
            members = InviteUser.loadMembers(database, rowId, tableType,
                    userName, parentId, cloudRowId);
        }

        addMemberViews();
    }

    /**
     * Enter on a hardware keyboard or the IME Done action sends the message. Sending requires
     * non-empty text and either no key event (an IME action) or a key-down, so the matching key-up
     * does not send a second time. The event is reported as handled even when nothing is sent.
     */
    public void setupEnterKeyListener() {
        if (messageEdit != null) {
            messageEdit
                    .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView view,
                                int actionId, KeyEvent event) {

                            if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                                    || (actionId == EditorInfo.IME_ACTION_DONE)) {

                                String edittext = messageEdit.getText()
                                        .toString();
                                if (edittext.length() > 0
                                        && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                                    sendMessage();
                                }

                                return true;
                            }
                            return false;
                        }
                    });
        }
    }

}
