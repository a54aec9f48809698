/*
 * Base view for one chat message row. init finds the child views of the inflated layout, picks a
 * content view class from the message type, adds it to the view_content container and wires the
 * profile click. setData then updates the profile picture and name, stores the type and message,
 * and passes them to the content and info views. init must run before setData, since setData uses
 * the views init looks up.
 */
package io.ralvirel.ghosttalk.ui.chat;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.data.MessageData;
import io.ralvirel.ghosttalk.data.UserData;

public class CommonItemView extends FrameLayout {
	protected View viewLayout;
	protected ImageView imgProfile;
	protected TextView tvName;
	protected View viewMessage;
	protected ChatItemInfoView viewInfo;
	protected ChatItemContentView viewContent;

	protected int type = 0;

	protected MessageData messageData;
	protected UserData userData;

	private CommonChatAdapter.MessageListener listener;

	/**
	 * Bound to the thread that creates the view; ChatItemView posts its timer ticks through it.
	 */
	protected Handler handler = new Handler();

	public CommonItemView(Context context) {
		super(context);
	}
	public CommonItemView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	public CommonItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(int type, boolean removable, CommonChatAdapter.MessageListener listener) {
		this.listener = listener;

		viewLayout		= findViewById(R.id.view_layout);
		imgProfile		= findViewById(R.id.img_profile);
		viewMessage		= findViewById(R.id.view_message);

		viewInfo		= findViewById(R.id.view_info);
		viewInfo.init(type, removable);

		// Photo content is the fallback for every other type, including the photo types.
		if (type == CommonChatAdapter.TYPE_MESSAGE_ME || type == CommonChatAdapter.TYPE_MESSAGE_REPLY) {
			viewContent = new ChatItemContentView.ChatItemTextView(getContext());
		} else if (type == CommonChatAdapter.TYPE_ICON_ME || type == CommonChatAdapter.TYPE_ICON_REPLY) {
			viewContent = new ChatItemContentView.ChatItemIconView(getContext());
		} else if (type == CommonChatAdapter.TYPE_VIDEO_ME || type == CommonChatAdapter.TYPE_VIDEO_REPLY) {
			viewContent = new ChatItemContentView.ChatItemVideoView(getContext());
		} else if (type == CommonChatAdapter.TYPE_EMOTICON_ME || type == CommonChatAdapter.TYPE_EMOTICON_REPLY) {
			viewContent = new ChatItemContentView.ChatItemEmoticonView(getContext());
		} else if (type == CommonChatAdapter.TYPE_FILE_ME || type == CommonChatAdapter.TYPE_FILE_REPLY) {
			viewContent = new ChatItemContentView.ChatItemFileView(getContext());
		} else {
			viewContent = new ChatItemContentView.ChatItemPhotoView(getContext());
		}
		if (viewContent != null) {
			RelativeLayout.LayoutParams lpContent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			viewContent.setLayoutParams(lpContent);

			ViewGroup viewContainer = findViewById(R.id.view_content);
			viewContainer.addView(viewContent);

			// Initialised after being attached to its container.
			viewContent.init(type, removable, listener);
		}
		tvName = findViewById(R.id.tv_name);

		// A layout may lack a profile image. The click reads the listener and userData when it
		// happens, so it reports the user from the latest setData, possibly null.
		if (imgProfile != null) {
			imgProfile.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (CommonItemView.this.listener != null) {
						CommonItemView.this.listener.onProfileClick(CommonItemView.this.userData);
					}
				}
			});
		}
		// FrameLayout skips its own onDraw by default; this turns drawing back on.
		setWillNotDraw(false);
	}

	public void setData(int type, MessageData messageData, UserData userData) {
		// The picture is loaded (circle-cropped, with a 0.2 thumbnail first) and the name set only
		// when the user's uid differs from the previous one and the user is not the current user;
		// in those other cases the shown picture and name stay as they are.
		if (userData != null && (this.userData == null || !this.userData.uid.equals(userData.uid)) && !userData.isMe()) {
			((View)imgProfile.getParent()).setTag(userData);
			Glide.with(getContext())
					.load(userData.getPictureURL())
					.apply(RequestOptions.circleCropTransform())
					.thumbnail(0.2f)
					.into(imgProfile);

			tvName.setText(userData.getDisplayName());
		} else if (userData == null && imgProfile != null) {
			Glide.with(getContext()).clear(imgProfile);
			tvName.setText("");
		}
		this.userData = userData;

		// Stored before delegating, because subclasses read type and messageData right after
		// super.setData returns.
		this.type = type;
		this.messageData = messageData;
		viewContent.setData(type, messageData);
		viewInfo.setData(type, messageData);
	}
}
