/*
 * Base RecyclerView adapter for a chat thread. It holds the thread, the ListData rows, the
 * listener and the removable flag, reports each row's viewType and an ID built from uid hash
 * codes, and provides view holders for system comment rows and header rows. Creating and binding
 * views are left empty here for subclasses. User profiles are fetched through getUserData, which
 * returns null while a user is still loading and redraws the whole list when it arrives.
 */
package io.ralvirel.ghosttalk.ui.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.data.ChatUserData;
import io.ralvirel.ghosttalk.data.ListData;
import io.ralvirel.ghosttalk.data.MessageData;
import io.ralvirel.ghosttalk.data.ThreadData;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.database.UserDatabase;
import io.ralvirel.ghosttalk.database.UserLiveData;

import java.util.List;

public class CommonChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Callbacks handed down to item views; subclasses also call setRead when a message row is
	 * bound.
	 */
	public interface MessageListener {
		void onItemClick(MessageData messageData);
		void onMessageClick(MessageData messageData);
		void onProfileClick(UserData userData);
		void setRead(MessageData messageData);
	}

	public static final int TYPE_HEADER			= 1;
	public static final int TYPE_EMPTY			= 2;

	/**
	 * Message types come in pairs where the odd value is the _ME variant and the even one the
	 * _REPLY variant; layout and animation code branches on type % 2 rather than on the exact
	 * constant.
	 */
	public static final int TYPE_MESSAGE_ME		= 3;
	public static final int TYPE_MESSAGE_REPLY	= 4;
	public static final int TYPE_EMOTICON_ME	= 5;
	public static final int TYPE_EMOTICON_REPLY	= 6;
	public static final int TYPE_PHOTO_ME		= 7;
	public static final int TYPE_PHOTO_REPLY	= 8;
	public static final int TYPE_VIDEO_ME		= 9;
	public static final int TYPE_VIDEO_REPLY	= 10;
	public static final int TYPE_FILE_ME		= 11;
	public static final int TYPE_FILE_REPLY		= 12;
	public static final int TYPE_ICON_ME		= 13;
	public static final int TYPE_ICON_REPLY		= 14;
	public static final int TYPE_COMMENT		= 15;
	public static final int TYPE_CONTENT		= 16;

	protected Context context;
	protected ThreadData threadData;
	protected List<ListData> listData;
	protected MessageListener listener;
	/**
	 * Passed to each item view's init.
	 */
	protected boolean removable = false;

	public CommonChatAdapter(Context context, ThreadData threadData, boolean removable, MessageListener listener) {
		this.context = context;
		this.threadData = threadData;
		this.removable = removable;
		this.listener = listener;
	}

	public void setListData(List<ListData> data) {
		// Keeps the given list itself and notifies nothing, so RecyclerView sees changes only
		// after a separate notify call.
		listData = data;
	}

	@Override
	public int getItemCount() {
		return (listData == null) ? 0 : listData.size();
	}

	@Override
	public int getItemViewType(int position) {
		return (listData == null) ? -1 : listData.get(position).viewType;
	}

	@Override
	public long getItemId(int position) {
		// Comment and message rows are keyed by message uid, headers by the header object's hash,
		// and the content row by the thread uid.
		ListData data = listData.get(position);

		if (data.viewType == CommonChatAdapter.TYPE_COMMENT){
			return ((MessageData)data.data).uid.hashCode();
		} else if (data.viewType == CommonChatAdapter.TYPE_HEADER){
			return data.data.hashCode();
		} else if (data.viewType == CommonChatAdapter.TYPE_CONTENT) {
			return threadData.uid.hashCode();
		} else {
			return ((MessageData)data.data).uid.hashCode();
		}
	}

	private ChatUserData getChatUser(String userID) {
		return threadData.users.get(userID);
	}

	// returns null while the user is still loading and refreshes the list once it arrives
	protected UserData getUserData(String uid) {
		// The observer removes itself on its first change and refreshes every row, and each rebind
		// calls this method again and then finds the loaded value. Null live data returns null
		// with no refresh scheduled.
		UserLiveData data = UserDatabase.get().getUserData(uid);
		if (data != null) {
			if (data.getValue() != null) {
				return data.getValue();
			} else {
				data.observeForever((new Observer<UserData>() {
					@Override
					public void onChanged(@Nullable UserData userData) {
						data.removeObserver(this);
						notifyDataSetChanged();
					}
				}));
			}
		}
		return null;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Subclasses override this and onBindViewHolder.
		return null;
	}

	public class CommentItemViewHolder extends RecyclerView.ViewHolder {
		private View layout;
		private TextView tvComment;

		public CommentItemViewHolder(View v) {
			super(v);

			layout = v;
			tvComment = layout.findViewById(R.id.tv_comment);
		}

		/**
		 * An "invite" row reads as the invitee names joined by ", ", then " invited by " and the
		 * inviter; every other row is the user's name plus " left room.". A user not loaded yet
		 * adds an empty name but keeps its separator, so three invitees with the middle one
		 * loading give "X, , Z invited by Y".
		 */
		public void setData(ListData listData) {
			MessageData messageData = (MessageData)listData.data;

			String message = "";
			boolean isInitialInfo = listData.type.equals("invite");
			if (isInitialInfo) {
				for (int i = 0; i < messageData.meta.invitee.size(); ++i) {
					String userID = messageData.meta.invitee.get(i);
					UserData userData = getUserData(userID);
					if (userData != null) {
						message += userData.getDisplayName();
					}
					if (i < messageData.meta.invitee.size() - 1) {
						message += ", ";
					}
				}

				message += " invited by ";

				UserData userData = getUserData(messageData.meta.userID);
				if (userData != null) {
					message += userData.getDisplayName();
				}
			} else {
				UserData userData = getUserData(messageData.meta.userID);
				if (userData != null) {
					message += userData.getDisplayName();
				}

				message += " left room.";
			}

			tvComment.setText(message);
		}
	}

	public class HeaderItemViewHolder extends RecyclerView.ViewHolder {
		private View layout;
		private TextView tvComment;

		public HeaderItemViewHolder(View v) {
			super(v);

			layout = v;
			tvComment = layout.findViewById(R.id.tv_comment);
		}

		public void setData(ListData listData) {
			// Header rows carry a plain String as their data.
			String strComment = (String)listData.data;
			tvComment.setText(strComment);
		}
	}
}
