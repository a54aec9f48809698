/*
 * Static helpers for building Android UI resources and measurements. The state-list builders load
 * or tint drawables and register them in a StateListDrawable or ColorStateList, where the first
 * matching entry wins. Each builder therefore lists its active entries before the inactive ones
 * and ends with the disabled entry, and the rounded-shape builders supply drawables for some of
 * them. Other helpers convert between dp and pixels using densityDpi/160, read screen, bar and
 * resource sizes, and rotate or circle-crop bitmaps. The rest configure Universal Image Loader
 * options and listeners for showing URLs in ImageViews.
 */
package io.ralvirel.ghosttalk.common.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ControlUtil {
    /**
     * Full display width in pixels from the resources' DisplayMetrics, widened to float.
     * getScreenHeight below works the same way for the height.
     */
    public static float getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Resolves the theme's actionBarSize attribute and converts that dimension to pixels. If the
     * theme does not define it, 48 dp is converted with dpToPixel instead, for example 144 px at
     * 480 dpi.
     */
    public static int getActionBarHeight(Context context) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true))
            return TypedValue.complexToDimensionPixelSize(value.data,
                    context.getResources().getDisplayMetrics());

        return dpToPixel(context, 48);
    }

    /**
     * Loads the same resource three times and tints each copy separately, then places them in a
     * selected/unselected/disabled state list. The copies are separate so that each keeps its own
     * tint.
     */
    public static Drawable getSelectColorFilterDrawable(Context context, int res,
                                                        int normalColor, int activeColor,
                                                        int disabledColor) {

        return getSelectStateListDrawable(context,
                getColorFilterDrawable(context, res,
                        normalColor),
                getColorFilterDrawable(context, res,
                        activeColor),
                getColorFilterDrawable(context, res,
                        disabledColor));
    }

    public static Drawable getColorFilterDrawable(Context context, int res, int color) {
        // Each call loads a fresh drawable from the resources, and the mutate on the next line
        // keeps the tint from spreading to other drawables made from the same resource.
        Drawable drawable = context.getResources().getDrawable(res);
        drawable.mutate();
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /**
     * Tints the given drawable in place and returns that same object, so a caller that shares it
     * will see the tint too. A null drawable returns null.
     */
    public static Drawable getColorFilterDrawable(Context context, Drawable drawable, int color) {
        if (drawable == null)
            return null;
        drawable.mutate();
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /**
     * Checked and enabled shows checkedDrawable, unchecked and enabled shows uncheckedDrawable,
     * and any disabled view shows disabledDrawable. The drawables are registered as given, with no
     * null fallback.
     */
    public static StateListDrawable getCheckStateListDrawable(Context context, Drawable uncheckedDrawable,
                                                              Drawable checkedDrawable, Drawable disabledDrawable) {
        Drawable unEnableDrawable = disabledDrawable;
        Drawable unCheckdDrawable = uncheckedDrawable;
        StateListDrawable rtnDrawable = new StateListDrawable();

        rtnDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled},
                checkedDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_enabled},
                unCheckdDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_enabled}, unEnableDrawable);
        return rtnDrawable;
    }

    /**
     * A resource id of 0 or less means none. A missing unchecked drawable becomes a transparent
     * ColorDrawable, and a missing checked or disabled drawable reuses the unchecked instance. For
     * example, ids (x, 0, 0) show x in every state.
     */
    public static StateListDrawable getCheckStateListDrawable(Context context, int uncheckResId,
                                                              int checkResId, int disabledResId) {
        Drawable unEnableDrawable;
        Drawable unCheckdDrawable;
        Drawable checkdDrawable;
        StateListDrawable rtnDrawable = new StateListDrawable();

        if (uncheckResId > 0)
            unCheckdDrawable = context.getResources().getDrawable(uncheckResId);
        else
            unCheckdDrawable = new ColorDrawable(Color.TRANSPARENT);

        if (checkResId > 0)
            checkdDrawable = context.getResources().getDrawable(checkResId);
        else
            checkdDrawable = unCheckdDrawable;

        if (disabledResId > 0)
            unEnableDrawable = context.getResources().getDrawable(disabledResId);
        else
            unEnableDrawable = unCheckdDrawable;

        // Entries are tried in order, so the checked+enabled entry must come before the
        // unchecked+enabled one.
        rtnDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled},
                checkdDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_enabled},
                unCheckdDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_enabled}, unEnableDrawable);
        return rtnDrawable;
    }

    public static ColorStateList getCheckColorStateList(int normalColor, int activeColor,
                                                        int disabledColor) {

        ColorStateList textColorStateList = null;

        // Each spec lines up by index with the colors array below: checked+enabled gets
        // activeColor, unchecked+enabled gets normalColor and disabled gets disabledColor.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked, android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_checked, android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled}
        };

        int[] colors = new int[]{
                activeColor,
                normalColor,
                disabledColor
        };

        // A color lookup for any state that matches no spec falls back to the list's default
        // color.
        textColorStateList = new ColorStateList(states, colors);

        return textColorStateList;
    }

    /**
     * Uses the same three-entry layout as the checkbox version, keyed on state_selected instead of
     * state_checked. The given drawables are registered with no null fallback.
     */
    public static StateListDrawable getSelectStateListDrawable(Context context, Drawable normalDrawable,
                                                               Drawable pressedDrawable, Drawable disableDrawable) {
        Drawable unEnableDrawable = disableDrawable;
        Drawable unPressedDrawable = normalDrawable;
        Drawable pressdDrawable = pressedDrawable;
        StateListDrawable rtnDrawable = new StateListDrawable();

        rtnDrawable.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_enabled},
                pressdDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_selected, android.R.attr.state_enabled},
                unPressedDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_enabled}, unEnableDrawable);
        return rtnDrawable;
    }

    /**
     * Uses the same fallback rules as the resource-id checkbox builder: 0 or less gives
     * transparent for the normal drawable, and the pressed and disabled drawables reuse the normal
     * instance when absent.
     */
    public static StateListDrawable getSelectStateListDrawable(Context context, int normalResId,
                                                               int pressedResId, int disableResId) {
        Drawable unEnableDrawable;
        Drawable unPressedDrawable;
        Drawable pressdDrawable;
        StateListDrawable rtnDrawable = new StateListDrawable();

        if (normalResId > 0)
            unPressedDrawable = context.getResources().getDrawable(normalResId);
        else
            unPressedDrawable = new ColorDrawable(Color.TRANSPARENT);

        if (pressedResId > 0)
            pressdDrawable = context.getResources().getDrawable(pressedResId);
        else
            pressdDrawable = unPressedDrawable;

        if (disableResId > 0)
            unEnableDrawable = context.getResources().getDrawable(disableResId);
        else
            unEnableDrawable = unPressedDrawable;

        rtnDrawable.addState(new int[]{android.R.attr.state_selected, android.R.attr.state_enabled},
                pressdDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_selected, android.R.attr.state_enabled},
                unPressedDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_enabled}, unEnableDrawable);
        return rtnDrawable;
    }

    public static ColorStateList getSelectColorStateList(int normalColor, int activeColor,
                                                         int disabledColor) {

        ColorStateList textColorStateList = null;

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected, android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_selected, android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled}
        };

        int[] colors = new int[]{
                activeColor,
                normalColor,
                disabledColor
        };

        textColorStateList = new ColorStateList(states, colors);

        return textColorStateList;
    }

    /**
     * Enabled views that are focused or pressed show pressedDrawable, other enabled views show
     * normalDrawable, and disabled views show disableDrawable. Tracing first-match order:
     * enabled+focused matches the first entry, enabled+pressed but not focused matches the second,
     * and enabled with neither matches the third.
     */
    public static StateListDrawable getPressStateListDrawable(Context context, Drawable normalDrawable,
                                                              Drawable pressedDrawable, Drawable disableDrawable) {
        Drawable unEnableDrawable = disableDrawable;
        Drawable unPressedDrawable = normalDrawable;
        Drawable pressdDrawable = pressedDrawable;

        StateListDrawable rtnDrawable = new StateListDrawable();

        rtnDrawable.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_enabled},
                pressdDrawable);
        rtnDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                pressdDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_pressed, android.R.attr.state_enabled},
                unPressedDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_focused, android.R.attr.state_enabled},
                unPressedDrawable);
        // Every earlier entry requires state_enabled, so a disabled view always falls through to
        // this last entry, even while pressed or focused.
        rtnDrawable.addState(new int[]{-android.R.attr.state_enabled}, unEnableDrawable);
        return rtnDrawable;
    }

    /**
     * Resource-id form of the press builder above, with the usual fallbacks: the normal drawable
     * becomes transparent when its id is 0 or less, and the pressed and disabled drawables reuse
     * it.
     */
    public static StateListDrawable getPressStateListDrawable(Context context, int normalResId,
                                                              int pressedResId, int disableResId) {

        Drawable unEnableDrawable;
        Drawable unPressedDrawable;
        Drawable pressdDrawable;

        StateListDrawable rtnDrawable = new StateListDrawable();

        if (normalResId > 0)
            unPressedDrawable = context.getResources().getDrawable(normalResId);
        else
            unPressedDrawable = new ColorDrawable(Color.TRANSPARENT);

        if (pressedResId > 0)
            pressdDrawable = context.getResources().getDrawable(pressedResId);
        else
            pressdDrawable = unPressedDrawable;

        if (disableResId > 0)
            unEnableDrawable = context.getResources().getDrawable(disableResId);
        else
            unEnableDrawable = unPressedDrawable;

        rtnDrawable.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_enabled},
                pressdDrawable);
        rtnDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                pressdDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_pressed, android.R.attr.state_enabled},
                unPressedDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_focused, android.R.attr.state_enabled},
                unPressedDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_enabled}, unEnableDrawable);
        return rtnDrawable;
    }

    /**
     * Loads drawables with the same id fallbacks as the other builders. Here pressedResId supplies
     * the focused drawable, not a pressed one.
     */
    public static StateListDrawable getFocusStateListDrawable(Context context, int normalResId,
                                                              int pressedResId, int disableResId) {

        Drawable unEnableDrawable;
        Drawable unPressedDrawable;
        Drawable pressdDrawable;

        StateListDrawable rtnDrawable = new StateListDrawable();

        if (normalResId > 0)
            unPressedDrawable = context.getResources().getDrawable(normalResId);
        else
            unPressedDrawable = new ColorDrawable(Color.TRANSPARENT);

        if (pressedResId > 0)
            pressdDrawable = context.getResources().getDrawable(pressedResId);
        else
            pressdDrawable = unPressedDrawable;

        if (disableResId > 0)
            unEnableDrawable = context.getResources().getDrawable(disableResId);
        else
            unEnableDrawable = unPressedDrawable;

        // Active only when both the view and its window have focus; any other enabled state gets
        // the normal drawable.
        rtnDrawable.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_window_focused,
                        android.R.attr.state_enabled},
                pressdDrawable);
        rtnDrawable.addState(new int[]{android.R.attr.state_enabled},
                unPressedDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_enabled}, unEnableDrawable);
        return rtnDrawable;
    }

    /**
     * Five specs line up with five colors by index. Focused or pressed enabled views get
     * activeColor, other enabled views get normalColor, and disabled views get disabledColor. For
     * example, a pressed but unfocused button fails the first spec and matches the second, so it
     * gets activeColor.
     */
    public static ColorStateList getColorStateList(int normalColor, int activeColor,
                                                   int disabledColor) {

        ColorStateList textColorStateList = null;

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_focused, android.R.attr.state_enabled},
                new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_focused, android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_pressed, android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled}
        };

        int[] colors = new int[]{
                activeColor, activeColor, normalColor, normalColor,
                disabledColor
        };

        textColorStateList = new ColorStateList(states, colors);

        return textColorStateList;
    }

    /**
     * Plain-color form of the press layout: each color becomes its own ColorDrawable, so the
     * selector fills the whole bounds with no rounding.
     */
    public static StateListDrawable getColorStateListDrawable(int normalColor, int activeColor,
                                                              int disabledColor) {
        Drawable normalDrawable;
        Drawable unEnableDrawable;
        Drawable pressdDrawable;
        StateListDrawable rtnDrawable = new StateListDrawable();

        normalDrawable = new ColorDrawable(normalColor);
        pressdDrawable = new ColorDrawable(activeColor);
        unEnableDrawable = new ColorDrawable(disabledColor);

        rtnDrawable.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_enabled},
                pressdDrawable);
        rtnDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                pressdDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_pressed, android.R.attr.state_enabled},
                normalDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_focused, android.R.attr.state_enabled},
                normalDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_enabled}, unEnableDrawable);
        return rtnDrawable;
    }

    /**
     * Same state layout as the plain-color version, but each state draws a rounded rectangle from
     * getRoundDrawable with the same corner radius.
     */
    public static StateListDrawable getColorStateListDrawable(int normalColor, int activeColor,
                                                              int disabledColor, float radius) {
        Drawable normalDrawable;
        Drawable unEnableDrawable;
        Drawable pressdDrawable;
        StateListDrawable rtnDrawable = new StateListDrawable();

        normalDrawable = getRoundDrawable(normalColor, radius);
        pressdDrawable = getRoundDrawable(activeColor, radius);
        unEnableDrawable = getRoundDrawable(disabledColor, radius);

        rtnDrawable.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_enabled},
                pressdDrawable);
        rtnDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                pressdDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_pressed, android.R.attr.state_enabled},
                normalDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_focused, android.R.attr.state_enabled},
                normalDrawable);
        rtnDrawable.addState(new int[]{-android.R.attr.state_enabled}, unEnableDrawable);
        return rtnDrawable;
    }

    /**
     * Fills a rectangle with rounded corners in one color. The radius is raised to at least 1 and
     * then truncated to whole pixels, for example 0.4 becomes 1 and 5.7 becomes 5.
     */
    public static Drawable getRoundDrawable(int color, float r) {
        float radius = (float) (int) Math.max(1F, r);
        Drawable drawable = null;
        // RoundRectShape reads eight outer radii, an x and a y for each of the four corners, so
        // equal values give circular corners on every side.
        float rx[] = {
                radius,
                radius,
                radius,
                radius,
                radius,
                radius,
                radius,
                radius,
        };
        // With a null inset and null inner radii the shape is solid, not a ring.
        ShapeDrawable sd = new ShapeDrawable(new RoundRectShape(rx, null, null));
        sd.getPaint().setColor(color);
        drawable = sd;
        return drawable;
    }

    public static Drawable getRoundBorderDrawable(int color, int borderColor, int strokeWidth,
                                                  float r) {
        // Uses one radius for all four corners.
        return getRoundBorderDrawable(color, borderColor, strokeWidth, r, r, r, r);
    }

    /**
     * Corner radii are raised to at least 1 but, unlike getRoundDrawable, keep their fractions.
     * The border width is raised to at least 1, so 0 still draws a 1 px border.
     */
    public static Drawable getRoundBorderDrawable(int color, int borderColor, int borderWidth,
        float topLeft, float topRight, float bottomRight, float bottomLeft) {

        topLeft = Math.max(1, topLeft);
        topRight = Math.max(1, topRight);
        bottomLeft = Math.max(1, bottomLeft);
        bottomRight = Math.max(1, bottomRight);

        int strokeWidth = (int) Math.max(1F, borderWidth);

        Drawable drawable = null;
        // Pairs are ordered top-left, top-right, bottom-right, bottom-left, each as x then y,
        // which is the order RoundRectShape expects.
        float rx[] = {
                topLeft,
                topLeft,

                topRight,
                topRight,

                bottomRight,
                bottomRight,

                bottomLeft,
                bottomLeft,
        };
        ShapeDrawable sd = new ShapeDrawable(new RoundRectShape(rx, null, null));
        sd.getPaint().setColor(color);

        // A second shape with the same radii, painted as a stroke, so the border follows the same
        // corners as the fill.
        ShapeDrawable border = new ShapeDrawable(new RoundRectShape(rx, null, null));
        border.getPaint().setColor(borderColor);
        border.getPaint().setStyle(Paint.Style.STROKE);
        border.getPaint().setStrokeWidth(strokeWidth);

        // LayerDrawable draws in array order, so the border is painted over the fill.
        drawable = new LayerDrawable(new Drawable[]{sd, border});

        return drawable;
    }

    public static String convertCurrencyNumber(int value) {
        // Groups digits in threes with no decimals: 1234567 gives "1,234,567" and -1500 gives
        // "-1,500". The grouping symbol comes from the default locale.
        DecimalFormat df = new DecimalFormat("#,###");
        return df.format(value);
    }

    public static int dpToPixel(Context context, int dip) {
        if (context == null)
            return 0;

        // Pixels are dip * densityDpi / 160, truncated toward zero. For example, 48 dp at 420 dpi
        // gives 48 * 2.625 = 126 px. A null context gives 0.
        return (int) (dip * ((float) context.getResources().getDisplayMetrics().densityDpi / 160F));
    }

    public static int pixelToDp(Context context, int px) {
        if (context == null)
            return 0;

        // Inverse of dpToPixel, also truncated: 100 px at 480 dpi gives 33 dp, not 33.3. A null
        // context gives 0.
        return (int) (px / ((float) context.getResources().getDisplayMetrics().densityDpi / 160F));
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        // Looks up the framework's status_bar_height dimension by name. getIdentifier returns 0
        // when it is absent, and this method then returns 0.
        int resourceId =
                resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);

        }
        return result;
    }

    public static int getItemSize(Context context) {
        int size;
        size = 150;
        // Converts a fixed 150 dp with the dpToPixel formula, for example 300 px at 320 dpi.
        return (int) (size * ((float) context.getResources().getDisplayMetrics().densityDpi / 160F));
    }

    public static int getResourceId(Context context, String name, String type, String packageName) {
        int id = -1;

        try {
            Resources res = context.getResources();
            // getIdentifier returns 0 for an unknown name, so -1 comes back only when an exception
            // is thrown.
            id = res.getIdentifier(name, type, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public static Drawable getRotateDrawable(final Context context, final int resId, final float angle) {
        // The resource is decoded once, and the bitmap is shared by every draw of the returned
        // drawable.
        final Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);

        return new BitmapDrawable(context.getResources(), bmp) {
            @Override
            public void draw(final Canvas canvas) {
                // Saving and restoring the canvas keeps the rotation from affecting whatever the
                // canvas draws after this drawable.
                canvas.save();
                // The pivot is half the bitmap's pixel size, using integer division, so a 101x60
                // bitmap rotates about (50, 30).
                canvas.rotate(angle, bmp.getWidth() / 2, bmp.getHeight() / 2);
                super.draw(canvas);
                canvas.restore();
            }
        };
    }

    public static Drawable getRotateDrawable(final Context context, final Bitmap bmp, final float angle) {
        // Same rotation as the resource overload, applied to a bitmap the caller supplies and
        // keeps ownership of.
        return new BitmapDrawable(context.getResources(), bmp) {
            @Override
            public void draw(final Canvas canvas) {
                canvas.save();
                canvas.rotate(angle, bmp.getWidth() / 2, bmp.getHeight() / 2);
                super.draw(canvas);
                canvas.restore();
            }
        };
    }

    /**
     * Draws the bitmap inside a round mask of the given color on a new ARGB_8888 bitmap of the
     * same size, then strokes a circle over it. Any exception or OutOfMemoryError, including one
     * from a null bitmap, is printed and null is returned.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int color, int strokeWidth) {
        try {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            // The corner radius is half the width, truncated by integer division. For a square
            // bitmap the rounded rectangle becomes a full circle, but for a wider bitmap it
            // becomes a pill shape.
            final float roundPx = bitmap.getWidth() / 2;

            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);

            // Clears the new bitmap to fully transparent, so only the shape drawn next has alpha
            // to mask against.
            canvas.drawARGB(0, 0, 0, 0);

            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            // From here on the paint uses SRC_IN, so each draw keeps only the pixels where the
            // shape already exists.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawCircle(0, 0, bitmap.getWidth(), paint);
            // Copies the bitmap one-to-one into the output, and SRC_IN keeps only the part inside
            // the rounded shape.
            canvas.drawBitmap(bitmap, rect, rect, paint);

            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            // The paint still carries SRC_IN, so this ring is visible only where it overlaps
            // pixels already inside the shape.
            canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                    bitmap.getWidth() / 2, paint);

            return output;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * A listener that fades an image in over 500 ms the first time each URI finishes loading, and
     * shows later loads of that URI without animation. The URI list is static and synchronized, so
     * it is shared by every instance and every thread. The view must be an ImageView.
     */
    public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Comparison is by the exact URI string, so the same image under a different URI
                // fades in again.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    public static DisplayImageOptions getImageOption() {
        // Keeps images in the memory cache only. RGB_565 stores 2 bytes per pixel with no alpha,
        // and IN_SAMPLE_INT downsamples by a whole-number factor. Because the view is not reset,
        // it keeps showing its old image until the new one arrives.
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    public static DisplayImageOptions getImageOption(int imgId) {
        // Same settings as getImageOption(), and also shows imgId when the URI is empty or the
        // load fails.
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(imgId)
                .showImageOnFail(imgId)
                .resetViewBeforeLoading(false)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
    }

    public static void loadImage(String url, final ImageView imageView, int imgId) {
        // Skip reloading when this view already shows the same url; a load of another url clears
        // the tag, so asking for the shown url again while that load is pending loads it again.
        if (imageView.getTag() == null || !imageView.getTag().toString().equals(url)) {
            // The tag is cleared before the new load starts, so until it succeeds the view is not
            // treated as showing any URL.
            imageView.setTag(null);
            ImageLoader.getInstance().displayImage(url, imageView, getImageOption(imgId), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        // The tag records the URI only when a bitmap actually loaded. After a
                        // failure or an empty URI it stays null, so the next call with the same
                        // URL tries again.
                        view.setTag(imageUri);
                    }
                }
            });
        }
    }
}
