/*
 * Stand-in for the phone that hosts the app: Robolectric plays Android here. This class does the
 * host's part of a start: Bluetooth and location switched on, the app launched at its launcher
 * activity as the manifest names it, the permissions it asks for granted as a user grants them,
 * and the screen read back as text or as a picture.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmedex.sdk.ibeacon.adv.impl.DeviceScanner;
import com.ixmedex.sdk.ibeacon.data.dao.ConnDao;
import com.meldavel.ibeaconconfig.util.MyBluetooth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

public final class Host {

	private Host() {
	}

	/** The adapter the SDK scans with; the app's static adapters are all this phone's radio. */
	public static BluetoothAdapter scanAdapter() {
		try {
			Field field = DeviceScanner.class.getDeclaredField("_bleAdapter");
			field.setAccessible(true);
			return (BluetoothAdapter) field.get(DeviceScanner.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The phone's radio as the app's static adapters hold it, each adapter once. */
	public static Set<BluetoothAdapter> adapters() {
		return new LinkedHashSet<>(Arrays.asList(BluetoothAdapter.getDefaultAdapter(),
				MyBluetooth.getAdapter(), ConnDao.adapter, scanAdapter()));
	}

	/** Switches Bluetooth and location on, as a user does before starting the app. */
	public static void switchOn() {
		for (BluetoothAdapter adapter : adapters()) {
			shadowOf(adapter).setEnabled(true);
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(true);
	}

	/**
	 * Starts the app at its launcher activity and grants what it asks for: the permission screen
	 * covers the activity while the user answers, so it is paused and then resumed.
	 */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
		ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
		if (request != null) {
			controller.pause();
			shadowOf(app).grantPermissions(request.requestedPermissions);
			int[] results = new int[request.requestedPermissions.length];
			Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
			controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
			controller.resume();
		}
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** Closes the app and stops the SDK's scan, which a static scanner keeps between runs. */
	public static void close(ActivityController<? extends Activity> controller) {
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		DeviceScanner.getInstance().stopScan();
	}

	/** The texts on the screen, one per line, in layout order. */
	public static String screenText(Activity activity) {
		return text(activity.getWindow().getDecorView());
	}

	/** The texts a view shows, one per line, in layout order. */
	public static String text(View view) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}

	/** Draws the screen into a PNG file. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
