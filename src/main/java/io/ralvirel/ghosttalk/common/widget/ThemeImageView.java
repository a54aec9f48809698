/*
 * Image view that, when it has a drawable, measures itself to cover the offered size while keeping
 * the drawable's aspect ratio.
 */
package io.ralvirel.ghosttalk.common.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ThemeImageView extends AppCompatImageView {

    public ThemeImageView(Context context) {
        this(context, null);
    }

    public ThemeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //region Overrides
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Ratios are height over width. For an offered 100x100 and a 200x400 image, 2 > 1, so
            // height grows to 200; for a 400x200 image, 0.5 < 1, so width grows to 200. The result
            // can exceed the spec size.
            float imageRatio = (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth();
            float viewRatio  =  height / (float) width;
            if(imageRatio > viewRatio) {
                height = (int)Math.ceil(width * imageRatio);
            }
            else {
                width = (int)Math.ceil(height/imageRatio);
            }

            // super.onMeasure runs first, so the aspect-corrected size set after it stands.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(width, height);
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    //endregion
}
