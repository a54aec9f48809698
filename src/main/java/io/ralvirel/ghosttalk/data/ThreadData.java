/*
 * Holds a chat thread: a Meta record, local maps of messages and users, and a theme ID.
 * setMeta(Meta) stores a record and parses its contents string, a JSON array, into ContentData
 * entries. getTime, getTitle, getPictureURL and isLoaded give base answers that PrivateThreadData
 * overrides. toMap wraps the Meta object under "meta", while toUserMap copies the users map.
 */
package io.ralvirel.ghosttalk.data;

import com.google.firebase.database.Exclude;

import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.StringUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThreadData {
	static public class Meta {
		public Object creationDate = null;
		public String creatorID = "";
		
		public String name = "";
		public String contents = "";
		public boolean group = false;
		@Exclude
		public List<ContentData> contentList;

		public Meta() {
		}
		
		public Meta(boolean isGroup, Object creationDate, String creatorID, String name) {
			this.creationDate = creationDate;
			this.creatorID = creatorID;
			this.name = name;
			this.contents = "";
			this.group = isGroup;
		}
		
		@Exclude
		public Map<String, Object> toMap() {
			HashMap<String, Object> result = new HashMap<>();
			result.put("creationDate", this.creationDate);
			result.put("creatorID", this.creatorID);
			result.put("group", this.group);
			result.put("name", this.name);
			result.put("contents", this.contents);
			return result;
		}
		
		/**
		 * Empty contents leaves contentList as it was, possibly null. The list is created before
		 * parsing, so a failure keeps the entries read so far; for example, an array whose third
		 * item is not an object yields two entries.
		 */
		public void parseContents() {
			if (StringUtil.isEmpty(contents)) return;
			try {
				contentList = new ArrayList<>();
				JSONArray jsonArray = new JSONArray(contents);
				for (int i = 0; i < jsonArray.length(); ++i) {
					JSONObject json = jsonArray.getJSONObject(i);
					// Logs a URL-decoded form of each entry; an entry that does not decode (a bare
					// '%' in its text) is not logged, and the parse goes on.
					try {
						DebugLog.d("contents : " + URLDecoder.decode(json.toString(), "utf-8"));
					} catch (IllegalArgumentException e) {
					}
					contentList.add(new ContentData(json));
				}
			} catch (Exception e) {
			}
		}
	}
	
	static public class ContentData {
        public String type;
		public String thumbnail;
        public String content;
        public boolean indent;
        public boolean big;
		public int width;
		public int height;

        public ContentData() {
            content = "";
            type = "";
            indent = false;
            big = false;
        }
        public ContentData(String type, String content, boolean big, boolean indent) {
            this.type = type;
            this.content = content;
            this.big = big;
            this.indent = indent;
        }

		public ContentData(String type, String content, int width, int height) {
			this.type = type;
			this.content = content;
			this.width = width;
			this.height = height;
		}

		public ContentData(String type, String content, String thumbnail, int width, int height) {
			this.type = type;
			this.content = content;
			this.thumbnail = thumbnail;
			this.width = width;
			this.height = height;
		}

		/**
		 * Reads keys in field order with defaults for missing ones. If one read throws, say "big"
		 * holding "x", content and type are kept and every later field keeps its Java default
		 * (false, null or 0).
		 */
		public ContentData(JSONObject json) {
			try {
				content = json.has("content") ? json.getString("content") : "";
				type = json.has("type") ? json.getString("type") : "";
				big = json.has("big") ? json.getBoolean("big") : false;
				indent = json.has("indent") ? json.getBoolean("indent") : false;
				thumbnail = json.has("thumbnail") ? json.getString("thumbnail") : "";
				width = json.has("width") ? json.getInt("width") : 0;
				height = json.has("height") ? json.getInt("height") : 0;
			} catch (Exception e) {
			}
		}

		/**
		 * The keys beyond type and content depend on type. "image" adds width and height, "video"
		 * adds thumbnail, width and height, and any other type adds big and indent. type must be
		 * non-null.
		 */
		public JSONObject toJson() throws Exception {
			JSONObject json = new JSONObject();
			json.put("type", type);
			json.put("content", content);
			if (type.equals("image")) {
				json.put("width", width);
				json.put("height", height);
			} else if (type.equals("video")) {
				json.put("thumbnail", thumbnail);
				json.put("width", width);
				json.put("height", height);
			} else {
				json.put("big", big);
				json.put("indent", indent);
			}
			return json;
		}
    }
	
	public Meta meta;
	@Exclude
	public Map<String, MessageData> messages;
	@Exclude
	public Map<String, ChatUserData> users;
	
	public String themeID = "";

	@Exclude
	boolean isLoaded = true;
	
	@Exclude
	public String uid;

	public ThreadData() {
		meta = new Meta();
		messages = new HashMap<>();
		users = new HashMap<>();
		isLoaded = true;
	}
	
	public ThreadData(String uid, boolean isGroup, Object creationDate, String creatorID, String name) {
		this.uid = uid;
		meta = new Meta(isGroup, creationDate, creatorID, name);
		messages = new HashMap<>();
		users = new HashMap<>();
		isLoaded = true;
	}
	
	/**
	 * Replaces meta and clears messages but keeps the users map; contents starts empty, so nothing
	 * is parsed.
	 */
	public void setMeta(String uid, boolean isGroup, Object creationDate, String creatorID, String name) {
		this.uid = uid;
		meta = new Meta(isGroup, creationDate, creatorID, name);
		messages = new HashMap<>();
	}
	
	/**
	 * Stores the given object itself, not a copy, and parses its contents; meta must be non-null.
	 */
	public void setMeta(Meta meta) {
		this.meta = meta;
		this.meta.parseContents();
	}
	
	/**
	 * Returns the user count minus one, e.g. three users give 2; an empty map gives -1.
	 */
	@Exclude
	public int getUnreadCount() {
		return (users != null)? (users.size() - 1):0;
	}
	
	/**
	 * Keyed by uid, so adding a user with the same uid replaces the earlier entry.
	 */
	public void addUser(ChatUserData user) {
		users.put(user.uid, user);
	}

	/**
	 * Scans every user and matches on getID rather than on the map key; returns null when none
	 * matches.
	 */
	public ChatUserData getUser(String userID) {
		for (ChatUserData user : users.values()) {
			if (user.getID().equals(userID)) return user;
		}
		return null;
	}
	
	/**
	 * A null creationDate gives the current time, a Long is returned as is, and any other object,
	 * such as a ServerValue.TIMESTAMP map, gives 0.
	 */
	public long getTime() {
		if (meta.creationDate == null) return new Date().getTime();
		else if (meta.creationDate instanceof Long) return (Long)meta.creationDate;
		else return 0;
	}
	
	@Exclude
	public boolean isGroup() {
		return (meta != null)? meta.group : false;
	}
	
	/**
	 * Puts the Meta object itself under "meta", not meta.toMap().
	 */
	@Exclude
	public Map<String, Object> toMap() {
		HashMap<String, Object> result = new HashMap<>();
		result.put("meta", this.meta);
		
		return result;
	}
	
	/**
	 * A new map holding the same ChatUserData objects as users.
	 */
	@Exclude
	public Map<String, Object> toUserMap() {
		HashMap<String, Object> result = new HashMap<>();
		result.putAll(this.users);
		return result;
	}
	
	@Exclude
	public String getPictureURL() {
		return null;
	}
	
	@Exclude
	public String getTitle() {
		return "";
	}
	
	@Exclude
	public boolean isLoaded() {
		return true;
	}

}
