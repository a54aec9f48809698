/*
 * Wraps an AlertDialog around the popup_common layout. The constructor inflates the layout and
 * hides the title, both buttons, the divider and the button bar. The static create methods then
 * show only the parts given non-null values. A button click reports index 0 for cancel or 1 for ok
 * to the listener and then dismisses the dialog. With both labels null the alert behaves like a
 * toast: show closes it after two seconds and reports index 1.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.ralvirel.ghosttalk.R;

public class CommonAlert {


    private Context context;
    private AlertDialog alertDialog;
    private View viewRoot;
    private AlertListener listener;

    /**
     * Set by setButton when both labels are null and read by show to start the auto-dismiss timer.
     */
    private boolean isToast = false;


    /**
     * Replaces everything inside view_content with the caller's view. The message text view is
     * left as the layout defines it.
     */
    public static CommonAlert create(Context context, Spanned title, View view, String cancel, String ok, AlertListener listener){

        CommonAlert c = new CommonAlert(context);
        c.setTitle(title);
        c.setView(view);
        c.setButton(cancel, ok);
        c.setListener(listener);

        return c;
    }


    /**
     * Unlike the title, the message is set without a null check.
     */
    public static CommonAlert create(Context context, Spanned title, Spanned message, String cancel, String ok, AlertListener listener){

        CommonAlert c = new CommonAlert(context);
        c.setTitle(title);
        c.setMessage(message);
        c.setButton(cancel, ok);
        c.setListener(listener);

        return c;
    }


    public CommonAlert(Context context){
        this.context = context;

        // Inflated with no parent. The dialog's setView later attaches it to the dialog window.
        viewRoot = LayoutInflater.from(context).inflate(R.layout.popup_common, null);

        viewRoot.findViewById(R.id.view_title).setVisibility(View.GONE);
        viewRoot.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
        viewRoot.findViewById(R.id.btn_ok).setVisibility(View.GONE);
        viewRoot.findViewById(R.id.view_btn_line).setVisibility(View.GONE);
        viewRoot.findViewById(R.id.view_button).setVisibility(View.GONE);



        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(viewRoot);
        alertDialog = builder.create();
    }



    private void setListener(AlertListener listener){
        this.listener = listener;
    }


    private void setTitle(Spanned title){
        if(title != null) {
            viewRoot.findViewById(R.id.view_title).setVisibility(View.VISIBLE);
            ((TextView) viewRoot.findViewById(R.id.tv_title)).setText(title);
        }
    }

    /**
     * nPoint goes to TextView.setTextSize(float), which takes the size in scaled pixels (sp).
     */
    public void setTitle(Spanned title, int nPoint){
        if(title != null) {
            viewRoot.findViewById(R.id.view_title).setVisibility(View.VISIBLE);
            ((TextView) viewRoot.findViewById(R.id.tv_title)).setText(title);
            ((TextView) viewRoot.findViewById(R.id.tv_title)).setTextSize(nPoint);
        }
    }


    private void setMessage(Spanned message){
        ((TextView) viewRoot.findViewById(R.id.tv_message)).setText(message);
    }


    public void setMessage(Spanned message, int nPoint){
        if(message != null) {
            ((TextView) viewRoot.findViewById(R.id.tv_message)).setText(message);
            ((TextView) viewRoot.findViewById(R.id.tv_message)).setTextSize(nPoint);
        }
    }


    private void setView(View view){
        ViewGroup viewContent = this.viewRoot.findViewById(R.id.view_content);
        viewContent.removeAllViews();
        viewContent.addView(view);
    }



    private void setButton(String cancel, String ok){
        // Example: cancel null and ok "OK" show the button bar with only the ok button and no
        // divider. Null and null hide the bar and make the alert a toast.
        isToast = ( cancel == null && ok == null);

        if(!isToast){
            viewRoot.findViewById(R.id.view_button).setVisibility(View.VISIBLE);

            if(cancel != null){
                viewRoot.findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
                viewRoot.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null)
                            listener.onClick(0);    // 취소

                        // The listener's return value is ignored, and the dialog closes
                        // regardless.
                        alertDialog.dismiss();
                    }
                });
            }

            if(ok != null){
                viewRoot.findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
                viewRoot.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener != null)
                            listener.onClick(1);    // 확인

                        alertDialog.dismiss();
                    }
                });
            }

            // The divider line is shown only when both buttons are visible.
            if(cancel != null && ok != null)
                viewRoot.findViewById(R.id.view_btn_line).setVisibility(View.VISIBLE);
        }
    }


    public void show(){

        alertDialog.show();

        if(isToast){
            // Handler() with no argument binds to the calling thread's Looper, so show must run on
            // a thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A timed-out toast reports index 1, the same as pressing ok.
                    if(listener != null)
                        listener.onClick(1);
                    alertDialog.dismiss();
                }
            }, 2000L);
        }
    }


    /**
     * The boolean result is not read anywhere in this class.
     */
    public interface AlertListener {
        public boolean onClick(int nButtonIndex);
    }


}
