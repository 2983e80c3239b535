/*
 * Edits seven weekday flags, Monday through Sunday, with checkboxes and hands the result to the
 * subclass. On OK the caller's array is written in place before onChoiceResult is called. Cancel
 * calls the overridable onCancel hook and leaves the array unchanged.
 */
package com.meldavel.ibeaconconfig.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.meldavel.ibeaconconfig.R;

public abstract class StopDayDialog extends Dialog {
	
	private CheckBox weekday[] = new CheckBox[7];
	/**
	 * Checkbox ids in the same Monday-first order as the flag array indexes.
	 */
	private int weakdayId[] = {R.id.monday,R.id.tuesday,R.id.wednesday,R.id.thursday,R.id.friday,R.id.saturday,R.id.sunday};
	private boolean[] result = null; 

	public StopDayDialog(Context context,boolean[] stopDay) {
		super(context);
		// Index i of stopDay maps to weakdayId[i], so exactly seven entries are required.
		if(stopDay.length!=7)throw  new IllegalArgumentException("the length of stopDay must be 7!!");
		this.result  = stopDay;
	}
	
	public void onCancel(){
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.stop_day);
		setContentView(R.layout.dialog_choice_weekday);
		for(int i=0;i<=6;i++){
			weekday[i] = (CheckBox) findViewById(weakdayId[i]);
		}
		if(result !=null){
			for(int i=0;i<7;i++){
				if(result[i])weekday[i].setChecked(true);
			}
		}
		findViewById(R.id.okBtn).setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for(int i=0;i<7;i++){
					result[i] = weekday[i].isChecked();
				}
				onChoiceResult(result);
				cancel();
			}
		});
		
		findViewById(R.id.cancelBtn).setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCancel();
				cancel();
			}
		});
	}
	
	
	/**
	 * Receives the same array object passed to the constructor, now updated.
	 */
	protected abstract void onChoiceResult(boolean[] bo);

}
