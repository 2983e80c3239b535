/*
 * Shows a circular menu of eight sensor entries, each drawn with an enabled or disabled icon
 * chosen from a flag array given to the constructor. The constructor resolves the labels and icons
 * up front. onCreate inflates the layout and hands both arrays to the CircleMenuLayout, and the
 * cancel button dismisses the dialog. setListener reaches into the menu layout, so it only works
 * once onCreate has run.
 */
package com.meldavel.ibeaconconfig.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.meldavel.ibeaconconfig.R;
import com.meldavel.ibeaconconfig.view.CircleMenuLayout;

public class MoreOperaDialog extends Dialog {

	private String[] mItemTexts = null;
	private int[][] mItemImgsTmp;
	/**
	 * Icon chosen for each entry, in the same order and length as mItemTexts.
	 */
	private int[] mItemImgs;
	private CircleMenuLayout mCircleMenuLayout;
	
	private boolean[] type = null ;

	public MoreOperaDialog(Context context, boolean[] type) {
		super(context);
		mItemTexts = new String[] {
				context.getString(R.string.senser_acc), context.getString(R.string.senser_gra),
				context.getString(R.string.senser_light), context.getString(R.string.senser_sonar),
				context.getString(R.string.senser_gyr), context.getString(R.string.senser_com),
				context.getString(R.string.senser_weather), context.getString(R.string.senser_pre)
		};
		// each row: { enabled icon, disabled icon }
		int[][] tmp = {
				{ R.mipmap.icon_senser_acceleration_able, R.mipmap.icon_senser_acceleration_disable },
				{ R.mipmap.icon_senser_gravity_able, R.mipmap.icon_senser_gravity_disable },
				{ R.mipmap.icon_senser_uv_able, R.mipmap.icon_senser_uv_disable },
				{ R.mipmap.icon_senser_sonar_able, R.mipmap.icon_senser_sonar_disable },
				{ R.mipmap.icon_senser_gyroscope_able, R.mipmap.icon_senser_gyroscope_disable },
				{ R.mipmap.icon_senser_compass_able, R.mipmap.icon_senser_compass_disable },
				{ R.mipmap.icon_senser_temperature_able, R.mipmap.icon_senser_temperature_disable },
				{ R.mipmap.icon_senser_pressure_able, R.mipmap.icon_senser_pressure_disable }
		};
		mItemImgsTmp = tmp;
		mItemImgs = new int[mItemTexts.length];
		this.type = new boolean[mItemTexts.length];
		this.type = type;
		// Picks column 0 (enabled) when the flag is true and column 1 otherwise; for example,
		// type[2] false gives the UV disabled icon. The flag array needs at least eight entries or
		// this loop throws.
		for (int i =0;i<mItemTexts.length;i++) {
			mItemImgs[i] = mItemImgsTmp[i][type[i]?0:1];
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_more_operation);
		mCircleMenuLayout = (CircleMenuLayout) findViewById(R.id.id_menulayout);
		mCircleMenuLayout.setMenuItemIconsAndTexts(mItemImgs, mItemTexts);
		findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * mCircleMenuLayout is assigned in onCreate, so calling this before the dialog is created
	 * throws a NullPointerException.
	 */
	public void setListener(CircleMenuLayout.OnMenuItemClickListener listener) {
		mCircleMenuLayout.setOnMenuItemClickListener(listener);
	}
	
	public boolean[] getType(){
		return type;
	}
}
