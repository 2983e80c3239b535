package com.meldavel.ibeaconconfig.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldavel.ibeaconconfig.R;

/**
 * Progress and message dialog. Subclasses supply onCancel, which runs when the confirm button is
 * pressed.
 */
public abstract class UpdateShowDialog extends Dialog implements SureClickCallback {

	private TextView msg;

	public UpdateShowDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_show_update);
		msg = (TextView) findViewById(R.id.progress_msg);
		findViewById(R.id.sureBtn).setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog does not close itself here; onCancel must dismiss it if needed.
				onCancel();
			}
		});
	}
	
	/**
	 * call this method when you want to hide the progress view of the dialog;
	 */
	public void hideProgress(){
		// This and the setters below need onCreate to have run, so the dialog must be shown first.
		findViewById(R.id.progress).setVisibility(View.GONE);
	}
	/**
	 * call this method when you want to show msg on the dialog;
	 */
	public void setMsg(String ms){
		msg.setText(ms);
	}
	
	/**
	 * call this method when you want to show the button on the dialog;
	 */
	public void showButton() {
		findViewById(R.id.sureBtn).setVisibility(View.VISIBLE);
	}
	/**
	 * call this method when you want to show the button on the dialog; the button name is defined by parameter
	 * @param strId
	 * 				the button name,one string id 
	 */
	public void showButton(int strId) {
		((Button) findViewById(R.id.sureBtn)).setText(strId);
		findViewById(R.id.sureBtn).setVisibility(View.VISIBLE);
	}

}
