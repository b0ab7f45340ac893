/*
 * Draws a strip of page titles for a ViewPager: the current page centred in the selected colour
 * with a footer bar under it, the previous page at the left edge and the next at the right.
 * setViewPager registers the view as the pager's page listener, and onPageSelected keeps
 * currentPage in step and redraws. onTouchEvent turns a release in the left or right third into a
 * move to the neighbouring page. All three pager callbacks are passed on to an optional outside
 * listener, so a caller can still watch page changes through the indicator.
 */
package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of the pager's page titles: the current one centred in the selected colour with a footer
 * line under it, its neighbours left and right. A tap on a side title moves the pager there.
 */
public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * Stays null until setViewPager; onDraw and onTouchEvent do nothing while it or its adapter is
     * missing.
     */
    private ViewPager viewPager;
    /**
     * Gets every pager callback after the indicator has handled it.
     */
    private ViewPager.OnPageChangeListener listener;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint footerPaint = new Paint();
    private int textColor = 0xFF888888;
    private int selectedColor = 0xFF000000;
    /**
     * Inset in pixels of the side titles from the left and right edges.
     */
    private int clipPadding = 0;
    /**
     * Decides which titles are drawn (currentPage and its two neighbours) and which neighbour a
     * tap moves to.
     */
    private int currentPage = 0;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 15 dp turned into pixels: at density 2 the text is 30 px.
        textPaint.setTextSize(15 * getResources().getDisplayMetrics().density);
        // The footer colour is set only here and in setFooterColor; setSelectedColor does not
        // change it.
        footerPaint.setColor(selectedColor);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        // Read after registering, so the first draw already centres the pager's current page.
        currentPage = pager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setClipPadding(int clipPadding) {
        this.clipPadding = clipPadding;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setFooterColor(int color) {
        footerPaint.setColor(color);
        invalidate();
    }

    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    /**
     * Expects a pager with an adapter; a null page title becomes "" so measureText and drawText
     * always get text.
     */
    private CharSequence titleAt(int position) {
        PagerAdapter adapter = viewPager.getAdapter();
        CharSequence title = adapter.getPageTitle(position);
        return title == null ? "" : title;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is 1.6 times the font spacing plus vertical padding, e.g. 35 px spacing gives 56
        // px plus padding; the width is the spec size whatever its mode.
        int height = (int) (textPaint.getFontSpacing() * 1.6f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        float width = getWidth();
        // ascent() is negative, so subtracting it places the glyph tops at the top padding.
        float baseline = getPaddingTop() - textPaint.ascent();
        // At most three titles: on page 0 only pages 0 and 1, on the last page only the last two.
        for (int i = Math.max(0, currentPage - 1); i <= Math.min(count - 1, currentPage + 1); i++) {
            String title = titleAt(i).toString();
            float w = textPaint.measureText(title);
            float x;
            if (i == currentPage) {
                // With a width of 1080 and a 200 px title the current title starts at 440; a next
                // title starts at 880 minus clipPadding.
                x = (width - w) / 2;
            } else if (i < currentPage) {
                x = clipPadding;
            } else {
                x = width - w - clipPadding;
            }
            textPaint.setColor(i == currentPage ? selectedColor : textColor);
            canvas.drawText(title, x, baseline, textPaint);
            if (i == currentPage) {
                // The footer is 3 dp tall at the bottom edge and spans just the current title.
                float footerTop = getHeight() - 3 * getResources().getDisplayMetrics().density;
                canvas.drawRect(x, footerTop, x + w, getHeight(), footerPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // On a 900 px wide view a release left of 300 goes back and right of 600 goes forward;
            // the middle third and the first and last page edges do nothing.
            float third = getWidth() / 3f;
            if (event.getX() < third && currentPage > 0) {
                viewPager.setCurrentItem(currentPage - 1);
            } else if (event.getX() > 2 * third && currentPage < viewPager.getAdapter().getCount() - 1) {
                viewPager.setCurrentItem(currentPage + 1);
            }
        }
        // Every event is consumed, including ACTION_DOWN, so the view goes on to receive the
        // ACTION_UP it acts on.
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Updated and redrawn before the outside listener hears of the change.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
