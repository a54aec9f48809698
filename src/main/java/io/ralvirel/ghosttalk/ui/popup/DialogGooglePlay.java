/*
 * Dialog offering to open another app named by a fixed package name. The first button launches
 * that app when the package manager gives a launch intent, and otherwise falls back to the app's
 * store page. The other two buttons only close the dialog.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.ralvirel.ghosttalk.R;

public class DialogGooglePlay extends Dialog implements View.OnClickListener {
    private Context mContext;

    private TextView btn_ok;
    private TextView btn_ok2;
    private TextView btn_ok5;
    /**
     * Package of the app to launch, or to look up in the store.
     */
    private final String packageName = "com.Smart.CleanManPang";


    public DialogGooglePlay(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_googleplay);

        btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        btn_ok2 = findViewById(R.id.btn_ok2);
        btn_ok2.setOnClickListener(this);
        btn_ok5 = findViewById(R.id.btn_ok5);
        btn_ok5.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                try {
                    // getLaunchIntentForPackage returns null when the package is not installed;
                    // addFlags then throws and control moves to the store fallback.
                    Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                    // FLAG_ACTIVITY_NEW_TASK is needed when the context used to start the activity
                    // is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    // The market scheme needs a store app; without one nothing opens.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException notFound) {
                    }
                }
                break;
            case R.id.btn_ok2:
            case R.id.btn_ok5:
                dismiss();
                break;
        }
    }
}
