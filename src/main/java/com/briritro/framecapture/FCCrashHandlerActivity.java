/*
 * Displays a stack trace received in the "stacktrace" intent extra and offers to send it as plain
 * text through a share chooser, then leaves the rest to MainActivity.sendReportReceived.
 */
package com.briritro.framecapture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class FCCrashHandlerActivity extends Activity {
	public final static String TAG = "FC/FCCrashHandlerActivity";

	private String mStackTrace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crash_handler);

		// Kept in a field so the send button shares exactly the text shown; a missing extra gives
		// null and an empty view.
		mStackTrace = getIntent().getStringExtra("stacktrace");
		((TextView) findViewById(R.id.crash_stacktrace)).setText(mStackTrace);

		findViewById(R.id.crash_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.crash_report_subject));
				send.putExtra(Intent.EXTRA_TEXT, mStackTrace);
				startActivity(Intent.createChooser(send, getText(R.string.share_with)));
				// Thanks the user through MainActivity and finishes this activity.
				MainActivity.sendReportReceived(FCCrashHandlerActivity.this);
			}
		});
	}
}
