/*
 * Records finger-drawn strokes and redraws all of them on every draw. onTouch drives each stroke:
 * ACTION_DOWN starts a new Path paired with a copy of the current paint, whose color and width
 * depend on the mode; ACTION_MOVE extends it with quadratic curves, and ACTION_UP closes it. Each
 * handled event calls invalidate. The strokes list is the only record of the drawing, so undo and
 * clear work by removing entries from it.
 */
package com.selnevik.egoTimer.FingerPaint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import app.util.DebugLog;

import java.util.ArrayList;

public class FingerPaintView extends View implements View.OnTouchListener {


	/**
	 * Preset widths in pixels; eraserWidth starts at smallWidth.
	 */
	public static int smallWidth = 20;
	public static int mediumWidth = 50;
	public static int largeWidth = 100;

	private Canvas canvas;
	private Path path;
	public Paint paint;
	private float lastX;
	private float lastY;

	public int defaultColor = Color.BLACK;
	public int strokeColor = defaultColor;
	public int strokeWidth = 8;
	public int eraserWidth = smallWidth;

	public PaintMode mode = PaintMode.Freehand;


	public int eraserColor = Color.WHITE;


	/**
	 * Each path is paired with its own Paint copy, so later color or width changes leave earlier
	 * strokes as drawn. startStroke and onDraw lock on this list.
	 */
	public ArrayList<Pair<Path, Paint>> strokes = new ArrayList<Pair<Path, Paint>>();

	public enum PaintMode { Freehand, Eraser }

	public FingerPaintView(Context context, AttributeSet attr) {
		super(context, attr);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setBackgroundColor(Color.WHITE);
		this.setOnTouchListener(this);
		initPaint();

	}

	private void addSmoothPoint(float toX, float toY) {
		float dx = Math.abs(toX - lastX);
		float dy = Math.abs(toY - lastY);
		// Moves under 4 px on both axes are dropped to cut jitter, and lastX/lastY only advance
		// when a segment is added. Example: with last (10,10) and new (16,11), dx is 6, so the
		// curve uses (10,10) as control and ends at (13,10.5).
		if (dx >= 4 || dy >= 4) {
			// Calculate the midpoint between the last and the new point.
			float midX = (toX + lastX) / 2;
			float midY = (toY + lastY) / 2;

			// Curve through the last point to the midpoint.
			path.quadTo(lastX, lastY, midX, midY);
			lastX = toX;
			lastY = toY;
		}
	}

	boolean touchEnded = false;

	private void startStroke(float x, float y) {

		synchronized (strokes) {
			paint.setColor(eraserColor);
			paint.setStrokeWidth(eraserWidth);

			if (mode == PaintMode.Eraser) {
				paint.setColor(eraserColor);
				paint.setStrokeWidth(eraserWidth);
			} else {
				paint.setColor(strokeColor);
				paint.setStrokeWidth(strokeWidth);
			}

			// The copy lets the shared paint be reset for the next stroke without changing this
			// one.
			Paint strokePaint = new Paint(paint);
			path = new Path();
			strokes.add(new Pair<Path, Paint>(path, strokePaint));

			path.reset();
			path.moveTo(x, y);
			lastX = x;
			lastY = y;
		}
	}

	private void endStroke() {
		touchEnded = true;
		DebugLog.log("TOUCH UP STROKE_WIDTH " + strokeWidth);

		DebugLog.log("touch_up points size " + strokes.size());

		// quadTo segments end at midpoints, so this line carries the path on to the last accepted
		// point.
		path.lineTo(lastX, lastY);
	}

	public void initPaint() {
		touchEnded = false;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(defaultColor);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
		paint.setDither(true);

		canvas = new Canvas();
		path = new Path();
	}

	public void clear() {
		strokes.clear();
		invalidate();
	}

	public void undo() {
		int size = strokes.size();
		DebugLog.log("undoLastAction size " + size);
		if (size > 0) {
			strokes.remove(size - 1);
			invalidate();
		} else if (size <= 1) {
			clear();
		}

		touchEnded = false;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (strokes) {
			// Strokes are drawn in order of creation, so later ones, including eraser strokes in
			// eraserColor over the white background, cover earlier ones.
			for (Pair<Path, Paint> temp : strokes) {
				Path pathtoDraw = temp.first;
				Paint strokePaint = temp.second;

				canvas.drawPath(pathtoDraw, strokePaint);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startStroke(x, y);

				break;
			case MotionEvent.ACTION_MOVE:
				addSmoothPoint(x, y);
				break;
			case MotionEvent.ACTION_UP:

				endStroke();
				break;
			// Other actions, such as cancel, are consumed without a redraw.
			default:
				// Other actions are consumed without a redraw.
				return true;
		}

		invalidate();

		return true;
	}
}
