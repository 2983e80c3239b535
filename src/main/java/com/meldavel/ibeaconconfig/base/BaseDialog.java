/*
 * Dialog base class with a shorthand view lookup and a string-resource lookup that goes through
 * the application context.
 */
package com.meldavel.ibeaconconfig.base;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class BaseDialog  extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    /**
     * Unchecked cast: the caller's target type decides T, so a mismatched view fails with
     * ClassCastException at the assignment.
     */
    public <T extends View> T $View(int id) {
        return (T) findViewById(id);

    }
    public String $Str(int res){
        return  App.getAppContext().getResources().getString(res);
    }
}
