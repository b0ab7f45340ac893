/*
 * Edits one note's text in a full-screen field and hands it back to the calling screen. onCreate
 * builds and styles the screen, sizes the field for tablets and restores text kept by
 * onSaveInstanceState. onResume then reads the intent extras and focuses the field with the
 * keyboard shown. OK returns the text with the row id and calendar provider position through
 * setResult. Cancel finishes at once when the text still equals the original title and otherwise
 * asks before discarding.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.AppSettings;

import app.util.DeviceUtils;

import com.selnevik.egoTimerPlus.R;

import app.ui.EditViewHelper;
import app.ui.KeyboardUtil;
import app.ui.TouchFeedbackListener;
import app.ui.ViewUtils;

import app.dialog.PosNegDialog;

import app.callback.Callback;

public class Note_Entry extends Activity {


    EditText noteEditText;


    /**
     * -1 means no position was given, and focusAndShowKeyboard then puts the cursor at the end of
     * the text.
     */
    int cursorPosition = -1;

    /**
     * Stays "" when no title arrives, so any typed text counts as a change when cancelling, e.g.
     * typing "a" into an empty note brings up the exit dialog.
     */
    String originalTitle = "";

    int textColor;
    String rowId;
    /**
     * Not used on this screen; it is only passed back unchanged in the result, like rowId.
     */
    int calendarProviderPos;

    AppSettings orientationHelper;


    private void readIntentExtras() {
        final Intent noteIntent = getIntent();

        if (noteIntent.hasExtra("note_title")) {
            String noteTitle = noteIntent.getStringExtra("note_title");
            if (noteTitle != null) {
                noteEditText.setText(noteTitle);
                originalTitle = noteTitle;

            }
            // Removing the extra stops a later onResume in the same instance from resetting the
            // field to the original title and wiping the user's edits.
            noteIntent.removeExtra("note_title");
        }

        if (noteIntent.hasExtra("note_rowId")) {
            rowId = noteIntent.getStringExtra("note_rowId");

        } else
            rowId = "";

        if (noteIntent.hasExtra("note_calendar_provider_pos")) {
            calendarProviderPos = noteIntent.getIntExtra("note_calendar_provider_pos", 0);

        } else
            calendarProviderPos = 0;

        if (noteIntent.hasExtra("note_cursor_position")) {
            // The position arrives as a string; "12" gives 12, while a null or non-numeric value
            // makes parseInt throw, which is caught and leaves -1.
            String cursorPosAsString = noteIntent.getStringExtra("note_cursor_position");

            try {
                cursorPosition = Integer.parseInt(cursorPosAsString);
            } catch (Exception e) {
                e.printStackTrace();
                cursorPosition = -1;
            }
        } else {
            cursorPosition = -1;
        }
    }

    private void handleBackPress() {
        KeyboardUtil.hideKeyboard(this, noteEditText);

        String testThis = noteEditText.getText().toString();
        // An unchanged text finishes without a prompt; any difference, even an added space, asks
        // for confirmation first.
        if (originalTitle.equals(testThis)) {
            finish();
        } else {
            showExitDialog();
        }
    }


    private void saveAndFinish() {
        final String code = noteEditText.getText().toString();

        String theSearch = code;
        if (theSearch != null) {
            Intent intent = new Intent();
            intent.putExtra("note_title", theSearch);
            intent.putExtra("note_rowId", rowId);
            intent.putExtra("note_calendar_provider_pos", calendarProviderPos);
            // The result code is 56, not RESULT_OK; the edited text goes back with rowId and
            // calendarProviderPos exactly as they came in.
            setResult(56, intent);
        }
        KeyboardUtil.hideKeyboard(this, noteEditText);
        finish();
    }


    private void setupCancelButton() {
        int drawable1 = EditViewHelper.getAlphaBackground();
        int drawable1Dark = EditViewHelper.getSelectorBackground();

        View cancel = findViewById(R.id.btnCancel);
        cancel.setBackgroundResource(drawable1);
        ((TextView) findViewById(R.id.txtCancel)).setTextColor(textColor);
        ImageView imgCancel = (ImageView) findViewById(R.id.imgCancel);

        // The small layout uses the plain icon and every other layout uses the grey one, matching
        // the text colour taken from EditViewHelper.
        if (Settings.isSmallLayout()) {
            imgCancel.setImageResource(R.drawable.btn_cancelicon);
        } else
            imgCancel.setImageResource(R.drawable.btn_cancelicon_grey);

        cancel.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void call(Object Result) {
                handleBackPress();

            }
        }, drawable1, drawable1Dark));

    }


    private void setupOkButton() {
        int drawable1 = EditViewHelper.getAlphaBackground();
        int drawable1Dark = EditViewHelper.getSelectorBackground();

        View ok = findViewById(R.id.btnOK);
        ok.setBackgroundResource(drawable1);
        ((TextView) findViewById(R.id.txtOK)).setTextColor(textColor);
        ImageView imgOK = (ImageView) findViewById(R.id.imgOK);

        if (Settings.isSmallLayout()) {
            imgOK.setImageResource(R.drawable.btn_saveicon);
        } else
            imgOK.setImageResource(R.drawable.btn_saveicon_grey);

        ok.setBackgroundResource(drawable1);
        ok.setOnTouchListener(new TouchFeedbackListener(new Callback() {
            @Override
            public void call(Object Result) {
                saveAndFinish();
            }
        }, drawable1, drawable1Dark));

    }


    private void adjustEditHeight() {
        LinearLayout.LayoutParams params;
        // Only tablets get a new height and margins; a 7-inch portrait field becomes 400dp tall
        // and 10-inch 500dp, both with a 50dp top margin.
        if (orientationHelper.isTablet()) {
            DeviceUtils.ScreenSize screenSize = DeviceUtils.getScreenSize(this);

            DeviceUtils helper = new DeviceUtils(this);

            if (!helper.isLandscape()) {
                // TABLETS rotated to PORTRAIT
                if (screenSize == DeviceUtils.ScreenSize.SevenInch) {
                    params = (LinearLayout.LayoutParams) noteEditText.getLayoutParams();
                    params.height = ViewUtils.dpToPx(this, 400);
                } else if (screenSize == DeviceUtils.ScreenSize.TenInch) {
                    params = (LinearLayout.LayoutParams) noteEditText.getLayoutParams();
                    params.height = ViewUtils.dpToPx(this, 500);
                } else {
                    // Tablet sizes other than 7 or 10 inch return here, keeping the layout's own
                    // height and text size.
                    return;
                }

                params.topMargin = ViewUtils.dpToPx(this, 50);
                params.bottomMargin = ViewUtils.dpToPx(this, 10);
                noteEditText.setLayoutParams(params);

                noteEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            } else {
                // TABLETS rotated to LANDSCAPE

                if (screenSize == DeviceUtils.ScreenSize.SevenInch) {
                    params = (LinearLayout.LayoutParams) noteEditText.getLayoutParams();
                    // In landscape both sizes get a 200dp field, and only the top margin differs:
                    // 20dp on 7-inch, 30dp on 10-inch.
                    params.height = ViewUtils.dpToPx(this, 200);
                    params.topMargin = ViewUtils.dpToPx(this, 20);
                } else if (screenSize == DeviceUtils.ScreenSize.TenInch) {
                    params = (LinearLayout.LayoutParams) noteEditText.getLayoutParams();
                    params.height = ViewUtils.dpToPx(this, 200);
                    params.topMargin = ViewUtils.dpToPx(this, 30);
                } else {
                    return;
                }

                params.bottomMargin = ViewUtils.dpToPx(this, 10);
                noteEditText.setLayoutParams(params);
                noteEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

            }
        } else {
            // Phones keep their layout height and only get the 18sp text size.
            noteEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

    }


    private void loadIntentAndFocus() {
        readIntentExtras();
        focusAndShowKeyboard(noteEditText);
    }


    public void showExitDialog() {
        int screenWidth = ViewUtils.getWindowWidth(this);
        final PosNegDialog dialog1 = new PosNegDialog(this, screenWidth);

        String exitWithoutSaving = getString(R.string.ExitWithoutSaving);

        Callback yes = new Callback() {

            @Override
            public void call(Object result) {
                // "Yes" discards the edits by finishing without setResult; "No" only closes the
                // dialog and keeps editing.
                finish();
                dialog1.dismiss();
            }
        };
        Callback no = new Callback() {

            @Override
            public void call(Object result) {
                dialog1.dismiss();
            }
        };
        dialog1.useYesNoLabels();
        String title = null;
        dialog1.create(title, exitWithoutSaving, yes, no);
        dialog1.show();

    }


    public void focusAndShowKeyboard(final EditText noteEditText) {
        noteEditText.requestFocus();
        // With no given position the cursor goes to the end; otherwise only values from 1 to the
        // text length apply, e.g. with "abc" 2 puts it between b and c while 0 or 5 are ignored.
        if (cursorPosition == -1) {
            int editLength = noteEditText.getText().length();
            if (editLength > 0)
                noteEditText.setSelection(editLength);

        } else {
            if (cursorPosition > 0 && cursorPosition <= noteEditText.getText().length()) {
                noteEditText.setSelection(cursorPosition);
            }
        }

        // showSoftInput is posted on the field's queue to run 100 ms later, after requestFocus
        // above has taken effect.
        final int delay = 100;
        noteEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) Note_Entry.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(noteEditText, 0);
            }
        }, delay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        orientationHelper = new AppSettings(this);
        setRequestedOrientation(orientationHelper.getOrientationCode());

        setContentView(R.layout.note_entry);

        findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground());
        textColor = EditViewHelper.getGreyOrWhite();

        noteEditText = (EditText) findViewById(R.id.edNoteEntry);


        EditViewHelper.styleEditText(noteEditText);
        ViewUtils.setHorizontalMargins(null, findViewById(R.id.llHolder), orientationHelper, this);


        setupOkButton();
        setupCancelButton();
        adjustEditHeight();

        // Puts back text saved by onSaveInstanceState; onResume runs after this and may set the
        // field again from the intent's title.
        if (savedInstanceState != null) {
            String content = savedInstanceState.getString("saved_text");
            if (content != null) {
                noteEditText.setText(content);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();


        // Runs on every resume, re-reading the extras and showing the keyboard again each time the
        // screen returns to the front.
        loadIntentAndFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The field is looked up again and its current text is stored under "saved_text", the key
        // onCreate reads back.
        noteEditText = (EditText) findViewById(R.id.edNoteEntry);
        final String content = noteEditText.getText().toString();
        savedInstanceState.putString("saved_text", content);

    }

}
