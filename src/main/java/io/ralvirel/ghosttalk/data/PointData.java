/*
 * Holds a points record; getDate treats date as epoch milliseconds when it is a Long and otherwise
 * returns the current time.
 */
package io.ralvirel.ghosttalk.data;

import com.google.firebase.database.Exclude;

import java.util.Date;

public class PointData {
	@Exclude
	public String uid;

	public String state = "";
	public String desc = "";
	public Object date = null;
	public Long point = 0L;

	@Exclude
	public Date getDate() {
		if (date != null && date instanceof Long) {
			return new Date((Long)date);
		}
		return new Date();
	}
}
