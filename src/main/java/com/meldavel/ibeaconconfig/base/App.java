package com.meldavel.ibeaconconfig.base;

import android.app.Application;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * The application. Keeps its instance so that code without a Context (toasts, dialogs, size
 * conversion) can reach one.
 */
public class App extends Application {

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getAppContext() {
        return instance;
    }

    /**
     * Hides the soft keyboard when a text field of this app holds the input method. The callers
     * (dialog buttons) have no view of their own to pass, so the keyboard is toggled away.
     */
    public void hintKbOne() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive() && imm.isAcceptingText()) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
