/*
 * Shows an animated GIF chosen from state kept on MainActivity: g_strPop names the image, its last
 * character is replaced by the index m_Count, and g_iPopCount is the size of the set. Index 0 is
 * loaded from the top folder, later indexes from a sub folder, and tapping the image steps through
 * the set, wrapping to 0. The back button and back press both clear the activity's g_bPop flag.
 */
package io.ralvirel.ghosttalk.ui.emoticon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;

public class EmoticonViewFragment extends CommonFragment {
    private ViewPager viewPager;
    public int m_Count = 0;
    public ImageView btn;
    public CommonFragment me;

    public static EmoticonViewFragment newInstance() {
        return new EmoticonViewFragment();
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_react_fragment, container, false);
    }

    @Override
    public boolean onBackPressed() {
        ((MainActivity)activity).g_bPop = false;
        return false;
    }

    @Override
    protected void initView(ViewGroup view) {
        // Keeps a reference to the fragment so the click handler can pass it to Glide.with.
        me = this;
        m_Count = 0;
        viewPager = (ViewPager)view.findViewById(R.id.view_pager);

        view.findViewById(R.id.btn_navi_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)activity).g_bPop = false;
                close(false);
            }
        });


        btn= (ImageView)view.findViewById(R.id.imageView16);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a set of one image or none, tapping does nothing.
                if(((MainActivity)activity).g_iPopCount > 1) {
                    // Cycle to the next image of the set
                    m_Count++;

                    // Example: with g_iPopCount 3, taps go 0, 1, 2, 0.
                    if (m_Count >= ((MainActivity) activity).g_iPopCount)
                        m_Count = 0;

                    // Example: g_strPop "wave0" with m_Count 2 gives the name "wave2"; the last
                    // character is always dropped, whatever it is.
                    String image = ((MainActivity)activity).g_strPop.substring(0, ((MainActivity)activity).g_strPop.length() - 1) + Integer.toString(m_Count);
                    if (m_Count == 0)
                        image = "https://firebasestorage.googleapis.com/v0/b/sample-bucket.example/o/action%2F" + image + ".gif?alt=media";
                    else
                        image = "https://firebasestorage.googleapis.com/v0/b/sample-bucket.example/o/action%2Fsub%2F" + image + ".gif?alt=media";

                    Glide.with(me).load(image).into(btn);
                }
            }
        });

        //gif
        String image = ((MainActivity)activity).g_strPop.substring(0, ((MainActivity)activity).g_strPop.length() - 1) + Integer.toString(m_Count);

        if(m_Count==0)
            image = "https://firebasestorage.googleapis.com/v0/b/sample-bucket.example/o/action%2F" + image + ".gif?alt=media";
        else
            image = "https://firebasestorage.googleapis.com/v0/b/sample-bucket.example/o/action%2Fsub%2F" + image + ".gif?alt=media";

        Glide.with(this).load(image).into(btn);
    }

    @Override
    protected void initFragment() {
        super.initFragment();

    }
}
