/*
 * Lets the user pick an advertising mode through three checkboxes over a bitmask. The OK button
 * rebuilds the mask and hands the mapped AdvMode to the subclass.
 */
package com.meldavel.ibeaconconfig.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.ixmedex.sdk.ibeacon.data.AdvMode;
import com.meldavel.ibeaconconfig.R;

public abstract class AdvModeDialog extends Dialog implements View.OnClickListener {

	private CheckBox mode1, mode2, mode4;
	private AdvMode mode;

	public AdvModeDialog(Context context, AdvMode mode) {
		super(context);
		this.mode = mode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.adv_mode);
		setContentView(R.layout.dialog_adv_mode);
		findViewById(R.id.okBtn).setOnClickListener(this);
		findViewById(R.id.cancelBtn).setOnClickListener(this);

		mode1 = (CheckBox) findViewById(R.id.mode_1);
		mode2 = (CheckBox) findViewById(R.id.mode_2);
		mode4 = (CheckBox) findViewById(R.id.mode_4);

		choeckItem(this.mode);

	}

	/**
	 * Bit 1 drives mode1, bit 4 drives mode2 and bit 2 drives mode4; for example, value 5 checks
	 * mode1 and mode2.
	 */
	private void choeckItem(AdvMode mode) {
		int item = mode.getValue();

		mode1.setChecked((item & 1) == 1);
		mode2.setChecked((item & 4) == 4);
		mode4.setChecked((item & 2) == 2);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.okBtn:
			this.cancel();
			// Uses the same bit-to-checkbox pairing as choeckItem, so checking mode1 and mode4
			// gives 1 + 2 = 3.
			int mode = 0;
			if (mode1.isChecked())
				mode += 1;
			if (mode2.isChecked())
				mode += 4;
			if (mode4.isChecked())
				mode += 2;
			onAdvModeChoice(AdvMode.mappingMode(mode));

			break;
		case R.id.cancelBtn:
			// The cancel hook runs before the dialog is dismissed, whereas OK dismisses first and
			// then reports.
			onCancel();
			this.cancel();
			break;

		default:
			break;
		}

	}

	public void onCancel() {

	}

	protected abstract void onAdvModeChoice(AdvMode mode);

}
