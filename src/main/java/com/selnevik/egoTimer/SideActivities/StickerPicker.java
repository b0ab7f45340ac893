/*
 * Turns sticker rows from the database into Position objects and shows a 180-cell sticker grid
 * that returns the tapped index. In each Position, label holds the parent column, sortIndex holds
 * the parsed stickerID, value holds the type, and rank and altRank hold drawable ids resolved by
 * the name "i" plus the index. launch starts the picker for a result with request code 407.
 * onCreate runs runMigrationC once, guarded by a settings flag, before building the grid. A tap
 * returns the grid position as STICKER_INTEGER and finishes.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import app.model.Position;
import app.ui.ViewUtils;
import app.util.AppSettings;
import app.util.DateTimeUtils;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimerPlus.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StickerPicker extends Activity {

	AppController iconHelper;

	/**
	 * Reads only the row the returned cursor is currently on. It returns null when the cursor is
	 * null or empty and closes the cursor on both non-null paths. A stickerID that will not parse
	 * becomes index 0.
	 */
	public static Position loadSticker(String theType, String theCategory, EgoTimerDatabase mDB, Context mC) {
		Cursor mCursor = mDB.getStickers(theType, theCategory);
		if (mCursor != null) {
			if (mCursor.getCount() > 0) {
				String label = mCursor.getString(mCursor.getColumnIndex("stickerID"));
				int index = DateTimeUtils.parseIntOrZero(label);
				String parent = mCursor.getString(mCursor.getColumnIndex("parent"));
				String sTp = mCursor.getString(mCursor.getColumnIndex("type"));
				Position rPos = new Position();
				rPos.label = parent;
				rPos.sortIndex = index;
				rPos.value = sTp;
				rPos.rank = getDrawableId(mC, index);
				rPos.altRank = getAltDrawableId(mC, index);
				
				mCursor.close();
				return rPos;
			}
			mCursor.close();
		}
		return null;
	}
	
	/**
	 * Linear search that returns the first Position whose label equals theType and whose value
	 * equals theCategory. Because loaded Positions store parent in label and type in value,
	 * theType is matched against the parent column. Null entries are skipped, and a null list
	 * returns null.
	 */
	public static Position findSticker(List<Position> listTop, String theType, String theCategory) {
		if (listTop != null) {
			Iterator<Position> iter = listTop.iterator();
			while (iter.hasNext()) {
				Position s = iter.next();
				String l = s.label;
				if (l != null) {
					if (l.equals(theType)) {
						String sVal = s.value;
						if (sVal != null) {
							if (sVal.equals(theCategory)) {
								return s;
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Uses the same column mapping as loadSticker, but for every row of getStickersByType. The
	 * cursor is closed after the loop, and a null cursor gives an empty list.
	 */
	public static List<Position> loadStickers(Context mC, EgoTimerDatabase mDB, String theTable) {
		List<Position> topList = new ArrayList<Position>();

		Cursor m = mDB.getStickersByType(theTable);
		if (m != null) {
			while (!m.isAfterLast()) {
				String parent = null;
				String stickID = null;
				String tp = null;
				parent = m.getString(m.getColumnIndex("parent"));
				stickID = m.getString(m.getColumnIndex("stickerID"));
				tp = m.getString(m.getColumnIndex("type"));
				int index = DateTimeUtils.parseIntOrZero(stickID);
				Position mS = new Position();
				mS.label = parent;
				mS.sortIndex = index;
				mS.value = tp;
				mS.rank = getDrawableId(mC, index);
				mS.altRank = getAltDrawableId(mC, index);

				topList.add(mS);

				m.moveToNext();
			}
			m.close();
		}
		return topList;
	}

	/**
	 * Goal stickers come before category stickers. findSticker stops at the first match, so a goal
	 * entry wins over a category entry with the same label and value.
	 */
	public static List<Position> loadAllStickers(Context mC, EgoTimerDatabase mDB) {
		List<Position> mList = loadStickers(mC, mDB, "goals");
		List<Position> mList2 = loadStickers(mC, mDB, "categories");
		mList.addAll(mList2);
		return mList;
	}

	/**
	 * Resolves the drawable by name at runtime, for example index 7 becomes "i7".
	 * Resources.getIdentifier returns 0 when no such drawable exists.
	 */
	public static int getDrawableId(Context mC, int index) {
		String theFilePic = "i";
		theFilePic += Integer.toString(index);
		return mC.getResources().getIdentifier(theFilePic, "drawable", mC.getPackageName());
	}

	/**
	 * Indexes below 62 get a "b" suffix, so 5 becomes "i5b", while 62 stays "i62".
	 */
	public static int getAltDrawableId(Context mC, int index) {
		String theFilePic = "i";
		theFilePic += Integer.toString(index);
		if (index < 62) {
			theFilePic += "b";
		}
		return mC.getResources().getIdentifier(theFilePic, "drawable", mC.getPackageName());
	}

	public class StickerAdapter extends BaseAdapter {
		private Context context;

		public StickerAdapter(Context c) {
			context = c;
		}

		@Override
		public int getCount() {
			// Fixed at 180 cells, so grid positions 0 to 179 map straight to the drawables named
			// i0 to i179.
			return 180;
		}

		@Override
		public Object getItem(int position) {
			// Items carry no data object. The click listener uses the position alone.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// A recycled view keeps its layout and scale settings and only gets a new image.
			if (convertView == null) {
				// if it's not recycled, initialize some attributes
				imageView = new ImageView(context);
				imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				imageView = (ImageView) convertView;
			}
			imageView.setImageResource(getDrawableId(StickerPicker.this, position));
			return imageView;
		}
	}

	/**
	 * The grid position itself is the sticker number handed back to the caller.
	 */
	private void returnSticker(int theSticker) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("STICKER_INTEGER", theSticker);

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	public static void launch(Activity c) {
		Intent mIntent = new Intent(c, StickerPicker.class);
		// The caller's onActivityResult receives this request code and reads STICKER_INTEGER from
		// the result.
		c.startActivityForResult(mIntent, 407);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final AppSettings settings = new AppSettings(this);
		this.iconHelper = new AppController(this);

		setRequestedOrientation(settings.getOrientationCode());

		EgoTimerDatabase database = new EgoTimerDatabase(this);
		database.open();

		// The flag is set after the migration runs, so later launches skip it.
		if (!settings.isOldVersionStickers2Upgraded()) {
			database.runMigrationC();
			settings.markOldVersionStickers2Upgraded();
		}

		setContentView(R.layout.stickers);
		GridView gridview = (GridView) findViewById(R.id.gridview);
		// Each column is 32dp converted to pixels. STRETCH_SPACING_UNIFORM spreads the leftover
		// width as even spacing instead of widening the cells.
		int iColWidth = 32;
		int iWidth = ViewUtils.dpToPx(this, iColWidth);
		gridview.setColumnWidth(iWidth);

		gridview.setAdapter(new StickerAdapter(this));
		gridview.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				returnSticker(position);
			}
		});

	}

}
