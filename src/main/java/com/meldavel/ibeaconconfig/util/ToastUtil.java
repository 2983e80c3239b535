/*
 * Shows short toasts through the App context, from either a text or a string resource id.
 */
package com.meldavel.ibeaconconfig.util;

import android.widget.Toast;

import com.meldavel.ibeaconconfig.base.App;

public class ToastUtil {
    public static void show(String msg){
        Toast.makeText(App.getAppContext(),msg, Toast.LENGTH_SHORT).show();
    }

    public static void show(int msg){
        Toast.makeText(App.getAppContext(),msg, Toast.LENGTH_SHORT).show();
    }

}
