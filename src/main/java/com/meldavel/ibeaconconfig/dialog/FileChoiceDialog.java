/*
 * Lets the user browse storage and pick one .hex or .zip file. onCreate picks a root from the
 * volume paths that getSDPaths finds and fills paths with one map per entry, keyed relPath,
 * showName and type. BADapter renders that list. Each item click rebuilds paths for the new folder
 * or records the picked file, then refreshes the adapter. The choose button hands the picked file
 * to the listener set through setChoiceListener.
 */
package com.meldavel.ibeaconconfig.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavel.ibeaconconfig.R;
import com.meldavel.ibeaconconfig.base.BaseDialog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileChoiceDialog extends BaseDialog implements View.OnClickListener {
	private ListView list;
	private File rootPath;
	private TextView tvPath, tvFile;
	private List<Map<String, String>> paths;
	private Button btnChoice, btnCancel;
	/**
	 * Label of the back entry, loaded in onCreate; item clicks recognise back entries by this
	 * display name.
	 */
	private String back;
	/**
	 * 选择的文件
	 */
	private File choiceFile;
	/**
	 * Receives the picked file; while it is null, the choose button does nothing.
	 */
	OnChoiceListener choiceListener;
	public static final String TYPE_DIR = "dir";
	public static final String TYPE_FILE = "file";
	public static final String TYPE_BACK_ROOT = "back_to_root";
	public static final String TYPE_BACK_PARENT = "back_to_parent";

	/**
	 * Sets listener.
	 *
	 * @param choiceListener
	 *            the listener
	 */
	public void setChoiceListener(OnChoiceListener choiceListener) {
		this.choiceListener = choiceListener;
	}

	public FileChoiceDialog(Context context) {
		super(context);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.file_select);
		List<String> sdlist = getSDPaths();
		back = getContext().getResources().getString(R.string.ota_dialog_back);
		setContentView(R.layout.dialog_choice_file);
		// $View infers each view type from the field it is assigned to.
		list = $View(R.id.file_list);
		tvPath = $View(R.id.current_path);
		tvFile = $View(R.id.hasChoice_file);
		btnChoice = $View(R.id.onChoice);
		btnChoice.setOnClickListener(this);
		btnCancel = $View(R.id.onCancel);
		btnCancel.setOnClickListener(this);
		// 获得SD卡的根目录
		try {
			// Prefers the second volume path when there are several, else the first. With no paths
			// at all, get(0) throws and external storage is used.
			rootPath = new File(
					sdlist.size() > 1 ? sdlist.get(1) : sdlist.get(0))
					.getAbsoluteFile();
			// an unlistable root throws and falls back to external storage
			File probe = rootPath.listFiles()[0];
		} catch (Exception e) {
			System.out.println("坑爹的手机");
			rootPath = Environment.getExternalStorageDirectory();
		}
		System.out.println(rootPath + "---rootPath");
		tvPath.setText(rootPath.toString());
		// The root view gets no back entry, so the user cannot climb above rootPath.
		paths = new ArrayList<Map<String, String>>();
		File[] files = rootPath.listFiles();
		// The root listing keeps readable folders and .hex/.zip files and skips names starting
		// with a dot. Deeper listings built in the click handler skip neither hidden nor
		// unreadable entries.
		for (File file : files) {
			if (file.getName().startsWith(".")) {
				continue;
			}
			if (file.canRead()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("relPath", file.getAbsolutePath());
				map.put("showName", file.getName());
				if (file.isDirectory()) {
					map.put("type", TYPE_DIR);

				} else if (file.isFile()) {
					if (file.getName().endsWith(".hex")
							|| file.getName().endsWith(".zip")) {
						map.put("type", TYPE_FILE);
					} else {
						continue;
					}
				} else {
					continue;
				}
				paths.add(map);
			}
		}
		// The adapter reads paths directly, so every change to paths must be followed by
		// notifyDataSetChanged, as the click handler does.
		dapter = new BADapter();
		list.setAdapter(dapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// 选择的
				String showName = paths.get(position).get("showName");
				// 选择的文件
				File choseFile = new File(paths.get(position).get("relPath"))
						.getAbsoluteFile();
				// 如果选择的是文件夹
				if (choseFile.isDirectory()) {
					HashMap<String, String> map;
					// A real folder whose name equals the back label also takes this branch.
					if (showName.equals(back)) {
						// 切换到父目录
						map = new HashMap<String, String>();
						paths.clear();
						// Back entries hold the folder currently shown, so going back lists its
						// parent and adds a new back entry only when that parent is not rootPath.
						// For example, with root /sdcard and the view at /sdcard/a/b, back lists
						// /sdcard/a with a back entry holding /sdcard/a; pressing that lists
						// /sdcard with no back entry.
						if (!choseFile.getAbsoluteFile().getParentFile()
								.equals(rootPath)) {
							// 添加新的条目
							map.put("relPath", choseFile.getParentFile()
									.getAbsolutePath());
							map.put("showName", back);
							map.put("type", TYPE_BACK_PARENT);
							paths.add(map);
						}
						tvPath.setText(choseFile.getParentFile()
								.getAbsolutePath());

						File[] fs = choseFile.getParentFile().listFiles();
						for (File f : fs) {
							if (f.isDirectory()
									|| (f.getName().endsWith(".hex") || f
											.getName().endsWith(".zip"))) {
								map = new HashMap<String, String>();
								map.put("relPath", f.getAbsolutePath());
								map.put("showName", f.getName());
								map.put("type", f.isDirectory() ? TYPE_DIR
										: TYPE_FILE);
								paths.add(map);
							}
						}
					} else {
						// 切换到当前目录
						tvPath.setText(choseFile.getAbsolutePath());
						map = new HashMap<String, String>();
						paths.clear();

						// Entering a folder first adds a back entry that holds the folder itself,
						// so pressing back later lists its parent.
						map.put("relPath", choseFile.getAbsolutePath());
						map.put("showName", back);
						map.put("type", TYPE_BACK_PARENT);
						paths.add(map);

						// A directory that cannot be read lists nothing (listFiles returns null).
						File[] fs = choseFile.listFiles();
						for (File f : fs != null ? fs : new File[0]) {
							if (f.isDirectory()
									|| (f.getName().endsWith(".hex") || f
											.getName().endsWith(".zip"))) {
								HashMap<String, String> map1 = new HashMap<String, String>();
								map1.put("relPath", f.getAbsolutePath());
								map1.put("showName", f.getName());
								map1.put("type", f.isDirectory() ? TYPE_DIR
										: TYPE_FILE);
								paths.add(map1);
							}
						}
					}
				} else if (choseFile.isFile()
						&& ((choseFile.getName().endsWith(".hex") || choseFile
								.getName().endsWith(".zip")))) {
					// Only the last tapped file is kept; picking another replaces both it and its
					// name in tvFile.
					choiceFile = choseFile;
					tvFile.setText(choseFile.getName());
				}
				// Runs on every click, including taps on entries that are neither folders nor
				// matching files, where paths is unchanged.
				dapter.notifyDataSetChanged();
			}
		});
	}

	BADapter dapter;

	/**
	 * 获得设备内所有存储卡的路径
	 */
	public List<String> getSDPaths() {
		List<String> pathList = new ArrayList<String>();// 存放物理存储卡的路径
		// 利用反射执行getVolumePaths方法

		StorageManager storageManager = (StorageManager) getContext()
				.getSystemService(Context.STORAGE_SERVICE);
		// 获取StorageManager中的getVolumePaths方法
		// getVolumePathsMethod遍历一遍
		try {
			Class<?> storageManagerClass = StorageManager.class;
			// getVolumePaths is looked up by name at run time, and its result is cast to String[]
			// on each read.
			Method getVolumePathsMethod = storageManagerClass
					.getMethod("getVolumePaths");
			getVolumePathsMethod.setAccessible(true);
			Object invoke = getVolumePathsMethod.invoke(storageManager);
			for (int i = 0; i < ((String[]) invoke).length; i++) {
				String path = ((String[]) invoke)[i];
				pathList.add(path);
				Log.i("tag1", "路径：" + ((String[]) invoke)[i]);
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// On any of the caught reflection failures, this returns the paths gathered so far,
		// possibly none, and onCreate then falls back to external storage.
		return pathList;
	}

	/**
	 * The type BA dapter.
	 */
	class BADapter extends BaseAdapter {

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			viewHolder holder;
			// Reuses a recycled row only when it carries a viewHolder tag; otherwise it inflates
			// list_item_file and caches its two views in a new holder.
			if (convertView != null && convertView.getTag() != null) {
				holder = (viewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_item_file, parent, false);
				holder = new viewHolder();
				holder.type = (ImageView) convertView
						.findViewById(R.id.icon_file_type);
				holder.name = (TextView) convertView
						.findViewById(R.id.icon_file_name);
				convertView.setTag(holder);
			}

			Map<String, String> path = paths.get(position);
			// Picks the icon by entry type: a back arrow for TYPE_BACK_PARENT, a file icon for
			// TYPE_FILE and a folder icon for everything else.
			if (path.get("type").equals(TYPE_BACK_PARENT)) {
				holder.type.setImageResource(R.mipmap.icon_back);
			} else if (path.get("type").equals(TYPE_FILE)) {
				holder.type.setImageResource(R.mipmap.icon_file);
			} else {
				holder.type.setImageResource(R.mipmap.icon_folder);
			}
			holder.name.setText(path.get("showName"));
			return convertView;
		}
	}

	static class viewHolder {
		ImageView type;
		TextView name;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.onChoice:
			// Without a listener or a picked file, the dialog stays open and nothing is reported.
			if (choiceListener != null && choiceFile != null) {
				this.cancel();
				choiceListener.onChoice(choiceFile);
			} else {
				return;
			}
		case R.id.onCancel:
			this.cancel();
			break;
		default:
			break;
		}

	}

	/**
	 * The interface On choice listener.
	 */
	public interface OnChoiceListener {
		/**
		 * On choice.
		 *
		 * @param file
		 *            the file
		 */
		void onChoice(File file);
	}

}
