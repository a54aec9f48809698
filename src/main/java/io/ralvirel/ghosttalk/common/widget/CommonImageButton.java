/*
 * Image button that swaps both its image and its background between a plain and a checked set in
 * setChecked. The attribute constructor builds the image sets from android:src plus custom state
 * drawables, and the background sets from colors and a radius. setDrawable replaces the images
 * later and re-applies the current checked state.
 */
package io.ralvirel.ghosttalk.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.ControlUtil;

public class CommonImageButton extends AppCompatImageButton {

    private Drawable normalDrawable = null;
    private Drawable checkedDrawable = null;

    private Drawable normalBackground = null;
    private Drawable checkedBackground = null;

    private boolean isChecked = false;

    /**
     * Builds a button whose image is set directly rather than through the checked sets, which stay
     * null.
     */
    public static CommonImageButton create(Context context, int drawable, int color, int disabledDrawable) {
        CommonImageButton button = new CommonImageButton(context);
        button.setBackground(null);
        button.setImageDrawable(ControlUtil.getPressStateListDrawable(context, drawable, color, disabledDrawable));
        button.setAdjustViewBounds(true);
        return button;
    }

    public CommonImageButton(Context context) {
        this(context, null);
    }

    public CommonImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackground(null);
        setMinimumWidth(0);
        setMinimumHeight(0);

        if(attrs == null) return;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonAttributes, 0, 0);
        try {
            // android:src is read straight from the attribute set in the Android namespace, giving
            // 0 when it is not given.
            int defaultId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
            int pressedDrawable = typedArray.getResourceId(R.styleable.CommonAttributes_pressedDrawable, defaultId);
            // Checked falls back to pressed, which itself falls back to src.
            int checkedDrawable = typedArray.getResourceId(R.styleable.CommonAttributes_checkedDrawable, pressedDrawable);
            int disabledDrawable = typedArray.getResourceId(R.styleable.CommonAttributes_disabledDrawable, defaultId);

            initDrawable(defaultId, pressedDrawable, checkedDrawable, disabledDrawable);

            int normalColor = typedArray.getColor(R.styleable.CommonAttributes_bgColor, 0);
            int pressedColor = typedArray.getColor(R.styleable.CommonAttributes_pressedColor, normalColor);
            int checkedColor = typedArray.getColor(R.styleable.CommonAttributes_checkedColor, normalColor);
            int disabledColor = typedArray.getColor(R.styleable.CommonAttributes_disabledColor, normalColor);
            float radius = typedArray.getDimension(R.styleable.CommonAttributes_radius, 0);
            // The background's checked color falls back to normal, not to pressed as the checked
            // image does.
            initBackground(normalColor, pressedColor, checkedColor, disabledColor, radius);

            // Applies both the image and the background chosen by the checked attribute.
            setChecked(typedArray.getBoolean(R.styleable.CommonAttributes_checked, false));
        }
        finally {
            typedArray.recycle();
        }

    }

    public void initDrawable(int normal, int pressed, int checked, int disabled) {
        normalDrawable = ControlUtil.getPressStateListDrawable(getContext(), normal, pressed, disabled);
        // Argument order is swapped for the checked set, so the normal resource takes the second
        // slot.
        checkedDrawable = ControlUtil.getPressStateListDrawable(getContext(), checked, normal, disabled);
    }

    public void initBackground(int normal, int pressed, int checked, int disabled, float radius) {
        normalBackground = ControlUtil.getColorStateListDrawable(normal, pressed, disabled, radius);
        checkedBackground = ControlUtil.getColorStateListDrawable(checked, normal, disabled, radius);
    }

    public void setDrawable(int normal, int pressed, int checked, int disabled) {
        initDrawable(normal, pressed, checked, disabled);
        // Re-applies the current state so the new images show at once.
        setChecked(isChecked);
    }

    /**
     * Every call sets both image and background from the stored sets, so it also shows sets
     * rebuilt by the init methods.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
        if(checked) {
            setImageDrawable(checkedDrawable);
            setBackground(checkedBackground);
        }
        else {
            setImageDrawable(normalDrawable);
            setBackground(normalBackground);
        }
    }

    public boolean isChecked() {
        return isChecked;
    }

}
