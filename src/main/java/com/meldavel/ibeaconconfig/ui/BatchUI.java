/*
 * Collects one set of beacon settings from a form and writes them in a batch to the devices listed
 * in the launching intent under "devices". A shared BeaconData is filled in two ways: the stop
 * time, stop day and advertising mode dialogs write into it as soon as a choice is made, and the
 * remaining fields are read when the update button is pressed. update() parses and checks the
 * form, builds a BatchHelper whose callbacks drive a BatchProgressDialog, and then asks for the
 * password. The batch starts only once a password is entered, and its five result lists are shown
 * in the same progress dialog.
 */
package com.meldavel.ibeaconconfig.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixmedex.sdk.ibeacon.data.AdvMode;
import com.ixmedex.sdk.ibeacon.data.BeaconData;
import com.ixmedex.sdk.ibeacon.data.UIDBean;
import com.ixmedex.sdk.ibeacon.data.URLBean;
import com.ixmedex.sdk.ibeacon.data.callback.BatchCallback;
import com.ixmedex.sdk.ibeacon.data.helper.BatchHelper;
import com.ixmedex.sdk.ibeacon.exception.BeaconDataFormatException;
import com.ixmedex.sdk.ibeacon.exception.UidFormatException;
import com.ixmedex.sdk.ibeacon.exception.UrlFormatException;
import com.ixmedex.sdk.ibeacon.util.Logger;
import com.meldavel.ibeaconconfig.R;
import com.meldavel.ibeaconconfig.base.App;
import com.meldavel.ibeaconconfig.dialog.AdvModeDialog;
import com.meldavel.ibeaconconfig.dialog.BatchProgressDialog;
import com.meldavel.ibeaconconfig.dialog.EnterPassDialog;
import com.meldavel.ibeaconconfig.dialog.StopDayDialog;
import com.meldavel.ibeaconconfig.dialog.StopTimeDialog;
import com.meldavel.ibeaconconfig.view.util.ToastUtil;

import java.util.ArrayList;

public class BatchUI extends Activity implements View.OnClickListener {
	private TextView uidResult,urlResult;//uid 和url的预览
	private EditText nameEd;//Beacon的名称
	private EditText companyEd;//厂商ID
	private EditText uuidEd;//Beacon的ID
	private EditText majorEd;
	private EditText majorAEd;//Major增量
	private EditText minorEd;
	private EditText minorAEd;//Minor增量
	private EditText nameSpaceEd;//UID的名称，EddystoneID
	private EditText instanceEd;//EddystoneID
	private EditText domainEd;//Eddystone-url 协议域名
	private EditText powerEd;//发射功率
	private EditText newPassEd;//新密码
	private CheckBox hasNewPassCB;//是否新增密码
	private EditText advModeEd;//广播模式
	private EditText stopTimeEd;//停播时段
	private EditText stopDayEd;//停播日
	private Spinner advTimeSp;//广播时段
	private Spinner urlPreSp;//域名前缀
	private Spinner gainSp;//发射增益
	/**
	 * Indexed 0 to 6 in the same order as the boolean array returned by StopDayDialog, so position
	 * i names day i.
	 */
	public static int weekSimple[] = new int[] { R.string.one, R.string.two,
		R.string.three, R.string.four, R.string.five, R.string.six,
		R.string.seven };//星期缩写

	/**
	 * Shared by the namespace and instance fields, so an edit in either one rebuilds the preview
	 * from both trimmed texts joined with no separator.
	 */
	final 	TextWatcher watch =	new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				uidResult.setText("UID:"+nameSpaceEd.getText().toString().trim()+instanceEd.getText().toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};

	/**
	 * One instance is kept for the whole screen, so values chosen in the dialogs stay in place
	 * across repeated updates until they are chosen again.
	 */
	BeaconData beaconData = new BeaconData();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ui_batch);
		Intent intent = getIntent();
		// The device identifiers are both the targets passed to startBatchTask and the names shown
		// in the progress dialog by current index.
		devices = intent.getStringArrayListExtra("devices");
		findViewById(R.id.action_line).setVisibility(View.INVISIBLE);
		findViewById(R.id.bar_more).setVisibility(View.INVISIBLE);
		initView();
	}


	/**
	 * Created in update() and used later by the password dialog, which starts the task, and by
	 * sureExit(), which stops it.
	 */
	BatchHelper batchHelper = null;

	private void initView(){
        nameEd = (EditText) findViewById(R.id.beacon_name);
        companyEd= (EditText) findViewById(R.id.compayId);
        uuidEd= (EditText) findViewById(R.id.beacon_uuid);
        majorEd= (EditText) findViewById(R.id.beacon_major);
        majorAEd=(EditText) findViewById(R.id.increment_major);
        minorEd=(EditText) findViewById(R.id.beacon_minor);
        minorAEd=(EditText) findViewById(R.id.increment_minor);
        nameSpaceEd= (EditText) findViewById(R.id.nameSapce);
        nameSpaceEd.addTextChangedListener(watch);
        instanceEd= (EditText) findViewById(R.id.instance);
        instanceEd.addTextChangedListener(watch);
        domainEd= (EditText) findViewById(R.id.urlContent);
        domainEd.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The preview uses the domain text untrimmed, while update() trims it before
				// building the URL bean, so leading or trailing spaces appear only here.
				urlResult.setText("URL:"+URLBean.urlMappingPrefix((byte) urlPreSp.getSelectedItemPosition())+domainEd.getText().toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        powerEd= (EditText) findViewById(R.id.mPower);
        urlPreSp= (Spinner) findViewById(R.id.urlPre);
        urlPreSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				urlResult.setText("URL:"+URLBean.urlMappingPrefix((byte) position)+domainEd.getText().toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
        gainSp= (Spinner) findViewById(R.id.gainsp);
        // The default positions feed update(): gain is written as the spinner position (1), and
        // the advertising time is written as position plus one, so position 4 becomes 5.
        gainSp.setSelection(1);
        advTimeSp= (Spinner) findViewById(R.id.timesp);
        advTimeSp.setSelection(4);
        stopTimeEd= (EditText) findViewById(R.id.stopTime);
        stopTimeEd.setOnClickListener(this);
        // This text shows both stop windows as zero until StopTimeDialog returns a choice and
        // replaces it.
        stopTimeEd.setText("00:00~00:00 & 00:00~00:00");
        stopDayEd=(EditText) findViewById(R.id.stopDay);
        stopDayEd.setOnClickListener(this);
        advModeEd= (EditText) findViewById(R.id.adv_mode);
        advModeEd.setOnClickListener(this);
        findViewById(R.id.update).setOnClickListener(this);

		findViewById(R.id.backLayout).setOnClickListener(this);

        uidResult= (TextView) findViewById(R.id.uidResult);
        // The UID fields start from the SDK's default UID, which a batch without Eddystone data
        // writes, so that such a batch passes the UID check in update().
        nameSpaceEd.setText(UIDBean.defaultUID.getNameSpace());
        instanceEd.setText(UIDBean.defaultUID.getInstance());
        uidResult.setText("UID:"+nameSpaceEd.getText().toString()+instanceEd.getText().toString());
        urlResult= (TextView) findViewById(R.id.urlResult);
        urlResult.setText("URL:"+URLBean.urlMappingPrefix((byte) urlPreSp.getSelectedItemPosition())+domainEd.getText().toString());
		hasNewPassCB = (CheckBox) findViewById(R.id.ch_newpassword);
		// The listener dereferences newPassEd, which is assigned a few lines below; this works
		// because the listener only runs when the box is toggled after initView() has finished.
		hasNewPassCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					findViewById(R.id.tips_tv_new_pass).setVisibility(View.VISIBLE);
					newPassEd.setVisibility(View.VISIBLE);
					// Moves the cursor to the end of any text already in the field.
					newPassEd.setSelection(newPassEd.length());
				}else{
					findViewById(R.id.tips_tv_new_pass).setVisibility(View.INVISIBLE);
					newPassEd.setVisibility(View.INVISIBLE);
				}
            }
        });
		newPassEd = (EditText) findViewById(R.id.newpassword);
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.update:
				update();
				break;
			case R.id.backLayout:
				finish();
				break;
			case R.id.stopTime:
				// The dialog is seeded with the current stop time; its result is eight values read
				// as two start~end windows in hh:mm form, e.g. {1,0,6,30,...} shows "01:00~06:30".
				StopTimeDialog dialogTime	= new StopTimeDialog(this, beaconData.getStopTime()) {
					@Override
					protected void onChoiceResult(byte[] sTime) {
						beaconData.setStopTime(sTime);
						stopTimeEd.setText(String.format("%02d:%02d~%02d:%02d"+" & "+"%02d:%02d~%02d:%02d",
								sTime[0],
								sTime[1],
								sTime[2],
								sTime[3],
								sTime[4],
								sTime[5],
								sTime[6],
								sTime[7]));
					}
				};
				dialogTime.show();
				break;
			case R.id.stopDay:
				StopDayDialog dialogDay	= new StopDayDialog(this,beaconData.getStopWeekday()) {
					@Override
					protected void onChoiceResult(boolean[] bar) {
						beaconData.setStopWeekday(bar);
						// The short names of the checked days are joined with commas and the
						// trailing comma is cut, so checking days 0 and 2 gives two names
						// separated by one comma; with no days checked the field shows the "none"
						// string.
						StringBuilder sb = new StringBuilder();

						for (int i = 0; i < 7; i++) {
							if (bar[i]) {
								sb.append(getString(weekSimple[i]));
								sb.append(",");
							}
						}
						if (sb.toString().length() == 0)
							stopDayEd.setText(getString(R.string.none));
						else
							stopDayEd.setText(sb.toString().substring(0, sb.length() - 1));
					}
				};
				dialogDay.show();
				break;
			case R.id.adv_mode:
				// A new builder is made on each click, so labels from an earlier opening of the
				// dialog are not carried over.
				final StringBuilder sb = new StringBuilder();
				AdvModeDialog dialog = new AdvModeDialog(this, beaconData.advMode) {

					@Override
					protected void onAdvModeChoice(AdvMode advMode) {
						beaconData.advMode = advMode;
						// bit 1: iBeacon, bit 2: Eddystone-URL, bit 4: Eddystone-UID
						if ((advMode.getValue() & 1) == 1) {
							sb.append(" iBeacon ");
							sb.append(" ");
						}
						if ((advMode.getValue() & 2) == 2) {
							sb.append(" URL ");
						}
						if ((advMode.getValue() & 4) == 4) {
							sb.append(" UID  ");
						}
						// The last character is dropped to trim the padding; for example, mode
						// value 5 appends " iBeacon  " and " UID  ", and one trailing space is
						// removed.
						advModeEd.setText(sb.deleteCharAt(sb.length() - 1).toString());
					}
				};
				dialog.show();
				break;

			default:
				break;
		}
	}


	private ArrayList<String>devices = null;
	private void update(){
		beaconData.setDeviceName(nameEd.getText().toString().trim());
		// Each numeric field must hold a decimal integer; Integer.valueOf throws
		// NumberFormatException on an empty or non-numeric value, which is toasted and stops the
		// update before the password is asked for.
		try {
			beaconData.setCompanyId(Integer.valueOf(companyEd.getText().toString().trim()));
			beaconData.setUuid((uuidEd.getText().toString().trim()));
			beaconData.setMajor(Integer.valueOf(majorEd.getText().toString().trim()));
			beaconData.setMajorIncrement(Integer.valueOf(majorAEd.getText().toString().trim()));
			beaconData.setMinor(Integer.valueOf(minorEd.getText().toString().trim()));
			beaconData.setMinorIncrement(Integer.valueOf(minorAEd.getText().toString().trim()));
			// The parsed power is cast to byte, so it wraps outside -128..127: typing 200 stores
			// -56.
			beaconData.setMpower((byte) Integer.parseInt(powerEd.getText().toString().trim()));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			ToastUtil.show(e.getMessage());
			return;
		}

		// If the UID or URL text is rejected, the message is toasted and the update stops, so no
		// device gets the UID or URL of an earlier run.
		try {
			beaconData.setUIDData(UIDBean.createUid(nameSpaceEd.getText().toString().trim(), instanceEd.getText().toString().trim()));
		} catch (UidFormatException e) {
			e.printStackTrace();
			ToastUtil.show(e.getMessage());
			return;
		}
		try {
			beaconData.setURLData(URLBean.createBean((byte) urlPreSp.getSelectedItemPosition(), domainEd.getText().toString().trim()));
		} catch (UrlFormatException e) {
			e.printStackTrace();
			ToastUtil.show(e.getMessage());
			return;
		}
		beaconData.setGain(gainSp.getSelectedItemPosition());
		beaconData.setAdvTimes((advTimeSp.getSelectedItemPosition()+1));
		// Every callback that touches the dialog posts its work with runOnUiThread before changing
		// any view.
		batchHelper = new BatchHelper(App.getAppContext(), new BatchCallback() {
			@Override
			public void onCurrentProgress(final String percent, final int code, String name) {
				super.onCurrentProgress(percent, code, name);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.e("debug", "当前进度");
						// 1: scanning, 4: writing with progress
						if (code == 1) {
							batchProgressDialog.Scan();
						} else if (code == 4) {
							batchProgressDialog.updateStatus(R.string.ota_is_write);
							batchProgressDialog.updatePercent(percent + "%");
						}
					}
				});
			}

			@Override
			public void onTotalProgress(final int currentIndx, final int deviceCount) {
				super.onTotalProgress(currentIndx, deviceCount);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Logger.i("debug", "总进度");
						if (batchProgressDialog != null) {
							batchProgressDialog.show();
							// The counter is one-based, so index 0 of 3 devices shows "1 / 3",
							// next to the device at that index in devices.
							batchProgressDialog.updateMsg(String.format("%d / %d", currentIndx + 1, deviceCount), devices.get(currentIndx), R.string.ota_is_connect, " • ");
							batchProgressDialog.Scan();
						}
					}
				});
			}



			@Override
			public void onBatchResult(ArrayList<ArrayList<String>> mDeviceResult) {
				showOtaResult(mDeviceResult);
			}
		});
		// The helper must exist before the password dialog is shown, because the password callback
		// calls it directly.
		entryPassWD();
	}

	private void entryPassWD(){

		EnterPassDialog dialog = new EnterPassDialog(this) {

			@Override
			protected void onGetPassword(String pass) {
				// The progress dialog is created before the task starts so that progress callbacks
				// find it in place; cancelling the task asks for confirmation, while cancelling
				// the dialog itself frees it.
				batchProgressDialog = new BatchProgressDialog(BatchUI.this) {

					@Override
					protected void onCancenTask() {
						sureExit();
					}

					@Override
					public void onCancel() {
						super.onCancel();
						batchProgressDialog.free();
					}
				};
				cancel();
				try {
				// A new password is sent only when the checkbox is ticked, and null is sent
				// otherwise. If the data is rejected, the message is toasted and the progress
				// dialog is not shown.
				batchHelper.startBatchTask(pass, devices, beaconData,hasNewPassCB.isChecked()?newPassEd.getText().toString().trim():null); } catch (BeaconDataFormatException e) {
					e.printStackTrace();
					ToastUtil.show(e.getMessage());
					return;
				}
				batchProgressDialog.show();
			}

			@Override
			public void onCancel() {
				cancel();

				super.onCancel();
			}
		};
		// The password dialog can be closed only through its own buttons, not by touching outside
		// it or pressing back.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	BatchProgressDialog batchProgressDialog = null;


    @SuppressWarnings("unchecked")
	private void showOtaResult(final ArrayList<ArrayList<String>> result){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				batchProgressDialog.show();
				ArrayList<String> titles = new ArrayList<>();
				titles.add(String.format(getString(R.string.change_ok), result.get(0).size()));
				titles.add(String.format(getString(R.string.change_fail), result.get(1).size()));
				titles.add(String.format(getString(R.string.time_out_title), result.get(2).size()));
				titles.add(String.format(getString(R.string.ble_error), result.get(3).size()));
				titles.add(String.format(getString(R.string.change_pass_error), result.get(4).size()));
				ArrayList<ArrayList<String>> results = new ArrayList<>();
				results.add(result.get(0));
				results.add(result.get(1));
				results.add(result.get(2));
				results.add(result.get(3));
				results.add(result.get(4));
				batchProgressDialog.showResult(titles, results);
			}
		});
	}
	/**
	 * The dialog cannot be dismissed without a choice: "yes" closes and frees the progress dialog
	 * and stops the task, while "no" shows the progress dialog again.
	 */
	public void sureExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.are_your_sure_exit)
				.setMessage(R.string.exit_sure_info)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								batchProgressDialog.cancel();
								batchProgressDialog.free();
								batchHelper.stopBatchTask();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								batchProgressDialog.show();
							}
						});
		builder.setCancelable(false);
		builder.create().show();
	}
}
