/*
 * Robolectric tests of the note list opened from the editor's list button: row text, tapping,
 * deleting, the long-press menu, the action bar add item and back. Each test seeds two notes,
 * clicks the list button in the editor and builds TechoLiteList from the intent that was started,
 * so the list sees what the editor really sent. Rows are read by asking the adapter for a fresh
 * view at a position. The context menu is the exception, because it needs a child of the ListView.
 * Leaving the list is checked by building TechoLite from the next started intent and reading its
 * page.
 */
package org.fenrinix.techolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
	/**
	 * Fifty characters long, so it overflows the 30-character row title; doubled, it passes the
	 * 50-character cut of the notification text.
	 */
	static final String LONG = "A note whose text runs well past thirty characters";

	@Rule
	public Device device = new Device();

	private TechoLiteList list;

	/** Opens the list with the list button of the editor, on two notes. */
	private void open(String first, String second) {
		Device.oldNotes(first, second);
		TechoLite main = Device.editor().get();
		Device.click(main, R.id.techolitelist);
		Intent start = Device.nextStarted();
		assertEquals(TechoLiteList.class.getName(), start.getComponent().getClassName());
		list = Robolectric.buildActivity(TechoLiteList.class, start).setup().get();
		Device.idle();
	}

	private ListView rows() {
		return (ListView) list.findViewById(R.id.tlllv1);
	}

	private View row(int position) {
		// Asks the adapter for a new view with nothing to recycle, instead of reading a laid-out
		// child, so any position can be read.
		return rows().getAdapter().getView(position, null, rows());
	}

	private void opensTechoLiteOn(String text) {
		Intent next = Device.nextStarted();
		assertEquals(TechoLite.class.getName(), next.getComponent().getClassName());
		TechoLite main = Robolectric.buildActivity(TechoLite.class, next).setup().get();
		Device.idle();
		assertEquals(text, Device.page(main).getText().toString());
	}

	@Test
	public void rowsShowTitleDatesAndLength() {
		open(LONG, "");
		assertEquals(2, rows().getCount());
		assertEquals(LONG.substring(0, 30), ((TextView) row(0).findViewById(R.id.tlltv1)).getText().toString());
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1; month and day are not zero-padded, matching
		// the row's format.
		String today = (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH) + "-" + now.get(Calendar.YEAR);
		// The second line is the created date, a bar, the updated date and the text length in
		// brackets, [50] for LONG; both dates are today because the notes are stored during the
		// test.
		assertEquals(today + " |  " + today + "  [" + LONG.length() + "]", ((TextView) row(0).findViewById(R.id.tlltv2)).getText().toString());
		// An empty note shows the nocontent string as its title instead of a blank row.
		assertEquals(list.getString(R.string.nocontent), ((TextView) row(1).findViewById(R.id.tlltv1)).getText().toString());
	}

	@Test
	public void tappingARowOpensThatNote() {
		open("first", "second");
		shadowOf(rows()).performItemClick(1);
		assertTrue(list.isFinishing());
		opensTechoLiteOn("second");
	}

	@Test
	public void rowDeleteAsksAndNeverDeletesTheLastNote() {
		open("first", "second");
		// Clicks the delete button inside the row view, which reaches the row's own click handler.
		row(0).findViewById(R.id.tllib1).performClick();
		assertEquals(list.getString(R.string.delete_confirmation), shadowOf(Device.dialog()).getMessage());
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, Device.notes());
		assertEquals("second", Device.record(0).content1);
		assertEquals(1, rows().getCount());

		// With one note left, its delete button is hidden, and a click opens no dialog and deletes
		// nothing.
		View last = row(0).findViewById(R.id.tllib1);
		assertEquals(View.INVISIBLE, last.getVisibility());
		// Clears the dialog left from the first delete, so the null check below sees only what
		// this click opens.
		ShadowAlertDialog.reset();
		last.performClick();
		assertNull(Device.dialog());
		assertEquals(1, Device.notes());
	}

	@Test
	public void deleteConfirmationSettingDeletesWithoutAsking() {
		// With DELETECONFIRMATION set to true, the delete happens with no dialog, and the
		// remaining note, first, becomes record 0.
		Device.settings().putBoolean("DELETECONFIRMATION", true).commit();
		open("first", "second");
		ShadowAlertDialog.reset();
		row(1).findViewById(R.id.tllib1).performClick();
		assertNull(Device.dialog());
		assertEquals(1, Device.notes());
		assertEquals("first", Device.record(0).content1);
	}

	@Test
	public void longPressCopiesOrNotifiesTheNote() {
		open("first", LONG + LONG);
		// showContextMenuForChild needs a real child of the ListView, taken here after setup laid
		// out the rows; menu item 0 copies and item 1 notifies.
		rows().showContextMenuForChild(rows().getChildAt(1));
		shadowOf(Device.dialog()).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(LONG + LONG, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		rows().showContextMenuForChild(rows().getChildAt(1));
		shadowOf(Device.dialog()).clickOnItem(1);
		NotificationManager notifications = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, notifications.getNotificationChannels().size());
		// The notification text is cut to 50 characters, so the 100-character LONG+LONG comes out
		// as exactly LONG.
		assertEquals((LONG + LONG).substring(0, 50), shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());
	}

	@Test
	public void actionBarAddCreatesANoteAndOpensIt() {
		open("first", "second");
		assertEquals(list.getString(R.string.add), shadowOf(list).getOptionsMenu().findItem(R.id.techolitelist_actionbar_menu_add).getTitle());
		shadowOf(list).clickMenuItem(R.id.techolitelist_actionbar_menu_add);
		// Add appends a third record with pagenumber 2, the zero-based index, and stores 2 as
		// CURRENTNUMBER, so the editor opens on the new empty page.
		assertEquals(3, Device.notes());
		assertEquals(2, Device.record(2).pagenumber);
		opensTechoLiteOn("");
		assertEquals(2, Device.app().getSharedPreferences("CURRENT", 0).getInt("CURRENTNUMBER", -1));
	}

	@Test
	public void backReturnsToTheEditor() {
		open("first", "second");
		list.onBackPressed();
		assertTrue(list.isFinishing());
		opensTechoLiteOn("first");
	}
}
