/*
 * Supplies a one-row list to a home-screen note widget, showing the note text in stored font and
 * background colours. The service creates a factory per request; the factory takes content and
 * colours from the intent extras and, when content is present, saves them under keys prefixed with
 * the widget id. A later factory created without extras restores them in onCreate, and onDestroy
 * deletes those keys.
 */
package org.fenrinix.techolite;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

public class TechoLiteSingleNoteLiteAppWidgetService extends RemoteViewsService{

	/**
	 * Non-static, so its preference and package-name calls go through the enclosing service.
	 */
	private class TechoLiteSingleNoteLiteAppWidgetRemoteViewFactory implements RemoteViewsFactory{
		
		private static final String TAG = "SingleNoteAppFactory";
		private Context mContext;
		private int mAppWidgetId,mFontColor,mBackgroundColor;
		private String mContent;
		
		public TechoLiteSingleNoteLiteAppWidgetRemoteViewFactory(Context c,Intent intent){
			mContext=c;
			// Each preference key is this id followed by a name, e.g. id 7 gives "7FONTCOLOR",
			// which keeps widgets apart.
			mAppWidgetId=intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			mContent=intent.getStringExtra("CONTENT");
			mFontColor=intent.getIntExtra("FONTCOLOR", Color.BLACK);
			mBackgroundColor=intent.getIntExtra("BACKGROUNDCOLOR", -197709);
			// Only an intent carrying content overwrites the stored values; absent colour extras
			// fall back to their defaults.
			if(mContent!=null){
				Editor editor=getSharedPreferences("SINGLENOTELITE_APPWIDGET", MODE_PRIVATE).edit();
				editor.putInt(mAppWidgetId+"FONTCOLOR", mFontColor);
				editor.putInt(mAppWidgetId+"BACKGROUNDCOLOR", mBackgroundColor);
				editor.putString(mAppWidgetId+"CONTENT", mContent);
				editor.apply();
			}
		}
		
		@Override
		public int getCount() {
			// One row holds the whole note.
			return 1;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public RemoteViews getLoadingView() {
			// Returning null lets the widget host show its default loading view.
			return null;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews row = new RemoteViews(getPackageName(), R.layout.techolite_singlenotelite_appwidget_listview_row);
			row.setTextViewText(R.id.techolite_singlenotelite_appwidget_listview_textview, mContent);
			// Colours are set by method name because RemoteViews records calls to be applied later
			// in the host process.
			row.setInt(R.id.techolite_singlenotelite_appwidget_listview_textview, "setBackgroundColor", mBackgroundColor);
			row.setInt(R.id.techolite_singlenotelite_appwidget_listview_textview, "setTextColor", mFontColor);
			return row;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void onCreate() {
			// Runs only when the creating intent had no content; missing keys give black text, the
			// default background and empty text.
			if(mContent==null){
				SharedPreferences sp=getSharedPreferences("SINGLENOTELITE_APPWIDGET", Context.MODE_PRIVATE);
				mFontColor=sp.getInt(mAppWidgetId+"FONTCOLOR", Color.BLACK);
				mBackgroundColor=sp.getInt(mAppWidgetId+"BACKGROUNDCOLOR", -197709);
				mContent=sp.getString(mAppWidgetId+"CONTENT", "");
			}
		}

		@Override
		public void onDataSetChanged() {	
		}

		@Override
		public void onDestroy() {
			Log.i("SingleNoteServiceDestro",Integer.toString(mAppWidgetId));
			Editor editor=getSharedPreferences("SINGLENOTELITE_APPWIDGET", MODE_PRIVATE).edit();
			editor.remove(mAppWidgetId+"FONTCOLOR");
			editor.remove(mAppWidgetId+"BACKGROUNDCOLOR");
			editor.remove(mAppWidgetId+"CONTENT");
			editor.apply();
		}
		
	}

	@Override
	public android.widget.RemoteViewsService.RemoteViewsFactory onGetViewFactory(
			Intent intent) {
		return new TechoLiteSingleNoteLiteAppWidgetRemoteViewFactory(getApplicationContext(),intent);
	}

}
