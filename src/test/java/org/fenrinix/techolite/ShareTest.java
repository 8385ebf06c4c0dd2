/*
 * Robolectric tests of receiving text that another app shares with ACTION_SEND. share resolves the
 * intent through the package manager, so the manifest's intent filter is tested too, then builds
 * TechoLiteIntentReceiver on it. The receiver shows the text in a field, a seek bar picks the
 * target note, and buttons replace, append or create. editor leaves the receiver by pausing,
 * stopping and destroying it before building TechoLite from the next started intent, so whatever
 * the receiver saves on the way out is in the store the editor reads.
 */
package org.fenrinix.techolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Rule
	public Device device = new Device();

	private ActivityController<TechoLiteIntentReceiver> controller;
	private TechoLiteIntentReceiver receiver;

	/** Another app shares this text; Android resolves the intent through the manifest. */
	private void share(String text) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		ResolveInfo target = Device.app().getPackageManager().resolveActivity(send, 0);
		assertEquals(TechoLiteIntentReceiver.class.getName(), target.activityInfo.name);
		// Points the intent at the resolved component, as the system does when it starts the
		// activity.
		send.setClassName(target.activityInfo.packageName, target.activityInfo.name);
		controller = Robolectric.buildActivity(TechoLiteIntentReceiver.class, send).setup();
		receiver = controller.get();
		Device.idle();
	}

	/**
	 * The bar's progress is the zero-based note index, and the preview follows it.
	 */
	private void pick(int note) {
		((SeekBar) receiver.findViewById(R.id.ir_sb1)).setProgress(note);
	}

	/** Leaves for the editor as Android does: this screen pauses, TechoLite opens. */
	private TechoLite editor() {
		assertTrue(receiver.isFinishing());
		// The receiver's lifecycle is run to the end here, before the editor starts, so its pause
		// work happens first.
		controller.pause().stop().destroy();
		Intent next = Device.nextStarted();
		assertEquals(TechoLite.class.getName(), next.getComponent().getClassName());
		TechoLite main = Robolectric.buildActivity(TechoLite.class, next).setup().get();
		Device.idle();
		return main;
	}

	@Test
	public void sharedTextStandsInTheFieldAndTheSeekBarPreviewsANote() {
		// Colour 23 on the second note lets the preview's background and font colour be checked
		// against entry 23 of each array.
		Device.app().getSharedPreferences("SET", 0).edit().putInt("COLOR2", 23).commit();
		Device.oldNotes("first", "second");
		share("shared words");
		assertEquals("shared words", ((EditText) receiver.findViewById(R.id.ir_et1)).getText().toString());
		TextView preview = (TextView) receiver.findViewById(R.id.ir_tv1);
		assertEquals("first", preview.getText().toString());
		pick(1);
		assertEquals("second", preview.getText().toString());
		assertEquals(receiver.getResources().getIntArray(R.array.bg_color_values)[23], ((ColorDrawable) preview.getBackground()).getColor());
		assertEquals(receiver.getResources().getIntArray(R.array.font_color_values)[23], preview.getCurrentTextColor());
	}

	@Test
	public void replaceAsksThenKeepsTheOldTextAndTheDontAskBox() throws Exception {
		Device.oldNotes("first", "second");
		share("shared words");
		pick(1);
		receiver.findViewById(R.id.ir_replace).performClick();
		View confirm = shadowOf(Device.dialog()).getView();
		// ircbtn2 cancels: the note keeps its text and the receiver stays open.
		confirm.findViewById(R.id.ircbtn2).performClick();
		assertEquals("second", Device.record(1).content1);
		assertFalse(receiver.isFinishing());

		receiver.findViewById(R.id.ir_replace).performClick();
		confirm = shadowOf(Device.dialog()).getView();
		((CheckBox) confirm.findViewById(R.id.irccb1)).setChecked(true);
		confirm.findViewById(R.id.ircbtn1).performClick();
		TechoLiteRecord replaced = Device.record(1);
		assertEquals("shared words", replaced.content1);
		// Replacing moves the old text into content2 and sets attr5 to "1".
		assertEquals("second", replaced.content2);
		assertEquals("1", replaced.attr5);
		assertEquals("shared words", Device.page(editor()).getText().toString());
		assertTrue(Device.app().getSharedPreferences("org.fenrinix.techolite_preferences", 0).getBoolean("DONTSHOWAGAIN", false));

		// With DONTSHOWAGAIN stored, a new share replaces record 1 at once, with no dialog.
		share("asked no more");
		ShadowAlertDialog.reset();
		receiver.findViewById(R.id.ir_replace).performClick();
		assertNull(Device.dialog());
		assertEquals("asked no more", Device.record(1).content1);
	}

	@Test
	public void appendAddsTheTextOnANewLine() {
		Device.oldNotes("first", "second");
		share("more");
		receiver.findViewById(R.id.ir_add).performClick();
		// Append joins with a newline, so first plus more gives first\nmore.
		assertEquals("first\nmore", Device.record(0).content1);
		assertEquals("first\nmore", Device.page(editor()).getText().toString());
	}

	@Test
	public void createMakesANewNoteOnAFreshInstall() throws Exception {
		share("a brand new note");
		// On a fresh install the receiver writes the updated.dat marker and creates the first
		// record before any button is pressed.
		assertEquals("240a", new String(Files.readAllBytes(Device.DATA.resolve("updated.dat"))));
		Calendar now = Calendar.getInstance();
		// The expected date takes Calendar.MONTH as it is, zero-based, with month and day
		// zero-padded to two digits.
		assertEquals(String.format("%d-%02d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)), Device.record(0).updatedate);
		receiver.findViewById(R.id.ir_createnew).performClick();
		// The fresh install leaves two records, so create makes a third one with pagenumber 2.
		assertEquals(3, Device.notes());
		assertEquals("a brand new note", Device.record(2).content1);
		assertEquals(2, Device.record(2).pagenumber);
		assertEquals("a brand new note", Device.page(editor()).getText().toString());
	}
}
