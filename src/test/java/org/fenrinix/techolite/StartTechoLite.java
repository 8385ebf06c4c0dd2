/*
 * Drives the launch path once and reports what appears, without asserting anything. It answers yes
 * to the splash's storage question, grants the permission in the shadow application, delivers the
 * grant, and builds TechoLite on the intent the splash started. It then prints the title of any
 * showing dialog, the page counter and the note text. Finally it renders the decor view into a 480
 * by 800 bitmap.
 */
package org.fenrinix.techolite;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): launches the app as the launcher does, answers the storage question yes,
 * opens the main screen it starts, prints what it shows and saves a picture of it. Not part of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTechoLite {
	@Rule
	public Device device = new Device();

	@Test
	public void start() throws Exception {
		ActivityController<TechoLiteSplashScreenActivity> splash = Robolectric.buildActivity(TechoLiteSplashScreenActivity.class,
				Device.app().getPackageManager().getLaunchIntentForPackage("org.fenrinix.techolite")).setup();
		Device.press(DialogInterface.BUTTON_POSITIVE);
		// Granting in the shadow application lets later permission checks see the grant, not only
		// the callback.
		shadowOf(Device.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		splash.get().onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });

		TechoLite main = Robolectric.buildActivity(TechoLite.class, Device.nextStarted()).setup().get();
		Device.idle();
		System.out.println("TechoLite main screen");
		System.out.println("  dialog : " + (Device.dialog() != null && Device.dialog().isShowing() ? shadowOf(Device.dialog()).getTitle() : "none"));
		System.out.println("  counter: " + ((TextView) main.findViewById(R.id.techolitelisttv1)).getText());
		System.out.println("  note   : \"" + ((TextView) main.findViewById(R.id.et)).getText() + "\"");

		View screen = main.getWindow().getDecorView();
		// Measures and lays out at exactly 480 by 800 so the drawing fills the bitmap; without a
		// layout pass the views would have no size to draw at.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(picture));
		// The path is relative to the working directory, and FileOutputStream fails if the target
		// directory is absent there.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  picture: target/main-screen.png");
	}
}
