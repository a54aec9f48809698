/*
 * Issue record built around a nested Meta of creation, title, preview and count fields, plus
 * per-user flags; every outer field, meta included, carries the Exclude annotation.
 */
package io.ralvirel.ghosttalk.data;

import com.google.firebase.database.Exclude;

import io.ralvirel.ghosttalk.AppData;

import java.util.Date;

public class IssueData {
    @Exclude
    public UserData creator = null;
    public static class Meta {
        public Object creationDate = null;
        public String creatorID = "";
        public String themeID = "";
        public String title = "";
        public String previewText = "";
        public String previewImage = "";
        public int accusationCount = 0;
        public int viewCount = 0;
        public int likeCount = 0;
        public int dislikeCount = 0;
        public boolean secret = false;
    }
    @Exclude
    public Meta meta = new Meta();

    @Exclude public String uid;
    @Exclude public boolean paid = false;
    @Exclude public boolean viewed = false;
    @Exclude public boolean voted = false;
    @Exclude public String vote;

    @Exclude
    public Date getDate() {
        // Only a Long creationDate is read, as epoch milliseconds; any other value, or no meta,
        // gives the current time.
        if (this.meta != null && meta.creationDate instanceof Long) {
            return new Date((Long) meta.creationDate);
        }
        return new Date();
    }

    @Exclude
    public boolean isMine() {
        if(meta == null) return false;
        // creatorID defaults to an empty string, so a fresh Meta matches only an empty user id.
        return meta.creatorID.equals(AppData.get().getUserID());
    }
}
