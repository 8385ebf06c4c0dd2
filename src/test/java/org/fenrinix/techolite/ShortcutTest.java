/*
 * Robolectric tests of the ongoing shortcut notification run by TechoLiteStartupService. The
 * editor sends STOPFOREGROUND_ACTION when it resumes and STARTFOREGROUND_ACTION when it pauses,
 * unless it is pausing to open another of the app's screens. run builds the service on the intent
 * the app started and delivers one start command. The boot tests send BOOT_COMPLETED or start the
 * service directly, and check that old notes are moved into the record store only once, even when
 * the updated.dat marker cannot be written.
 */
package org.fenrinix.techolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
	/**
	 * Longer than 50 characters, so the notification title shows only the first 50.
	 */
	static final String LONG = "A shortcut preview cuts this note after fifty characters, not later.";

	@Rule
	public Device device = new Device();

	/** Runs the service as Android does for the intent the app started it with. */
	private ServiceController<TechoLiteStartupService> run(Intent started) {
		assertEquals(TechoLiteStartupService.class.getName(), started.getComponent().getClassName());
		// Delivers flags 0 and start id 1; the stop command later uses start id 2 on the same
		// instance.
		return Robolectric.buildService(TechoLiteStartupService.class, started).create().startCommand(0, 1);
	}

	private static Intent nextService() {
		return shadowOf(Device.app()).getNextStartedService();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void leavingTheEditorPostsTheShortcutAndComingBackRemovesIt() throws Exception {
		Device.migrated();
		Device.settings().putBoolean("ISSHORTCUTON", true).putBoolean("ISDISPPREVIEW", true).commit();
		ActivityController<TechoLite> editor = Device.editor();
		// Opening the editor resumes it, which sends a stop before any start.
		assertEquals("STOPFOREGROUND_ACTION", nextService().getAction());

		Device.page(editor.get()).setText(LONG);
		editor.pause();
		Intent start = nextService();
		assertEquals("STARTFOREGROUND_ACTION", start.getAction());
		ServiceController<TechoLiteStartupService> service = run(start);
		Notification shortcut = shadowOf(service.get()).getLastForegroundNotification();
		// With ISDISPPREVIEW on, the title is "TechoLite: " followed by the first 50 characters of
		// the page text.
		assertEquals("TechoLite: " + LONG.substring(0, 50), shortcut.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The ongoing flag keeps the notification from being dismissed like an ordinary one.
		assertTrue((shortcut.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(1, shadowOf(notifications()).size());

		editor.resume();
		Intent stop = nextService();
		assertEquals("STOPFOREGROUND_ACTION", stop.getAction());
		// The same service instance receives the stop intent, stops itself, and its notification
		// disappears.
		service.withIntent(stop).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void leavingForAnotherScreenOfTheAppPostsNothing() throws Exception {
		Device.migrated();
		Device.settings().putBoolean("ISSHORTCUTON", true).commit();
		ActivityController<TechoLite> editor = Device.editor();
		// Discards the stop intent sent on resume, so the null check sees only what pause sends.
		nextService();
		Device.click(editor.get(), R.id.techolitelist);
		editor.pause();
		assertNull(nextService());
	}

	@Test
	public void bootMigratesTheOldShortcutSettingAndStartsTheShortcut() throws Exception {
		// An int 1 under ISSHORTCUTON in the old SET file is the old form of the setting; boot
		// converts it and starts the service.
		Device.app().getSharedPreferences("SET", 0).edit().putInt("ISSHORTCUTON", 1).commit();
		Device.oldNotes("old note", "");
		Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Device.app().getPackageName()));
		Device.idle();
		ServiceController<TechoLiteStartupService> service = run(nextService());
		assertEquals("240a", new String(Files.readAllBytes(Device.DATA.resolve("updated.dat"))));
		assertEquals("old note", Device.record(0).content1);
		Notification shortcut = shadowOf(service.get()).getLastForegroundNotification();
		// Without ISDISPPREVIEW, the title is just TechoLite.
		assertEquals("TechoLite", shortcut.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void bootsThatCannotWriteTheMarkerMoveTheOldNotesOnce() throws Exception {
		Device.oldNotes("old note", "");
		// Deleting Device.DATA means the marker file cannot be written, yet two boots must still
		// leave exactly two records.
		Files.delete(Device.DATA);
		for (int boot = 1; boot <= 2; boot++) {
			Robolectric.buildService(TechoLiteStartupService.class, new Intent("STARTFOREGROUND_ACTION")).create().startCommand(0, boot);
		}
		assertEquals(2, Device.notes());
	}
}
