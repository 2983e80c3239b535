/*
 * Draws ProView, TempeartureView and HumidityView into 300 by 400 bitmaps using native graphics,
 * and checks for each view that two different values give different pixels.
 */
package com.meldavel.ibeaconconfig.view;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsDrawTest {

	@Test
	public void eachViewDrawsItsValue() {
		Context context = RuntimeEnvironment.getApplication();
		ProView pro = new ProView(context);
		pro.setText("12.00%");
		Bitmap pro12 = draw(pro);
		pro.setText("87.00%");
		assertFalse(pro12.sameAs(draw(pro)));

		TempeartureView temperature = new TempeartureView(context);
		temperature.updateValue(-10);
		Bitmap cold = draw(temperature);
		temperature.updateValue(35);
		assertFalse(cold.sameAs(draw(temperature)));

		HumidityView humidity = new HumidityView(context);
		humidity.updateValue(20);
		Bitmap dry = draw(humidity);
		humidity.updateValue(80);
		assertFalse(dry.sameAs(draw(humidity)));
	}

	private static Bitmap draw(View view) {
		// Exact specs fix the view's size, so both bitmaps in each pair have equal dimensions and
		// differ only where the drawn value differs.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, 400);
		Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
