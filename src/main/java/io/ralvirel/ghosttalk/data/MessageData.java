/*
 * Holds one chat message: a Meta record with the fields that Meta.toMap writes out, a parsed
 * Content, and local state for timed removal. Every constructor builds a Meta first and then calls
 * parseContent, which reads meta.payload as JSON and picks a Content subclass by its "type" key,
 * falling back to plain text. setTime turns the message date and lifeTime into three timestamps.
 * updateDeleteState then moves removeState from ready to animation to removed as the given clock
 * passes them. Each Content subclass reads its keys from JSON and writes the same keys back in
 * toJson.
 */
package io.ralvirel.ghosttalk.data;

import android.text.TextUtils;

import com.google.firebase.database.Exclude;

import io.ralvirel.ghosttalk.AppData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageData implements Cloneable {
	@Exclude
	public static final int REMOVE_STATE_READY = 1;
	@Exclude
	public static final int REMOVE_STATE_ANIMATION = 2;
	@Exclude
	public static final int REMOVE_STATE_REMOVED = 3;
	
	@Exclude
	public String uid;
	@Exclude
	public Meta meta;
	
	@Exclude
	public int removeState = REMOVE_STATE_READY;
	/**
	 * Epoch milliseconds set by setTime. While startTime, animationTime and removeTime are all 0,
	 * updateDeleteState yields REMOVED for any current time above 0, so setTime must run before
	 * the state is used.
	 */
	@Exclude
	public long startTime = 0;
	@Exclude
	public long animationTime = 0;
	@Exclude
	public long removeTime = 0;

	@Exclude
	public boolean isRead = false;

	@Exclude
	public JSONObject json;

	@Exclude
	public Content content;
	
	/**
	 * Set by the caller; isBlocked treats the user's own messages as never blocked.
	 */
	@Exclude
	public boolean isMe;
	/**
	 * Fallback time in milliseconds that getTime returns while meta.date is not a Long.
	 */
	@Exclude
	public long time = 0;
	@Exclude
	public long stepcount = 0;

	public MessageData() {
		uid = "";
		meta = new Meta();
		parseContent();
	}
	
	public MessageData(String uid, long time, Object date, String payload, String userID, int lifeTime) {
		this.uid = uid;
		this.time = time;
		this.meta = new Meta(date, payload, userID, lifeTime);
		parseContent();
	}
	
	public MessageData(String uid, long time, Object date, String payload, String userID, int unreadCount, int lifeTime) {
		this.uid = uid;
		this.time = time;
		
		this.meta = new Meta(date, payload, userID, unreadCount, lifeTime);
		parseContent();
	}
	
	public MessageData(String uid, long time, Object date, String payload, String userID, int unreadCount, int lifeTime, int stepcount) {
		this.uid = uid;
		this.time = time;
		this.meta = new Meta(date, payload, userID, unreadCount, lifeTime, stepcount);
		parseContent();
	}

	/**
	 * Copies meta through Meta(Meta), so the invitee list is new, but the date and blocked objects
	 * are shared with the argument.
	 */
	public MessageData(String uid, Meta meta) {
		this.uid = uid;
		this.meta = new Meta(meta);
		parseContent();
	}

	/**
	 * Builds a Meta with only type, date and userID set, so payload is null and parseContent falls
	 * back to a TextContent with null text; invitee also stays null here.
	 */
	public MessageData(String uid, String type, long time, Object date, String userID) {
		this.uid = uid;
		this.time = time;
		this.meta = new Meta(type, date, userID);
		parseContent();
	}

	public MessageData(String uid, String type, long time, Object date, String userID, List<String> invitee) {
		this.uid = uid;
		this.time = time;
		this.meta = new Meta(type, date, userID, invitee);
		parseContent();
	}
	
	public boolean isRemoved() {
		return removeState == REMOVE_STATE_REMOVED;
	}

	/**
	 * lifeTime is in seconds, and a lifeTime of 0 is replaced by AppData.RemoveTime and stored
	 * back in meta. For example, date 1,000,000 ms and lifeTime 10 give animationTime 1,010,000;
	 * with a RemoveAnimationTime of 2 this gives removeTime 1,012,000. If date is not a Long, the
	 * timeline starts at the call. The last step syncs removeState to now.
	 */
	public void setTime() {
		if (meta.lifeTime == 0) meta.lifeTime = AppData.RemoveTime;
		startTime = getDate().getTime();
		animationTime = startTime + meta.lifeTime * 1000;
		removeTime = animationTime + AppData.RemoveAnimationTime * 1000;
		this.updateDeleteState(new Date().getTime());
	}
	
	@Exclude
	public Date getDate() {
		// Only a Long date is read as epoch milliseconds; any other value yields the current time
		// on each call, unlike getTime, which falls back to the time field.
		if (meta.date instanceof Long) {
			return new Date((Long)meta.date);
		}
		return new Date();
	}
	
	@Exclude
	public long getTime() {
		if (meta.date instanceof Long) {
			return (Long)meta.date;
		} else {
			return time;
		}
	}

	public boolean isDelivered() {
		return meta.date instanceof Long;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy: the clone shares the same meta and content objects,
		// so editing them through one copy changes both.
		return super.clone();
	}
	
	public boolean isBlocked() {
		// Own messages are never blocked. For others, a missing blocked value counts as blocked, a
		// Boolean is returned as is, and any other type counts as not blocked.
		if (isMe) return false;
		if (meta.blocked == null) {
			return true;
		} else if (meta.blocked instanceof Boolean) {
			return (boolean)meta.blocked;
		}
		return false;
	}
	
	/**
	 * Returns null for a null or empty payload and for text that is not a JSON object, whose parse
	 * error is only printed; a new JSONObject is built on every call.
	 */
	@Exclude
	public JSONObject getJson() {
		try {
			if (TextUtils.isEmpty(meta.payload)) return null;
			return new JSONObject(meta.payload);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * "emoticon" maps to StickerContent. A missing or unknown type, or a payload that is not JSON,
	 * leaves content unset, and the fallback wraps the raw payload as text; for example, payload
	 * "hi" gives a TextContent with text "hi". The fallback runs only when content is null, so a
	 * second call keeps the earlier content if the new parse fails.
	 */
	@Exclude
	public void parseContent() {
		JSONObject json = getJson();
		if (json != null) {
			try {
				String type = "";
				if (json.has("type")) type = json.getString("type");
				if (type.equals("text")) {
					this.content = new TextContent(json);
				} else if (type.equals("icon")) {
					this.content = new IconContent(json);
				} else if (type.equals("emoticon")) {
					this.content = new StickerContent(json);
				} else if (type.equals("photo")) {
					this.content = new PhotoContent(json);
				} else if (type.equals("video")) {
					this.content = new VideoContent(json);
				} else 	if (type.equals("file")) {
					this.content = new FileContent(json);
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		if (this.content == null) {
			this.content = new TextContent("text", meta.payload);
		}
	}

	/**
	 * Returns true only when the state changes, so callers can redraw just then. With
	 * animationTime 1,010,000 and removeTime 1,012,000, a time of 1,010,000 stays ready because
	 * the lower bound is exclusive. 1,012,000 gives animation and 1,012,001 gives removed. An
	 * earlier time can move the state back.
	 */
	@Exclude
	public boolean updateDeleteState(long currentTime) {
		int nextState = REMOVE_STATE_READY;
		if (currentTime > animationTime) {
			if (currentTime <= removeTime) {
				nextState = REMOVE_STATE_ANIMATION;

			} else {
				nextState = REMOVE_STATE_REMOVED;
			}
		}
		if (nextState != removeState) {
			removeState = nextState;
			return true;
		}
		return false;
	}

	public static class Meta {
		/**
		 * A Long of epoch milliseconds or some other object; getDate, getTime and isDelivered all
		 * branch on whether it is a Long.
		 */
		public Object date;
		public String type;
		public String payload;
		public String userID;
		public String userName;
		public String tag;
		public String url;
		public int stepcount;
		public int lifeTime;
		public int unreadCount;
		
		public Object blocked;

		public List<String> invitee;

		public Meta() {
			type = "";
			payload = "";
			date = "";
			payload = "";
			userID = "";
			url = "";
			userName = "";
			stepcount = 0;
			lifeTime = 0;
			unreadCount = 0;
			invitee = new ArrayList<>();
		}
		
		public Meta(Object date, String payload, String userID, int lifeTime) {
			this.type = "";
			this.url = "";
			this.date = date;
			this.payload = payload;
			this.userID = userID;
			this.lifeTime = lifeTime;
			this.unreadCount = 0;
			this.stepcount = 0;
			this.invitee = new ArrayList<>();
		}
		
		public Meta(Object date, String payload, String userID, int unreadCount, int lifeTime, int stepcount) {
			this.type = "";
			this.url = "";
			this.date = date;
			this.payload = payload;
			this.userID = userID;
			this.unreadCount = unreadCount;
			this.lifeTime = lifeTime;
			this.invitee = new ArrayList<>();
			this.stepcount = stepcount;
		}
		
		public Meta(Object date, String payload, String userID, int unreadCount, int lifeTime) {
			this.type = "";
			this.url = "";
			this.date = date;
			this.payload = payload;
			this.userID = userID;
			this.unreadCount = unreadCount;
			this.lifeTime = lifeTime;
			this.stepcount = 0;
			this.invitee = new ArrayList<>();
		}

		/**
		 * Starts from the no-argument defaults, then copies fields; url and tag are not copied, so
		 * url stays empty and tag null. A null argument leaves just the defaults.
		 */
		public Meta(Meta data) {
			this();
			if (data != null) {
				this.type = data.type;
				this.date = data.date;
				this.payload = data.payload;
				this.userID = data.userID;
				this.stepcount = data.stepcount;
				this.userName = data.userName;
				this.lifeTime = data.lifeTime;
				this.unreadCount = data.unreadCount;
				this.invitee = new ArrayList<String>();
				this.invitee.addAll(data.invitee);
				this.blocked = data.blocked;
			}
		}

		public Meta(String type, Object date, String userID, List<String> invitee) {
			this.type = type;
			this.date = date;
			this.userID = userID;
			this.invitee = invitee;
		}

		public Meta(String type, Object date, String userID) {
			this.type = type;
			this.date = date;
			this.userID = userID;
		}

		/**
		 * Chooses keys by type. "invite" writes type, userID, date and invitee. "leave" writes
		 * type, date and userID. Every other type, including the empty one the payload
		 * constructors set, writes userID, payload, date, lifeTime, unreadCount and stepcount with
		 * no type key. type must be non-null, since equals is called on it.
		 */
		@Exclude
		public Map<String, Object> toMap() {
			HashMap<String, Object> result = new HashMap<>();
			if (this.type.equals("invite")) {
				result.put("type", this.type);
				result.put("userID", this.userID);
				result.put("date", date);
				result.put("invitee", invitee);
			} else if (this.type.equals("leave")) {
				result.put("type", this.type);
				result.put("date", date);
				result.put("userID", this.userID);
			} else {
				result.put("userID", this.userID);
				result.put("payload", this.payload);
				result.put("date", date);
				result.put("lifeTime", this.lifeTime);
				result.put("unreadCount", this.unreadCount);
				result.put("stepcount", this.stepcount);
			}
			return result;
		}
	}

	public static class Content {
		public String type;
		
		public Content(String type) {
			this.type = type;
		}
		public Content(JSONObject json) {
			try {
				this.type = json.has("type") ? json.getString("type") : "";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put("type", this.type);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
	}
	public static class TextContent extends Content {
		public String text;
		public TextContent(String type, String text) {
			super(type);
			this.text = text;
		}
		/**
		 * Reads the text from "content", the key toJson writes it under.
		 */
		public TextContent(JSONObject json) {
			super(json);
			try {
				this.text = json.has("content") ? json.getString("content") : "";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public JSONObject toJson() {
			JSONObject json = super.toJson();
			try {
				json.put("content", text);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
	}
	public static class IconContent extends Content {
		public String name;
		public IconContent(String type, String name) {
			super(type);
			this.name = name;
		}
		public IconContent(JSONObject json) {
			super(json);
			try {
				this.name = json.has("name") ? json.getString("name") : "";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public JSONObject toJson() {
			JSONObject json = super.toJson();
			try {
				json.put("name", name);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
	}
	
	/**
	 * Shared base for payloads that point at a resource by url and name; missing keys read as
	 * empty strings.
	 */
	public static class AttachContent extends Content {
		public String url;
		public String name;
		public AttachContent(String type, String url, String name) {
			super(type);
			this.url = url;
			this.name = name;
		}
		public AttachContent(JSONObject json) {
			super(json);
			try {
				this.url = json.has("url") ? json.getString("url") : "";
				this.name = json.has("name") ? json.getString("name") : "";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public JSONObject toJson() {
			JSONObject json = super.toJson();
			try {
				json.put("name", name);
				json.put("url", url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
	}
	public static class StickerContent extends AttachContent {
		public String emoticonType;
		public StickerContent(String type, String url, String name, String emoticonType) {
			super(type, url, name);
			this.emoticonType = emoticonType;
		}
		
		public StickerContent(JSONObject json) {
			super(json);
			try {
				this.emoticonType = json.has("emoticonType") ? json.getString("emoticonType") : "";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public JSONObject toJson() {
			// Adds emoticonType on top of the type, url and name keys that the parent writes.
			JSONObject json = super.toJson();
			try {
				json.put("url", url);
				json.put("name", name);
				json.put("emoticonType", emoticonType);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
	}
	
	public static class PhotoContent extends AttachContent {
		public int width;
		public int height;
		
		public PhotoContent(String type, String url, String name, int width, int height) {
			super(type, url, name);
			this.width = width;
			this.height = height;
		}
		/**
		 * Missing width or height reads as 0; if reading width throws, height also stays 0, since
		 * both share one try block.
		 */
		public PhotoContent(JSONObject json) {
			super(json);
			try {
				this.width = json.has("width") ? json.getInt("width") : 0;
				this.height = json.has("height") ? json.getInt("height") : 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public JSONObject toJson() {
			JSONObject json = super.toJson();
			try {
				json.put("width", width);
				json.put("height", height);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
	}
	public static class VideoContent extends AttachContent {
		
		public int width;
		public int height;
		
		public String thumbnail;
		public VideoContent(String type, String url, String name, String thumbnail, int width, int height) {
			super(type, url, name);
			this.thumbnail = thumbnail;
			this.width = width;
			this.height = height;
		}
		
		public VideoContent(JSONObject json) {
			super(json);
			try {
				this.thumbnail = json.has("thumbnail") ? json.getString("thumbnail") : "";
				this.width = json.has("width") ? json.getInt("width") : 0;
				this.height = json.has("height") ? json.getInt("height") : 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public JSONObject toJson() {
			JSONObject json = super.toJson();
			try {
				json.put("thumbnail", this.thumbnail);
				json.put("width", this.width);
				json.put("height", this.height);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
	}
	/**
	 * Adds nothing to AttachContent, so a "file" payload keeps only url and name.
	 */
	public static class FileContent extends AttachContent {
		
		public FileContent(String type, String url, String name) {
			super(type, url, name);
		}
		
		public FileContent(JSONObject json) {
			super(json);
		}
	}
}
