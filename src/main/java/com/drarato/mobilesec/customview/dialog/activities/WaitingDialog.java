package com.drarato.mobilesec.customview.dialog.activities;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.drarato.mobilesec.R;

/**
 * Waiting dialog with a title and a message: the titled form of ProcessingDialog (which requests
 * no title). The back key cannot close it, so whoever shows it must dismiss it.
 */
public class WaitingDialog extends Dialog
{
	public WaitingDialog(Context ctx, String title, String message)
	{
		super(ctx);

		setTitle(title);
		setContentView(R.layout.layout_dialog_waiting);

		((TextView) findViewById(R.id.waiting_content)).setText(message);
	}

	@Override
	public void onBackPressed()
	{
		//prevent backing
	}
}
