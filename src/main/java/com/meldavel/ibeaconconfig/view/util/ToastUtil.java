/*
 * Shows short toasts through the application context from App, given either literal text or a
 * string resource id.
 */
package com.meldavel.ibeaconconfig.view.util;

import android.widget.Toast;

import com.meldavel.ibeaconconfig.base.App;

public class ToastUtil {
    public static void show(String msg) {
        Toast.makeText(App.getAppContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static  void show(int id){
        Toast.makeText(App.getAppContext(), id, Toast.LENGTH_SHORT).show();
    }
}
