/*
 * Shows the about screen by inflating its layout and writing the string from Util.getVersion()
 * into the version text view before returning the view.
 */
package com.briritro.framecapture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AboutMainFragment extends Fragment {
	public final static String TAG = "FC/AboutMainFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.about_main, container, false);

		displayVersionName(view);

		return view;
	}

	/**
	 * rootView must be the inflated about layout, or findViewById returns null and setText throws.
	 */
	private void displayVersionName(View rootView) {

		String version = Util.getVersion();
		TextView versionView = rootView.findViewById(R.id.textViewVersion);

		versionView.setText(version);
	}

}
