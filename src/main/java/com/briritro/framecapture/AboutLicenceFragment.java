/*
 * Shows the licence screen by inflating its layout and making the links inside its text view
 * respond to taps.
 */
package com.briritro.framecapture;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/*******************************************************************************
 * LICENCES
 *******************************************************************************/
@SuppressWarnings("ResultOfMethodCallIgnored")
public class AboutLicenceFragment extends Fragment {
    public static final String TAG = "FC/AboutLicenceFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v =  inflater.inflate(R.layout.about_licence, container, false);

        TextView t = v.findViewById(R.id.licensetextview);
        // Without LinkMovementMethod, links in the text are drawn but tapping them does nothing.
        t.setMovementMethod(LinkMovementMethod.getInstance());
        return v;
    }

}
