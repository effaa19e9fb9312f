/*
 * Picks one message from the launching intent's extras and shows it with an OK button. Its tap
 * reaches onClickBtn through the layout and closes the screen.
 */
package com.Meldebex.optimizerphone.boost;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.Meldebex.optimizerphone.R;

/**
 * The result screen: "ops" 1 for a memory boost ("boosted" when it was moments ago), 2 for
 * hibernated apps.
 */
public class OKBoostedActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_screen);
		((TextView) findViewById(R.id.titletext)).setText(R.string.app_name);
		int message;
		// A missing ops extra counts as 1, and any value but 2 leads to the boost messages. There
		// the boosted extra chooses between the two wordings.
		if (getIntent().getIntExtra("ops", 1) == 2) message = R.string.apps_hibernated;
		else if (getIntent().getBooleanExtra("boosted", false)) message = R.string.boosted_moments_ago;
		else message = R.string.memory_boosted;
		((TextView) findViewById(R.id.textView1)).setText(message);
		Button done = (Button) findViewById(R.id.button1);
		done.setText(android.R.string.ok);
		done.setVisibility(View.VISIBLE);
	}

	public void onClickBtn(View view) {
		finish();
	}
}
