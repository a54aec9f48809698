/*
 * Holds one emoticon record and builds its file name from name and type.
 */
package io.ralvirel.ghosttalk.data;

import android.text.TextUtils;

import com.google.firebase.database.Exclude;

public class EmoticonData {

    public String name = "";
    public String type = "";
    public String url = "";
    public int sendCount = 0;
    public int stepcount = 0;
    public Object date = null;

    public EmoticonData() {
    }

    public EmoticonData(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Exclude
    public String getID() {
        return name;
    }

    @Exclude
    public String getFileId() {
        // An empty type is set to png on the object itself, so name smile with no type yields
        // smile.png and the field stays png afterwards.
        if(TextUtils.isEmpty(type)) {
            type = "png";
        }
        return name + "." + type;
    }

}
