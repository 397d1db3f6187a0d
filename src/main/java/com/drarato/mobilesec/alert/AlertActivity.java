/*
 * Shows an alert screen that turns the display on and keeps it on, and plays a looping alarm
 * ringtone while the activity is in the foreground. The sound stops when the activity pauses or
 * the user taps the dismiss button.
 */
package com.drarato.mobilesec.alert;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.drarato.mobilesec.R;

public class AlertActivity extends Activity
{
	//===========================================================================================
	// Variables
	//===========================================================================================

	AlertRingtone ringtone = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		//make sure we get FLAG_TURN_SCREEN_ON, FLAG_KEEP_SCREEN_ON set before
		//super.onCreate() is executed.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.layout_alert);

		super.onCreate(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// A new ringtone is made on every resume and dropped on the matching pause, so each
		// visible period has its own player.
		ringtone = new AlertRingtone(getApplicationContext());
		ringtone.play();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// Stopping here also restores the alarm volume that play() raised.
		ringtone.stop();
		ringtone = null;
	}

	/*
	 * Dismiss button listener
	 */
	public void onDismissButtonClick(View v)
	{
		ringtone.stop();
		finish();
	}
}
