/*
 * Robolectric tests of the single-note home-screen widget: its configure activity, the RemoteViews
 * the widget receives, and the RemoteViewsService that fills its one-row list. configure reads the
 * provider's appwidget-provider XML to find the configure activity, so the test follows the real
 * metadata. boundIntent uses reflection to pull the adapter intent out of the RemoteViews that the
 * shadow AppWidgetManager last stored for a widget id. row runs the service's factory on that
 * intent and inflates its single row. The tests check the chosen or typed note, its colours, and
 * that later provider updates still show the same note.
 */
package org.fenrinix.techolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	@Rule
	public Device device = new Device();

	private final AppWidgetManager widgets = AppWidgetManager.getInstance(Device.app());
	/**
	 * The shadow of the same manager, used to create widgets and to read what was sent to them.
	 */
	private final ShadowAppWidgetManager host = shadowOf(widgets);
	private ActivityController<? extends Activity> controller;

	/** The configure activity the provider's xml names, started as the launcher does for a new widget. */
	private TechoLiteSingleNoteLiteAppWidgetConfigure configure(int widgetId) throws Exception {
		ActivityInfo provider = Device.app().getPackageManager().getReceiverInfo(new ComponentName(Device.app(), TechoLiteSingleNoteLiteAppWidgetProvider.class), PackageManager.GET_META_DATA);
		XmlResourceParser info = Device.app().getResources().getXml(provider.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		// Advances the parser past the document start and any other tags to the appwidget-provider
		// element, whose attributes name the configure class.
		while (info.getName() == null || !info.getName().equals("appwidget-provider")) {
			info.next();
		}
		// Reads the attribute through the android namespace URI; its value is a full class name,
		// loaded below with Class.forName.
		String configure = info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(Device.app(), configure);
		// INVALID_APPWIDGET_ID leaves the extra out, which is the case the last test checks.
		if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		}
		controller = Robolectric.buildActivity(Class.forName(configure).asSubclass(Activity.class), intent).setup();
		return (TechoLiteSingleNoteLiteAppWidgetConfigure) controller.get();
	}

	/** The intent that the widget's last RemoteViews binds its list to (the host binds the service with it). */
	private Intent boundIntent(int widgetId) {
		// Private fields of the shadow manager, keyed by widget id and read by name through
		// reflection.
		Object widget = ((java.util.Map<?, ?>) ReflectionHelpers.getField(host, "widgetInfos")).get(widgetId);
		RemoteViews views = ReflectionHelpers.getField(widget, "lastRemoteViews");
		assertEquals(R.layout.techolite_singlenotelite_appwidget, views.getLayoutId());
		// mActions is the list of actions RemoteViews recorded; setRemoteAdapter records a
		// SetRemoteViewsAdapterIntent that holds the list view id and the service intent.
		for (Object action : (java.util.List<?>) ReflectionHelpers.getField(views, "mActions")) {
			if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
				assertEquals(R.id.techolite_singlenotelite_appwidget_listview, (int) ReflectionHelpers.getField(action, "mViewId"));
				return ReflectionHelpers.getField(action, "mIntent");
			}
		}
		throw new AssertionError("the widget's list is bound to no service");
	}

	/** The row the widget's list shows, made by the service from the intent the widget is bound to. */
	private TextView row(int widgetId) {
		Intent bound = boundIntent(widgetId);
		assertEquals(TechoLiteSingleNoteLiteAppWidgetService.class.getName(), bound.getComponent().getClassName());
		// Builds the service on the bound intent and asks it directly for the factory, as the host
		// does when it binds.
		RemoteViewsService service = Robolectric.buildService(TechoLiteSingleNoteLiteAppWidgetService.class, bound).create().get();
		RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(bound);
		factory.onCreate();
		// Exactly one row is expected: the whole note.
		assertEquals(1, factory.getCount());
		// Applying the RemoteViews inflates them into a real TextView under a throwaway parent.
		return (TextView) factory.getViewAt(0).apply(Device.app(), new FrameLayout(Device.app()));
	}

	@Test
	public void pickingANoteBindsTheWidgetToItInItsColours() throws Exception {
		// COLOR2 26 colours the second note, so the row is checked against entry 26 of both colour
		// arrays.
		Device.app().getSharedPreferences("SET", 0).edit().putInt("COLOR2", 26).commit();
		Device.oldNotes("first", "the widget's note");
		// Runs the editor first so the two notes are in place when the configure screen lists
		// them.
		Robolectric.buildActivity(TechoLite.class).setup();
		int id = host.createWidget(TechoLiteSingleNoteLiteAppWidgetProvider.class, R.layout.techolite_singlenotelite_appwidget);
		TechoLiteSingleNoteLiteAppWidgetConfigure screen = configure(id);
		ListView notes = (ListView) screen.findViewById(R.id.techolite_singlenotelite_appwidget_configure_listview);
		assertEquals(2, notes.getCount());
		shadowOf(notes).performItemClick(1);
		assertTrue(screen.isFinishing());
		// A configure activity must return RESULT_OK with the widget id for the host to keep the
		// widget.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		TextView row = row(id);
		assertEquals("the widget's note", row.getText().toString());
		assertEquals(screen.getResources().getIntArray(R.array.font_color_values)[26], row.getCurrentTextColor());
		assertEquals(screen.getResources().getIntArray(R.array.bg_color_values)[26], ((ColorDrawable) row.getBackground()).getColor());

		// The provider rebinds the widget without the note; the service shows what it kept for this id.
		new TechoLiteSingleNoteLiteAppWidgetProvider().onUpdate(Device.app(), widgets, new int[] { id });
		assertEquals("the widget's note", row(id).getText().toString());
		// An ACTION_APPWIDGET_UPDATE broadcast carrying a single id goes through onReceive and
		// must keep the same note.
		new TechoLiteSingleNoteLiteAppWidgetProvider().onReceive(Device.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertEquals("the widget's note", row(id).getText().toString());
	}

	/** The dates and length that a row of this list shows. */
	private static String dates(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tlltv2)).getText().toString();
	}

	@Test
	public void aTypedNoteIsStoredAndShown() throws Exception {
		Device.oldNotes("first", "second");
		Device.editor();
		Calendar now = Calendar.getInstance();
		String today = (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH) + "-" + now.get(Calendar.YEAR);
		int id = host.createWidget(TechoLiteSingleNoteLiteAppWidgetProvider.class, R.layout.techolite_singlenotelite_appwidget);
		TechoLiteSingleNoteLiteAppWidgetConfigure screen = configure(id);
		// The first row shows both dates as today and a length of [5], the length of "first".
		assertEquals(today + " |  " + today + "  [5]", dates((ListView) screen.findViewById(R.id.techolite_singlenotelite_appwidget_configure_listview), 0));
		((EditText) screen.findViewById(R.id.techolite_singlenote_appwidget_configure_edittext)).setText("typed for the widget");
		// The screen turns before the add button: the typed text stands in the field shown.
		controller.recreate();
		// recreate destroys and rebuilds the activity, so the screen is fetched again; the typed
		// text is expected to remain in the field.
		screen = (TechoLiteSingleNoteLiteAppWidgetConfigure) controller.get();
		assertEquals("typed for the widget", ((EditText) screen.findViewById(R.id.techolite_singlenote_appwidget_configure_edittext)).getText().toString());
		// Add stores the typed text as a third record, binds the widget to it and returns
		// RESULT_OK.
		screen.findViewById(R.id.techolite_singlenote_appwidget_configure_addbutton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(3, Device.notes());
		assertEquals("typed for the widget", Device.record(2).content1);
		assertEquals("typed for the widget", row(id).getText().toString());

		TechoLiteList list = Robolectric.buildActivity(TechoLiteList.class).setup().get();
		// The list shows the new note at position 2 with both dates today and its length, 20 for
		// "typed for the widget".
		assertEquals(today + " |  " + today + "  [20]", dates((ListView) list.findViewById(R.id.tlllv1), 2));
	}

	@Test
	public void withoutAWidgetIdTheScreenFinishesCancelled() throws Exception {
		// With no id extra, the screen cancels and finishes during setup, with no further input.
		TechoLiteSingleNoteLiteAppWidgetConfigure screen = configure(AppWidgetManager.INVALID_APPWIDGET_ID);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}
}
