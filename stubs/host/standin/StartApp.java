/*
 * The start command's entry (README): Robolectric hosts the app as a phone would, and this run
 * launches it through Host, lets its first scan run to the end, prints what the screen shows and
 * saves a screenshot to target/screens/scan.png.
 */
package standin;

import android.app.Activity;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.switchOn();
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
