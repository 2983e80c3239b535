package com.meldavel.ibeaconconfig.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.meldavel.ibeaconconfig.base.App;

public class SizeUtil {

    /**
     * Converts dp to pixels with the application's display density (the system's when the
     * application has not started yet), rounded to the nearest pixel.
     */
    public static int dip2px(float dpValue) {
        Context context = App.getAppContext();
        DisplayMetrics dm = context != null ? context.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
        return (int) (dpValue * dm.density + 0.5f);
    }
}
