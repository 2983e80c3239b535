/*
 * Shows and edits the settings of one beacon over a connection run by a SingleHelper. onCreate
 * reads the DeviceAdv from the intent, builds the views and opens a password dialog at once; the
 * password goes to helper.conn, and onConnectResult either keeps the screen or closes it. When
 * onBeaconDataGet delivers the device's BeaconData, the form is filled, and the stop times, stop
 * weekdays and advertising mode are copied into the shared `data` object. update() copies the form
 * fields into that same object and sends it through inModifing, asking for confirmation first for
 * long intervals; the outcome arrives in onDataUpdateResult. Password reset, password change, the
 * stop pickers, the mode dialog and the more menu are all reached through onClick.
 */
package com.meldavel.ibeaconconfig.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmedex.sdk.ibeacon.data.AdvMode;
import com.ixmedex.sdk.ibeacon.data.BeaconData;
import com.ixmedex.sdk.ibeacon.data.Code;
import com.ixmedex.sdk.ibeacon.data.DeviceAdv;
import com.ixmedex.sdk.ibeacon.data.UIDBean;
import com.ixmedex.sdk.ibeacon.data.URLBean;
import com.ixmedex.sdk.ibeacon.data.VersionCode;
import com.ixmedex.sdk.ibeacon.data.callback.PWResetCallback;
import com.ixmedex.sdk.ibeacon.data.callback.SingleBeaconCallback;
import com.ixmedex.sdk.ibeacon.data.helper.SingleHelper;
import com.ixmedex.sdk.ibeacon.exception.BeaconDataFormatException;
import com.ixmedex.sdk.ibeacon.exception.UidFormatException;
import com.ixmedex.sdk.ibeacon.exception.UrlFormatException;
import com.meldavel.ibeaconconfig.R;
import com.meldavel.ibeaconconfig.base.App;
import com.meldavel.ibeaconconfig.dialog.AdvModeDialog;
import com.meldavel.ibeaconconfig.dialog.ConnDialog;
import com.meldavel.ibeaconconfig.dialog.MoreOperaDialog;
import com.meldavel.ibeaconconfig.dialog.ResetDailog;
import com.meldavel.ibeaconconfig.dialog.StopDayDialog;
import com.meldavel.ibeaconconfig.dialog.StopTimeDialog;
import com.meldavel.ibeaconconfig.dialog.UpdatePsswordDialog;
import com.meldavel.ibeaconconfig.dialog.UpdateShowDialog;
import com.meldavel.ibeaconconfig.view.CircleMenuLayout;
import com.meldavel.ibeaconconfig.view.util.ToastUtil;

import java.util.ArrayList;
import java.util.Timer;

/**
 * The activity is itself the click listener for its fixed views and for the popup's items, and
 * onClick picks the action by view id.
 */
public class BeaconInfoUI extends Activity implements View.OnClickListener {

    /**
     * String resource ids for the day labels, indexed 0 to 6 in the order of the boolean array
     * from getStopWeekday. For example, flags set at 0 and 2 give the labels of R.string.one and
     * R.string.three joined by a comma.
     */
    public static int[] weekSimple = { R.string.one, R.string.two, R.string.three, R.string.four, R.string.five,
            R.string.six, R.string.seven };
    /**
     * Advertising intervals in milliseconds. The advTimeSp position is used as the index into this
     * list: update() maps a position to its value, and getIndex maps a value back. The spinner's
     * entries are therefore read as being in this same order.
     */
    final static ArrayList<Integer> timeInterval = new ArrayList<>();

    static {
        // Fills 19 entries. Index 8 holds 500 and index 9 holds 1000, the two indices that
        // getIndex and update() rely on.
        timeInterval.add(100);
        timeInterval.add(110);
        timeInterval.add(125);
        timeInterval.add(145);
        timeInterval.add(165);
        timeInterval.add(200);
        timeInterval.add(250);
        timeInterval.add(335);
        timeInterval.add(500);
        timeInterval.add(1000);
        timeInterval.add(2000);
        timeInterval.add(3000);
        timeInterval.add(4000);
        timeInterval.add(5000);
        timeInterval.add(6000);
        timeInterval.add(7000);
        timeInterval.add(8000);
        timeInterval.add(9000);
        timeInterval.add(10000);
    }

    /**
     * The password prompt, shown as soon as initView finishes; every connect result closes it.
     */
    public ConnDialog connDialog;
    private View contentLayout;
    private Spinner advTimeSp, gainSp, urlPreSp;
    private TextView versionTv, urlTv, batteryTv, uidTv, manufacurerV, eddyPower;
    private EditText nameEd, uuidEd, nameSapceEd, instanceEd, majorEd, minorEd, mPowerEd, companyEd, stopDayEd,
            stopTimeEd, urlContentEd;
    /**
     * Taken from the intent extra "beaconDevice". Its mac is the address used for connecting and
     * for password reset, and its senserType decides which more-menu entries are enabled.
     */
    private DeviceAdv beaDevice;
    private MoreOperaDialog moreDialog;
    private UpdatePsswordDialog updatePsswordDialog;
    private UpdateShowDialog progressDialog;
    /**
     * Popup holding the password-change and more entries. It is created once in initMoreWin and
     * toggled by bar_more.
     */
    private PopupWindow moreWin = null;
    private ResetDailog resetDailog;

    /**
     * Shared by the namespace and instance fields. Any edit to either rebuilds the UID preview
     * from both trimmed values, with no separator: namespace "AB" and instance "CD" give
     * "UID:ABCD".
     */
    final TextWatcher watch = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            uidTv.setText("UID:" + nameSapceEd.getText().toString().trim() + instanceEd.getText().toString().trim());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    private Timer timer = new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature request has to come before setContentView; Android throws if a window
        // feature is requested after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ui_beacon_info);
        // Every later use of mac and senserType reads this deserialized extra.
        beaDevice = (DeviceAdv) getIntent().getSerializableExtra("beaconDevice");
        // initView also opens the password dialog, so the connection flow begins here.
        initView();
        // A static flag on the SDK class, so it applies to every BeaconData use in the process.
        BeaconData.isDebug = true;
    }

    void initView() {
        contentLayout = findViewById(R.id.contentLayout);
        versionTv = (TextView) findViewById(R.id.beacon_version);
        manufacurerV = (TextView) findViewById(R.id.manufacurer);
        nameEd = (EditText) findViewById(R.id.beacon_name);
        uuidEd = (EditText) findViewById(R.id.beacon_uuid);
        // Places the cursor after any text the layout already supplies.
        uuidEd.setSelection(uuidEd.length());
        majorEd = (EditText) findViewById(R.id.beacon_major);
        minorEd = (EditText) findViewById(R.id.beacon_minor);
        companyEd = (EditText) findViewById(R.id.compayId);
        mPowerEd = (EditText) findViewById(R.id.mPower);

        uidTv = (TextView) findViewById(R.id.uidResult);
        nameSapceEd = (EditText) findViewById(R.id.nameSapce);
        nameSapceEd.addTextChangedListener(watch);
        instanceEd = (EditText) findViewById(R.id.instance);
        instanceEd.addTextChangedListener(watch);

        urlContentEd = (EditText) findViewById(R.id.urlContent);
        // Rebuilds the URL preview on each edit, using the prefix spinner's current position, cast
        // to a byte, as the prefix code. urlTv and urlPreSp are read when the event fires, not
        // when the listener is attached.
        urlContentEd.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                urlTv.setText("URL:" + URLBean.urlMappingPrefix((byte) urlPreSp.getSelectedItemPosition())
                        + urlContentEd.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        urlTv = (TextView) findViewById(R.id.urlResult);
        urlPreSp = (Spinner) findViewById(R.id.urlPre);
        // A prefix change also rebuilds the preview, so the preview follows both inputs.
        urlPreSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                urlTv.setText("URL:" + URLBean.urlMappingPrefix((byte) position) + urlContentEd.getText().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The UID and URL fields start from the SDK's defaults, so that a save on a device without
        // Eddystone (where they stay hidden) passes their checks.
        nameSapceEd.setText(UIDBean.defaultUID.getNameSpace());
        // These setText calls fire the watchers, so they run after uidTv, urlTv and urlPreSp are
        // assigned. If they ran earlier, the URL watcher would dereference a null field.
        instanceEd.setText(UIDBean.defaultUID.getInstance());
        urlContentEd.setText(URLBean.defaultURL.getUrlDomain());

        gainSp = (Spinner) findViewById(R.id.gainsp);
        advTimeSp = (Spinner) findViewById(R.id.timesp);

        stopDayEd = (EditText) findViewById(R.id.stopDay);
        // Stop day and stop time open picker dialogs from onClick rather than being typed into.
        stopDayEd.setOnClickListener(this);
        batteryTv = (TextView) findViewById(R.id.battery);
        eddyPower = (TextView) findViewById(R.id.eddyPower);

        stopTimeEd = (EditText) findViewById(R.id.stopTime);
        stopTimeEd.setOnClickListener(this);
        findViewById(R.id.update).setOnClickListener(this);
        findViewById(R.id.backLayout).setOnClickListener(this);
        findViewById(R.id.advMode).setOnClickListener(this);

        // helper must exist before initConnDialog shows the prompt, because that prompt's callback
        // calls helper.conn. resetDailog is built before any user click can reach
        // onforGetPassword.
        initHelper();
        initConnDialog();
        initResetPWDialog();
        initMoreWin();
    }

    /**
     * One callback object handles password change, data read, data write and connect results. Each
     * handler posts its view work through runOnUiThread, so views are touched on the UI thread
     * whatever thread delivers the callback.
     */
    private void initHelper() {
        helper = new SingleHelper(new SingleBeaconCallback() {
            @Override
            public void onPasswordUpdataResult(final int code) {
                BeaconInfoUI.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (code == Code.SUCCESS) {
                            updatePsswordDialog.cancel();
                            showToast("success");
                        } else {
                            updatePsswordDialog.showMsg(R.string.update_pass_not);
                        }
                    }
                });
            }

            @Override
            public void onBeaconDataGet(final BeaconData beaconData) {
                // The received object is kept so the stop pickers can start from its values. Only
                // stop time and weekday are copied into `data` here, along with advMode below,
                // because update() fills every other field from the form.
                BeaconInfoUI.this.beaconData = beaconData;
                data.setStopTime(beaconData.getStopTime());
                data.setStopWeekday(beaconData.getStopWeekday());
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The form and the update button are made visible only here, once device
                        // data has arrived.
                        contentLayout.setVisibility(View.VISIBLE);
                        findViewById(R.id.update).setVisibility(View.VISIBLE);
                        nameEd.setText(beaconData.getDeviceName());
                        nameEd.setSelection(nameEd.length());

                        System.out.println("" + beaconData.version);
                        // String concatenation turns a null uuid into the text "null".
                        uuidEd.setText("" + beaconData.getUuid());
                        majorEd.setText("" + beaconData.getMajor());
                        minorEd.setText("" + beaconData.getMinor());

                        // Copied so that a save without opening the mode dialog keeps the device's
                        // current mode. The mode dialog also starts from this value.
                        data.advMode = beaconData.advMode;
                        // advMode bits: 1 = iBeacon, 2 = URL, 4 = UID
                        StringBuilder sb = new StringBuilder();
                        // For example, value 3 gives " iBeacon   URL ", and the last character is
                        // then dropped. The mode dialog's handler in onClick builds the same text.
                        if ((beaconData.advMode.getValue() & 1) == 1)
                            sb.append(" iBeacon  ");
                        if ((beaconData.advMode.getValue() & 2) == 2) {
                            sb.append(" URL ");
                        }
                        if ((beaconData.advMode.getValue() & 4) == 4) {

                            sb.append(" UID  ");
                        }
                        ((EditText) BeaconInfoUI.this.findViewById(R.id.advMode)).setText(sb.length() != 0 ? sb.deleteCharAt(sb.length() - 1).toString() : "");
                        manufacurerV.setText("iBeacon(" + beaconData.manufacturer() + ")");
                        // NRF51822 reads its version from nordicVersion. DA14580 reads it from
                        // version, which is checked for null before each use.
                        switch (beaconData.manufacturer()) {
                            case NRF51822:
                                versionTv.setText(beaconData.nordicVersion.getVersionCode());
                                break;
                            case DA14580:
                                if (beaconData.version != null) {
                                    versionTv.setText(beaconData.version.versionInfo);
                                }
                                // The Eddystone fields are filled and shown only for a DA14580
                                // whose version's max code is at least VERSION_13.
                                if (beaconData.version != null
                                        && beaconData.version.getMaxCode() >= VersionCode.VERSION_13.getMaxCode()) {
                                    findViewById(R.id.eddyLayout).setVisibility(View.VISIBLE);
                                    eddyPower.setText("Power:" + (int) beaconData.getURLData().TX_power);
                                    uidTv.setText("UID:" + beaconData.getUIDData().getNameSpace() + "-" + beaconData.getUIDData().getInstance());
                                    // Setting these two fields fires watch, which rebuilds uidTv
                                    // from them.
                                    nameSapceEd.setText(beaconData.getUIDData().getNameSpace());
                                    instanceEd.setText(beaconData.getUIDData().getInstance());
                                    urlContentEd.setText(beaconData.getURLData().getUrlDomain());
                                    urlTv.setText("URL:" + beaconData.getURLData().getUrlString());
                                    // This overload of urlMappingPrefix maps the device's prefix
                                    // code to a spinner position. Selecting a new position calls
                                    // the spinner's listener, which rebuilds the URL preview.
                                    urlPreSp.setSelection(URLBean.urlMappingPrefix(beaconData.getURLData().getUrlPrefix()), true);
                                }
                                break;
                            default:
                                break;
                        }

                        // Any nonzero gain shows as position 1. Because update() sends the
                        // position back as the gain, a device gain of 3 would be saved as 1.
                        gainSp.setSelection(beaconData.getGain() == 0 ? 0 : 1, true);
                        // An interval that is not in timeInterval shows as the 500 ms entry, and
                        // that value is what gets saved if the spinner is left untouched.
                        advTimeSp.setSelection(getIndex(beaconData.getAdvTimes()), true);
                        // The byte is cast to int so it prints as a signed decimal, for example
                        // -60.
                        mPowerEd.setText("" + (int) beaconData.getMpower());
                        companyEd.setText("" + beaconData.getCompanyId());
                        StringBuilder b = new StringBuilder();
                        // Only the first seven flags are read, one for each label in weekSimple.
                        for (int i = 0; i < 7; i++) {
                            if (beaconData.getStopWeekday()[i]) {
                                b.append(BeaconInfoUI.this.getString(weekSimple[i]));
                                b.append(",");
                            }
                        }
                        // Drops the trailing comma; when no day is set, the "none" string is shown
                        // instead.
                        stopDayEd.setText(b.length() == 0 ? getString(R.string.none) : b.deleteCharAt(b.length() - 1).toString());
                        batteryTv.setText("" + beaconData.getBattery());
                        // The eight stop-time values are read as two ranges of hour and minute.
                        // For example, {1,0,6,30,22,0,23,15} displays as "01:00~06:30 &
                        // 22:00~23:15".
                        stopTimeEd.setText(String.format("%02d:%02d~%02d:%02d & %02d:%02d~%02d:%02d",
                                beaconData.getStopTime()[0], beaconData.getStopTime()[1], beaconData.getStopTime()[2],
                                beaconData.getStopTime()[3], beaconData.getStopTime()[4], beaconData.getStopTime()[5],
                                beaconData.getStopTime()[6], beaconData.getStopTime()[7]));
                    }
                });
            }

            @Override
            public void onDataUpdateResult(final int code) {
                BeaconInfoUI.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (code == Code.SUCCESS) {
                            progressDialog.setTitle(R.string.modify_finish);
                            progressDialog.setMsg(getString(R.string.modify_finish));
                            progressDialog.hideProgress();
                            progressDialog.showButton(R.string.sure);

                        }
                        else {
                            progressDialog.cancel();
                            progressDialog.dismiss();
                            ToastUtil.show("failure connect abnormal");
                        }
                    }
                });
            }

            @Override
            public void onConnectResult(final int code) {
                Log.e("gatt", "code__" + code);
                BeaconInfoUI.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The password prompt closes for every result. Success keeps the activity;
                        // an unknown device, a wrong password and all other codes close it.
                        connDialog.cancel();
                        switch (code) {
                            case Code.SUCCESS:
                                break;
                            case Code.UNKNOWN_DEVICE:
                                Toast.makeText(BeaconInfoUI.this, "unknow device", Toast.LENGTH_SHORT).show();
                                finish();
                                break;
                            case Code.PASSWORD_ERROR:
                                Toast.makeText(BeaconInfoUI.this, "password error", Toast.LENGTH_SHORT).show();
                                finish();
                                break;
                            default:
                                Toast.makeText(BeaconInfoUI.this, "please tring agin", Toast.LENGTH_SHORT).show();
                                finish();
                                break;
                        }
                    }
                });

            }

        });
    }

    /**
     * Created in initHelper and used by every dialog for connecting, reading, writing and password
     * actions.
     */
    SingleHelper helper = null;
    /**
     * The outgoing settings. Stop time, stop weekdays and mode come from the device and the
     * pickers; update() sets the remaining fields just before sending.
     */
    BeaconData data = new BeaconData();
    /**
     * Holds the last data received from the device. It stays null until onBeaconDataGet runs, and
     * the stop pickers read their start values from it.
     */
    private BeaconData beaconData;

    private void initMoreWin() {
        View v = getLayoutInflater().inflate(R.layout.item_more_layout, null);
        findViewById(R.id.bar_more).setOnClickListener(this);
        v.findViewById(R.id.action_update_pass).setOnClickListener(this);
        v.findViewById(R.id.action_more).setOnClickListener(this);

        // Width is 200 dp converted to pixels by ScanUI.dip2px; height wraps the content.
        moreWin = new PopupWindow(v, ScanUI.dip2px(this, 200.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        moreWin.setTouchable(true);
        moreWin.setFocusable(true);
        // A background drawable lets a PopupWindow close on outside touches and back presses on
        // older platform versions.
        moreWin.setBackgroundDrawable(new BitmapDrawable());
        moreWin.setOutsideTouchable(true);
    }

    private void initResetPWDialog() {
        // Reached from the password prompt's forget option. Cancelling ends the helper's task and
        // closes the activity.
        resetDailog = new ResetDailog(this, new ResetDailog.OnGetNewPasswordCallback() {

            @Override
            public void oncancel() {
                resetDailog.cancel();
                helper.cancelTask();
                finish();
            }

            @Override
            public void onGetNewPassword(String password) {
                try {
                    // The reset result is posted to the UI thread; toggleBtn(true) is called
                    // before the success or failure message is shown. A format exception is thrown
                    // before any request is made and leaves the dialog open with a message.
                    helper.forgetPassword(beaDevice.mac, BeaconInfoUI.this, password, new PWResetCallback() {

                        @Override
                        public void OnResetresult(final int code) {

                            BeaconInfoUI.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (code == Code.SUCCESS) {
                                        resetDailog.toggleBtn(true).showMsg("success!!!");
                                    } else {
                                        resetDailog.toggleBtn(true).showMsg("failure!!!");
                                    }
                                }
                            });
                        }
                    });
                } catch (BeaconDataFormatException e) {
                    e.printStackTrace();
                    resetDailog.showMsg(getString(R.string.pw_for_error));
                }

            }
        });
        resetDailog.setTitle(R.string.reset_pass);
        // Back presses and outside touches cannot close it, so the user must either submit or use
        // the dialog's cancel option.
        resetDailog.setCancelable(false);
        resetDailog.setCanceledOnTouchOutside(false);
    }

    private void initConnDialog() {
        connDialog = new ConnDialog(this, new ConnDialog.OngetOperationCallback() {

            @Override
            public void onforGetPassword() {
                // The prompt is closed before the reset dialog opens, so only one dialog asks for
                // input.
                connDialog.cancel();
                resetDailog.show();

            }

            @Override
            public void onGetPasswprd(String password) {
                // The title shows progress until onConnectResult closes the dialog.
                connDialog.setTitle(R.string.is_connecting);
                try {
                    // The application context is passed instead of the activity.
                    helper.conn(beaDevice.mac, App.getAppContext(), password);
                } catch (BeaconDataFormatException e) {
                    // A password the SDK rejects for its format closes the activity, as a failed
                    // connection does.
                    connDialog.cancel();
                    ToastUtil.show(R.string.pw_for_error);
                    finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                // Cancelling the prompt disconnects and leaves the screen.
                connDialog.cancel();
                helper.disConn();
                finish();
            }
        });

        connDialog.show();
        connDialog.setTitle(R.string.case_in_password);
        // Set after show(); with these flags, the prompt can only be closed by one of its own
        // actions.
        connDialog.setCancelable(false);
        connDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Can be called from any thread, because the toast is posted to the UI thread.
     */
    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ToastUtil.show(msg);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }

    @Override
    public void onBackPressed() {
        // The superclass finishes the activity first, and then the connection is closed.
        super.onBackPressed();
        helper.disConn();
    }

    /**
     * Copies the form into `data` one field at a time. Any parse or format error stops with a
     * toast before anything is sent, but fields copied before the error stay in `data`. A new
     * progress dialog is made on each call, and cancelling it disconnects and closes the activity.
     */
    private void update() {
        data.setDeviceName(nameEd.getText().toString().trim());
        data.setUuid(uuidEd.getText().toString().trim());
        // These fields are parsed as decimal integers. An empty or non-numeric value stops the
        // update with a toast, like a bad UID or URL below.
        try {
            // Integer.valueOf accepts only signed decimal text, so input such as "0x4C" throws
            // NumberFormatException.
            data.setCompanyId(Integer.valueOf(companyEd.getText().toString().trim()));
            data.setMajor(Integer.valueOf(majorEd.getText().toString().trim()));
            data.setMinor(Integer.valueOf(minorEd.getText().toString().trim()));
            // The spinner position indexes timeInterval; for example, position 9 sends 1000.
            data.setAdvTimes(timeInterval.get(advTimeSp.getSelectedItemPosition()));
            // The gain is sent as the spinner position, 0 or 1.
            data.setGain(gainSp.getSelectedItemPosition());

            // The cast keeps the low 8 bits: "-60" stays -60, while "200" becomes -56.
            data.setMpower((byte) Integer.parseInt(mPowerEd.getText().toString().trim()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            ToastUtil.show(e.getMessage());
            return;
        }
        data.setDeviceName(nameEd.getText().toString().trim());
        try {
            // The UID is built from a fixed first argument and the trimmed namespace and instance.
            // A rejected value shows the exception's message and stops the update.
            data.setUIDData(UIDBean.createUid((byte) -59, nameSapceEd.getText().toString().trim(),
                    instanceEd.getText().toString().trim()));
        } catch (UidFormatException e) {
            e.printStackTrace();
            ToastUtil.show(e.getMessage());
            return;
        }
        try {
            // The prefix spinner's position is the prefix code, and the trimmed content field is
            // the domain.
            data.setURLData(URLBean.createBean((byte) urlPreSp.getSelectedItemPosition(), urlContentEd.getText().toString().trim()));
        } catch (UrlFormatException e) {
            e.printStackTrace();
            ToastUtil.show(e.getMessage());
            return;
        }
        progressDialog = new UpdateShowDialog(this) {
            @Override
            public void onCancel() {
                progressDialog.cancel();
                helper.disConn();
                finish();
            }
        };
        Log.e("debug===", "" + advTimeSp.getSelectedItemPosition());
        // intervals of 1000 ms and above need a confirmation first
        if (advTimeSp.getSelectedItemPosition() >= 9) {
            // The confirmation dialog is built once and reused. Its positive button calls
            // inModifing, which reads the progressDialog field, so it uses the dialog created by
            // the latest update(). The negative button only closes it, and nothing is sent.
            if (sureDialog == null)
                sureDialog = new AlertDialog.Builder(this).setTitle(R.string.adv_tips)
                        .setMessage(R.string.adv_tips_info)
                        .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                inModifing();
                                sureDialog.cancel();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sureDialog.cancel();
                            }
                        }).create();
            sureDialog.setCancelable(false);
            sureDialog.setCanceledOnTouchOutside(false);
            sureDialog.show();
        }
        else {
            inModifing();
        }
    }

    /**
     * Sends `data` through the helper. If the SDK rejects the data, only a toast is shown;
     * otherwise a progress dialog that cannot be dismissed by the user stays until
     * onDataUpdateResult changes or closes it.
     */
    private void inModifing() {
        try {
            helper.updateBeaconData(data);
        } catch (BeaconDataFormatException e) {
            e.printStackTrace();
            ToastUtil.show(e.getMessage());
            return;
        }
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        progressDialog.setTitle(getString(R.string.is_update_data));
        progressDialog.setMsg(getString(R.string.is_modify_data));
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.update:
                update();
                break;
            case R.id.stopTime:
                // The picker starts from the last device values in beaconData, not from a choice
                // already stored in `data`.
                new StopTimeDialog(this, beaconData.getStopTime()) {
                    @Override
                    protected void onChoiceResult(byte[] result) {
                        // The choice goes into `data` for the next save and is shown in the
                        // clicked field through v.
                        data.setStopTime(result);
                        ((EditText) v).setText(String.format("%02d:%02d~%02d:%02d & %02d:%02d~%02d:%02d", result[0],
                                result[1], result[2], result[3], result[4], result[5], result[6], result[7]));
                    }
                }.show();
                break;
            case R.id.stopDay:
                new StopDayDialog(this, beaconData.getStopWeekday()) {

                    @Override
                    protected void onChoiceResult(boolean[] result) {
                        // The seven flags replace the stored weekdays, and the text is built the
                        // same way as in onBeaconDataGet.
                        data.setStopWeekday(result);
                        StringBuilder g = new StringBuilder();
                        for (int i = 0; i < 7; i++) {
                            if (result[i]) {
                                g.append(BeaconInfoUI.this.getString(weekSimple[i]));
                                g.append(",");
                            }
                        }
                        // With no day chosen, the "none" string is shown instead of an empty
                        // field.
                        if (g.toString().length() == 0)
                            ((EditText) v).setText(BeaconInfoUI.this.getString(R.string.none));
                        else
                            ((EditText) v).setText(g.toString().substring(0, g.length() - 1));
                    }
                }.show();
                break;
            case R.id.bar_more:

                if (moreWin.isShowing()) {
                    moreWin.dismiss();
                } else {
                    // Shown 5 dp below the more button with right gravity.
                    moreWin.showAsDropDown(v, 0, ScanUI.dip2px(this, 5.0F), Gravity.RIGHT);
                }

                break;
            case R.id.action_update_pass:
                moreWin.dismiss();
                // A new dialog is made on each use. onPasswordUpdataResult acts on whichever
                // dialog this field holds at that time.
                updatePsswordDialog = new UpdatePsswordDialog(this);
                updatePsswordDialog.setOnGetInputCallback(new UpdatePsswordDialog.OnGetInputCallback() {

                    @Override
                    public void onGetNewPassword(String password) {
                        try {
                            helper.updataPassword(password);
                        } catch (BeaconDataFormatException e) {
                            e.printStackTrace();
                            updatePsswordDialog.showMsg(R.string.pw_for_error);
                        }
                    }
                });
                updatePsswordDialog.show();
                break;
            case R.id.backLayout:
                // The back button in the layout disconnects before leaving, as onBackPressed does.
                helper.disConn();
                finish();
                break;
            case R.id.action_more:
                moreWin.dismiss();
                // One flag per menu position. Only position 6 is enabled, and only when the
                // device is the temperature sensor model.
                boolean[] types = new boolean[8];
                if (beaDevice.senserType == DeviceAdv.beacon_type_temperature)
                    types[6] = true;
                // The dialog receives the flags, and itemClick closes it only for positions whose
                // flag is true; other taps do nothing.
                moreDialog = new MoreOperaDialog(BeaconInfoUI.this, types);
                moreDialog.setTitle(R.string.more_parameter_data);
                moreDialog.show();
                moreDialog.setListener(new CircleMenuLayout.OnMenuItemClickListener() {

                    @Override
                    public void itemCenterClick(View view) {

                    }

                    @Override
                    public void itemClick(View view, int pos) {
                        if (moreDialog.getType()[pos])
                            moreDialog.dismiss();
                    }
                });

                break;
            case R.id.advMode:
                // Closing the popup is harmless if it is not showing.
                moreWin.dismiss();
                final StringBuilder sb = new StringBuilder();
                // The dialog starts from the mode now in `data`, which is the device's mode or the
                // last one chosen here.
                new AdvModeDialog(this, data.advMode) {
                    @Override
                    protected void onAdvModeChoice(AdvMode advMode) {
                        // The chosen mode is stored for the next save and is not sent until then.
                        data.advMode = advMode;
                        if ((advMode.getValue() & 1) == 1)
                            sb.append(" iBeacon  ");
                        if ((advMode.getValue() & 2) == 2) {
                            sb.append(" URL ");
                        }

                        if ((advMode.getValue() & 4) == 4) {

                            sb.append(" UID  ");
                        }
                        ((EditText) v).setText(sb.deleteCharAt(sb.length() - 1).toString());

                    }

                }.show();
                break;
            default:
                break;
        }
    }

    /**
     * Created lazily by update() and reused on later saves that need confirmation.
     */
    AlertDialog sureDialog;

    /**
     * Searches timeInterval in order and returns the matching position. For example, 250 gives 6,
     * while 300 matches nothing and falls through to the default below.
     */
    public int getIndex(int time) {
        Log.e("debug_interval", "Value __" + time);
        for (int i = 0, len = timeInterval.size(); i < len; i++) {
            if (time == timeInterval.get(i)) {
                return i;
            }
        }
        // unknown interval: fall back to the 500 ms entry
        return 8;
    }
}
