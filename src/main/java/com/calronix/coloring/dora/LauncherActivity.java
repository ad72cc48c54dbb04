package com.calronix.coloring.dora;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's start: opens the colouring screen on the picture.
 */
public class LauncherActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(ColorActivity.createIntent(R.drawable.picture));
		finish();
	}
}
