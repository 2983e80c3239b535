/*
 * Lists downloadable firmware files, grouped by firmware, in an expandable list, starting with a
 * progress indicator that stays up until data arrives. setNetList turns each NetFirmware into its
 * own list of NetHex entries, hands both to the adapter and swaps the progress view for the list.
 * It touches views found in onCreate, so it must run after the dialog is created. Each file row
 * has a button that reports the group index, file name and URL to the OperationListener, which
 * must be set before any row is clicked.
 */
package com.meldavel.ibeaconconfig.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixmedex.sdk.ibeacon.data.NetFirmware;
import com.ixmedex.sdk.ibeacon.data.NetHex;
import com.meldavel.ibeaconconfig.R;
import com.meldavel.ibeaconconfig.util.SizeUtil;

import java.util.ArrayList;

public class NetHexDialog extends Dialog {

	public NetHexDialog(Context context) {
		super(context);
	}

	private ExpandableListView netHexList;
	
	private Button cancel;
	
	private ContactsInfoAdapter adapter = new ContactsInfoAdapter();
	
	private OperationListener listener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_net_hex_list);
		setTitle(R.string.list_firmware);
		netHexList = (ExpandableListView) findViewById(R.id.net_hex_list);
		cancel = (Button) findViewById(R.id.net_list_cancel);
		// The list stays hidden behind the progress view until setNetList supplies data.
		findViewById(R.id.load_progress).setVisibility(View.VISIBLE);
		netHexList.setVisibility(View.INVISIBLE);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		netHexList.setAdapter(adapter);
	}
	
	/**
	 * Builds the child lists in the same order as firmwares, so group index i in the adapter pairs
	 * firmware i with its own file list.
	 */
	public void setNetList(ArrayList<NetFirmware> firmwares){
		ArrayList<ArrayList<NetHex>> hexLists = new ArrayList<ArrayList<NetHex>>();
		for (NetFirmware firmware : firmwares) {
			hexLists.add(firmware.getFirmware());
		}
		adapter.setDatas(firmwares, hexLists);
		adapter.notifyDataSetChanged();
		findViewById(R.id.load_progress).setVisibility(View.GONE);
		netHexList.setVisibility(View.VISIBLE);
	}
	
	public void setListener(OperationListener listener){
		this.listener = listener;
	}
	
	/**
	 * Group and child lists are kept parallel: getChildrenCount and getChild index child by the
	 * group position, so both lists must have equal length.
	 */
	class ContactsInfoAdapter extends BaseExpandableListAdapter {

		ArrayList<NetFirmware> group = new ArrayList<NetFirmware>();
		ArrayList<ArrayList<NetHex>> child = new ArrayList<ArrayList<NetHex>>();

		public ContactsInfoAdapter() {
			super();
			this.group = new ArrayList<NetFirmware>();
			this.child = new ArrayList<ArrayList<NetHex>>();
		}

		public ContactsInfoAdapter(ArrayList<NetFirmware> group, ArrayList<ArrayList<NetHex>> child) {
			super();
			this.child = child;
			this.group = group;
		}

		public void setDatas(ArrayList<NetFirmware> group, ArrayList<ArrayList<NetHex>> child) {
			this.child = child;
			this.group = group;
		}

		@Override
		public int getGroupCount() {
			return group.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return child.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return group.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return child.get(groupPosition).get(childPosition);
		}

		/**
		 * Ids are just positions, which is why hasStableIds reports false.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Builds a fresh TextView on every call instead of reusing convertView.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			return getGenericView(group.get(groupPosition).getName());
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			// Reuses the row's ChildHolder when the list recycles a view, so findViewById runs
			// only on first inflation.
			final NetHex hex = child.get(groupPosition).get(childPosition);
			ChildHolder holder;
			if (convertView == null) {
				holder = new ChildHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_arr_item_hex, null);
				holder.notes = ((TextView) convertView.findViewById(R.id.hex_notes));
				holder.size = ((TextView) convertView.findViewById(R.id.hex_size));
				holder.opera = ((Button) convertView.findViewById(R.id.hex_opera));
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}
			holder.notes.setText(String.format(getContext().getString(R.string.hex_net_file_notes), hex.getNotes()));
			// File size is printed with two decimals, so a size of 3.5 shows as 3.50 KB.
			holder.size
					.setText(String.format(getContext().getString(R.string.net_hex_file_size), String.format("%.2f KB", hex.getSize())));
			holder.opera.setText((String.format(getContext().getString(R.string.use_hex_file_ota), hex.getVsersion())));
			// A new listener is set on every bind because recycled rows would otherwise report the
			// file of whatever row they showed before.
			holder.opera.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listener.onGetUrl(groupPosition, hex.getName(), hex.getUrl());
				}
			});
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Group header row: full width, 50dp tall, text size 18 with 30dp left padding, centred
		 * vertically.
		 */
		public TextView getGenericView(String tvText) {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					SizeUtil.dip2px(50));
			TextView textView = new TextView(getContext());
			textView.setLayoutParams(lp);
			// Center the text vertically
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			textView.setTextSize(18);
			textView.setPadding(SizeUtil.dip2px(30), 0, 0, 0);
			textView.setText(tvText);
			return textView;
		}
	}
	
	final class ChildHolder{
		TextView notes;
		TextView size;
		Button opera;
	}
	
	/**
	 * Receives the group index plus the chosen file's name and URL; the child position is not
	 * passed.
	 */
	public interface OperationListener{
		void onGetUrl(int groupPosition, String verName, String verUrl);
	}
}
