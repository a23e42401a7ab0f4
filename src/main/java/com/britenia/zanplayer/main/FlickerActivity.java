package com.britenia.zanplayer.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.zms.android.R;

/**
 * Full-screen splash shown at start once the guide has been seen; it opens MainActivity after a
 * short delay and closes itself.
 */
public class FlickerActivity extends BaseActivity {

	private static final long SPLASH_DELAY_MS = 1500;

	private final Handler handler = new Handler();
	private final Runnable openMain = new Runnable() {
		@Override
		public void run() {
			startActivity(new Intent(FlickerActivity.this, MainActivity.class));
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_flicker);
		handler.postDelayed(openMain, SPLASH_DELAY_MS);
	}

	@Override
	protected void onDestroy() {
		// Leaving the splash early (back) must not open the main screen afterwards.
		handler.removeCallbacks(openMain);
		super.onDestroy();
	}
}
