/*
 * Keeps single-note widgets filled: onUpdate gives each widget a layout whose list is fed by
 * TechoLiteSingleNoteLiteAppWidgetService, and onReceive asks the list of any widget named in an
 * incoming intent to reload its data.
 */
package org.fenrinix.techolite;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

public class TechoLiteSingleNoteLiteAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.i("SingleNoteProvider", "onUpdate");
		final int N = appWidgetIds.length;
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			Log.i("SingleNoteProvider", Integer.toString(appWidgetId));
			Intent intent1 = new Intent(context, TechoLiteSingleNoteLiteAppWidgetProvider.class);
			PendingIntent.getActivity(context, 0, intent1, 0);

			// Get the layout for the App Widget
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.techolite_singlenotelite_appwidget);

			// create the intent of the remote adapter
			Intent adapterintent = new Intent(context, TechoLiteSingleNoteLiteAppWidgetService.class);
			adapterintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// Extras alone do not tell intents apart, so the URI becomes the data to keep each
			// widget's adapter intent distinct; unlike finishConfigure, no content or colour
			// extras are passed here.
			adapterintent.setData(Uri.parse(adapterintent.toUri(Intent.URI_INTENT_SCHEME)));

			// set the remote adapter
			views.setRemoteAdapter(R.id.techolite_singlenotelite_appwidget_listview, adapterintent);

			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		Log.i("SingleNoteProvider", "onReceive" + appWidgetId);

		// Only an intent carrying a single EXTRA_APPWIDGET_ID triggers the reload; the intent then
		// goes to the base class, which dispatches update broadcasts to onUpdate.
		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.techolite_singlenotelite_appwidget_listview);
		}
		super.onReceive(context, intent);
	}
}
