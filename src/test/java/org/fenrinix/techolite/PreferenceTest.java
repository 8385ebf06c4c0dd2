/*
 * Robolectric tests of the settings screen opened from the editor's menu. open seeds two notes,
 * gives the second one colour 3, makes it current, and leaves the editor through the menu. tap
 * then finds a setting's row by key in the ListView and clicks it, which opens its dialog or flips
 * its switch. Values are read back from the default shared preferences file, so the stored type of
 * each key is checked, and colour changes are also checked in the note records. The last test
 * skips the screen and checks how the editor colours new notes from these settings.
 */
package org.fenrinix.techolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PreferenceTest {
	@Rule
	public Device device = new Device();

	private TechoLitePreference screen;

	/** Opens the settings from the editor's menu, on two notes, the second one (colour 3) shown. */
	private void open() {
		Device.oldNotes("first", "second");
		// COLOR2 is the second note's colour in the old store, and CURRENTNUMBER 1 makes that note
		// current, so the colour dialog should open on 3.
		Device.app().getSharedPreferences("SET", 0).edit().putInt("COLOR2", 3).commit();
		Device.app().getSharedPreferences("CURRENT", 0).edit().putInt("CURRENTNUMBER", 1).commit();
		TechoLite main = Device.editor().get();
		Device.menu(main, R.string.preference);
		assertTrue(main.isFinishing());
		Intent start = Device.nextStarted();
		assertEquals(TechoLitePreference.class.getName(), start.getComponent().getClassName());
		screen = Robolectric.buildActivity(TechoLitePreference.class, start).setup().get();
		Device.idle();
	}

	/** Taps the row of a setting, as the user does. */
	private Preference tap(String key) {
		ListView rows = screen.getListView();
		for (int i = 0; i < rows.getCount(); i++) {
			// Items in the list that are not Preferences are skipped before the key is compared.
			if (rows.getItemAtPosition(i) instanceof Preference && key.equals(((Preference) rows.getItemAtPosition(i)).getKey())) {
				shadowOf(rows).performItemClick(i);
				Device.idle();
				// Returns the preference after the click, so callers can reach the dialog it
				// opened.
				return (Preference) rows.getItemAtPosition(i);
			}
		}
		throw new AssertionError("no setting " + key);
	}

	private static SharedPreferences stored() {
		// The package's default preferences file, which the settings screen writes; the editor's
		// SET and CURRENT files are separate from it.
		return Device.app().getSharedPreferences("org.fenrinix.techolite_preferences", 0);
	}

	private static Dialog dialogOf(Preference preference) {
		return ((DialogPreference) preference).getDialog();
	}

	@Test
	public void eachSettingIsStoredUnderItsKeyWithTheTypeTheAppReads() {
		open();
		EditTextPreference fontsize = (EditTextPreference) tap("FONTSIZE");
		// FONTSIZE is stored as a string, so 28 must come back as "28"; the editor later uses it
		// as a text size of 28.
		fontsize.getEditText().setText("28");
		((android.app.AlertDialog) fontsize.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals("28", stored().getString("FONTSIZE", null));

		String[] switches = { "ISRANDOMCOLOR", "ISSHORTCUTON", "ISDISPPREVIEW", "ISETFSIL", "AUTOCLOSETOOLBAR", "DELETECONFIRMATION", "CLEARCONFIRMATION", "DELETEWITHOUTCLEAR", "DONTSHOWAGAIN" };
		for (String key : switches) {
			// Each of these switches is expected to start off, so one tap stores true.
			tap(key);
			assertTrue(key, stored().getBoolean(key, false));
		}
		// AUTOBACKUP starts on, so the tap stores false; reading it with a default of true proves
		// a value was written.
		tap("AUTOBACKUP");
		assertFalse(stored().getBoolean("AUTOBACKUP", true));

		Preference frequency = tap("TECHO_AUTOBACKUP_FREQUENCY");
		// Opening the list dialog already leaves HOUR stored; item index 3 then stores WEEK.
		assertEquals("HOUR", stored().getString("TECHO_AUTOBACKUP_FREQUENCY", null));
		shadowOf((android.app.AlertDialog) dialogOf(frequency)).clickOnItem(3);
		Device.idle();
		assertEquals("WEEK", stored().getString("TECHO_AUTOBACKUP_FREQUENCY", null));

		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		Intent back = Device.nextStarted();
		assertEquals(TechoLite.class.getName(), back.getComponent().getClassName());
		TechoLite main = Robolectric.buildActivity(TechoLite.class, back).setup().get();
		Device.idle();
		// The editor built from the back intent applies the stored font size to its page.
		assertEquals(28f, Device.page(main).getTextSize(), 0.01f);
	}

	@Test
	public void colourDialogPreviewsStoresTheDefaultAndRecoloursTheShownNote() {
		open();
		Preference colour = tap("DEFAULTCOLOR");
		Dialog dialog = dialogOf(colour);
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.pref_color_dialog_sb1);
		TextView sample = (TextView) dialog.findViewById(R.id.pref_color_dialog_tv1);
		int[] backgrounds = screen.getResources().getIntArray(R.array.bg_color_values);
		// The bar runs from 0 to 26 and opens at the shown note's colour, 3, with the sample
		// painted in backgrounds[3].
		assertEquals(26, bar.getMax());
		assertEquals(3, bar.getProgress());
		assertEquals(backgrounds[3], ((ColorDrawable) sample.getBackground()).getColor());
		((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		// Confirming without moving the bar stores the colour as an int under DEFAULTCOLOR.
		assertEquals(3, stored().getInt("DEFAULTCOLOR", -1));

		dialog = dialogOf(tap("DEFAULTCOLOR"));
		bar = (SeekBar) dialog.findViewById(R.id.pref_color_dialog_sb1);
		sample = (TextView) dialog.findViewById(R.id.pref_color_dialog_tv1);
		// Moving the bar repaints the sample at once, before any button is pressed.
		bar.setProgress(21);
		assertEquals(backgrounds[21], ((ColorDrawable) sample.getBackground()).getColor());
		((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.idle();
		// Cancel keeps both the stored default and the note's attr3 at 3.
		assertEquals(3, stored().getInt("DEFAULTCOLOR", -1));
		assertEquals("3", Device.record(1).attr3);

		dialog = dialogOf(tap("DEFAULTCOLOR"));
		((SeekBar) dialog.findViewById(R.id.pref_color_dialog_sb1)).setProgress(21);
		((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals(21, stored().getInt("DEFAULTCOLOR", -1));
		// Confirming 21 recolours only the shown note, record 1, whose attr3 holds the colour as a
		// string; record 0 keeps "0".
		assertEquals("21", Device.record(1).attr3);
		assertEquals("first", Device.record(0).content1);
		assertEquals("0", Device.record(0).attr3);
	}

	@Test
	public void newNotesTakeTheDefaultColourOrARandomOne() throws Exception {
		Device.migrated();
		Device.settings().putInt("DEFAULTCOLOR", 26).commit();
		TechoLite main = Device.editor().get();
		// With no notes yet, opening the editor creates record 0 in DEFAULTCOLOR 26.
		assertEquals("26", Device.record(0).attr3);

		Device.settings().putBoolean("ISRANDOMCOLOR", true).commit();
		main = Device.editor().get();
		Device.click(main, R.id.techocreatenew);
		int colour = Integer.parseInt(Device.record(1).attr3);
		// With ISRANDOMCOLOR on, the new note's colour is accepted anywhere from 0 to 24.
		assertTrue(colour >= 0 && colour < 25);
	}
}
