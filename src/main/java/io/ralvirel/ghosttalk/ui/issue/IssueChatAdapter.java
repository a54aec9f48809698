/*
 * Turns a list of ListData rows into RecyclerView rows for an issue thread. Comment and header
 * rows use holders inherited from CommonChatAdapter. A content row draws the thread's text, image
 * and video blocks into a vertical LinearLayout, and every other view type is a chat message.
 * onCreateViewHolder picks a holder by view type and onBindViewHolder casts it by the same type,
 * so the two branch lists must stay in step. The context, listData, listener and threadData fields
 * they read come from CommonChatAdapter.
 */
package io.ralvirel.ghosttalk.ui.issue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.ControlUtil;
import io.ralvirel.ghosttalk.data.ListData;
import io.ralvirel.ghosttalk.data.MessageData;
import io.ralvirel.ghosttalk.data.ThreadData;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.ui.activity.fileviewer.VideoPlayerActivity;
import io.ralvirel.ghosttalk.ui.chat.CommonChatAdapter;

import java.util.List;

public class IssueChatAdapter extends CommonChatAdapter {
	public class ChatItemViewHolder extends RecyclerView.ViewHolder {
		private View layout;
		private IssueItemView viewChat;

		/**
		 * The item view is initialised once here with the row's view type and the shared listener,
		 * before any setData call.
		 */
		public ChatItemViewHolder(View layout, int viewType) {
			super(layout);
			this.layout = layout;
			viewChat = layout.findViewById(R.id.view_chat_item);
			viewChat.init(viewType, listener);
		}

		/**
		 * Runs on every bind, so setRead is reported again each time a message row scrolls back
		 * into view; a message without meta is looked up under an empty user id.
		 */
		public void setData(ListData item) {
			MessageData msg = (MessageData) item.data;
			UserData peer = getUserData(msg.meta != null ? msg.meta.userID : "");
			viewChat.setData(getItemViewType(), msg, peer);

			if (listener != null) {
				listener.setRead(msg);
			}
		}
	}

	public class ContentItemViewHolder extends RecyclerView.ViewHolder {
		private View layout;
		private LinearLayout viewContent;
		/**
		 * Last list drawn into viewContent, kept so a rebind with the same list can skip
		 * rebuilding its views.
		 */
		private List<ThreadData.ContentData> contentList;

		public ContentItemViewHolder(View layout) {
			super(layout);
			this.layout = layout;
			viewContent = layout.findViewById(R.id.view_content);
		}

		public void setData(ListData item) {
			List<ThreadData.ContentData> content = (List<ThreadData.ContentData>)item.data;

			// Compares by reference: passing the same list instance keeps the existing views even
			// if its items changed in place, while a new instance rebuilds every block.
			if (contentList != content) {
				makeContent(content);
			}
			contentList = content;
		}

		private void makeContent(List<ThreadData.ContentData> contentList) {
			// Cleared first so rebinding a recycled holder replaces the blocks instead of
			// appending to them; a null list leaves the row empty.
			viewContent.removeAllViews();

			if (contentList == null) {
				return;
			}
			for (ThreadData.ContentData cont : contentList) {
				// Blocks whose type is not text, image or video add no view.
				if (cont.type.equals("text")) {
					makeContentText(cont.content, cont.big, cont.indent);
				}
				else if (cont.type.equals("image")) {
					makeContentImage(cont.content, cont.width, cont.height);
				}
				else if (cont.type.equals("video")) {
					makeContentVideo(cont.content, cont.thumbnail, cont.width, cont.height);
				}
			}
		}

		private void makeContentText(String text, boolean big, boolean indent) {
			AppCompatTextView view = new AppCompatTextView(context);
			view.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
			// Sizes are in sp because setTextSize uses that unit by default; indented text gets
			// 20dp of padding on all four sides instead of 8dp.
			view.setTextSize(big ? 24 : 16);
			view.setTextColor(Color.WHITE);
			int pad = ControlUtil.dpToPixel(context, indent ? 20 : 8);
			view.setPadding(pad, pad, pad, pad);
			viewContent.addView(view);
			// API 24 and later use the legacy HTML mode; older versions fall back to the
			// single-argument fromHtml.
			view.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
				: Html.fromHtml(text)
			);
		}

		private void makeContentImage(String url, int width, int height) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			RelativeLayout layout = (RelativeLayout)layoutInflater.inflate(R.layout.issue_edit_image_item, null);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			param.topMargin = ControlUtil.dpToPixel(context, 10);
			param.bottomMargin = ControlUtil.dpToPixel(context, 10);
			layout.setLayoutParams(param);
			viewContent.addView(layout);

			// The image spans the screen width minus 4dp and keeps the source aspect ratio. For
			// example, a 1080px screen at density 3 gives 1068px, and an 800x600 source becomes
			// 1068x801.
			float viewWidth = ControlUtil.getScreenWidth(context) - ControlUtil.dpToPixel(context, 4);
			ImageView imageview = (ImageView)layout.findViewById(R.id.issue_image_content);
			// The chained assignment sets the view's size and keeps the same numbers, so Glide
			// decodes at exactly the displayed size.
			int imageWidth = imageview.getLayoutParams().width = (int)viewWidth;
			int imageHeight = imageview.getLayoutParams().height = (int)((float)height / width * viewWidth);
			Glide.with(context)
				.load(url)
				.override(imageWidth, imageHeight)
				.transition(DrawableTransitionOptions.withCrossFade())
				.placeholder(R.drawable.img_black_alpha_60)
				.into(imageview);
		}

		private void makeContentVideo(String url, String thumbnail, int width, int height) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			RelativeLayout layout = (RelativeLayout)layoutInflater.inflate(R.layout.issue_edit_video_item, null);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			param.topMargin = ControlUtil.dpToPixel(context, 10);
			param.bottomMargin = ControlUtil.dpToPixel(context, 10);
			layout.setLayoutParams(param);
			viewContent.addView(layout);

			// The thumbnail is sized with the same width-and-aspect rule as images.
			float viewWidth = ControlUtil.getScreenWidth(context) - ControlUtil.dpToPixel(context, 4);
			ImageView imageview = (ImageView)layout.findViewById(R.id.issue_video_content);
			int imageWidth = imageview.getLayoutParams().width = (int)viewWidth;
			int imageHeight = imageview.getLayoutParams().height = (int)((float)height / width * viewWidth);
			Glide.with(context)
				.load(thumbnail)
				.override(imageWidth, imageHeight)
				.transition(DrawableTransitionOptions.withCrossFade())
				.placeholder(R.drawable.img_black_alpha_60)
				.into(imageview);

			// The video URL is stored on the play button's tag, and the click handler reads it
			// back from the clicked view.
			layout.findViewById(R.id.issue_video_play).setTag(url);
			layout.findViewById(R.id.issue_video_play).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(context, VideoPlayerActivity.class);
					// No title is passed, only the URL.
					intent.putExtra("name", "");
					intent.putExtra("url", view.getTag().toString());
					context.startActivity(intent);
				}
			});
		}
	}

	public IssueChatAdapter(Context context, ThreadData threadData, MessageListener messageListener) {
		super(context, threadData, false, messageListener);
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
		if (viewType == CommonChatAdapter.TYPE_COMMENT) {
			View layout = layoutInflater.inflate(R.layout.chat_item_comment, null);
			return new CommentItemViewHolder(layout);
		}
		else if (viewType == CommonChatAdapter.TYPE_HEADER) {
			// Header rows reuse the comment layout but bind through HeaderItemViewHolder.
			View layout = layoutInflater.inflate(R.layout.chat_item_comment, null);
			return new HeaderItemViewHolder(layout);
		}
		else if (viewType == CommonChatAdapter.TYPE_CONTENT) {
			View layout = layoutInflater.inflate(R.layout.issue_content_item_layout, null);
			return new ContentItemViewHolder(layout);
		}
		// remaining view types: odd ones are own messages, even ones are replies
		else if (viewType % 2 == 1) {
			View layout = layoutInflater.inflate(R.layout.issue_chat_item_me, null);
			return new ChatItemViewHolder(layout, viewType);
		}
		else if (viewType % 2 == 0) {
			View layout = layoutInflater.inflate(R.layout.issue_chat_item_reply, null);
			return new ChatItemViewHolder(layout, viewType);
		}
		// Reached only by negative odd types, because Java's % keeps the sign and gives -1 for
		// them.
		return null;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// The type is re-read from the position, so the cast below must match the holder that
		// onCreateViewHolder created for that same type.
		final int viewType = getItemViewType(position);
		if (viewType == CommonChatAdapter.TYPE_COMMENT) {
			((CommentItemViewHolder)holder).setData(listData.get(position));
		}
		else if (viewType == CommonChatAdapter.TYPE_HEADER) {
			((HeaderItemViewHolder)holder).setData(listData.get(position));
		}
		else if (viewType == CommonChatAdapter.TYPE_CONTENT) {
			((ContentItemViewHolder)holder).setData(listData.get(position));
		}
		else {
			((ChatItemViewHolder)holder).setData(listData.get(position));
		}
	}

	/**
	 * Ids are String hash codes, so different uids that hash alike share an id.
	 */
	public long getItemId(int position) {
		ListData item = listData.get(position);
		if (item.viewType == CommonChatAdapter.TYPE_COMMENT) {
			return ((MessageData)item.data).uid.hashCode();
		}
		else if (item.viewType == CommonChatAdapter.TYPE_HEADER) {
			String type = (String)item.data;
			// A header with no data string falls back to the id of the literal "header", so every
			// such header shares one id.
			if (type == null) type = "header";
			return type.hashCode();
		}
		else if (item.viewType == CommonChatAdapter.TYPE_CONTENT) {
			// The id comes from the thread uid rather than the row data, so every content row of
			// one thread gets the same id.
			return threadData.uid.hashCode();
		}
		else {
			return ((MessageData)item.data).uid.hashCode();
		}

	}
}
