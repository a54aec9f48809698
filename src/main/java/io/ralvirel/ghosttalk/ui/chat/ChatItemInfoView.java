/*
 * Shows a chat message's metadata: the send time and, in non-public chats, an unread count with a
 * read icon and a countdown timer. init looks up the child views, using a different set for public
 * and non-public chats. setData fills in the time and unread state. updateTimer turns the current
 * time into the fraction of lifetime that remains. init and setData must run before updateTimer,
 * which reads the bound message's times.
 */
package io.ralvirel.ghosttalk.ui.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.DateUtil;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.common.widget.CommonImageButton;
import io.ralvirel.ghosttalk.data.MessageData;

public class ChatItemInfoView extends LinearLayout {

    protected int type = 0;
    protected boolean isPublic = false;
    protected MessageData messageData;    

	protected CommonImageButton btnDelete;
	protected TextView tvTime;
    protected ChatTimerView viewTimer;
	protected TextView tvUnread;
	protected ImageView imgUnread;

	/**
	 * Must run once the child views exist. In public chats the delete button is hidden, and the
	 * timer and unread views are never looked up, so they stay null.
	 */
	public void init(int type, boolean isPublic) {
        this.type = type;
        this.isPublic = isPublic;

		tvTime = findViewById(R.id.tv_time);
        if (isPublic) {
            btnDelete = findViewById(R.id.btn_delete);
            btnDelete.setVisibility(GONE);
        } else {
            viewTimer = findViewById(R.id.view_timer);
            tvUnread = findViewById(R.id.tv_unread);
            imgUnread = findViewById(R.id.img_unread);
		}
	}

    public void setData(int type, MessageData messageData) {
        this.messageData = messageData;
		// For an undelivered message the time text is left as it was.
		if (messageData.isDelivered()) {
			tvTime.setText(DateUtil.getDateTimeFormat(getResources().getString(R.string.format_time_m), messageData.meta.date));
		}
        if (!isPublic) {
            // A count of zero shows the read icon and hides the number. Any other count is
            // formatted and shown.
            if (messageData.meta.unreadCount == 0)    {
                imgUnread.setImageResource(R.drawable.img_read_on);
                tvUnread.setText("");
                tvUnread.setVisibility(GONE);
            }
            else  {
                imgUnread.setImageResource(R.drawable.img_read_off);
                tvUnread.setText(StringUtil.moneyFormat(messageData.meta.unreadCount));
                tvUnread.setVisibility(VISIBLE);
            }
        }
    }

    public void setTimer(float progress) {
        if (!isPublic)
            viewTimer.setProgress(type, progress);
    }

    public void updateTimer(long timeMilli) {
        float progress = 1f;
        if (!isPublic) {
            // Progress is remaining lifetime over total lifetime. Example: start 1000, end 6000
            // and now 3500 give 2500/5000 = 0.5. At or after the end time, or when the total is
            // not positive, progress stays 1. The clamp also holds times before the start at 1.
            if (timeMilli < messageData.animationTime) {
                long currentLifetime = messageData.animationTime - timeMilli;
                long totalLifetime = messageData.animationTime - messageData.startTime;
                if (totalLifetime > 0) {
                    progress = (float)currentLifetime / totalLifetime;
                }
            }
            setTimer(Math.min(1f, Math.max(progress, 0f)));
        }
    }

    public ChatItemInfoView(Context context) {
        super(context);
    }

    public ChatItemInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatItemInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
