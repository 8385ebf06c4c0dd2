/*
 * Exercises the TechoLite editor screen under Robolectric. It covers first-start migration of the
 * old version's notes, saving of text, cursor and date, moving between pages by swipe and seek
 * bar, and creating, clearing and deleting notes. It also covers the toolbar panel and the menu
 * actions that copy, share, send, notify and show the about page. Most tests seed two old notes
 * through start, so the editor begins on a known pair of pages; the rest seed the database or the
 * migration marker themselves. Results are checked on screen and through Device.record and
 * Device.notes, which open the database afresh on each call.
 */
package org.fenrinix.techolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	@Rule
	public Device device = new Device();

	private ActivityController<TechoLite> controller;
	private TechoLite main;

	/** Starts TechoLite on a fresh install whose old version kept these two notes. */
	private void start(String first, String second) {
		Device.oldNotes(first, second);
		controller = Device.editor();
		main = controller.get();
	}

	private String counter() {
		// The counter reads position/total, e.g. 1/2 on the first of two notes.
		return ((TextView) main.findViewById(R.id.techolitelisttv1)).getText().toString();
	}

	@Test
	public void firstRunMigratesTheOldNotesOnceAndMarksIt() throws Exception {
		// The old colours go with the notes: COLOR to the first and COLOR2 to the second, each
		// stored as attr3.
		Device.app().getSharedPreferences("SET", 0).edit().putInt("COLOR", 3).putInt("COLOR2", 5).commit();
		start("old one", "old two");
		// The first start shows an Updated dialog and writes marker 240a; the next start turns it
		// into 240b without migrating again, so there are still two notes.
		assertEquals("Updated", shadowOf(Device.dialog()).getTitle());
		assertEquals("old one", Device.record(0).content1);
		assertEquals("3", Device.record(0).attr3);
		assertEquals("old two", Device.record(1).content1);
		assertEquals("5", Device.record(1).attr3);
		assertEquals("240a", new String(Files.readAllBytes(Device.DATA.resolve("updated.dat"))));

		controller.pause().stop().destroy();
		Robolectric.buildActivity(TechoLite.class).setup();
		assertEquals("240b", new String(Files.readAllBytes(Device.DATA.resolve("updated.dat"))));
		assertEquals(2, Device.notes());
	}

	@Test
	public void anUnknownMarkerArchivesTheDatabase() throws Exception {
		// A marker the app does not know makes the next start archive the database once into each
		// backup folder and set the marker back to 240a.
		start("kept", "");
		controller.pause().stop().destroy();
		Files.write(Device.DATA.resolve("updated.dat"), "100".getBytes());
		Robolectric.buildActivity(TechoLite.class).setup();
		assertEquals("240a", new String(Files.readAllBytes(Device.DATA.resolve("updated.dat"))));
		for (String folder : new String[] { "backups/TechoNote", "Android/data/org.fenrinix.techolite" }) {
			String[] archives = new File(Device.storage(), folder).list((dir, name) -> name.startsWith("techo_archive_before_") && name.endsWith(".bak"));
			assertEquals(1, archives.length);
		}
	}

	@Test
	public void typedTextTheCursorAndTheDateAreKeptAndShownAgain() throws Exception {
		// With the migration marked done, the two blank records the test adds make up the whole
		// database.
		Device.migrated();
		TechoLiteDatabase db = new TechoLiteDatabase(Device.app());
		for (int page = 0; page < 2; page++) {
			db.addRecord(0, page, 0, 0, 0, 0, "", "", "", "", "0", "0", "20", "0", "0", "0", "0", "", "", "", "", "2020-00-01", "2020-00-01");
		}
		db.closeDB();
		controller = Device.editor();
		main = controller.get();
		Device.page(main).setText("Shopping: milk");
		// The cursor position is saved in attr6, as a string.
		Device.page(main).setSelection(4);
		controller.pause();
		TechoLiteRecord saved = Device.record(0);
		assertEquals("Shopping: milk", saved.content1);
		assertEquals("4", saved.attr6);
		Calendar now = Calendar.getInstance();
		// The expected date is built from the same Calendar fields, the month as Calendar gives
		// it; only page one was edited, so page two keeps its old updatedate.
		assertEquals(String.format("%d-%02d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)), saved.updatedate);
		assertEquals("2020-00-01", saved.createdate);
		assertEquals("2020-00-01", Device.record(1).updatedate);

		controller.stop().destroy();
		controller = Device.editor();
		main = controller.get();
		// A fresh editor shows the text again, with the cursor at 4 and the counter at 1/2.
		assertEquals("Shopping: milk", Device.page(main).getText().toString());
		assertEquals(4, Device.page(main).getSelectionStart());
		assertEquals("1/2", counter());
	}

	@Test
	public void swipeAndSeekBarShowTheChosenNoteAndSaveTheOneLeft() {
		start("first", "second");
		ViewPager pager = (ViewPager) main.findViewById(R.id.techopageviewer);
		// A drag released on the same page, then the edit: the next swipe still saves it.
		pager.beginFakeDrag();
		pager.fakeDragBy(-5);
		pager.endFakeDrag();
		Device.idle();
		// Two frames, as a device draws them, settle the page back and end the gesture.
		pager.computeScroll();
		pager.computeScroll();
		Device.idle();
		Device.page(main).setText("first, edited");
		pager.beginFakeDrag();
		// Dragging 70 percent of the width and releasing moves to the second page, and leaving the
		// first page saves its edit.
		pager.fakeDragBy(-pager.getWidth() * 0.7f);
		pager.endFakeDrag();
		Device.idle();
		assertEquals("first, edited", Device.record(0).content1);
		assertEquals("second", Device.page(main).getText().toString());
		assertEquals("2/2", counter());

		Device.page(main).setText("second, edited");
		SeekBar seek = (SeekBar) main.findViewById(R.id.techoseektecholite);
		// The listener is called around setProgress as a touch would call it; progress 0 is the
		// first note, and leaving the second saves it.
		shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
		seek.setProgress(0);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		Device.idle();
		assertEquals("second, edited", Device.record(1).content1);
		assertEquals("first, edited", Device.page(main).getText().toString());
		assertEquals("1/2", counter());
	}

	@Test
	public void createButtonAndTheTrailingBlankPageEachAddAColouredNote() {
		// DEFAULTCOLOR becomes attr3 of every note added below.
		Device.settings().putInt("DEFAULTCOLOR", 7).commit();
		start("a", "b");
		// The create button appends a note with page number 2 after the last one and shows it
		// empty.
		Device.click(main, R.id.techocreatenew);
		assertEquals(3, Device.notes());
		assertEquals(2, Device.record(2).pagenumber);
		assertEquals("7", Device.record(2).attr3);
		assertEquals("3/3", counter());
		assertEquals("", Device.page(main).getText().toString());

		ViewPager pager = (ViewPager) main.findViewById(R.id.techopageviewer);
		// Item 3 is a blank page kept past the last note; moving onto it adds a fourth note with
		// page number 3.
		pager.setCurrentItem(3);
		Device.idle();
		assertEquals(4, Device.notes());
		assertEquals(3, Device.record(3).pagenumber);
		assertEquals("7", Device.record(3).attr3);
		assertEquals("4/4", counter());
	}

	@Test
	public void deleteRemovesAnEmptyNoteButNeverTheLast() {
		start("a", "");
		((ViewPager) main.findViewById(R.id.techopageviewer)).setCurrentItem(1);
		Device.idle();
		Device.click(main, R.id.techodeletecurrent);
		assertEquals(main.getString(R.string.delete_confirmation), shadowOf(Device.dialog()).getMessage());
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, Device.notes());
		assertEquals("a", Device.record(0).content1);
		assertEquals("1/1", counter());

		Device.page(main).setText("");
		ShadowAlertDialog.reset();
		// With one note left, the delete button does nothing: no dialog and still one note.
		Device.click(main, R.id.techodeletecurrent);
		assertNull(Device.dialog());
		assertEquals(1, Device.notes());
	}

	@Test
	public void deleteConfirmationSettingDeletesWithoutAsking() {
		// With DELETECONFIRMATION true, the empty first note goes at once, with no dialog, and the
		// second note takes its place.
		Device.settings().putBoolean("DELETECONFIRMATION", true).commit();
		start("", "b");
		ShadowAlertDialog.reset();
		Device.click(main, R.id.techodeletecurrent);
		assertNull(Device.dialog());
		assertEquals(1, Device.notes());
		assertEquals("b", Device.page(main).getText().toString());
	}

	@Test
	public void clearKeepsTheTextAndUndoBringsItBack() {
		start("keep me", "");
		// On a note with text the delete button clears it instead: content1 empties, the text
		// moves to content2 and attr5 becomes 1.
		Device.click(main, R.id.techodeletecurrent);
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", Device.page(main).getText().toString());
		assertEquals("", Device.record(0).content1);
		assertEquals("keep me", Device.record(0).content2);
		assertEquals("1", Device.record(0).attr5);

		// Undo brings content2 back and sets attr5 to 0.
		Device.menu(main, R.string.undo);
		assertEquals("keep me", Device.page(main).getText().toString());
		assertEquals("keep me", Device.record(0).content1);
		assertEquals("0", Device.record(0).attr5);

		// Clear from the menu asks clear_confirmation and empties the text, but both notes remain.
		Device.menu(main, R.string.clear);
		assertEquals(main.getString(R.string.clear_confirmation), shadowOf(Device.dialog()).getMessage());
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", Device.record(0).content1);
		assertEquals(2, Device.notes());
	}

	@Test
	public void panelSwitcherCounterSwipeModeAndLongPress() {
		// COLOR 26 picks the switcher's text colour from font_color_values while the panel is
		// hidden.
		Device.app().getSharedPreferences("SET", 0).edit().putInt("COLOR", 26).commit();
		start("a", "b");
		View create = main.findViewById(R.id.techocreatenew);
		View panel = main.findViewById(R.id.tll1);
		TextView switcher = (TextView) main.findViewById(R.id.techoliteoptionswitcher);
		assertEquals(View.VISIBLE, create.getVisibility());
		assertEquals(0xFF1B1B1B, ((ColorDrawable) panel.getBackground()).getColor());
		// The switcher hides the panel and clears its background; tapping the counter shows the
		// panel again with a white switcher.
		Device.click(main, R.id.techoliteoptionswitcher);
		assertEquals(View.INVISIBLE, create.getVisibility());
		assertEquals(0, ((ColorDrawable) panel.getBackground()).getColor());
		assertEquals(main.getResources().getIntArray(R.array.font_color_values)[26], switcher.getCurrentTextColor());
		Device.click(main, R.id.techolitelisttv1);
		assertEquals(View.VISIBLE, create.getVisibility());
		assertEquals(0xFFFFFFFF, switcher.getCurrentTextColor());

		// Swipe mode makes the pages read-only: neither page's editor keeps a key listener.
		Device.click(main, R.id.techoreadonly);
		assertEquals("⇔", ((TextView) main.findViewById(R.id.techoreadonly)).getText().toString());
		assertEquals(main.getString(R.string.swipe_mode) + " ON", ShadowToast.getTextOfLatestToast());
		ViewPager pager = (ViewPager) main.findViewById(R.id.techopageviewer);
		assertEquals(2, pager.getChildCount());
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Each pager child is a layout whose first child is the TechoEditText.
			assertNull(((TechoEditText) ((android.view.ViewGroup) pager.getChildAt(i)).getChildAt(0)).getKeyListener());
		}

		ShadowAlertDialog.reset();
		// A long press on the switcher opens a 12-item list.
		main.findViewById(R.id.techoliteoptionswitcher).performLongClick();
		assertEquals(12, shadowOf(Device.dialog()).getItems().length);
	}

	@Test
	public void autoCloseToolbarHidesThePanelAfterAnAction() {
		// With AUTOCLOSETOOLBAR, creating a note also hides the panel, and the switcher shows ∧.
		Device.settings().putBoolean("AUTOCLOSETOOLBAR", true).commit();
		start("a", "b");
		Device.click(main, R.id.techocreatenew);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.techocreatenew).getVisibility());
		assertEquals("∧", ((TextView) main.findViewById(R.id.techoliteoptionswitcher)).getText().toString());
	}

	@Test
	public void menuCopiesGoesToTopSharesSendsAndNotifies() {
		start("A note to pass on", "");
		// Copy all puts the whole note on the clipboard.
		Device.menu(main, R.string.copy_all);
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("A note to pass on", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		Device.page(main).setSelection(10);
		Device.menu(main, R.string.gototop);
		assertEquals(0, Device.page(main).getSelectionStart());

		// Share wraps an ACTION_SEND carrying the text inside a chooser.
		Device.menu(main, R.string.share);
		Intent chooser = Device.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("A note to pass on", send.getStringExtra(Intent.EXTRA_TEXT));

		// Send opens a mail draft whose subject is [TECHO] with month/day and time.
		Device.menu(main, R.string.send);
		Intent mail = Device.nextStarted();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getData().toString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).matches("\\[TECHO\\]\\d{1,2}/\\d{1,2} \\d\\d:\\d\\d"));
		assertEquals("A note to pass on", mail.getStringExtra(Intent.EXTRA_TEXT));

		// The notification's text is the note.
		Device.menu(main, R.string.tempNoti);
		android.app.NotificationManager nm = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		assertEquals("A note to pass on", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());
	}

	@Test
	public void aboutShowsThePageFromTheAssets() throws Exception {
		start("", "");
		// About loads the English page from the assets into a WebView in a dialog, and the asset
		// itself is read to show it exists.
		Device.menu(main, R.string.about);
		WebView page = (WebView) shadowOf(Device.dialog()).getView();
		assertEquals("file:///android_asset/about-en.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(new String(main.getAssets().open("about-en.html").readAllBytes()).contains("TechoLite"));
	}
}
