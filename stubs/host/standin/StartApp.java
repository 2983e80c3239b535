/*
 * The start command's entry (README): Robolectric hosts the app as a phone would, with the stand-in
 * beacons of standin.beacon.Fleet in range; this run launches it through Host, lets its first scan run
 * to the end (listing the beacons), prints what the screen shows and saves a screenshot to
 * target/screens/scan.png.
 */
package standin;

import android.app.Activity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.beacon.Fleet;
import standin.server.FirmwareServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Link.class, qualifiers = "h1400dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("==== firmware server: " + FirmwareServer.start() + " ====");
		Host.switchOn();
		Air.inRange(Fleet.all());
		ActivityController<? extends Activity> app = Host.launch();
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		Activity screen = app.get();
		System.out.println("==== " + screen.getClass().getSimpleName() + " ====");
		System.out.print(Host.screenText(screen));
		File png = new File(System.getProperty("basedir", "."), "target/screens/scan.png");
		Host.screenshot(screen, png);
		System.out.println("==== screenshot: " + png + " ====");
		Host.close(app);
	}
}
