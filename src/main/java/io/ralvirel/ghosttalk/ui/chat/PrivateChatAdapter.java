/*
 * Concrete chat adapter. Comment and header rows share the comment layout, odd view types use the
 * "me" layout and even ones the "reply" layout, each wrapped in a holder around ChatItemView.
 * Binding dispatches on the same view type, looks up the message sender and reports the message as
 * read through the listener. The thread's class decides whether item views are created as
 * removable.
 */
package io.ralvirel.ghosttalk.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.data.ListData;
import io.ralvirel.ghosttalk.data.MessageData;
import io.ralvirel.ghosttalk.data.PrivateThreadData;
import io.ralvirel.ghosttalk.data.ThreadData;
import io.ralvirel.ghosttalk.data.UserData;

public class PrivateChatAdapter extends CommonChatAdapter {
	public class ChatItemViewHolder extends RecyclerView.ViewHolder {
		private View layout;
		private ChatItemView viewChat;

		public ChatItemViewHolder(View v, int viewType) {
			super(v);

			layout = v;
			viewChat = layout.findViewById(R.id.view_chat_item);
			// Initialised once per holder with the type it was created for; later binds reuse it.
			viewChat.init(viewType, listener);
		}

		public void setData(ListData listData) {
			MessageData messageData = (MessageData)listData.data;
			// A message without meta looks up an empty ID instead of dereferencing meta, and the
			// row may get null user data.
			UserData userData = getUserData(messageData.meta != null ? messageData.meta.userID : "");
			// The holder's own view type, the one it was created with.
			viewChat.setData(getItemViewType(), messageData, userData);
			if (listener != null) {
				// Runs on every bind, so a rebind after notifyDataSetChanged reports the same
				// message again.
				listener.setRead(messageData);
			}
		}
	}

	public PrivateChatAdapter(Context context, ThreadData threadData, MessageListener listener) {
		// Removable only when the thread is a PrivateThreadData.
		super(context, threadData, threadData instanceof PrivateThreadData, listener);
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		if (viewType == CommonChatAdapter.TYPE_COMMENT) {
			View view = inflater.inflate(R.layout.chat_item_comment, null);
			return new CommentItemViewHolder(view);
		} else if (viewType == CommonChatAdapter.TYPE_HEADER) {
			View view = inflater.inflate(R.layout.chat_item_comment, null);
			return new HeaderItemViewHolder(view);
		} else if ((viewType % 2) == 1) {
			View view = inflater.inflate(R.layout.chat_item_me, null);
			return new ChatItemViewHolder(view, viewType);
		} else if ((viewType % 2) == 0) {
			View view = inflater.inflate(R.layout.chat_item_reply, null);
			return new ChatItemViewHolder(view, viewType);
		}
		// Java's % keeps the sign, so a negative odd type such as -1 gives -1, matches neither
		// branch and ends here.
		return null;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		int viewType = getItemViewType(position);
		// Types other than comment and header are cast to ChatItemViewHolder, matching how
		// onCreateViewHolder built them.
		if (viewType == CommonChatAdapter.TYPE_COMMENT) {
			((CommentItemViewHolder)holder).setData(listData.get(position));
		} else if (viewType == CommonChatAdapter.TYPE_HEADER) {
			((HeaderItemViewHolder)holder).setData(listData.get(position));
		} else {
			((ChatItemViewHolder)holder).setData(listData.get(position));
		}
	}
}
