/*
 * Renders the body of one chat message as a view, with one nested subclass for each content kind:
 * emoticon, icon, photo, video, text and file. Callers first call init with the item type, a
 * public flag and a click listener. init inflates the subclass layout and looks up its child
 * views. Callers then call setData for each message bound. setData rebinds the content only when
 * the message uid changes, but it always stores the latest type and message. updateMessageView
 * passes a progress value to setAlpha, which each subclass applies only to its content children.
 * getContentWidth reports the laid-out width of those children.
 */
package io.ralvirel.ghosttalk.ui.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.CommonUtil;
import io.ralvirel.ghosttalk.common.util.ControlUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.data.MessageData;

/**
 * Base class for every content kind. init and setData fill these shared fields for the subclasses.
 */
abstract public class ChatItemContentView extends RelativeLayout {

    protected int type = 0;
    protected boolean isPublic = false;
    protected MessageData messageData;    
    /**
     * Receives clicks on the content. When it is null, clicks do nothing.
     */
    protected CommonChatAdapter.MessageListener listener;

    /**
     * Shows a sticker image from a URL in a fixed 128 dp square and passes clicks to the listener.
     */
    public static class ChatItemEmoticonView extends ChatItemContentView {

        public ImageView imgMessage;

        public ChatItemEmoticonView(Context context) {
            super(context);
        }

        public ChatItemEmoticonView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public ChatItemEmoticonView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public void init(int type, boolean isPublic, CommonChatAdapter.MessageListener listener) {
            super.init(type, isPublic, listener);

            final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            // The layout is inflated detached and then attached with addView, so the layout params
            // on its XML root are not used.
            View viewContainer = layoutInflater.inflate(R.layout.chat_item_content_emoticon, null);
            addView(viewContainer);
            // In public chats the container background becomes transparent, so only the sticker
            // itself shows.
            if (isPublic)
                viewContainer.setBackgroundColor(Color.TRANSPARENT);
            imgMessage = findViewById(R.id.img_message);
            imgMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					// The message passed is whichever one setData bound last, or null if none has
					// been bound yet.
					if (ChatItemEmoticonView.this.listener != null) {
						ChatItemEmoticonView.this.listener.onMessageClick(messageData);
					}
                }
            });
        }
        @Override
        public void setData(int type, MessageData messageData) {
            // Only a new message (none bound yet, or a different uid) resizes and reloads the
            // image. Rebinding the same uid keeps the loaded drawable and only updates type and
            // message below.
            if (this.messageData == null || !this.messageData.uid.equals(messageData.uid)) {
                // The content must be a sticker; any other content class fails this cast.
                MessageData.StickerContent stickerContent = (MessageData.StickerContent)messageData.content;
                // 128 dp is converted to pixels so the square has the same physical size at every
                // screen density.
                int dpImgSize = ControlUtil.dpToPixel(getContext(), 128);
                imgMessage.getLayoutParams().width = dpImgSize;
                imgMessage.getLayoutParams().height = dpImgSize;

                // Glide first loads the same image at 20% size, and the placeholder drawable shows
                // until either result arrives.
                RequestBuilder<Drawable> imgRequest = Glide.with(getContext())
                        .load(stickerContent.url)
                        .thumbnail(0.2f)
                        .placeholder(R.drawable.emoticon_navi_off);
					imgRequest.into(imgMessage);
            }
			// These are stored after the load, so the uid check above always compares against the
			// previously bound message.
			this.type = type;
            this.messageData = messageData;
        }
        @Override
        public void setAlpha(float alpha) {
            imgMessage.setAlpha(alpha);
        }
        @Override
        public int getContentWidth() {
            return imgMessage.getWidth();
        }
    }

    /**
     * Shows a drawable bundled with the app, chosen by the icon's name. Clicks are not wired.
     */
    public static class ChatItemIconView extends ChatItemContentView {

        public ImageView imgMessage;

        public ChatItemIconView(Context context) {
            super(context);
        }

        public ChatItemIconView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public ChatItemIconView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public void init(int type, boolean isPublic, CommonChatAdapter.MessageListener listener) {
            super.init(type, isPublic, listener);

            final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View viewContainer = layoutInflater.inflate(R.layout.chat_item_content_icon, null);
            addView(viewContainer);
            if (isPublic)
                viewContainer.setBackgroundColor(Color.TRANSPARENT);
            imgMessage = findViewById(R.id.img_message);
        }
        @Override
        public void setData(int type, MessageData messageData) {
            if (this.messageData == null || !this.messageData.uid.equals(messageData.uid)) {
				// The content must be an icon; any other content class fails this cast.
				String iconName = ((MessageData.IconContent) messageData.content).name;
                // The name is looked up among the app's drawable resources. A negative id counts
                // as no match and clears the image, so the view does not keep the previous
                // message's icon.
                int resId = CommonUtil.getResId(iconName, R.drawable.class);
				if (resId >= 0) {
					imgMessage.setImageResource(resId);
				} else {
					imgMessage.setImageDrawable(null);
				}
            }
			this.type = type;
            this.messageData = messageData;
        }
        @Override
        public void setAlpha(float alpha) {
            imgMessage.setAlpha(alpha);
        }
        @Override
        public int getContentWidth() {
            return imgMessage.getWidth();
        }
    }

    /**
     * Shows a photo sized by its aspect ratio and passes clicks to the listener.
     */
    public static class ChatItemPhotoView extends ChatItemContentView {

        public ImageView imgMessage;

        public ChatItemPhotoView(Context context) {
            super(context);
        }

        public ChatItemPhotoView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public ChatItemPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public void init(int type, boolean isPublic, CommonChatAdapter.MessageListener listener) {
            super.init(type, isPublic, listener);

            final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            // Inflated straight into this view, unlike the emoticon and icon kinds, which add a
            // detached container.
            layoutInflater.inflate(R.layout.chat_item_content_image, this);
            imgMessage = findViewById(R.id.img_message);
            imgMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ChatItemPhotoView.this.listener != null) {
                        ChatItemPhotoView.this.listener.onMessageClick(messageData);
                    }
                }
            });
        }
        @Override
        public void setData(int type, MessageData messageData) {
            if (this.messageData == null || !this.messageData.uid.equals(messageData.uid)) {
                MessageData.PhotoContent imageContent = (MessageData.PhotoContent)messageData.content;
                // ratio is height over width. Photos with ratio 1 or less get a width of 220 dp;
                // taller ones get 180 dp. The height follows the ratio and is truncated to an int.
                // Example: 800 wide by 600 high gives ratio 0.75, so 220 dp wide and 0.75 of that
                // high. 600 wide by 900 high gives ratio 1.5, so 180 dp wide and 1.5 times that
                // high.
                float ratio = (float)imageContent.height / imageContent.width;
                int dpWidth = ControlUtil.dpToPixel(getContext(), ratio <= 1 ? 220 : 180);
                imgMessage.getLayoutParams().width = dpWidth;
                imgMessage.getLayoutParams().height = (int)(dpWidth * ratio);

                // dontAnimate shows the result without Glide's crossfade. A 20% size version of
                // the same image loads first.
                RequestBuilder<Drawable> imgRequest = Glide.with(getContext())
                        .load(imageContent.url)
                        .dontAnimate()
                        .thumbnail(0.2f);

                if (this.messageData != null && this.messageData.uid.equals(messageData.uid))
                    imgRequest.placeholder(imgMessage.getDrawable());

                imgRequest.into(imgMessage);
                if (this.messageData != null) {
                    DebugLog.d("ChatItemPhotoView : " + this.messageData.uid + ", " + messageData.uid + ", " + imageContent.url);
				}				
            }
            this.type = type;
            this.messageData = messageData;
        }
        @Override
        public void setAlpha(float alpha) {
            imgMessage.setAlpha(alpha);
        }
        @Override
        public int getContentWidth() {
            return imgMessage.getWidth();
        }
    }

    /**
     * Shows a video's thumbnail image, sized by the photo rule, together with a play icon from the
     * layout. Clicks on the thumbnail go to the listener.
     */
    public static class ChatItemVideoView extends ChatItemContentView {

        public ImageView imgMessage;
        protected ImageView imgPlay;

        public ChatItemVideoView(Context context) {
            super(context);
        }

        public ChatItemVideoView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public ChatItemVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public void init(int type, boolean isPublic, CommonChatAdapter.MessageListener listener) {
            super.init(type, isPublic, listener);

            final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            layoutInflater.inflate(R.layout.chat_item_content_video, this);
            imgMessage = findViewById(R.id.img_message);
            imgPlay = findViewById(R.id.btn_play);
            imgMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ChatItemVideoView.this.listener != null)
                        ChatItemVideoView.this.listener.onMessageClick(messageData);
                }
            });
        }
        @Override
        public void setData(int type, MessageData messageData) {
            if (this.messageData == null || !this.messageData.uid.equals(messageData.uid)) {
                MessageData.VideoContent videoContent = (MessageData.VideoContent)messageData.content;
                // Same sizing rule as the photo view: 220 dp wide when height is at most width,
                // otherwise 180 dp, with the height following the ratio.
                float ratio = (float)videoContent.height / videoContent.width;
                int dpWidth = ControlUtil.dpToPixel(getContext(), ratio <= 1 ? 220 : 180);
                imgMessage.getLayoutParams().width = dpWidth;
                imgMessage.getLayoutParams().height = (int)(dpWidth * ratio);

                // Loads the thumbnail URL, not the video itself, after a half-size version of that
                // thumbnail.
                RequestBuilder<Drawable> imgRequest = Glide.with(getContext())
                    .load(videoContent.thumbnail)
                    .dontAnimate()
                    .thumbnail(0.5f);

                if (this.messageData != null && this.messageData.uid.equals(messageData.uid))
                    imgRequest.placeholder(imgMessage.getDrawable());

				imgRequest.into(imgMessage);
            }
            this.type = type;
            this.messageData = messageData;
        }
        @Override
        public void setAlpha(float alpha) {
            imgMessage.setAlpha(alpha);
        }
        @Override
        public int getContentWidth() {
            return imgMessage.getWidth();
        }
    }

    /**
     * Shows a plain text message; clicks on the text reach the listener.
     */
    public static class ChatItemTextView extends ChatItemContentView {

        public TextView tvMessage;

        public ChatItemTextView(Context context) {
            super(context);
        }

        public ChatItemTextView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public ChatItemTextView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public void init(int type, boolean isPublic, CommonChatAdapter.MessageListener listener) {
            super.init(type, isPublic, listener);

            final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            layoutInflater.inflate(R.layout.chat_item_content_text, this);
            tvMessage = findViewById(R.id.tv_message);
            tvMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ChatItemTextView.this.listener != null)
                        ChatItemTextView.this.listener.onMessageClick(messageData);
                }
            });
        }
        @Override
        public void setData(int type, MessageData messageData) {
            if (this.messageData == null || !this.messageData.uid.equals(messageData.uid)) {
                // The content must be text; any other content class fails this cast.
                MessageData.TextContent content = (MessageData.TextContent) messageData.content;
                tvMessage.setText(content.text);
            }
            this.type = type;
            this.messageData = messageData;
        }
        @Override
        public void setAlpha(float alpha) {
            // Alpha from 0 to 1 is scaled to 0 to 255 and applied to every state of the text color
            // list. For example, 0.5 gives 127.5, and the cast truncates it to 127.
            float a = alpha * 255;
            tvMessage.setTextColor(tvMessage.getTextColors().withAlpha((int)a));
        }
        @Override
        public int getContentWidth() {
            return tvMessage.getWidth();
        }
    }    

    /**
     * Shows a file's name next to an icon. Only the icon passes clicks to the listener.
     */
    public static class ChatItemFileView extends ChatItemContentView {

        public ImageView imgIcon;
        public TextView tvMessage;

        public ChatItemFileView(Context context) {
            super(context);
        }

        public ChatItemFileView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public ChatItemFileView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public void init(int type, boolean isPublic, CommonChatAdapter.MessageListener listener) {
            super.init(type, isPublic, listener);

            final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            layoutInflater.inflate(R.layout.chat_item_content_file, this);
            tvMessage = findViewById(R.id.tv_message);
            imgIcon = findViewById(R.id.img_icon);
            imgIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ChatItemFileView.this.listener != null)
                        ChatItemFileView.this.listener.onMessageClick(messageData);
                }
            });
        }
        @Override
        public void setData(int type, MessageData messageData) {
            if (this.messageData == null || !this.messageData.uid.equals(messageData.uid)) {
                MessageData.FileContent content = (MessageData.FileContent) messageData.content;
                // Only the file name is shown from the file content.
                tvMessage.setText(content.name);
            }
            this.type = type;
            this.messageData = messageData;
        }
        @Override
        public void setAlpha(float alpha) {
            // The text fades through its color alpha and the icon through view alpha, both using
            // the same value from 0 to 1.
            float a = alpha * 255;
            tvMessage.setTextColor(tvMessage.getTextColors().withAlpha((int)a));
            imgIcon.setAlpha(alpha);
        }
        @Override
        public int getContentWidth() {
            // Adds both widths: for example, 150 px of text and a 48 px icon give 198. Both widths
            // are 0 before layout.
            return tvMessage.getWidth() + imgIcon.getWidth();
        }
    }

    public ChatItemContentView(Context context) {
        super(context);
    }

    public ChatItemContentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatItemContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stores the shared state. Each subclass calls this first and then inflates its layout, so
     * init must run once before setData, setAlpha or getContentWidth, which all use the child
     * views it creates. Calling it again inflates the layout a second time.
     */
    public void init(int type, boolean isPublic, CommonChatAdapter.MessageListener listener) {
        this.type = type;
        this.listener = listener;
        this.isPublic = isPublic;
    }

    /**
     * Does nothing in the base class; each subclass overrides it to bind its own content class.
     */
    public void setData(int type, MessageData messageData) { }
    /**
     * The progress value is used directly as alpha, so 1 shows the content fully and 0 makes it
     * invisible.
     */
    public void updateMessageView(float progress) {
        setAlpha(progress);
    }
    /**
     * Overridden to do nothing, so setAlpha calls never change the container's own alpha.
     * Subclasses fade only their content children.
     */
    @Override
    public void setAlpha(float alpha) { }
    /**
     * The base class reports zero width.
     */
    public int getContentWidth() { return 0; }
}
