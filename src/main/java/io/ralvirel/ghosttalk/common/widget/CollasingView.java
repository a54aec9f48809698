/*
 * Animates a frame layout's own height between zero and the height its content wants by writing
 * its layout params. Both collapse and expand first measure the view at the parent's width to get
 * that content height. They then either run a ResizeAnimation that steps the height each frame or
 * set the final height at once. The view needs a ViewGroup parent that already has a width, and
 * its own layout params, before either call.
 */
package io.ralvirel.ghosttalk.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import io.ralvirel.ghosttalk.common.util.DebugLog;

public class CollasingView extends FrameLayout {

    /**
     * Set on the first layout so that height is captured only once; later layouts leave it alone.
     */
    private boolean isInit = false;
    private int height = 0;

    private ResizeAnimation expandAnim;
    private ResizeAnimation collaseAnim;

    /**
     * Moves a view's layout-param height linearly from fromHeight to toHeight; for 0 to 240 at
     * interpolated time 0.5 the height becomes 120.
     */
    public class ResizeAnimation extends Animation {
        private View view;
        private int toHeight;
        private int fromHeight;

        public ResizeAnimation(View view, int fromHeight, int toHeight) {
            this.view = view;
            this.toHeight = toHeight;
            this.fromHeight = fromHeight;
        }
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int h = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = h;
            // Only the param changes above, so each frame must ask for a new layout pass to show
            // it.
            view.requestLayout();
        }
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    public CollasingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(!isInit) {
            isInit = true;
            height = getHeight();
            DebugLog.d("CollasingView.onLayout : width = "+getWidth()+", height = "+getHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        DebugLog.d("CollasingView.onMeasure : width = "+w+", height = "+h+", "+widthMeasureSpec+", "+heightMeasureSpec);
        setMeasuredDimension(w, h);
        // FrameLayout's own measure runs after and sets the measured size again, so its result is
        // the one that stands.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void collapse(boolean animated) {
        // Integer.MAX_VALUE >> 1 is the largest size a MeasureSpec can hold in its 30 size bits,
        // so with AT_MOST the content reports its full natural height.
        measure(MeasureSpec.makeMeasureSpec(((ViewGroup)getParent()).getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 1, MeasureSpec.AT_MOST));
        height = getMeasuredHeight();

        if(animated) {
            // Runs from the measured content height down to zero; the listener's callbacks do
            // nothing, so the params keep whatever height the last frame wrote.
            ResizeAnimation animation = new ResizeAnimation(this, height, 0);
            animation.setDuration(300L);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animationn) {

                }

                @Override public void onAnimationEnd(Animation animation) {

                }

                @Override public void onAnimationRepeat(Animation animationn) {

                }
            });
            this.setAnimation(animation);
            this.startAnimation(animation);
        }
        else {
            // Without animation the param is written and a layout requested, so the new height
            // shows at once.
            getLayoutParams().height = 0;
            requestLayout();
        }
    }

    public void expand(boolean animated) {
        // The same measure pass as in collapse gives the target height to grow to.
        measure(MeasureSpec.makeMeasureSpec(((ViewGroup)getParent()).getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 1, MeasureSpec.AT_MOST));
        height = getMeasuredHeight();
        if(animated) {
            // Starts from zero, so calling this on an open view snaps it shut on the first frame
            // before it regrows.
            ResizeAnimation animation = new ResizeAnimation(this, 0, height);
            animation.setDuration(300L);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animationn) {

                }

                @Override public void onAnimationEnd(Animation animation) {

                }

                @Override public void onAnimationRepeat(Animation animationn) {

                }
            });
            this.setAnimation(animation);
            this.startAnimation(animation);
        }
        else {
            // WRAP_CONTENT rather than the measured number lets the view follow later content
            // changes.
            getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            requestLayout();
        }
    }

}
