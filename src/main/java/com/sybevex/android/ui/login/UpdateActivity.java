/*
 * Shows an update notice held in the static update field, then reacts to its one button. onCreate
 * fills the title, text and image, and labels the button by whether the update's Android version
 * code is newer than this build. A tap records the update's id on the logged-in user and opens the
 * main screen unless the update is forced. It also opens the store listing when a newer version
 * exists.
 */
package com.sybevex.android.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.sybevex.android.SybevexActivity;
import com.sybevex.android.R;
import com.sybevex.android.extra.model.SybevexUser;
import com.sybevex.android.extra.model.Update;
import com.sybevex.android.network.GetImage;

public class UpdateActivity extends SybevexActivity {
	/**
	 * Must be assigned before the activity starts, since onCreate reads it directly.
	 */
	public static Update update;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.update);

		TextView titleView = (TextView) findViewById(R.id.updateTitleView);
		ImageView imageView = (ImageView) findViewById(R.id.updateImageView);
		TextView textView = (TextView) findViewById(R.id.updateTextView);
		Button updateButton = (Button) findViewById(R.id.updateButton);

		titleView.setText(update.getTitle());
		textView.setText(update.getText());

		GetImage.setImage(this, update.getImage(), imageView);

		if (shouldUpdate())
			updateButton.setText(R.string.update_button_title);
		else
			updateButton.setText(R.string.update_ok_button_title);

		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();

				// A forced update never leaves this screen on its own, so the user can only reach
				// the store link.
				if (!update.getForceUpdate())
					startMainActivity(UpdateActivity.this);

				if (shouldUpdate()) {
					final Intent goToMarket = new Intent(Intent.ACTION_VIEW);
					goToMarket.setData(Uri.parse("market://details?id=com.sybevex.android"));
					startActivity(goToMarket);
				}
			}
		});
	}

	private void save() {
		ParseUser user = SybevexUser.getLoggedInUser();
		if (user != null) {
			// addUnique skips an id already in the array, so tapping again does not duplicate it.
			// saveEventually queues the save until it can reach the server.
			user.addUnique("updates", update.getObjectId());
			user.saveEventually();
		}
	}

	/**
	 * True only for a strictly greater version code: an update marked 187 gives true, while 186
	 * gives false.
	 */
	private Boolean shouldUpdate() {
		// 186 is this build's version code
		if (186 < update.getAndroidVersion().intValue())
			return true;
		else
			return false;
	}
}
