/*
 * Live title search over the media library. Each edit of the text box rebuilds the result list,
 * and tapping a row opens that item. mResults and mAdapter are filled together, so one list
 * position indexes both. Videos go to the player, and other items go back to MainActivity to be
 * played there.
 */
package com.briritro.framecapture;

import java.util.ArrayList;
import java.util.Locale;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public class SearchActivity extends AppCompatActivity {
	public final static String TAG = "FC/SearchActivity";

	/**
	 * Holds the Media behind each row at the same index; the adapter itself holds only the titles.
	 */
	private final ArrayList<Media> mResults = new ArrayList<Media>();
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.search_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position maps straight into mResults because search() adds to both lists in
				// the same step.
				open(mResults.get(position));
			}
		});

		EditText text = findViewById(R.id.search_text);
		text.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every change, so each keystroke scans the whole library again.
				search(s.toString());
			}
		});
	}

	/**
	 * Keeps the library's items whose title contains the text, ignoring case; an empty text lists nothing.
	 */
	private void search(String text) {
		// The default locale lower-cases both the query and the titles, so they compare alike.
		String query = text.trim().toLowerCase(Locale.getDefault());
		mResults.clear();
		mAdapter.clear();
		if (query.length() == 0)
			return;
		// Indexed like MediaLibrary's own getters, since a running scan may add items meanwhile.
		ArrayList<Media> items = MediaLibrary.getInstance(this).getMediaItems();
		for (int i = 0; i < items.size(); i++) {
			Media media = items.get(i);
			if (media.getTitle().toLowerCase(Locale.getDefault()).contains(query)) {
				mResults.add(media);
				mAdapter.add(media.getTitle());
			}
		}
	}

	/**
	 * A video opens the player; an audio goes back to MainActivity, whose Audio tab plays it.
	 */
	private void open(Media media) {
		if (media.getType() == Media.TYPE_VIDEO) {
			VideoPlayerActivity.start(this, media.getLocation());
		} else {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setAction(MainActivity.ACTION_PLAY_AUDIO);
			intent.putExtra("itemlocation", media.getLocation());
			// With CLEAR_TOP and SINGLE_TOP, a running MainActivity receives the intent and the
			// activities above it are closed, instead of a new one being stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
	}
}
