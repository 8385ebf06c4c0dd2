/*
 * Splash screen that asks for external-storage write permission when it is missing, before opening
 * the main TechoLite activity. The main activity opens on every path: permission already granted,
 * rationale case, the user declining the explanatory dialog, or the system result whether granted
 * or denied, where a denial only adds a short toast. Request code 1 ties the requestPermissions
 * call to the check in onRequestPermissionsResult.
 */
package org.fenrinix.techolite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.fenrinix.util.ui.DialogHelper;

/**
 * 应用启动画面
 */
public class TechoLiteSplashScreenActivity extends Activity {

    private AlertDialog ad;
    private AlertDialog.Builder alertDialogBuilder;

    /*Sync*/
    ProgressDialog dropboxSyncProgressDialog;
    String updatedatestr;

    private boolean isStartWithList, isPasswordRequired;
    private boolean isNumberKeyboardForPassword;
    private String password;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.techolitesplashscreen);

        initialization();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void startTecho() {
        startActivity(new Intent(this, TechoLite.class));
        // Finishing keeps the splash off the back stack, so Back from the main activity does not
        // return here.
        finish();
    }

    private void initialization() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown only after the user has denied once; in that case the app
            // proceeds without asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                startTecho();
            } else {
                // Otherwise an explanatory yes/no dialog comes first, and the system prompt
                // appears only after the positive button.
                DialogHelper.showYesNoDialog(this, null, getResources().getString(R.string.permission_request_permission), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Checked again because the callback runs later; the same rationale
                            // rule skips the request.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(TechoLiteSplashScreenActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                startTecho();
                            } else {
                                ActivityCompat.requestPermissions(TechoLiteSplashScreenActivity.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                            }
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            Toast.makeText(TechoLiteSplashScreenActivity.this, getResources().getString(R.string.permission_external_denied), Toast.LENGTH_SHORT).show();
                            startTecho();
                        }
                    }
                });
            }
        } else {
            startTecho();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only request code 1 is handled; an empty grantResults, as when the request is
        // interrupted, counts as denied.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("permission", "granted");
                startTecho();
            } else {
                Toast.makeText(this, getResources().getString(R.string.permission_external_denied), Toast.LENGTH_SHORT).show();
                startTecho();
            }
        }
    }
}
