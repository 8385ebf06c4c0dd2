package org.fenrinix.techolite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each FileItem's display name in the TextView of the given row layout.
 */
public class FileItemAdapter extends ArrayAdapter<FileItem> {

	public FileItemAdapter(Context context, int resource, List<FileItem> items) {
		super(context, resource, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).getDisplayName());
		return row;
	}
}
