package com.meldavel.ibeaconconfig.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meldavel.ibeaconconfig.R;

/**
 * Takes a new password twice; both entries must be exactly six characters and equal.
 */
public class UpdatePsswordDialog extends Dialog implements View.OnClickListener {

	private TextView paraTips;
	private EditText passOne;
	private EditText passTwo;

	private OnGetInputCallback callback;

	private boolean isShow;

	public UpdatePsswordDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.change_pass);
		setContentView(R.layout.dialog_update_password);
		paraTips = (TextView) findViewById(R.id.dialog_tips);
		passOne = (EditText) findViewById(R.id.pass_one);
		passTwo = (EditText) findViewById(R.id.pass_two);
		findViewById(R.id.okBtn).setOnClickListener(this);
		findViewById(R.id.cancelBtn).setOnClickListener(this);
	}

	/**
	 * set the callback that receives the new password
	 * 
	 * @param callback
	 */
	public void setOnGetInputCallback(OnGetInputCallback callback) {
		this.callback = callback;
	}

	/**
	 * show a message in the tips view of the dialog
	 * 
	 * @param strId
	 */
	public void showMsg(int strId) {
		paraTips.setText(strId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelBtn:
			cancel();
			break;

		case R.id.okBtn:
			// Not trimmed, so spaces count toward the six characters.
			String passOneStr = passOne.getText().toString();
			String passTwoStr = passTwo.getText().toString();
			// The length check comes first, so its message wins over the mismatch message.
			if (passOneStr.length() != 6 || passTwoStr.length() != 6) {
				paraTips.setText(R.string.pass_len_error);
				return;
			}
			if (passOneStr.equals(passTwoStr)) {
				// The dialog stays open after valid input; the caller closes it or reports through
				// showMsg. With no callback set, valid input does nothing.
				if (callback != null) {
					callback.onGetNewPassword(passTwoStr);
					return;
				}
			} else {
				paraTips.setText(R.string.two_time_pass_diff);
			}
			break;
		}
	}

	/**
	 * interface for callback if user choose change password.
	 */
	public interface OnGetInputCallback {
		
		/**
		 * called when the confirm button is clicked and both inputs are 6 characters long and equal
		 * 
		 * @param newPass  the new password that was input
		 */
		void onGetNewPassword(String newPass);
	}

}
