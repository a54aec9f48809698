/*
 * Describes a theme image; getFileId joins name and type, first storing "png" in an empty type,
 * e.g. "sky.png".
 */
package io.ralvirel.ghosttalk.data;

import android.text.TextUtils;

import com.google.firebase.database.Exclude;

public class ThemeData {
	public String name = "";
	public String type = "";

	public String url = "";
	public int width;

	@Exclude
	public String getID() {
		return name;
	}
	
	@Exclude
	public String getFileId() {
		if (TextUtils.isEmpty(type)) type = "png";
		return name + "." + type;
	}
}
