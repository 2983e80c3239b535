/*
 * Collects a new password typed twice and passes it to the callback when both entries match after
 * trimming, then shows the outcome. The caller reports that outcome through showMsg, which sets
 * hasSure so the next OK click closes the dialog instead of submitting again. toggleBtn switches
 * which of OK and cancel is visible and hides both password fields either way.
 */
package com.meldavel.ibeaconconfig.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavel.ibeaconconfig.R;
import com.meldavel.ibeaconconfig.base.App;

public class ResetDailog extends Dialog implements android.view.View.OnClickListener {

	private EditText passOne;
	private EditText passTwo;
	private TextView msgTv;
	/**
	 * True once a result message has been shown; it turns the OK button into a close button.
	 */
	private boolean hasSure = false;

	private OnGetNewPasswordCallback callback;

	public ResetDailog(Context context, OnGetNewPasswordCallback callback) {
		super(context);
		this.callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_reset_password);
		passOne = (EditText) findViewById(R.id.password1);
		passTwo = (EditText) findViewById(R.id.password2);
		msgTv = (TextView) findViewById(R.id.msg);
		findViewById(R.id.okBtn).setOnClickListener(this);
		findViewById(R.id.cancelBtn).setOnClickListener(this);
	}

	public void showMsg(String msg) {
		findViewById(R.id.tipLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.pro).setVisibility(View.INVISIBLE);
		// Text containing both words ends up red, since the second check runs last.
		if (msg.contains("success")) {
			msgTv.setTextColor(Color.GREEN);
		}
		if (msg.contains("fail")) {
			msgTv.setTextColor(Color.RED);
		}
		msgTv.setText(msg);
		hasSure = true;
	}

	public ResetDailog toggleBtn(boolean isSure) {
		if(isSure){
			findViewById(R.id.okBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.cancelBtn).setVisibility(View.GONE);
			findViewById(R.id.password1).setVisibility(View.GONE);
			findViewById(R.id.password2).setVisibility(View.GONE);
		}else{
			findViewById(R.id.okBtn).setVisibility(View.GONE);
			findViewById(R.id.cancelBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.password1).setVisibility(View.GONE);
			findViewById(R.id.password2).setVisibility(View.GONE);
		}
		return this;
	}

	@Override
	public void onClick(View v) {
		App.getAppContext().hintKbOne();
		switch (v.getId()) {
		// Only informs the callback; the dialog itself is not closed here.
		case R.id.cancelBtn:
			callback.oncancel();
			break;

		case R.id.okBtn:
			if (hasSure) {
				cancel();
				callback.oncancel();
				hasSure = false;
			} else {
				String pwd2 = passTwo.getText().toString().trim();
				String pwd1 = passOne.getText().toString().trim();
				// On a match the tip area appears and only cancel stays visible while the caller
				// works; a mismatch shows a toast and leaves the fields as typed.
				if(pwd1.equals(pwd2)){
					findViewById(R.id.tipLayout).setVisibility(View.VISIBLE);
					callback.onGetNewPassword(pwd2);
					toggleBtn(false);
				}else{
					Toast.makeText(getContext(), R.string.two_time_pass_diff , Toast.LENGTH_SHORT).show();
				}
			}
			break;

		}
	}

	public interface OnGetNewPasswordCallback {

		void onGetNewPassword(String newPass);

		void oncancel();
	}

}
