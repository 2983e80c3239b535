/*
 * Asks for a masked password and forwards it to the subclass only when it is exactly six
 * characters long after trimming.
 */
package com.meldavel.ibeaconconfig.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.meldavel.ibeaconconfig.R;

public abstract class EnterPassDialog extends Dialog implements
        View.OnClickListener {

    private EditText passOne;

    public EnterPassDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.case_in_password);
        setContentView(R.layout.dialog_validate_pass);

        passOne = (EditText) findViewById(R.id.passOne);
        // Places the cursor after any text already in the field.
        passOne.setSelection(passOne.getText().length());
        passOne.setTransformationMethod(PasswordTransformationMethod
                .getInstance());
        findViewById(R.id.okBtn).setOnClickListener(this);
        findViewById(R.id.cancelBtn).setOnClickListener(this);
        // Outside touches are ignored, but back still cancels because setCancelable is left at its
        // default.
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.okBtn:
                String password = passOne.getText().toString().trim();
                // Any other length, for example "12345", is ignored silently and the dialog stays
                // open. OK never dismisses it, so the subclass must.
                if (password.length() == 6)
                    onGetPassword(password);
                break;
            case R.id.cancelBtn:
                // Dismisses the dialog before the hook runs.
                cancel();
                onCancel();
                break;

            default:
                break;
        }

    }

    public void onCancel() {

    }

    protected abstract void onGetPassword(String password);

}
