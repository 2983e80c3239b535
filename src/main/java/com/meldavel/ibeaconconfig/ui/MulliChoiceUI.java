/*
 * Lets the user pick several nearby beacons from a Bluetooth scan and pass their MAC addresses to
 * a batch-configuration or OTA screen. A shared DeviceScanner reports advertisements to
 * scanCalback, which keeps one BeaconObj per MAC in devices and refreshes the list through
 * Adapter. Scans run in timed windows: startOnceScan posts startTask and a delayed stopTask on the
 * handler, and pull-to-refresh cancels the pending stop and begins a new window. Selection lives
 * in each BeaconObj's isChoice flag, which the row checkboxes, the select-all checkbox and
 * batchCommit all read or write.
 */
package com.meldavel.ibeaconconfig.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmedex.sdk.ibeacon.adv.impl.DeviceScanner;
import com.ixmedex.sdk.ibeacon.data.DeviceAdv;
import com.meldavel.ibeaconconfig.R;
import com.meldavel.ibeaconconfig.adapter.NPArrayAdapter;
import com.meldavel.ibeaconconfig.view.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;

public class MulliChoiceUI extends ListActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * MACs already listed; each one is checked before adding, so a device that advertises
     * repeatedly appears once per scan window.
     */
    private HashSet<String> macs = new HashSet<String>();
    /**
     * Backing list shared with the adapter, so changes here show in the list only after
     * notifyDataSetChanged.
     */
    private ArrayList<BeaconObj> devices = new ArrayList<BeaconObj>();
    private Adapter adapter = null;

    private DeviceScanner scanner = DeviceScanner.getInstance();

    private SwipeRefreshLayout refreshLayout;

    private ListView list;

    // 0: stop refreshing, 1: show scan indicator, 2: hide scan indicator
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    refreshLayout.setRefreshing(false);
                    break;
                }
                case 1: {
                    findViewById(R.id.isScan).setVisibility(View.VISIBLE);
                    break;
                }
                case 2: {
                    findViewById(R.id.isScan).setVisibility(View.GONE);
                    break;
                }
                default:

                    break;
            }
        }
    };

    /**
     * Mirrors the select-all checkbox so devices found after it is ticked start out chosen too.
     */
    private boolean isAll=false;
    /**
     * Chooses the next screen in batchCommit: 22 opens OTAUI and any other value opens BatchUI; 11
     * is used when the launching intent carries no extra.
     */
    private int batch_type=11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_multi);
        adapter = new Adapter(this, devices);
        batch_type=getIntent().getIntExtra("batch_type",11);
        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping through the posted task also hides the scan indicator and the refresh
                // spinner.
                handler.post(stopTask);
                finish();
            }
        });

        ((CheckBox) findViewById(R.id.batchAll)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                compoundButton.setTextColor(Color.parseColor(isChecked?"#56ABE4":"#ECF0F1"));
                isAll=isChecked;
                // Overwrites every row's flag, so unticking select-all also clears rows that were
                // ticked by hand.
                for(BeaconObj obj:devices){
                    obj.isChoice=isChecked;
                }
                adapter.notifyDataSetChanged();
            }
        });
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        list = getListView();
        list.setAdapter(adapter);
        initScan();
    }

    private void initScan() {
        scanner.startScan(scanCalback);
        startOnceScan();
    }

    // Clears the list and scans for one minute
    public void startOnceScan() {
        macs.clear();
        devices.clear();
        adapter.notifyDataSetChanged();
        handler.post(startTask);
        handler.postDelayed(stopTask, 1000 * 60);
    }

    Runnable startTask = new Runnable() {
        @Override
        public void run() {
            scanner.startScan(scanCalback);
            handler.sendEmptyMessage(1);
        }
    };

    Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            scanner.stopScan();
            handler.sendEmptyMessage(0);
            handler.sendEmptyMessage(2);
        }
    };

    DeviceScanner.DeviceScanCalback scanCalback = new DeviceScanner.DeviceScanCalback() {

        @Override
        public void onDeviceScan(DeviceAdv device) {
            if (device == null) return;
            final String mac = device.mac;
            if (!macs.contains(mac)) {
                macs.add(mac);
                // New entries take the current select-all state; for example, with isAll true, a
                // beacon found mid-scan is already ticked.
                devices.add(new BeaconObj(device.beaconName, mac, device.rssi,isAll));
                // runOnUiThread keeps the view update on the UI thread whichever thread delivers
                // the callback; clearing the spinner here ends the pull-to-refresh animation once
                // a new device arrives.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    private ArrayList<String> choices = new ArrayList<String>();

    public void batchCommit(View view) {
        // Rebuilt from scratch on each tap so MACs from an earlier commit don't carry over.
        choices.clear();

        for(BeaconObj obj:devices){
            if(obj.isChoice){
                choices.add(obj.mac);
            }
        }
        // With nothing ticked, a toast is shown and no screen opens; with two of three rows
        // ticked, the list holds those two MACs.
        if(choices.size()<1){
            ToastUtil.show(getString(R.string.last_one_ble));
            return;
        }

        final Intent intent;
        if(batch_type ==22){
            intent=new Intent(MulliChoiceUI.this, OTAUI.class);
            intent.putStringArrayListExtra("devices", choices);
        }else {
            intent=new Intent(MulliChoiceUI.this, BatchUI.class);
            intent.putStringArrayListExtra("devices", choices);
        }
        // The stop is only posted, so it runs on the handler after this method returns, which is
        // after startActivity has been called.
        handler.post(stopTask);
        startActivity(intent);
    }

    // The scan stops as soon as this screen leaves: the screen coming back is resumed before this one
    // is destroyed, and may already be scanning with the same scanner.
    @Override
    protected void onPause() {
        super.onPause();
        scanner.stopScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        macs.clear();
        // Drops any pending startTask, stopTask or indicator message so none of them runs against
        // the destroyed screen.
        handler.removeCallbacksAndMessages(null);
        handler=null;
    }

    @Override
    public void onRefresh() {
        // Clearing first cancels the previous window's pending 60,000 ms stop, so the new window
        // gets its full time instead of being cut short by the old timer.
        handler.removeCallbacksAndMessages(null);
        startOnceScan();
    }

    /**
     * Data for one row; isChoice is public because the activity and the adapter's checkbox
     * listener both change it.
     */
    public static final class BeaconObj {
         private String name;
         private String mac;
         private int rssi;
         public boolean isChoice = false;

        public BeaconObj(String name, String mac, int rssi,boolean isChoice) {
            this.name = name;
            this.mac = mac;
            this.rssi = rssi;
            this.isChoice=isChoice;
        }
    }

    /**
     * View holder for a row's subviews; its constructor stores itself as the row's tag, which
     * getView reads back.
     */
    static class Tag {
        private TextView name;
        private TextView mac;
        private TextView rssi;
        private CheckBox choice;

        public Tag(View v) {
            name = (TextView) v.findViewById(R.id.name);
            mac = (TextView) v.findViewById(R.id.mac);
            rssi = (TextView) v.findViewById(R.id.rssi);
            choice = (CheckBox) v.findViewById(R.id.choice);
            v.setTag(this);
        }
    }

    static class Adapter extends NPArrayAdapter<BeaconObj> {
        private Context context;

        public Adapter(Context context, ArrayList<BeaconObj> objects) {
            super(objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final BeaconObj obj = mData().get(position);
            Tag tag;
            // Only a fresh row is inflated and given a Tag, because a recycled row already carries
            // one.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_multi, null);
                new Tag(convertView);
            }

            tag = (Tag) convertView.getTag();
            tag.name.setText("name:" + obj.name);
            tag.mac.setText("mac:" + obj.mac);
            tag.rssi.setText("rssi:" + obj.rssi);
            // The new listener is attached before the row's checkbox is updated, so a reused row
            // writes only to the object at this position.
            tag.choice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    obj.isChoice = isChecked;
                }
            });
            tag.choice.setChecked(obj.isChoice);
            return convertView;
        }
    }
}
