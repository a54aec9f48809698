/*
 * Dialog that shows an animated GIF chosen by MainActivity's g_strPop and g_iPopCount. Tapping the
 * image cycles through the numbered variants. The context must be a MainActivity, because every
 * handler casts it. MainActivity's g_bPop flag is cleared when the dialog is created, on back and
 * on the close button.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;

public class DialogEmoticonView extends Dialog implements View.OnClickListener {

    private TextView btn_ok9;
    private Context mContext;

    public ImageView btn;
    public ImageView btn2;
    public CommonFragment me;
    /**
     * Current variant index, kept between 0 and g_iPopCount - 1 and reset to 0 on each onCreate.
     */
    public int m_Count = 0;

    public DialogEmoticonView(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_emoticon_view);

        btn_ok9 = (TextView)findViewById(R.id.btn_ok9);
        btn_ok9.setOnClickListener(this);

        m_Count = 0;
        btn = (ImageView)findViewById(R.id.img_e);
        btn2 = (ImageView)findViewById(R.id.img_e2);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = "";
                int cnt = ((MainActivity)mContext).g_iPopCount;
                // With a count of 1 or less, taps leave the image unchanged.
                if(cnt > 1){
                    m_Count++;
                    // Wraps around: with a count of 3, successive taps give 1, 2, 0, 1.
                    if(m_Count >= cnt)
                        m_Count = 0;
                    // Drops the last character of g_strPop and appends the index, so "wave0" with
                    // index 2 becomes "wave2".
                    name = ((MainActivity) mContext).g_strPop.substring(0,((MainActivity) mContext).g_strPop.length()-1)
                            + Integer.toString(m_Count);
                    // Variant 0 and the other variants are loaded from different storage paths.
                    if(m_Count==0){
                        name = "https://firebasestorage.googleapis.com/v0/b/sample-app.example/o/action%2F" + name + ".gif?alt=media" ;
                    } else{
                        name = "https://firebasestorage.googleapis.com/v0/b/sample-app.example/o/action%2Fsub%2F" + name + ".gif?alt=media" ;
                    }
                    Glide.with(mContext).load(name).into(btn);
                }
            }

        });
        // The first load uses index 0 with the same naming rule as a tap.
        String name = ((MainActivity)mContext).g_strPop.substring(0,((MainActivity)mContext).g_strPop.length()-1)
                + Integer.toString(m_Count);
        if(m_Count==0){
            name = "https://firebasestorage.googleapis.com/v0/b/sample-app.example/o/action%2F" + name + ".gif?alt=media" ;
        } else{
            name = "https://firebasestorage.googleapis.com/v0/b/sample-app.example/o/action%2Fsub%2F" + name + ".gif?alt=media" ;
        }
        Glide.with(mContext).load(name).into(btn);
        Glide.with(mContext).load(name).into(btn2);
        // btn2 gets the same image but is fully transparent, so it is invisible while still taking
        // up space in the layout.
        btn2.setImageAlpha(0);
        ((MainActivity) mContext).g_bPop = false;
    }

    @Override
    public void onBackPressed() {
        ((MainActivity) mContext).g_bPop = false;
        dismiss();
    }

    @Override
    public void onClick(View v) {
        int nId = v.getId();
        // Only btn_ok9 is registered with this listener. The image taps use their own anonymous
        // listener.
        if(nId == R.id.btn_ok9){
            ((MainActivity) mContext).g_bPop = false;
            dismiss();
            return;
        }
    }
}
