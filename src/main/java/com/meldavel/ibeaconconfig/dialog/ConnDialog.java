/*
 * Password prompt for connecting to a device that reports each button press to a callback. The
 * dialog never dismisses itself, so the callback owner must close it.
 */
package com.meldavel.ibeaconconfig.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meldavel.ibeaconconfig.R;
import com.meldavel.ibeaconconfig.base.App;

public class ConnDialog extends Dialog implements View.OnClickListener {

	private Button cancelBtn, okBtn;
	private EditText passwordEd;
	private View connTipsLayout;

	private Button forgetBtn;
	private OngetOperationCallback callback;

	public ConnDialog(Context context, OngetOperationCallback callback) {
		super(context);
		this.callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_conn);

		passwordEd = (EditText) findViewById(R.id.password);
		connTipsLayout = findViewById(R.id.connTips);
		forgetBtn = (Button) findViewById(R.id.forget);
		forgetBtn.setOnClickListener(this);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(this);
		okBtn = (Button) findViewById(R.id.okBtn);
		okBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Runs on every click before dispatch, including cancel and forget.
		App.getAppContext().hintKbOne();
		switch (v.getId()) {
		case R.id.cancelBtn:
			callback.onCancel();
			break;
		case R.id.forget:
			callback.onforGetPassword();
			break;

		case R.id.okBtn:
			String password = passwordEd.getText().toString().trim();

			// The trimmed text is passed on even when it is empty.
			callback.onGetPasswprd(password);
			// After a submit, the forget and OK buttons are hidden and the connecting tips are
			// shown. Nothing here restores them, which leaves only cancel.
			forgetBtn.setVisibility(View.GONE);
			okBtn.setVisibility(View.GONE);
			connTipsLayout.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	/**
	 * Callback implemented by the owner; onCancel and onforGetPassword also leave closing the
	 * dialog to it.
	 */
	public interface OngetOperationCallback {
		public void onGetPasswprd(String pass);

		public void onforGetPassword();

		public void onCancel();
	}
}
