/*
 * Static helpers that build light AppCompat-themed alert dialogs and show them at once. Each
 * dialog has a title plus either a message or an input field. Every call makes a new builder and
 * dialog and stores both in shared static fields, overwriting the previous call's, so the fields
 * only hold the most recent dialog. Two variants act on the calling activity when OK is pressed,
 * and the other two pass both buttons to a caller-supplied listener.
 */
package org.fenrinix.util.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.R;

public class DialogHelper {
	private static AlertDialog alertDialog;
	private static AlertDialog.Builder alertDialogBuilder;

	public static void showDialog(final Activity activity, String title, String text) {
		// The style comes from the androidx.appcompat R imported above, so the app's own strings
		// must be reached through the fully qualified org.fenrinix.techolite.R.
		alertDialogBuilder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(text);

		alertDialogBuilder.setPositiveButton(activity.getResources().getString(org.fenrinix.techolite.R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// This only records RESULT_OK for whoever started the activity; the activity keeps
				// running and the dialog simply closes on the click.
				activity.setResult(Activity.RESULT_OK);
			}
		});
		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public static void showErrorMessageDialog(final Activity activity, String title, String message) {
		alertDialogBuilder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);

		alertDialogBuilder.setPositiveButton(activity.getResources().getString(org.fenrinix.techolite.R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Unlike showDialog, acknowledging the error closes the calling activity.
				activity.finish();
			}
		});

		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public static void showTextDialog(final Context context, String title, EditText editText, final DialogInterface.OnClickListener onClickListener) {
		alertDialogBuilder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setView(editText);

		// Both buttons share one listener, which tells them apart by its which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE); the dialog itself never reads the EditText.
		alertDialogBuilder.setPositiveButton(context.getResources().getString(org.fenrinix.techolite.R.string.ok), onClickListener);
		alertDialogBuilder.setNegativeButton(context.getResources().getString(org.fenrinix.techolite.R.string.cancel), onClickListener);

		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public static void showYesNoDialog(final Context context, String title, String text, final DialogInterface.OnClickListener onClickListener) {
		alertDialogBuilder = new AlertDialog.Builder(context,R.style.Theme_AppCompat_Light_Dialog);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(text);

		alertDialogBuilder.setPositiveButton(context.getResources().getString(org.fenrinix.techolite.R.string.ok), onClickListener);
		alertDialogBuilder.setNegativeButton(context.getResources().getString(org.fenrinix.techolite.R.string.cancel), onClickListener);

		alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
