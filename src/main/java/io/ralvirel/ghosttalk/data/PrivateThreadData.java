/*
 * Extends ThreadData with per-user thread state: status, blocked flag, join time, unread count and
 * the latest message. Title and picture come from the thread's users other than the current user.
 * getTime prefers the last message's time over the creation date. isLoaded requires a last message
 * with a sender, at least one user, and every user loaded. makeThread builds a new thread stamped
 * with ServerValue.TIMESTAMP, with the caller as owner and the others as members.
 */
package io.ralvirel.ghosttalk.data;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivateThreadData extends ThreadData {
	public String status = "";
	public boolean blocked = false;
	public Object joinTime;
	@Exclude
	public MessageData lastMessage;
	@Exclude
	public String getStatus() {
		return (this.status == null)? "" : this.status;
	}

	public long unreadCount;
	public String talkWith;
	public String invitedBy;

	public PrivateThreadData() {
	}
	
	public PrivateThreadData(String threadID, boolean isGroup, Object creationDate, String creatorID, String name) {
		super(threadID, isGroup, creationDate, creatorID, name);
		this.uid = threadID;
		this.joinTime = creationDate;
		this.status = "";
		this.blocked = false;
		this.unreadCount = 0;
	}

	/**
	 * Gives 0 when joinTime is missing or not a Long, such as the ServerValue.TIMESTAMP map that
	 * makeThread sets before the server replaces it.
	 */
	@Exclude
	public long getJoinTime() {
		if (this.joinTime == null) { //not has joinTime
			return 0;
		} else if (this.joinTime instanceof Long) {
			return (long)this.joinTime;
		} else {
			return 0;
		}
	}

	@Exclude
	@Override
	public long getTime() {
		if (lastMessage != null) return lastMessage.getTime();
		return super.getTime();
	}
	
	/**
	 * Joins the other users' display names with ", ", e.g. two others named A and B give "A, B".
	 * The order follows the users HashMap and is not fixed; the result is empty when only the
	 * current user is present.
	 */
	@Exclude
	@Override
	public String getTitle() {
		String title = "";
		for (ChatUserData userData : users.values()) {
			if (userData.isMe()) continue;
			if (title.length() > 0) title += ", ";
			title += userData.getDisplayName();
		}
		return title;
	}

	@Exclude
	@Override
	public String getPictureURL() {
		for (ChatUserData userData : users.values()) {
			if (userData.isMe()) continue;
			String pictureURL = userData.getPictureURL();
			if (!StringUtil.isEmpty(pictureURL)) return pictureURL;
		}
		return null;
	}

	@Exclude
	@Override
	public boolean isLoaded() {
		if (lastMessage == null) {
			DebugLog.d("PrivateThreadData isLoaded : lastMessage is null");
			return false;
		}
		if (StringUtil.isEmpty(lastMessage.meta.userID)) {
			DebugLog.d("PrivateThreadData isLoaded : lastMessage userID is null");
			return false;
		}
		if (users.size() == 0) {
			DebugLog.d("PrivateThreadData isLoaded : user size is zero");
			return false;
		}
		for (ChatUserData userData : users.values()) {
			if (!userData.isLoaded()) {
				DebugLog.d("PrivateThreadData isLoaded chatUserData isLoaded is false : " + userData.uid + ", " + userData.isLoaded());
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Keys each user's map by getID and nests the result under "users" inside meta.toMap(); the
	 * returned map holds only "meta", so status, themeID and the other own fields are not
	 * included.
	 */
	@Exclude
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> usersToSave = new HashMap<String, Object>();
		for (ChatUserData userData : users.values()) {
			usersToSave.put(userData.getID(), userData.toMap());
		}
		
		Map<String, Object> metaMap = meta.toMap();
		metaMap.put("users", usersToSave);
		
		Map<String, Object> result = new HashMap<>();
		result.put("meta", metaMap);

		return result;
	}
	
	/**
	 * The thread counts as a group when there is more than one other user, and talkWith is set
	 * only for exactly one. The ID starts empty, and users are keyed by uid through addUser.
	 */
	public static PrivateThreadData makeThread(UserData me, List<UserData> users) {
		boolean isGroup = users.size() > 1;
		PrivateThreadData threadData = new PrivateThreadData("", isGroup, ServerValue.TIMESTAMP, me.getID(), "");
		if (users.size() == 1) {
			threadData.talkWith = users.get(0).getID();
		}
		threadData.addUser(new ChatUserData(me, "owner"));
		for (UserData userData : users) {
			threadData.addUser(new ChatUserData(userData, "member"));
		}
		return threadData;
	}
}
