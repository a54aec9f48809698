/*
 * Draws a flat horizontal progress bar: a grey rectangle over the whole view, then a blue fill
 * whose width is progress times the view width. setProgress stores the row type and fraction and
 * invalidates, so the next onDraw repaints.
 */
package io.ralvirel.ghosttalk.ui.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class ChatTimerView extends View {
	private int type = 0;
	/**
	 * Used directly as a fraction of the width and not clamped; with width 200 and progress 0.3
	 * the fill is 60 px, spanning 140..200 for an odd type.
	 */
	private float progress;

	public ChatTimerView(Context context) {
		super(context);
	}
	public ChatTimerView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	public ChatTimerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setProgress(int type, float p) {
		this.type = type;
		progress = p;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		RectF rectBack = new RectF(0, 0, getWidth(), getHeight());
		RectF rectProgress;
		// Reply rows (even types) fill from the left; all other types fill from the right edge,
		// mirroring bubble alignment.
		if (type % 2 == 0) {
			rectProgress = new RectF(0, 0, rectBack.width() * progress, getHeight());
		} else {
			rectProgress = new RectF(rectBack.width() - rectBack.width() * progress, 0, rectBack.width(), getHeight());
		}

		Paint paint = new Paint();

		paint.setColor(0xffDADADA);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rectBack, paint);

		paint.setColor(0xffB0CFEA);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(rectProgress, paint);
	}
}
