/*
 * Text button that keeps two prepared looks, a plain one and a checked one, each a background
 * drawable plus a text color list, and swaps between them in setChecked. The looks come from XML
 * attributes in the attribute constructor, or from the label constructors and the init methods.
 * The init methods only store new looks; they show on screen at the next setChecked call.
 */
package io.ralvirel.ghosttalk.common.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.ControlUtil;

public class CommonButton extends AppCompatButton {

    /**
     * Chooses how the XML background is built: 1 means drawable resources, any other value means
     * flat colors with a corner radius.
     */
    private int type = 0;

    private Drawable normalDrawable = null;
    private Drawable checkedDrawable = null;

    private ColorStateList normalTextColor = null;
    private ColorStateList checkedTextColor = null;

    private boolean isChecked = false;

    public CommonButton(Context context) {
        this(context, null);
    }

    public CommonButton(Context context, String label, int normal, int textColor) {
        this(context, null);
        // One value for every state, so pressing or checking does not change the look.
        initBackground(normal, normal, normal, normal);
        initTextColor(textColor, textColor, textColor, textColor);
        setText(label);
        setChecked(false);
    }

    public CommonButton(Context context, String label, int normal, int pressed, int textColor, int textCheckedColor) {
        this(context, null);
        // The checked look reuses the pressed resource and the disabled look reuses normal; with
        // normal A and pressed B, checked is B and disabled is A.
        initBackground(normal, pressed, pressed, normal);
        initTextColor(textColor, textCheckedColor, textCheckedColor, textColor);
        setText(label);
        setChecked(false);
    }

    public CommonButton(Context context, AttributeSet attrs) {
        // Passes the platform button style as the default style attribute, so the usual button
        // theme still applies under the attrs.
        super(context, attrs, android.R.attr.buttonStyle);

        // Zeroed minimums, no font padding and no all-caps let the button shrink to its text and
        // keep the label's case.
        setMinWidth(0);
        setMinHeight(0);
        setMinimumWidth(0);
        setMinimumHeight(0);
        setIncludeFontPadding(false);
        setAllCaps(false);

        setBackground(null);
        // Without attributes the button has no background or state looks until an init method and
        // then setChecked are called.
        if(attrs == null) return;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonAttributes, 0, 0);
        try {
            type = typedArray.getInt(R.styleable.CommonAttributes_type, type);
            if(type == 1) {
                int normalDrawable = typedArray.getResourceId(R.styleable.CommonAttributes_src, 0);
                // Missing drawable attributes fall back in a chain: pressed to normal, checked to
                // pressed, disabled to normal.
                int pressedDrawable = typedArray.getResourceId(R.styleable.CommonAttributes_pressedDrawable, normalDrawable);
                int checkedDrawable = typedArray.getResourceId(R.styleable.CommonAttributes_checkedDrawable, pressedDrawable);
                int disabledDrawable = typedArray.getResourceId(R.styleable.CommonAttributes_disabledDrawable, normalDrawable);
                initBackground(normalDrawable, pressedDrawable, checkedDrawable, disabledDrawable);
            }
            else {
                int normalColor = typedArray.getColor(R.styleable.CommonAttributes_bgColor, 0);
                int pressedColor = typedArray.getColor(R.styleable.CommonAttributes_pressedColor, normalColor);
                // Unlike the drawable branch, a missing checked color falls back to normal, not to
                // pressed.
                int checkedColor = typedArray.getColor(R.styleable.CommonAttributes_checkedColor, normalColor);
                int disabledColor = typedArray.getColor(R.styleable.CommonAttributes_disabledColor, normalColor);
                float radius = typedArray.getDimension(R.styleable.CommonAttributes_radius, 0);
                initBackgroundColor(normalColor, pressedColor, checkedColor, disabledColor, radius);
            }

            int normalTextColor = typedArray.getColor(R.styleable.CommonAttributes_textColor, 0);
            int pressedTextColor = typedArray.getColor(R.styleable.CommonAttributes_pressedTextColor, normalTextColor);
            int checkedTextColor = typedArray.getColor(R.styleable.CommonAttributes_checkedTextColor, normalTextColor);
            int disabledTextColor = typedArray.getColor(R.styleable.CommonAttributes_disabledTextColor, normalTextColor);
            initTextColor(normalTextColor, pressedTextColor, checkedTextColor, disabledTextColor);

            // Applies the looks just built; without this the button keeps the null background set
            // above.
            setChecked(typedArray.getBoolean(R.styleable.CommonAttributes_checked, false));
        }
        finally {
            // Recycled in finally so the TypedArray is returned even when reading an attribute
            // throws.
            typedArray.recycle();
        }

    }

    public void initBackground(int normal, int pressed, int checked, int disabled) {
        normalDrawable = ControlUtil.getPressStateListDrawable(getContext(), normal, pressed, disabled);
        // Checked and normal are passed in swapped order here, so the normal resource fills the
        // second slot of the checked drawable.
        checkedDrawable = ControlUtil.getPressStateListDrawable(getContext(), checked, normal, disabled);
    }

    public void initBackgroundColor(int normal, int pressed, int checked, int disabled, float radius) {
        normalDrawable = ControlUtil.getColorStateListDrawable(normal, pressed, disabled, radius);
        checkedDrawable = ControlUtil.getColorStateListDrawable(checked, normal, disabled, radius);
    }

    public void initTextColor(int color) {
        normalTextColor = ControlUtil.getColorStateList(color, color, color);
        checkedTextColor = ControlUtil.getColorStateList(color, color, color);
    }

    public void initTextColor(int normal, int pressed, int checked, int disabled) {
        normalTextColor = ControlUtil.getColorStateList(normal, pressed, disabled);
        checkedTextColor = ControlUtil.getColorStateList(checked, normal, disabled);
    }

    /**
     * Replaces background and text color on every call, so calling it again with the same value
     * also shows looks rebuilt by the init methods.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
        if(checked) {
            setBackground(checkedDrawable);
            setTextColor(checkedTextColor);
        }
        else {
            setBackground(normalDrawable);
            setTextColor(normalTextColor);
        }
    }

    public boolean isChecked() {
        return isChecked;
    }

}
