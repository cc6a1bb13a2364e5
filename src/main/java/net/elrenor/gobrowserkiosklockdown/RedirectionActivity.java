/*
 * Shows a help screen with a button that sends a support email, with its bars colored from the
 * stored color_code setting. onCreate inflates the layout, enables up navigation, tints the bars
 * and keeps the screen on unless screen_timeout is set. It replaces the message text when the
 * launching intent carries error code 1. Leaving through back or up closes this screen and opens
 * SettingsActivity.
 */
package net.elrenor.gobrowserkiosklockdown;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import net.elrenor.gobrowserkiosklockdown.firebase.FirebaseSettingsSync;
import net.elrenor.gobrowserkiosklockdown.util.AppUtils;

public class RedirectionActivity extends AppCompatActivity implements View.OnClickListener {
	TextView messageView;

	Button sendEmailButton;
	Context context;
	ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_redirection);

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		applyStatusAndActionBarColor();

		setTitle(R.string.activity_title_redirection);

		context = this;

		messageView = findViewById(R.id.textredirect);

		sendEmailButton = findViewById(R.id.btnsendEmail);
		sendEmailButton.setOnClickListener(this);

		// The screen stays on by default; only a stored screen_timeout of true lets it sleep.
		if(!AppUtils.getBooleanSetting(getApplicationContext(), "screen_timeout", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}


		// Any value other than 1, including the default 0 when the extra is absent, keeps the
		// message defined in the layout.
		int err = getIntent().getIntExtra("",0);

		if(err==1)
			messageView.setText("Unfortunately, we couldn't find Google PlayService to " +
					"process\n'upgarde to pro' in-app purchase.\n\nKindly contact our support team for help.\n\nThank you.");


	}

	private void applyStatusAndActionBarColor() {
		// Falls back to #125688 when no color is stored. The status bar gets a darkened version of
		// the same color, and only from Lollipop on, where the window supports setting it.
		String colorStr = AppUtils.getStringSetting(getApplicationContext(), "color_code", "#125688");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().setStatusBarColor(
					AppUtils.darkenColor(Color.parseColor(colorStr)));

		// Both branches end in the same state: the chosen color, custom or default, becomes the
		// action bar background, with the home icon shown.
		if (!colorStr.equals("#125688")) {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(colorStr)));

			actionBar.setDisplayShowHomeEnabled(true);
		} else {
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#125688")));

			actionBar.setDisplayShowHomeEnabled(true);
		}

	}

	@Override
	public void onBackPressed() {
		// The superclass call finishes this activity, and SettingsActivity is then started in its
		// place.
		super.onBackPressed();
		setResult(RESULT_OK);
		final Intent intent = new Intent(RedirectionActivity.this, SettingsActivity.class);
		startActivity(intent);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnsendEmail) {
			AppUtils.sendEmail(context,"Upgarde to Pro - PlayStore not found");

		}

	}


	@Override
	protected void onResume() {
		super.onResume();
		FirebaseSettingsSync.getInstance().init(this);
	}
}
