/*
 * Shows the licence and terms; accepting records the choice in the "MainActivity" preferences and
 * reopens MainActivity.
 */
package com.briritro.framecapture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class FCLicenceAndTermActivity extends Activity {
	public final static String TAG = "FC/FCLicenceAndTermActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.licence_term);

		// Only Accept writes LicenceAccepted; Back leaves it false, so MainActivity sends the user here again.
		findViewById(R.id.licence_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the flag is stored before MainActivity starts;
				// finish then drops this screen from the back stack.
				getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("LicenceAccepted", true).commit();
				startActivity(new Intent(FCLicenceAndTermActivity.this, MainActivity.class));
				finish();
			}
		});
	}
}
