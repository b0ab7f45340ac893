/*
 * Builds the floating image that a drag-sort list shows while an item is dragged. It copies the
 * item's row view into a bitmap and shows it in one reused ImageView. createFloatView captures the
 * bitmap and destroyFloatView clears and recycles it, so the two calls must alternate: each
 * destroy expects the bitmap left by the previous create.
 */
package com.selnevik.egoTimer.DragSortListView;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.selnevik.egoTimerPlus.R;

public class DragFloatViewBuilder implements DragSortListView.FloatViewManager {

    private ListView listView;
    private Bitmap bitmap;

    private int backgroundColor = Color.BLACK;
    /**
     * Background drawn behind the copied row; setBackgroundResId replaces it for float views
     * created afterwards.
     */
    private int backgroundResId = R.drawable.bg_shape_selector_cornered_newlight;

    /**
     * Created on first use and reused for every drag, which is why each create resets its
     * background, padding, image and size.
     */
    private ImageView imageView;

    public DragFloatViewBuilder(ListView listView) {
        super();
        this.listView = listView;
    }

    @Override
    public void destroyFloatView(View floatView) {
        ImageView imageView = (ImageView) floatView;
        imageView.setImageDrawable(null);

        // A recycled bitmap can no longer be drawn, so the image is detached from the view before
        // recycling.
        bitmap.recycle();
        bitmap = null;
    }

    @Override
    public View createFloatView(int position) {
        // getChildAt takes an index among visible children, so header views are added and the
        // first visible position is subtracted. Example: position 7 with one header and first
        // visible position 5 gives child index 3.
        View v = listView.getChildAt(position + listView.getHeaderViewsCount()
                - listView.getFirstVisiblePosition());

        // An item scrolled off screen has no child view, so no float view is made for it.
        if (v == null) {
            return null;
        }

        // Clearing the pressed state before capture keeps the press highlight out of the bitmap.
        v.setPressed(false);

        // Copy the drawing cache before disabling it
        v.setDrawingCacheEnabled(true);

        bitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);

        if (imageView == null) {
            imageView = new ImageView(listView.getContext());
        }
        imageView.setBackgroundResource(backgroundResId);
        imageView.setPadding(0, 0, 0, 0);

        imageView.setImageBitmap(bitmap);
        // The layout size matches the row's current width and height, so the float view covers the
        // same area as the row.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v
                .getHeight()));

        return imageView;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setBackgroundResId(int backgroundResId) {
        this.backgroundResId = backgroundResId;
    }
}
