/*
 * Shows an about screen whose container holds one fragment at a time, either the main page or the
 * licence page, switched by two buttons. The main page is placed only on a fresh start; after
 * recreation the fragment manager brings back the page that was showing.
 */
package com.briritro.framecapture;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class AboutActivity extends AppCompatActivity {
	public final static String TAG = "FC/AboutActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		findViewById(R.id.about_button_main).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(new AboutMainFragment());
			}
		});
		findViewById(R.id.about_button_licence).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(new AboutLicenceFragment());
			}
		});

		if (savedInstanceState == null)
			showPage(new AboutMainFragment());
	}

	/**
	 * One page at a time: the new fragment replaces the one shown.
	 */
	private void showPage(Fragment page) {
		getSupportFragmentManager().beginTransaction().replace(R.id.about_container, page).commit();
	}
}
