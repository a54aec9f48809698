/*
 * Drives the disappearing animation of one chat message row. setData resets the cached state and,
 * unless the message is already removed, starts a Timer whose task posts updateState to the view's
 * Handler every 50 ms. Each tick recomputes the message's remove state from the current time:
 * state 1 refreshes the countdown in the info view, state 2 fades the content while a decoration
 * image slides across it and an eraser overlay covers the wiped part, and state 3 hides everything
 * and stops the timer. Ticks continue until state 3 or a call to stop().
 */
package io.ralvirel.ghosttalk.ui.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.ControlUtil;
import io.ralvirel.ghosttalk.data.MessageData;
import io.ralvirel.ghosttalk.data.UserData;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ChatItemView extends CommonItemView {
	private ImageView imgDeco;
	private ImageView imgEraser;

	/**
	 * Last remove state that setState was applied for, so visibility and alpha are reset only on a
	 * transition; setData sets it to 0 so the first tick always applies a state.
	 */
	private int state;
	/**
	 * Null means no timer is running; startTimer checks it so a rebind never starts a second
	 * timer.
	 */
	private Timer timer = null;
	/**
	 * Zero means no eraser drawable chosen yet; the drawable is picked and loaded into imgDeco
	 * only once for the lifetime of this view.
	 */
	private int eraserResId = 0;

	/**
	 * TimerTask runs on the Timer's own thread, so the tick only posts this runnable and the view
	 * work happens on the thread the Handler belongs to.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			updateState();
		}
	};

	public ChatItemView(Context context) {
		super(context);
	}
	public ChatItemView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	public ChatItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(int type, CommonChatAdapter.MessageListener listener) {
		super.init(type, false, listener);

		imgDeco = findViewById(R.id.img_deco);
		imgEraser = findViewById(R.id.img_eraser);
	}

	public void setData(int type, MessageData messageData, UserData userData) {
		super.setData(type, messageData, userData);

		state = 0;
		// A message already in state 3 has just been hidden by updateState, and no timer is
		// started for it.
		if (updateState() == false) return;

		startTimer();
	}

	// remove states: 1 = counting down, 2 = erasing, 3 = removed
	private boolean updateState() {
		long cur = (new Date()).getTime();

		// Must run first: the removeState, animationTime and removeTime values read below come
		// from this update.
		messageData.updateDeleteState(cur);
		viewInfo.setVisibility(messageData.isDelivered() ? VISIBLE : GONE);

		// Removed messages are drawn at alpha 0 with a zero timer, and the false return tells
		// setData not to start the timer.
		if (messageData.removeState == 3) {
			imgDeco.setVisibility(GONE);
			updateMessageView(0.0f);
			viewInfo.setTimer(0.0f);
			stop();
			return false;
		} else if (state != messageData.removeState) {
			setState(cur);
			state = messageData.removeState;
		}

		if (messageData.removeState == 1) {
			viewInfo.updateTimer(cur);
		} else if (messageData.removeState == 2) {
			updateRemove(cur);
		}
		return true;
	}

	private void setState(long cur) {
		if (messageData.removeState == 1) {
			imgDeco.setVisibility(GONE);
			imgEraser.setVisibility(GONE);
			viewContent.setAlpha(1.0f);
			updateMessageView(1.0f);

		} else if (messageData.removeState == 2) {
			imgDeco.setVisibility(VISIBLE);
			imgEraser.setVisibility(VISIBLE);
			viewContent.setAlpha(1.0f);

			// Drawable choice by type: text sent by me takes eraser_05_r, text reply eraser_05_l,
			// then any other even type eraser_09_l and odd type eraser_09_r; for example
			// TYPE_PHOTO_ME (7) is odd and gets eraser_09_r.
			if (eraserResId == 0) {
				if (type == CommonChatAdapter.TYPE_MESSAGE_ME) {
					eraserResId = R.drawable.eraser_05_r;
				} else if (type == CommonChatAdapter.TYPE_MESSAGE_REPLY) {
					eraserResId = R.drawable.eraser_05_l;
				} else if ((type % 2) == 0) {
					eraserResId = R.drawable.eraser_09_l;
				} else if ((type % 2) == 1) {
					eraserResId = R.drawable.eraser_09_r;
				}

				int size = ControlUtil.dpToPixel(getContext(), 48);
				Glide.with(this).load((Integer)eraserResId).into(imgDeco);
			}
		} else {
			// Any state other than 1 or 2 reaching here (for example 0) shows the content fully
			// erased.
			imgDeco.setVisibility(GONE);
			imgEraser.setVisibility(GONE);
			updateMessageView(0.0f);
		}
	}

	public void stop() {
		stopTimer();
	}

	private void startTimer() {
		if (timer != null) return;

		timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				handler.post(runnable);
			}
		};
		// First run is immediate (delay 0), then every 50 ms.
		timer.schedule(task, 0, 50);
	}
	private void stopTimer(){
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Alpha is 1 before animationTime, falls linearly to 0 at removeTime, and is 0 afterwards.
	 * Example: animationTime 1000, removeTime 3000, cur 2500 gives (3000-2500)/(3000-1000) = 0.25.
	 * A zero-length window yields 0 instead of dividing by zero, and the result is clamped to
	 * 0..1.
	 */
	private void updateRemove(long cur) {
		float alpha = 0;
		if (cur < messageData.animationTime) {
			alpha = 1.0f;
		} else if (messageData.removeTime >= cur) {
			alpha = (messageData.removeTime - messageData.animationTime) > 0 ?
				(float)(messageData.removeTime - cur) / (messageData.removeTime - messageData.animationTime) : 0;
		}
		alpha = Math.min(1.0f, Math.max(alpha, 0.0f));

		viewContent.updateMessageView(alpha);
		setDecoPos(alpha);
	}

	private void updateMessageView(float alpha) {
		viewContent.updateMessageView(alpha);
		setDecoPos(alpha);
	}

	/**
	 * For text content the decoration travels a screen width scaled by 1-alpha: with screen width
	 * 1080 and alpha 0.25, diff is 810. Even types start at the content's right edge and move
	 * left; odd types start one image width left of the message and move right. The distance it
	 * has covered, over the padded content width, sets the eraser coverage.
	 */
	private void setDecoPos(float alpha) {
		if (viewContent instanceof ChatItemContentView.ChatItemTextView) {
			float sw = ControlUtil.getScreenWidth(getContext());
			float diff = sw - sw * alpha;
			float len = imgDeco.getWidth();
			// Width is 0 before the image is laid out, so 48 dp stands in for it.
			if (len == 0) {
				len = ControlUtil.dpToPixel(getContext(), 48);
			}

			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)imgDeco.getLayoutParams();
			lp.topMargin = viewLayout.getBottom() - ControlUtil.dpToPixel(getContext(), 48);
			float distance = 0;
			if ((type % 2) == 0) {
				lp.leftMargin = (int)(viewMessage.getLeft() + viewContent.getRight() - diff);
				distance = (viewMessage.getLeft() + viewContent.getRight() - lp.leftMargin) - len * 0.5f;
			} else {
				lp.leftMargin = (int)(viewMessage.getX() + diff - len);
				distance = lp.leftMargin - viewMessage.getX() + len * 0.7f;
			}
			imgDeco.setLayoutParams(lp);

			float eraserAlpha = 1.0f - distance / (viewContent.getContentWidth() + viewContent.getPaddingLeft() + viewContent.getPaddingRight());
			eraserAlpha = Math.min(1.0f, Math.max(eraserAlpha, 0.0f));
			setEraser(eraserAlpha);
		} else {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)imgDeco.getLayoutParams();
			lp.topMargin = viewLayout.getBottom() - ControlUtil.dpToPixel(getContext(), 48);
			if ((type % 2) == 0) {
				lp.leftMargin = viewMessage.getLeft() + viewContent.getRight();
			} else {
				lp.leftMargin = (int)(viewMessage.getX() - imgDeco.getWidth());
			}
			imgDeco.setLayoutParams(lp);

			imgEraser.setVisibility(GONE);
		}
	}
	/**
	 * At alpha 0 or below the content itself is made invisible. Otherwise the eraser spans the
	 * erased part, len*(1-alpha): with len 400 and alpha 0.75 it is 100 px wide, and for even
	 * types it is shifted to leftMargin 300 so it covers the right end; odd types keep the
	 * existing margin and cover from the left.
	 */
	private void setEraser(float alpha) {
		if (alpha <= 0) {
			viewContent.setAlpha(0.0f);
			imgEraser.setVisibility(GONE);
			return;
		}

		float len = viewContent.getContentWidth() + viewContent.getPaddingLeft() + viewContent.getPaddingRight();
		float diff = alpha * len;

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)imgEraser.getLayoutParams();
		lp.height = viewContent.getHeight();
		lp.width = (int)(len - diff);
		if (type % 2 == 0) {
			lp.leftMargin = (int)diff;
		}
		imgEraser.setLayoutParams(lp);
	}
}
