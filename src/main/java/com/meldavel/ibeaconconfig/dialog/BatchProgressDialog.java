/*
 * Progress dialog for a batch upgrade run. While the job runs, callers push the total, device MAC,
 * status text and percent into it, then call showResult to swap the progress panel for an
 * expandable list of failures. Back and outside touches cannot dismiss it, so its buttons are the
 * only way out. Exit reports to the subclass through onCancenTask, the result panel's button
 * reports through onCancel, and Home sends the app to the launcher without closing anything.
 */
package com.meldavel.ibeaconconfig.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.meldavel.ibeaconconfig.R;
import com.meldavel.ibeaconconfig.util.SizeUtil;
import com.meldavel.ibeaconconfig.view.ProView;

import java.util.ArrayList;

public abstract class BatchProgressDialog extends Dialog implements
        View.OnClickListener {
    private TextView tvTotal;
    private TextView tvMac;
    private TextView tvStatus;
    private ProView pvPercent;

    private View linShow;
    private View linResult;
    private ExpandableListView elvResult;
    private Activity context;

    public BatchProgressDialog(Context context) {
        super(context);
        // The cast makes an Activity a precondition, since any other Context throws
        // ClassCastException here; onBackHome later starts the home intent from it.
        this.context = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.upgrading);
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        setContentView(R.layout.dialog_batch_info);
        initView();
    }

    private void initView() {
        tvTotal = (TextView) findViewById(R.id.ota_upgrade_tv_Total);
        tvMac = (TextView) findViewById(R.id.ota_upgrade_tv_Mac);
        tvStatus = (TextView) findViewById(R.id.ota_upgrade_tv_Status);
        pvPercent = ((ProView) findViewById(R.id.ota_upgrade_tv_Percent));
        findViewById(R.id.ota_upgrade_btn_Exit).setOnClickListener(this);
        findViewById(R.id.ota_upgrade_btn_Home).setOnClickListener(this);

        elvResult = (ExpandableListView) findViewById(R.id.ota_upgrade_elv_result);

        linShow = findViewById(R.id.ota_upgrade_LL_show);
        // Starts in progress mode: the progress panel shows and the result panel stays gone until
        // showResult.
        linShow.setVisibility(View.VISIBLE);

        linResult = findViewById(R.id.ota_upgrade_LL_result);
        linResult.setVisibility(View.GONE);

        findViewById(R.id.sureBtn).setOnClickListener(this);

    }

    /**
     * failArray runs parallel to failGroup: failArray.get(i) holds the child lines listed under
     * group i, so both must have the same length.
     */
    public void showResult(ArrayList<String> failGroup,
                           ArrayList<ArrayList<String>> failArray) {
        setTitle(R.string.upgrade_result);
        linResult.setVisibility(View.VISIBLE);
        linShow.setVisibility(View.GONE);
        ContactsInfoAdapter adapter = new ContactsInfoAdapter(failGroup,
                failArray);
        elvResult.setAdapter(adapter);
    }

    public void updateMsg(String total, String mac, int status, String percent) {
        tvTotal.setText(total);
        tvMac.setText(mac);
        // status is a string resource id, not text, matching updateStatus.
        tvStatus.setText(status);
        pvPercent.setText(percent);

    }

    public void updatePercent(String percent) {
        pvPercent.setText(percent);
    }

    public void Scan() {
        // Posts to the view's message queue so that scan runs on the thread that owns the view,
        // which lets callers invoke Scan from another thread.
        pvPercent.post(new Runnable() {
            @Override
            public void run() {
                pvPercent.scan();
            }
        });
    }

    public void free() {
        pvPercent.free();

    }

    public void updateStatus(int res) {
        tvStatus.setText(res);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ota_upgrade_btn_Exit:
                // The subclass is told to stop the task before the dialog closes.
                onCancenTask();
                cancel();
                break;
            case R.id.sureBtn:
                onCancel();
                cancel();
                break;
            case R.id.ota_upgrade_btn_Home:

                // Only moves the app to the background; the dialog itself stays open.
                onBackHome();
                break;

        }
    }

    public void onBackHome() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(intent);

    }

    protected abstract void onCancenTask();

    public void onCancel() {

    }

    /**
     * Adapter over the failure groups and their child lists. Every row, group or child, is a
     * freshly built TextView, so convertView is never reused.
     */
    class ContactsInfoAdapter extends BaseExpandableListAdapter {
        ArrayList<String> group = null;
        ArrayList<ArrayList<String>> child = null;

        public ContactsInfoAdapter(ArrayList<String> g,
                                   ArrayList<ArrayList<String>> c) {
            this.child = c;
            this.group = g;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return child.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Throws IndexOutOfBoundsException if failArray has fewer entries than failGroup.
            return child.get(groupPosition).size();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            return getGenericView(child.get(groupPosition).get(childPosition));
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

        /**
         * Rows are 50dp tall with 30dp of left padding, converted to pixels by SizeUtil, and show
         * 18sp text centred vertically.
         */
        public TextView getGenericView(String str) {
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    SizeUtil.dip2px(50));
            TextView textView = new TextView(context);
            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setTextSize(18);
            textView.setPadding(SizeUtil.dip2px(30), 0, 0, 0);
            textView.setText(str);
            return textView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are just positions, which shift when the lists change, so they are reported as
            // not stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

}
