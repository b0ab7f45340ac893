/*
 * Cursor adapter for the suggestion list. Each row is inflated from list_item_empty, and bindView
 * writes the row's title column into listField1 in textColor. The title is also stored as the tag
 * on the llparent view.
 */
package com.selnevik.egoTimer.SideActivities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selnevik.egoTimerPlus.R;

class SuggestionAdapter extends SimpleCursorAdapter {

	private LayoutInflater inflater;

	public SuggestionAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		int columnTitle = cursor.getColumnIndex("title");

		ViewHolder holder = new ViewHolder();

		holder.titleView = (TextView) view.findViewById(R.id.listField1);
		holder.titleView.setText(cursor.getString(columnTitle));
		holder.titleView.setTextColor(textColor);
		View llParent = view.findViewById(R.id.llparent);
		llParent.setTag(cursor.getString(columnTitle));
		

	}

	/**
	 * Applied in bindView, so changing it affects rows bound afterwards.
	 */
	int textColor = Color.WHITE;

	static class ViewHolder {
		TextView titleView;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates with a null parent, so the root layout's own layout parameters are not applied
		// against the list.
		return inflater.inflate(R.layout.list_item_empty, null);
	}

}
