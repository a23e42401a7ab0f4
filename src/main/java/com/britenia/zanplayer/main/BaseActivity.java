package com.britenia.zanplayer.main;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zms.android.R;

/**
 * Base of the app's screens. The activity is its own context. onCreate needs no layout, so a
 * subclass may set its layout before or after super.onCreate: each time one is set, its title
 * bar's back button (btn_back) is made to close the screen, and setTitleText writes into its
 * textview_title.
 */
public class BaseActivity extends AppCompatActivity {

	protected Context context = this;
	protected Context mContext = this;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View backButton = findViewById(R.id.btn_back);
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
	}

	/**
	 * Shows the title in the layout's title bar; does nothing when the layout has none.
	 */
	public void setTitleText(CharSequence title) {
		TextView titleView = (TextView) findViewById(R.id.textview_title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}
}
