/*
 * Shows the sticker stored for one date and user key pair, and saves or deletes that choice.
 * loadSticker queries the database. When a row exists, it converts the first row's stickerID to an
 * int and calls showSticker, which sets the image and makes the sticker box open the sticker
 * picker on tap. The holder is visible only in that case; otherwise it is set to GONE. saveSticker
 * treats 0 as removing the sticker.
 */
package app.ui;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import app.callback.Callback;
import app.util.DateTimeUtils;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimerPlus.R;

public class StickerBinder {

	Activity activity;
	EgoTimerDatabase dataSource;
	String dateKey;
	String userKey;

	public StickerBinder(Activity activity, EgoTimerDatabase dataSource, String dateKey, String userKey) {
		this.activity = activity;
        this.dataSource = dataSource;
        this.dateKey = dateKey;
        this.userKey = userKey;
    }

    private void showSticker(int stickerID) {
	    // The drawable comes from StickerPicker. The tap listener switches between the default
	    // background and the orange pressed shape.
	    int drawable = StickerPicker.getDrawableId(activity, stickerID);

	    View container = activity.findViewById(R.id.llSticker);
	    ImageView imgView = (ImageView) activity.findViewById(R.id.imgSticker);
	    imgView.setImageResource(drawable);

	    int bgDrawable = Settings.getDefaultColor();
	    container.setBackgroundResource(bgDrawable);

	    container.setOnTouchListener(new TouchFeedbackListener(new Callback() {
		    @Override
		    public void run(Object param) {
			    StickerPicker.launch(activity);
		    }
	    }, bgDrawable, R.drawable.bg_shape_orange_5corner));

    }

    public void loadSticker() {
	    View view = activity.findViewById(R.id.llStickerHolder);
	    // Without the holder in the current layout, nothing is queried or shown.
	    if (view == null) {
		    DateTimeUtils.logMessage("fetchSticker llStickerHolder == null ");
		    return;
	    }
	    View container = activity.findViewById(R.id.llSticker);
	    if (container != null) {
		    // The background is reset before querying, so it is applied even when no sticker
		    // exists.
		    int bgDrawable = Settings.getDefaultColor();
		    container.setBackgroundResource(bgDrawable);
	    }

	    boolean show = false;

	    Cursor c = dataSource.getStickers(dateKey, userKey);
	    if (c != null) {
		    DateTimeUtils.logMessage("fetchSticker " + c.getCount());
		    if (c.getCount() > 0) {
			    show = true;
			    // Only the first row is read, even when the cursor holds several.
			    c.moveToFirst();

			    String stickerID = c.getString(c.getColumnIndex("stickerID"));
			    DateTimeUtils.logMessage("fetchSticker stickerID " + stickerID);

			    int sticker = DateTimeUtils.parseIntOrZero(stickerID);
			    showSticker(sticker);
		    }
		    // The cursor is closed only when one was returned, after any reading is done.
		    c.close();
	    }

	    if (show) {
		    view.setVisibility(View.VISIBLE);
	    } else {
		    view.setVisibility(View.GONE);
	    }
    }

    public void saveSticker(int sticker) {
        // 0 stands for no sticker, so existing stickers for this date and user are marked deleted
        // instead of a 0 being saved.
        if (sticker == 0) {
            dataSource.markStickersDeleted(this.dateKey, this.userKey);
        } else {
            dataSource.saveSticker(sticker, this.dateKey, this.userKey);
        }
    }

}
