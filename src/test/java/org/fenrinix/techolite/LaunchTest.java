/*
 * Robolectric tests of the launch path: the splash activity, started with the launcher intent,
 * asks about storage, requests WRITE_EXTERNAL_STORAGE on yes, and finishes by starting the
 * TechoLite editor. The first test seeds two notes in the SET preferences and checks that the
 * editor shows them as page 1 of 2. The second checks that a no answer, or a denied request, still
 * leads to the editor. The Device rule supplies the application, dialog button presses and the
 * queue of started intents used by both tests.
 */
package org.fenrinix.techolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Rule
	public Device device = new Device();

	@Test
	public void launcherAsksForStorageThenOpensTheMigratedNotes() {
		// CONTENT and CONTENT2 hold two notes in the old preference store; the editor is expected
		// to show them after it starts, the first one on screen.
		Device.app().getSharedPreferences("SET", 0).edit().putString("CONTENT", "first old note").putString("CONTENT2", "second old note").commit();

		Intent launch = Device.app().getPackageManager().getLaunchIntentForPackage("org.fenrinix.techolite");
		ActivityController<TechoLiteSplashScreenActivity> splash = Robolectric.buildActivity(TechoLiteSplashScreenActivity.class, launch).setup();
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions[0]);
		// Robolectric does not deliver the permission answer by itself, so the test calls the
		// callback directly with request code 1 and a grant.
		splash.get().onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(splash.get().isFinishing());

		// The editor is built from the intent the splash started, so it runs with whatever the
		// splash put in that intent.
		TechoLite main = Robolectric.buildActivity(TechoLite.class, Device.nextStarted()).setup().get();
		Device.idle();
		assertEquals("1/2", ((TextView) main.findViewById(R.id.techolitelisttv1)).getText().toString());
		TechoEditText page = (TechoEditText) main.findViewById(R.id.et);
		assertEquals("first old note", page.getText().toString());
	}

	@Test
	public void refusingTheQuestionOrTheRequestStillOpensTheEditor() {
		ActivityController<TechoLiteSplashScreenActivity> splash = Robolectric.buildActivity(TechoLiteSplashScreenActivity.class).setup();
		Device.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(splash.get().getString(R.string.permission_external_denied), ShadowToast.getTextOfLatestToast());
		assertEquals(TechoLite.class.getName(), Device.nextStarted().getComponent().getClassName());

		splash = Robolectric.buildActivity(TechoLiteSplashScreenActivity.class).setup();
		Device.press(DialogInterface.BUTTON_POSITIVE);
		splash.get().onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(splash.get().isFinishing());
		assertEquals(TechoLite.class.getName(), Device.nextStarted().getComponent().getClassName());
	}
}
