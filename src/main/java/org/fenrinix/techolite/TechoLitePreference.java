package org.fenrinix.techolite;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Values go to org.fenrinix.techolite_preferences, where the other screens
 * read them. TechoLite finishes when it opens this screen, so Back starts it again.
 */
public class TechoLitePreference extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, TechoLite.class));
		finish();
	}
}
