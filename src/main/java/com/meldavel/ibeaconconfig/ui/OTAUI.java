/*
 * Screen for updating the firmware of a batch of beacons over the air: the device names arrive in
 * the launching intent's "devices" list and are shown in a one-group expandable list. A firmware
 * file is picked either from local storage through a file dialog or from a network list, in which
 * case it is downloaded into the external cache directory on a worker thread. Both paths end on
 * the main-thread handler, which leads to the password dialog. That dialog starts the OTAHelper
 * task, and OTAHelper reports progress and per-category results through otaCallback into the batch
 * progress dialog. firmwareFile and firmwaretype are the state shared between choosing a file and
 * starting the task.
 */
package com.meldavel.ibeaconconfig.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixmedex.sdk.ibeacon.data.NetFirmware;
import com.ixmedex.sdk.ibeacon.data.callback.OTACallback;
import com.ixmedex.sdk.ibeacon.data.helper.OTAHelper;
import com.ixmedex.sdk.ibeacon.exception.HexDataException;
import com.ixmedex.sdk.ibeacon.util.net.NetUtil;
import com.meldavel.ibeaconconfig.R;
import com.meldavel.ibeaconconfig.base.App;
import com.meldavel.ibeaconconfig.dialog.BatchProgressDialog;
import com.meldavel.ibeaconconfig.dialog.EnterPassDialog;
import com.meldavel.ibeaconconfig.dialog.FileChoiceDialog;
import com.meldavel.ibeaconconfig.dialog.NetHexDialog;
import com.meldavel.ibeaconconfig.util.SizeUtil;
import com.meldavel.ibeaconconfig.view.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * @Note <p>主动更新固件界面</p>
 * @ClassName OTAUI
 */
public class OTAUI extends Activity implements View.OnClickListener{

    /**
     * When non-null, this list is handed straight to the network firmware dialog instead of
     * requesting the list again.
     */
    private ArrayList<NetFirmware> hexDatas;
    /** 固件文件View **/
    private TextView tvName, tvSize, tvDate, tvPath;
    /** 选择文件、更新按钮 **/
    private Button btnChoice, btnUpdate, btnChoiceNet;
    /** 列表UI **/
    private ExpandableListView elvDeviceList;
    /** 文件选择接口 **/
    FileChoiceDialog fileChoiceDialog = null;
    /** 进度显示器 **/
    BatchProgressDialog batchProgressDialog = null;
    /** 数据源UI **/
    private ArrayList<String> devices = null;
    /** 列表UI数据源 **/
    ArrayList<String> group = null;
    /**
     * Each inner list holds the children of the group at the same index in group; loadBeacon
     * builds exactly one group whose children are the device names.
     */
    ArrayList<ArrayList<String>> child = null;
    /** 更新数据数据并解析的工具类 **/
    private OTAHelper otaHelper = null;
    /** 固件文件状态：错误 **/
    private final int FILE_ERROR = 1;
    /** 固件文件状态：已选择 **/
    private final int FILE_SUCCESS = 0;
    private final int FILE_NO = -1;
    /**
     * Starts at FILE_NO and is set to FILE_SUCCESS only when the handler shows a locally chosen
     * file; the update button does nothing until then.
     */
    private int fileInfo = FILE_NO;
    /**
     * Created on the first click of the network button and then reused, so its listener is
     * replaced on every later click.
     */
    private NetHexDialog netHexDialog = null;
    /**
     * <p>OTA升级状态回调<p>
     */
    final OTACallback otaCallback = new OTACallback() {

        // Only codes 1 and 4 change the dialog: code 1 restarts the scan display, code 4 shows the
        // writing status with the percent, so "42" becomes "42%"; any other code is ignored.
        @Override
        public void onCurrentProgress(final String percent, final int code, String msg) {
            super.onCurrentProgress(percent, code, msg);
            // The dialog is a view, so the update is run through runOnUiThread whatever thread
            // delivered the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (code){
                        case 1 : {
                            batchProgressDialog.Scan();
                            break;
                        }
                        case 4 : {
                            batchProgressDialog.updateStatus(R.string.ota_is_write);
                            batchProgressDialog.updatePercent(percent + "%");
                            break;
                        }
                    }
                }
            });
        }

        // currentIndx is zero-based and is shown one-based, so index 0 of 5 devices reads "1 / 5";
        // the same index selects the device name from devices, the list passed to the OTA task.
        @Override
        public void onTotalProgress(final int currentIndx, final int deviceCount) {
            super.onTotalProgress(currentIndx, deviceCount);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Guarded because the progress dialog exists only after a password has been
                    // entered.
                    if(batchProgressDialog!=null) {
                        batchProgressDialog.show();
                        batchProgressDialog.updateMsg(String.format("%d / %d", currentIndx + 1, deviceCount), devices.get(currentIndx), R.string.ota_is_connect, " • ");
                        batchProgressDialog.Scan();
                    }
                }
            });
        }

        // The results are passed to showOtaResult, which reads nine result lists by position.
        @Override
        public void onOTAResult(final ArrayList<ArrayList<String>> OTAResults) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOtaResult(OTAResults);
                }
            });
        }
    } ;

    /***
     * 查询View方法
     * @param id View的id
     * @param <T> Object
     * @return Object
     */
     <T> T findView(int id){ return (T)findViewById(id);}

    /***
     * 为字符串缩短格式
     * @param id  字符串ID
     * @return String
     */
     String getStr(int id){ return getString(id); }

    /**
     * The intent must carry the "devices" extra: loadBeacon, reached through initView, reads its
     * size and fails on a null list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        devices = getIntent().getStringArrayListExtra("devices");

        otaHelper = OTAHelper.getInstance();

        initView();
    }

    /**
     * 初始化界面内容
     */
    protected void initView(){
        // Must run before the adapter is created below, because it builds the group and child
        // lists the adapter keeps.
        loadBeacon();
        tvName = findView(R.id.update_tv_hex_name);
        tvSize = findView(R.id.update_tv_hex_size);
        tvDate = findView(R.id.update_tv_hex_date);
        tvPath = findView(R.id.update_tv_hex_path);
        btnChoice = findView(R.id.update_btn_choice_hex);
        btnChoice.setOnClickListener(this);
        btnChoiceNet=findView(R.id.update_btn_choice_hex_net);
        btnChoiceNet.setOnClickListener(this);
        btnUpdate = findView(R.id.update_btn_update);
        btnUpdate.setOnClickListener(this);
        elvDeviceList = findView(R.id.update_elv_devices_info);
        elvDeviceList.setAdapter(new ContactsInfoAdapter(group, child));
        fileChoiceDialog = new FileChoiceDialog(this);

        //hex更新所需文件
        progressDialog=new ProgressDialog(this);
    }

    /**
     * 选择固件文件
     */
    void choiceHexFile(){
        // The listener is set again on each call, before the dialog is shown.
        fileChoiceDialog.setChoiceListener(new FileChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoice(File file) {
                // The spinner covers the time until the handler message posted below is processed;
                // that handler case cancels it.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(true);
                progressDialog.setTitle(R.string.hex_check_titlt);
                progressDialog.setMessage(getStr(R.string.hex_check_ing));
                progressDialog.show();
                firmwareFile = file;
                // A ".hex" name selects type 0, the password-based task; a ".zip" name selects
                // type 1, the Nordic task; any other name keeps the previous type.
                if(file.getName().endsWith(".hex")) {
                    firmwaretype=0;
                }else if(file.getName().endsWith(".zip")){
                    firmwaretype=1;
                }
                Log.e("debug_file","文件选择回调————"+firmwaretype+"----"+file.length());
                //显示所选文件信息
                handler.sendEmptyMessage(WHAT_HEX_CHECK_SUCCESS_LOCAL_HEX);
            }
        });

        fileChoiceDialog.show();
    }
    /**
     * 初始化适配数据源
     */
    public void setData(ArrayList<String> devices, ArrayList<ArrayList<String>> childList){
        // Swaps the in-progress message for the device list.
        findViewById(R.id.doingMsg).setVisibility(View.GONE);
        elvDeviceList.setVisibility(View.VISIBLE);
    }

    /**
     * 输入设备密码
     */
    private void entryPassWD(){
        // The dialog can be closed neither by touching outside nor by the back key, so the user
        // must enter a password or use the dialog's own cancel.
        EnterPassDialog passDialog = new EnterPassDialog(OTAUI.this) {
            @Override
            protected void onGetPassword(String s) {
                // A new progress dialog is made for each run, before the task starts, because
                // otaCallback and sureExit both act on this field; cancelling it asks for
                // confirmation instead of stopping at once.
                batchProgressDialog = new BatchProgressDialog(OTAUI.this) {
                    @Override
                    protected void onCancenTask() {
                        sureExit();
                    }
                };
                cancel();
                App.getAppContext().hintKbOne();
                // Type 0 uses the entered password and may throw when the firmware data is
                // rejected; in that case a toast is shown and the progress dialog is never
                // displayed. Type 1 starts the Nordic update without the password.
                switch (firmwaretype) {
                    case 0:
                        try {
                            OTAUI.this.otaHelper.startOTATask(getApplicationContext(),devices, s, firmwareFile, otaCallback);
                        } catch (HexDataException e) {
                            e.printStackTrace();
                            ToastUtil.show(e.getMessage());
                            return;
                        }
                        break;
                    case 1:
                        OTAUI.this.otaHelper.startOTAForNordic(getApplicationContext(),devices, firmwareFile,otaCallback);
                        break;
                }
                batchProgressDialog.show();
            }

            @Override
            public void onCancel() {
                super.onCancel();
            }
        };
        passDialog.setCanceledOnTouchOutside(false);
        passDialog.setCancelable(false);
        passDialog.show();
    }

    /**
     * 加载beacon列表
     */
    private void loadBeacon(){
        // The header shows the device count, and the single child list is the devices list itself,
        // not a copy.
        group = new ArrayList<>();
        child = new ArrayList<>();
        group.add(String.format(getStr(R.string.devlce_list),devices.size()));
        child.add(devices);
    }

    /**
     * 显示升级结果
     */
    private void showOtaResult(final ArrayList<ArrayList<String>> OTAResults){
        // Everything inside runs on the UI thread; when already called from the UI thread,
        // runOnUiThread runs it at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                batchProgressDialog.show();
                // Result lists are read by fixed position 0 to 8, each paired with its own header
                // string formatted with that list's size, so a list of 3 names gives a header
                // showing 3. Fewer than nine lists makes get throw; lists past index 8 are not
                // shown.
                ArrayList<String> sectionInfo = new ArrayList<>();
                sectionInfo.add(String.format(getStr(R.string.change_ok), OTAResults.get(0).size()));
                sectionInfo.add(String.format(getStr(R.string.change_fail), OTAResults.get(1).size()));
                sectionInfo.add(String.format(getStr(R.string.time_out_title), OTAResults.get(2).size()));
                sectionInfo.add(String.format(getStr(R.string.ble_error), OTAResults.get(3).size()));
                sectionInfo.add(String.format(getStr(R.string.not_support_ota), OTAResults.get(4).size()));
                sectionInfo.add(String.format(getStr(R.string.change_pass_error), OTAResults.get(5).size()));
                sectionInfo.add(String.format(getStr(R.string.last_version), OTAResults.get(6).size()));
                sectionInfo.add(String.format(getStr(R.string.version_error), OTAResults.get(7).size()));
                sectionInfo.add(String.format(getStr(R.string.low_power), OTAResults.get(8).size()));

                // The same nine lists, in the same order, become the children under the headers
                // built above.
                ArrayList<ArrayList<String>> result = new ArrayList<>();
                result.add(OTAResults.get(0));
                result.add(OTAResults.get(1));
                result.add(OTAResults.get(2));
                result.add(OTAResults.get(3));
                result.add(OTAResults.get(4));
                result.add(OTAResults.get(5));
                result.add(OTAResults.get(6));
                result.add(OTAResults.get(7));
                result.add(OTAResults.get(8));
                batchProgressDialog.showResult(sectionInfo, result);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.update_btn_choice_hex :{
                choiceHexFile();
                break;
            }
            case R.id.update_btn_choice_hex_net : {
                // Created on first use and reused; it is shown before its list arrives, and the
                // list fills in when the response comes back.
                if(netHexDialog == null){
                    netHexDialog = new NetHexDialog(this);
                }

                netHexDialog.show();

                if(hexDatas != null){
                    netHexDialog.setNetList(hexDatas);
                }else {
                    // Both replies come back through runOnUiThread before touching the dialog; on
                    // failure the dialog is closed and a toast is shown.
                    OTAHelper.listAllFirmware(new NetUtil.OnRequestAllParameterListener() {
                        @Override
                        public void onResponse(final ArrayList<NetFirmware> arrayList) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    netHexDialog.setNetList(arrayList);
                                }
                            });
                        }

                        @Override
                        public void onFailure(IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    netHexDialog.dismiss();
                                    ToastUtil.show("network error ,please try argin!!!");
                                }
                            });
                        }
                    });
                }

                // Choosing an entry sets the firmware type from the dialog, closes it and
                // downloads the URL; the saved file goes on through downLoadFirmware to the
                // password dialog.
                netHexDialog.setListener(new NetHexDialog.OperationListener() {
                    @Override
                    public void onGetUrl(int type,final String name, String url) {
                        firmwaretype=type;
                        netHexDialog.dismiss();
                        OTAHelper.downloadFile(url, new NetUtil.onRequestFileListener() {
                            @Override
                            public void onResponse(InputStream inputStream) {
                                downLoadFirmware(name,inputStream);
                            }

                            @Override
                            public void onFailure(IOException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.show("network error ,please try argin!!!");
                                    }
                                });
                            }
                        });
                    }
                });
                break;
            }
            case R.id.update_btn_update :{
                // Only a file shown through the local-file handler case sets FILE_SUCCESS, so the
                // password dialog opens only after that.
                if(fileInfo==FILE_SUCCESS)
                    entryPassWD();
                break;
            }
        }
    }

    /**
     * The file name comes from the network list and is resolved inside the external cache
     * directory. If the resolved path escapes that directory, the stream is closed and nothing is
     * written.
     */
    private void downLoadFirmware(String name, final InputStream inputStream) {
        File cacheDir = getExternalCacheDir();
        File target = new File(cacheDir, name);
        if (!isInsideDir(cacheDir, target)) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
            return;
        }
        // Assigned before the worker starts, so the copy writes to it and entryPassWD later reads
        // the same file.
        firmwareFile=target;
        new Thread(){
            @Override
            public void run() {
                // Copies in 1024-byte chunks until read returns -1, on a worker thread so the main
                // thread is not blocked.
                byte[] bytes=new byte[1024];
                // Both streams are closed however the copy ends.
                try (InputStream in=inputStream;
                     FileOutputStream fileOutputStream=new FileOutputStream(firmwareFile)) {
                    int l=0;
                    while ((l=inputStream.read(bytes))!=-1){
                        fileOutputStream.write(bytes,0,l);
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    // 下载完成，直接进入输入密码
                    handler.sendEmptyMessage(122);
                }catch (Exception e){
                    // A failed copy leaves no partial file and is reported like a failed request.
                    target.delete();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show("network error ,please try argin!!!");
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and appends a separator to
     * the base so a sibling directory sharing the prefix is not accepted: with base "/cache",
     * "/cache/a.hex" passes but "/cache2/a.hex" and "/cache/../a.hex" fail. Any IOException while
     * resolving counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * 固件文件选择View数据设置
     */
    ProgressDialog progressDialog;
    File firmwareFile;
    /**
     * Message codes handled by the handler below; value 122, which it also handles, is sent after
     * a network download completes.
     */
    final int WHAT_HEX_CHECK_SUCCESS_LOCAL_HEX=0;
    final int WHAT_HEX_CHECK_ERROR=1;
    final int WHAT_HEX_CHECK_SUCCESS_NET_HEX=2;
    /**
     * Created while the activity is constructed on the main thread, so every message is handled
     * there whichever thread sends it.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case WHAT_HEX_CHECK_ERROR:{
                    progressDialog.cancel();
                    break;
                }
                case 122:{
                    entryPassWD();
                    break;
                }
                // Fills in name, size, date and path for firmwareFile, then marks the file as
                // chosen and opens the password dialog right away. The size is bytes divided by
                // 1024 with two decimals, so 1536 bytes shows "1.50KB"; the date uses the file's
                // last-modified time as yy-MM-dd.
                case WHAT_HEX_CHECK_SUCCESS_LOCAL_HEX:{
                    progressDialog.cancel();
                    findViewById(R.id.not_choice_file_LL).setVisibility(View.GONE);
                    findViewById(R.id.has_choice_file_LL).setVisibility(View.VISIBLE);
                    tvName.setText(String.format(getStr(R.string.hex_name), firmwareFile.getName()));
                    tvSize.setText(String.format(getStr(R.string.hex_size), String.format("%.2fKB", firmwareFile.length() / 1024.0f)));
                    tvDate.setText(String.format(getStr(R.string.hex_date), new SimpleDateFormat("yy-MM-dd").format(new Date(firmwareFile.lastModified()))));
                    tvPath.setText(String.format(getStr(R.string.hex_path), firmwareFile.getPath()));
                    fileInfo=FILE_SUCCESS;
                    entryPassWD();
                    break;
                }
            }
        }
    };
    /**
     * 0 selects the password-based OTA task and 1 the Nordic task; set by the file extension or by
     * the network dialog.
     */
    private int firmwaretype=0;

    /***
     * 确认退出升级后的任务
     */
    public void sureExit() {

        // The dialog cannot be cancelled, so the user must choose: yes closes the progress dialog
        // and stops the OTA task, no shows the progress dialog again and the task keeps running.
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.are_your_sure_exit).
                setMessage(R.string.exit_sure_info).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                batchProgressDialog.dismiss();
                otaHelper.stopOTATask();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                batchProgressDialog.show();
            }
        });

        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_exit,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The exit item finishes the activity, and the item is still passed to the superclass.
        if(item.getItemId()==R.id.action_exit)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * @Note <p>下拉列表数据适配器</p>
     * @ClassName ContactsInfoAdapter
     */
    class ContactsInfoAdapter extends BaseExpandableListAdapter{
        ArrayList<String> group = null;
        ArrayList<ArrayList<String>> child = null;

        public ContactsInfoAdapter(ArrayList<String> group,
                ArrayList<ArrayList<String>> child) {
            this.child = child;
            this.group = group;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return child.get(groupPosition).get(childPosition);
        }

        /**
         * Ids are plain positions, which is why hasStableIds reports false.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return child.get(groupPosition).size();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView,
                ViewGroup parent) {
            return  getGenericView(child.get(groupPosition).get(childPosition));
        }

        @Override
        public Object getGroup(int groupPosition) {
            return group.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return group.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            return getGenericView(group.get(groupPosition));
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * ExpandableList的text布局
         * @param text 显示的内容
         * @return TextView实例
         */
        public TextView getGenericView(String text) {
            // A new 50dp-high, left-aligned TextView with 30dp left padding is built on every
            // call, for groups and children alike, and no convertView is reused.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, SizeUtil.dip2px(50));
            TextView layout = new TextView(OTAUI.this);
            layout.setLayoutParams(layoutParams);
            layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            layout.setTextSize(18);
            layout.setPadding(SizeUtil.dip2px(30), 0, 0, 0);
            layout.setText(text);
            return layout;
        }
    }
}
