/*
 * Thread variant that always reports itself loaded with no unread messages, marks its meta as a
 * group on every setMeta, and writes only meta in toMap.
 */
package io.ralvirel.ghosttalk.data;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class IssueThreadData extends ThreadData {

    @Override
    @Exclude
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public void setMeta(Meta meta) {
        super.setMeta(meta);
        this.meta.group = true;
    }

    @Override
    @Exclude
    public boolean isLoaded() {
        return true;
    }

    @Override
    @Exclude
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("meta", meta);
        return result;
    }
}
