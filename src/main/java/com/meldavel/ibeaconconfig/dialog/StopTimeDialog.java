/*
 * Edits two daily stop periods, each with a start and end time, using four 24-hour TimePickers
 * backed by an eight-byte array. onCreate loads the pickers from the array. OK writes the picked
 * values back into that same array and passes it to onChoiceResult, and cancel runs the onCancel
 * hook without touching it.
 */
package com.meldavel.ibeaconconfig.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import com.meldavel.ibeaconconfig.R;

public abstract class StopTimeDialog extends Dialog implements android.view.View.OnClickListener{
	
	/**
	 * Layout: [0..1] first start hour and minute, [2..3] first end, [4..5] second start, [6..7]
	 * second end.
	 */
	private byte[] stopTime = null;
	
	private TimePicker oneStart,oneEnd,twoStart,twoEnd;
	
	

	public StopTimeDialog(Context context,byte[] stopTime) {
		super(context);
		if(stopTime.length!=8) throw new IllegalArgumentException("the length  of stopTime must be 8!!!");
		this.stopTime = stopTime;
	}
	
	public void onCancel(){
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.stop_time);
		setContentView(R.layout.dialog_choice_time);
		oneStart= (TimePicker) findViewById(R.id.one_time_start);
		oneStart.setIs24HourView(true);
		oneEnd = (TimePicker) findViewById(R.id.one_time_end);
		oneEnd.setIs24HourView(true);
		twoStart = (TimePicker) findViewById(R.id.two_time_start);
		twoStart.setIs24HourView(true);
		twoEnd = (TimePicker) findViewById(R.id.two_time_end);
		twoEnd.setIs24HourView(true);
		
		if(stopTime!=null){
			// Masking with 0xff reads each byte as an unsigned value from 0 to 255, so a stored
			// hour of 23 comes back as 23.
			oneStart.setCurrentHour(stopTime[0] & 0xff);
			oneStart.setCurrentMinute(stopTime[1] & 0xff);
			oneEnd.setCurrentHour(stopTime[2] & 0xff);
			oneEnd.setCurrentMinute(stopTime[3] & 0xff);
			
			twoStart.setCurrentHour(stopTime[4] & 0xff);
			twoStart.setCurrentMinute(stopTime[5] & 0xff);
			twoEnd.setCurrentHour(stopTime[6] & 0xff);
			twoEnd.setCurrentMinute(stopTime[7] & 0xff);
		}
		findViewById(R.id.okBtn).setOnClickListener(this);
		findViewById(R.id.cancelBtn).setOnClickListener(this);
		
	}

	protected abstract void onChoiceResult(byte[] time);

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelBtn:
			onCancel();
			cancel();
			break;
		case R.id.okBtn:
			 // Adding 0 unboxes the Integer before the byte cast; hours up to 23 and minutes up to
			 // 59 fit in a byte unchanged.
			 stopTime[0] = (byte) (0 + oneStart.getCurrentHour());
			 stopTime[1] = (byte) (0 + oneStart.getCurrentMinute());
			 stopTime[2] = (byte) (0 + oneEnd.getCurrentHour());
			 stopTime[3] = (byte) (0 + oneEnd.getCurrentMinute());
			 stopTime[4] = (byte) (0 + twoStart.getCurrentHour());
			 stopTime[5] = (byte) (0 + twoStart.getCurrentMinute());
			 stopTime[6] = (byte) (0 + twoEnd.getCurrentHour());
			 stopTime[7] = (byte) (0 + twoEnd.getCurrentMinute());
			 onChoiceResult(stopTime);
			cancel();
			break;

		}
	}
}
