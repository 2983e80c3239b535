/*
 * Shows the app version as the title. When an error message was given, it replaces that title with
 * a sorry string and shows the message.
 */
package com.meldavel.ibeaconconfig.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meldavel.ibeaconconfig.R;
import com.meldavel.ibeaconconfig.util.AppBaseUtils;

public class AboutDialog extends Dialog{
    private String msg;

    public AboutDialog(Context context) {
        super(context);

    }

    public AboutDialog(Context context, String msg) {
        super(context);
        this.msg = msg;
    }

    /**
     * Looks up the message view in the content that onCreate sets, so call this only after the
     * dialog has been created.
     */
    public void setMsg(String msg) {
        this.msg = msg;
        this.setTitle(R.string.sorry);
        TextView tv = (TextView) findViewById(R.id.msg);
        tv.setText(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        String title = getContext().getResources().getString(R.string.version)
                + AppBaseUtils.getVersionName(getContext());
        setTitle(title);

        findViewById(R.id.sureBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // A message passed to the constructor overrides the version title set just above.
        if (msg != null) {
            this.setTitle(R.string.sorry);
            TextView tv = (TextView) findViewById(R.id.msg);
            tv.setText(msg);
        }

    }

}
