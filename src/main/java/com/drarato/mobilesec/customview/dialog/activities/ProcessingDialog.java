/*
 * A title-less waiting dialog whose text comes from a string, from a string resource, or from the
 * layout itself. The back key is ignored, so only code can close it.
 */
package com.drarato.mobilesec.customview.dialog.activities;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.drarato.mobilesec.R;

public class ProcessingDialog extends Dialog
{
	//===========================================================================================
	// Variables
	//===========================================================================================

	private TextView contentView;

	/*
	 * Constructor, accepts a string
	 */
	public ProcessingDialog(Context ctx, String contentString)
	{
		super(ctx);

		// Must come before setContentView, because window features cannot be requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_dialog_waiting);

		contentView = (TextView) findViewById(R.id.waiting_content);
		contentView.setText(contentString);
	}

	/*
	 * Constructor, accepts a string resource id
	 */
	public ProcessingDialog(Context ctx, int stringResId)
	{
		super(ctx);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_dialog_waiting);

		contentView = (TextView) findViewById(R.id.waiting_content);
		// This setText overload looks up the text from the string resource id.
		contentView.setText(stringResId);
	}

	/*
	 * Constructor - no need to set text
	 */
	public ProcessingDialog(Context ctx)
	{
		super(ctx);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// No text is set here and contentView stays unassigned, so the dialog shows whatever text
		// the layout defines.
		setContentView(R.layout.layout_dialog_waiting);
	}

	@Override
	public void onBackPressed()
	{
		//prevent backing
	}
}
