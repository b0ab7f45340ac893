/*
 * Lists notes from the database, filtered by a category saved in prefs, under a header that opens
 * a category picker and beside a drop-down main menu. onCreate wires the views and the menu, and
 * each onResume calls loadSettings, which reloads stickers, picks a cursor for the current
 * category, builds a fresh NoteListAdapter and re-attaches the button and list listeners. The
 * menuOpen flag is shared by openMainMenu, closeMenu, the touch handlers, onSearchOpened and
 * onBackPressed, and updateMainMenu turns it into menu visibility. bindView tags each row with its
 * note id, and item clicks read that tag to open EditNote for a result.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import callbacks.ChoiceListener;

import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimerPlus.R;

import app.dialog.CategoryCallbacks;
import app.dialog.CategoryDialog;
import app.dialog.PosNegDialog;

import java.util.ArrayList;
import java.util.List;

import app.model.Position;
import app.model.TaskRow;

import app.ui.AnimationUtils2;
import ui.DisplayUtils;
import app.ui.ImageTouchFeedbackListener;
import app.ui.TaskAdder;
import app.ui.TouchFeedbackListener;

import app.util.NoteConstants;
import app.util.StringUtils;
import app.util.AppSettings;

public class Notes extends Activity_Template1 {

	/**
	 * Request code passed to startActivityForResult when openEditNote launches EditNote.
	 */
	int requestCode = 10;

	NoteListAdapter adapter;
	Cursor cursor;
	ListView listView;
	LinearLayout mainMenu;
	/**
	 * Filled in onCreate with the cloud user id from prefs and handed to CategoryDialog.
	 */
	long rowId;
	boolean menuOpen = false;
	/**
	 * Pixel bottom of the top bar, measured once in onWindowFocusChanged; 0 means not yet
	 * measured, and updateMainMenu then falls back to a fixed 55dp offset.
	 */
	int topBarBottom = 0;
	TextView focusText;

	String currentCategory = "";
	List<Position> stickers;

	/**
	 * Converts dp to pixels with rounding to nearest, e.g. density 1.5 and 55dp gives 82.5 + 0.5 =
	 * 83 px.
	 */
	private int dp(int val) {
		return (int) (val * density + 0.5f);
	}

	/**
	 * Builds the row title with leading blanks, some of which are replaced by icons: the
	 * attachment icon when the note has sub-notes, contacts, attachments or locations, then the
	 * sticker icon when one is assigned. With no icon the title gets 3 blanks and no spans; with
	 * one icon 4 blanks and an icon on character 2; with both 6 blanks, attachment on character 2
	 * and sticker on character 4, each span covering one character. The sticker drawable is sized
	 * to the TextView line height, while the attachment icon uses its resource size.
	 */
	public static SpannableString buildTitleSpan(TextView tv, String noteRowId, String title, List<Position> stickers, EgoTimerDatabase db, Context c) {
        Position sticker = StickerPicker.findSticker(stickers, noteRowId, "notes");
        boolean hasSticker = sticker != null;
        // Runs the four count queries of hasNoteExtras, so this costs database work on every row
        // bind.
        boolean hasExtras = hasNoteExtras(noteRowId, db);

        List<TimeManagerActivity1.NoteAttachmentType> attachmentTypes = new ArrayList<TimeManagerActivity1.NoteAttachmentType>();
        if (hasExtras)
            attachmentTypes.add(TimeManagerActivity1.NoteAttachmentType.Attachments);
        if (hasSticker)
            attachmentTypes.add(TimeManagerActivity1.NoteAttachmentType.Sticker);

        int spaces = 3;
        if (attachmentTypes.size() == 1)
            spaces = 4;
        else if (attachmentTypes.size() == 2)
            spaces = 6;

        int from = 2;
        int to = 3;
        String resStr = StringUtils.getSpaces(spaces) + title;
        SpannableString sp = new SpannableString(resStr);

        for (TimeManagerActivity1.NoteAttachmentType at : attachmentTypes) {

            int id = 0;
            if (at == TimeManagerActivity1.NoteAttachmentType.Attachments)
                id = R.drawable.icon_attachment;
            else if (at == TimeManagerActivity1.NoteAttachmentType.Sticker)
                id = sticker.pickRank(Settings.isDarkTheme());


            if (at == TimeManagerActivity1.NoteAttachmentType.Sticker) {

                Drawable drawable = c.getResources().getDrawable(id, c.getTheme());
                drawable.setBounds(0, 0, tv.getLineHeight(), tv.getLineHeight());

                ImageSpan img = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
                sp.setSpan(img, from, to, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            } else {
                ImageSpan imageSpan = new ImageSpan(c, id, ImageSpan.ALIGN_BASELINE);

                sp.setSpan(imageSpan, from, to, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            from += 2;
            to += 2;
        }

        return sp;
    }

	/**
	 * True when any of the four linked-item counts for this note id is above zero; all four
	 * queries run even when the first one already decides the result.
	 */
	public static boolean hasNoteExtras(String noteItemId, EgoTimerDatabase db) {
		int countSubNotes = db.countNotes(noteItemId, "notes");
		int countContacts = db.countContacts(noteItemId, "notes");
		int countAttachments = db.countAttachments(noteItemId, "notes");
		int countLocations = db.countLocations(noteItemId, "notes");

		return countSubNotes > 0 || countContacts > 0 || countAttachments > 0 || countLocations > 0;
	}

	/**
	 * Makes the menu visible once the expand animation ends.
	 */
	Animation.AnimationListener showMenuListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			if (mainMenu != null) { mainMenu.setVisibility(View.VISIBLE); }
		}
		@Override
		public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationStart(Animation animation) { }

	};

	/**
	 * Clears the open flag before updateMainMenu so the menu is hidden, animated or at once.
	 */
	private void closeMenu(boolean animated) {
		menuOpen = false;
		updateMainMenu(animated);
	}

	/**
	 * Re-reads the category from prefs and shows it as the header, falling back to the Notes
	 * caption when it is empty or equals the All label; tapping the header opens the category
	 * picker.
	 */
	private void setupFocusText() {
		currentCategory = prefs.getCurrNotesCategory();

		if (StringUtils.isNotEmpty(currentCategory) && !currentCategory.equals(getString(R.string.All))) {
			focusText.setText(currentCategory);

		} else {
			focusText.setText(getString(R.string.Notes_Caps));
		}

		focusText.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {

			@Override
			public void onSelected(Object object) {
				openCategoryPicker();
			}

		}, 0, R.drawable.bg_shape_selector));
	}

	/**
	 * The close button is made visible unless the mode is "SIMPLE"; otherwise its layout
	 * visibility stays. The idle icon depends on the theme, the pressed icon does not, and tapping
	 * finishes the activity.
	 */
	private void setupCloseButton() {
		ImageView closeButton = (ImageView) findViewById(R.id.btnClose);
		String mode = prefs.getMode();
		if (!mode.equals("SIMPLE"))
			closeButton.setVisibility(View.VISIBLE);
		int res_default = R.drawable.notes_collapser_profi;
		boolean lightTheme = Settings.isLightTheme();
		if (!lightTheme)
			res_default = R.drawable.notes_collapser_dark;

		int res_pressed = R.drawable.notes_collapser_pressed;
		closeButton.setImageResource(res_default);

		closeButton.setOnTouchListener(new ImageTouchFeedbackListener(new ChoiceListener() {

			@Override
			public void onSelected(Object object) {
				finish();
			}

		}, res_default, res_pressed));
	}

	/**
	 * Any touch on the list or the main layout hides an open menu at once, without animation.
	 * Returning false lets the touch go on to scrolling and item clicks.
	 */
	private void setupTouchHandlers() {
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mainMenu != null && menuOpen) {
					mainMenu.setVisibility(View.GONE);
					menuOpen = false;
				}
				return false;
			}
		});

		View mainLayout = findViewById(R.id.mainll1);
		mainLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mainMenu != null && menuOpen) {
					mainMenu.setVisibility(View.GONE);
					menuOpen = false;
				}
				return false;
			}
		});

	}

	/**
	 * Only category selection acts: the title is persisted first, because setupFocusText re-reads
	 * it from prefs, and loadSettings then rebuilds the cursor for that category.
	 */
	private void openCategoryPicker() {

		CategoryCallbacks callbacks = new CategoryCallbacks() {
			@Override
			public void onSelectFromGoals() {
			}

			@Override
			public void onNewCategory(String categoryName) {
			}

			@Override
			public void onCategorySelected(TaskRow selectedTaskRow) {
				currentCategory = selectedTaskRow.title;
				prefs.setCurrNotesCategory(currentCategory);
				setupFocusText();
				loadSettings();
			}
		};

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		CategoryDialog dialog = new CategoryDialog(this, database, cloudSync, prefs, callbacks, screenWidth, inflater, density, rowId);
		dialog.show(false, true);
	}

	private void openMore() {
		Intent intent = new Intent(this, More.class);
		startActivity(intent);
	}

	/**
	 * Hides the menu once the collapse animation ends.
	 */
	Animation.AnimationListener hideMenuListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) { if (mainMenu != null) { mainMenu.setVisibility(View.GONE); } }
		@Override
		public void onAnimationRepeat(Animation animation) { }
		@Override
		public void onAnimationStart(Animation animation) { }

	};

	/**
	 * Re-finds the menu and, when open, pins it 250dp wide and 15dp from the right edge. For
	 * example, at density 2 and screenWidth 1080 the left margin is 1080 - 30 - 500 = 550 px, and
	 * the top margin is 110 px until topBarBottom is known, then topBarBottom + 10 px.
	 */
	private void updateMainMenu(boolean animated) {
		mainMenu = (LinearLayout) findViewById(R.id.llMainMenu);
		if (mainMenu != null) {
			if (menuOpen) {
				int topMargin = dp(55);
				if (topBarBottom != 0) {
					topMargin = topBarBottom + dp(5);
				}

				int menuWidth = dp(250);
				int leftMargin = screenWidth - dp(15) - menuWidth;
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(menuWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params2.setMargins(leftMargin, topMargin, dp(15), 0);
				mainMenu.setLayoutParams(params2);

				if (animated) {
					AnimationUtils2.expand(mainMenu, NoteConstants.defaultLimit, showMenuListener);
				} else {
					mainMenu.setVisibility(View.VISIBLE);
				}
			} else {
				if (animated) {
					AnimationUtils2.collapse(mainMenu, NoteConstants.defaultLimit, hideMenuListener);
				} else {
					mainMenu.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void openMainMenu(boolean animated) {
		if (menuOpen) {
			menuOpen = false;
		} else {
			menuOpen = true;
		}
		// The adder's search is closed while the menu toggles.
		adder.setSearchVisible(false);
		updateMainMenu(animated);
	}

	@Override
	public void setAdderOpen(boolean adderOpen, boolean resetEditText) {

	}

	@Override
	public void onAdderSubmit(String text, boolean isOrdered, boolean filterByName) {
		closeMenu(false);
		super.onAdderSubmit(text, isOrdered, filterByName);
	}

	/**
	 * Flags the note through markNoteDeleted and passes the same id to cloud sync under the notes
	 * table; the caller refreshes the list.
	 */
	public void deleteNote(String rowId) {
		database.markNoteDeleted(rowId);
		cloudSync.pushCloudChange(rowId, CloudSync.SyncTable.NOTES);
	}

	/**
	 * Returns the view's String tag, which bindView sets to the note id. A failed cast or lookup
	 * is logged and gives "", and a view with no tag gives null.
	 */
	public String getRowIdFromTag(View v) {
		String val = "";
		try {
			val = (String) v.getTag();
		} catch (Exception e) {
			Log.i("error", "no Tag");
		}
		return val;
	}

	@Override
	public void refreshAfter(String type) {
		if (type.equals("Note")) {
			refreshList();
		}
	}

	public void openTimeManager() {
		Intent intent = new Intent(this, TimeManagerActivity1.class);
		startActivity(intent);
	}

	/**
	 * Requeries the cursor from loadSettings and redraws the rows, so loadSettings must have run
	 * first.
	 */
	public void refreshList() {
		cursor.requery();
		adapter.notifyDataSetChanged();
	}

	public void setItemClickListener() {

		// Keeps row children from taking focus, so taps on the row body reach the item click
		// listener.
		listView.setItemsCanFocus(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> ad0, View v, int arg2, long arg3) {
				LinearLayout llparent = (LinearLayout) v.findViewById(R.id.llparent);

				String rowId = getRowIdFromTag(llparent);

				openEditNote(rowId);

			}
		});
	}

	public void setItemLongClickListener() {
		// A long press opens the editor like a tap, and returning true consumes it so no plain
		// click follows.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3) {

				LinearLayout llparent = (LinearLayout) v.findViewById(R.id.llparent);

				String rowId = getRowIdFromTag(llparent);

				openEditNote(rowId);
				return true;
			}
		});

	}

	/**
	 * Starts with the menu closed. Settings and Sync close the menu after acting, while More and
	 * Exit leave it as is.
	 */
	public void setupMainMenu() {
		mainMenu = (LinearLayout) findViewById(R.id.llMainMenu);
		mainMenu.setBackgroundResource(Settings.getMenuBackground());
		closeMenu(false);
		View llSettings = mainMenu.findViewById(R.id.llSettings);
		View llMore = mainMenu.findViewById(R.id.llMore);
		View llSync = mainMenu.findViewById(R.id.llSync);
		View llExit = mainMenu.findViewById(R.id.llExit);

		llSettings.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {

			@Override
			public void onSelected(Object object) {
				openSettings();
				closeMenu(false);
			}

		}, 0, R.drawable.bg_shape_selector));

		llMore.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {

			@Override
			public void onSelected(Object object) {
				openMore();
			}

		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.MODE_DEFAULT));

		llSync.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {

			@Override
			public void onSelected(Object object) {
				// Starts a sync of all data types.
				cloudSync.startSyncFromPicker(AppSettings.SyncType.All);
				closeMenu(false);
			}

		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.MODE_DEFAULT));

		llExit.setOnTouchListener(new TouchFeedbackListener(new ChoiceListener() {

			@Override
			public void onSelected(Object object) {
				cloudSync.exitToHomeScreen();
			}

		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.MODE_DEFAULT));
	}

	public void setupNextButton() {
		final ImageView nextButton = (ImageView) findViewById(R.id.btnNext);

		nextButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openTimeManager();
            }

        });
		// Shows the pressed image only on ACTION_DOWN, and any other action, including moves,
		// restores the idle image. Returning false lets the click listener still fire.
		nextButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					nextButton.setImageResource(R.drawable.btnright_pressed);
				} else {
					nextButton.setImageResource(R.drawable.btnright);
				}
				return false;
			}

		});
	}

	/**
	 * Asks before deleting, showing the note title, which is read before the dialog opens.
	 * Confirming deletes, refreshes the list and dismisses; cancelling only dismisses.
	 */
	public void confirmDeleteNote(final String noteId) {
		PosNegDialog dialog;
		int windowWidth = DisplayUtils.getWindowWidth(this);
		dialog = new PosNegDialog(this, windowWidth);
		ChoiceListener posListener;
		ChoiceListener negListener;

		String title = database.getNoteTitle( noteId);

		posListener = new ChoiceListener() {
			@Override
			public void onSelected(Object o) {
				deleteNote(noteId);
				refreshList();
				dialog.dismiss();
			}
		};
		negListener = new ChoiceListener() {
			@Override
			public void onSelected(Object o) {
				dialog.dismiss();
			}
		};
		String msg = getString(R.string.DeleteNote);
		dialog.init(msg, title, posListener, negListener);
		dialog.show();
	}

	public void openSettings() {
		Intent intent = new Intent(this, Settings.class);
		startActivity(intent);
	}

	@Override
	public void onSearchOpened() {
		menuOpen = false;
		updateMainMenu(false);
	}

	/**
	 * The note id travels to EditNote under the "RowId" extra key.
	 */
	public void openEditNote(String rowId) {
		Intent intent = new Intent(this, EditNote.class);
		Bundle b = new Bundle();
		b.putString("RowId", rowId);
		intent.putExtras(b);
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onBackPressed() {
		if (menuOpen) {
			closeMenu(true);
		} else if (adder.searchVisible){
			adder.closeAdder(false, false);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Binds note cursor rows into list_item_task rows. Colours and the delete icon are read from
	 * Settings once per adapter, and because loadSettings builds a new adapter each time, theme
	 * changes show on the next load.
	 */
	class NoteListAdapter extends SimpleCursorAdapter {

		int dividerRes;
		/**
		 * Database used only for the extras counts inside buildTitleSpan.
		 */
		EgoTimerDatabase stickerSource;
		int deleteIconRes, textColor;

		public NoteListAdapter(Context context, int layout, Cursor c,
							   String[] from, int[] to, EgoTimerDatabase da) {
			super(context, layout, c, from, to);
			stickerSource = da;

			deleteIconRes = Settings.getCancelIconDrawable();
			textColor = Settings.getThemeMainTextColor();
		}

		@Override
		public void bindView(View view, Context context, final Cursor cursor) {
			// Column indices are looked up on every bind, by _ID, "title" and "body".
			int idColumn = cursor.getColumnIndex(BaseColumns._ID);
			int titleColumn = cursor.getColumnIndex("title");
			int noteColumn = cursor.getColumnIndex("body");
			TextView tvListField1 = (TextView) view.findViewById(R.id.listField1);
			TextView tvListField2 = (TextView) view.findViewById(R.id.listField2);

			if (isCompactLayout) {
				tvListField1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
				tvListField2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
			}

			ImageView btnDel = (ImageView) view.findViewById(R.id.btnDel);
			View divider = view.findViewById(R.id.divider);

			final String noteId = cursor.getString(idColumn);
			String displayTitle = cursor.getString(titleColumn);
			String noteBody = cursor.getString(noteColumn);

			tvListField1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			tvListField1.setTextColor(textColor);

			// Each field is set both visible and gone on every bind because recycled rows may
			// carry the previous note's state.
			if (StringUtils.isNotEmpty(displayTitle)) {
				// recycled rows may have hidden the title before
				tvListField1.setVisibility(View.VISIBLE);
				SpannableString sp = buildTitleSpan(tvListField1, noteId, displayTitle, stickers, stickerSource, context);
				tvListField1.setText(sp);
			} else {
				tvListField1.setVisibility(View.GONE);
			}

			// The body is ellipsized at the end after at most 10 lines.
			if (StringUtils.isNotEmpty(noteBody)) {
				tvListField2.setVisibility(View.VISIBLE);
				tvListField2.setEllipsize(TextUtils.TruncateAt.END);
				tvListField2.setMaxLines(10);
				tvListField2.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				tvListField2.setText(noteBody);
				tvListField2.setTextColor(textColor);
			} else {
				tvListField2.setVisibility(View.GONE);
			}

			btnDel.setImageResource(deleteIconRes);

			View llparent = view.findViewById(R.id.llparent);
			// The row id tag is what item clicks and long clicks read back through
			// getRowIdFromTag.
			llparent.setTag(cursor.getString(idColumn));

			// A new delete listener is set on every bind so it holds this row's note id rather
			// than a recycled row's.
			btnDel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (noteId != null) {

						confirmDeleteNote(noteId);

					}
				}

			});

			if (divider != null) {
				divider.setBackgroundResource(dividerRes);
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(prefs.getOrientationCode());

		setContentView(R.layout.mynotes);
		findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground());
		listView = (ListView) findViewById(android.R.id.list);
		rowId = prefs.getCloudUserId();

		// The theme index from prefs is stored in the shared Settings.theme before the menu
		// background is chosen from it.
		Settings.theme = prefs.getIntTheme();

		mainMenu = (LinearLayout) findViewById(R.id.llMainMenu);
		mainMenu.setBackgroundResource(Settings.getMenuBackground());

		setupTouchHandlers();
		setupMainMenu();

		focusText = (TextView) findViewById(R.id.txtFocus);
		focusText.setTextColor(Settings.getHighlightColor2());
		setupFocusText();
	}

	@Override
	public void onDestroy() {
		// Closes the cursor last assigned by loadSettings, if one was ever loaded.
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		loadSettings();
		closeMenu(false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && topBarBottom == 0) {
			View topBar = findViewById(R.id.llTopBar);
			topBarBottom = topBar.getBottom();
		}
	}

	@Override
	public void loadSettings() {
		super.loadSettings();

		stickers = StickerPicker.loadStickers(this, database, "notes");

		if (StringUtils.isNotEmpty(currentCategory) && !currentCategory.equals(getString(R.string.All))) {

			String queryCategory = currentCategory;
			if (currentCategory.equals(getString(R.string.unsorted))) {
				queryCategory = "";
			}
			cursor = database.getNotesByCategory2(queryCategory);
		} else {
			cursor = database.getNotesExcludingDiary();
		}
		startManagingCursor(cursor);

		// Maps "title" to listField1 for the base adapter, though bindView sets every field
		// itself.
		String[] from = new String[] { "title" };

		int[] to = new int[] { R.id.listField1 };

		adapter = new NoteListAdapter(this, R.layout.list_item_task, cursor, from, to,
				database);
		listView.setAdapter(adapter);
		listView.setDivider( Settings.getLightGreyDrawable(this));
		// Button and list listeners are re-attached after each load; subclasses can override these
		// setup calls.
		setupNextButton();
		setupCloseButton();
		setItemLongClickListener();
		setItemClickListener();
	}

	@Override
	public void submitAdderText() {
		String s = adder.editText.getText().toString();
		if (adder.isOpen) {
			adder.submitText(s);
		} else {
			adder.setItemKind(TaskAdder.ItemKind.Note);
			adder.openAdder(true);
			setAdderOpen(true, true);
		}
	}

}
