/*
 * Shows the loading layout and starts a SplashThread with this activity, which does the rest.
 */
package com.ixnovia;

import android.app.Activity;
import android.os.Bundle;

public class LoadingActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		Thread thread = new SplashThread(LoadingActivity.this);
		thread.start();
	}
}
