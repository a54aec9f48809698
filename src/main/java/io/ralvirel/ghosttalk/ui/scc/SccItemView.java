/*
 * Row model for the coin list that extends CommonItemView but is used here as a plain holder:
 * SccItemViewAdater.addItem creates one per row and sets its title, two description strings and
 * list position, and getView reads them back to fill the row layout. The adapter picks the row
 * image from the title rather than from the Drawable kept by setIcon.
 */
package io.ralvirel.ghosttalk.ui.scc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import io.ralvirel.ghosttalk.data.MessageData;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.ui.chat.CommonChatAdapter;
import io.ralvirel.ghosttalk.ui.chat.CommonItemView;

public class SccItemView extends CommonItemView {

	private Drawable iconDrawable;

	private String titleStr;
	private String descStr1;
	private String descStr2;
	private int mPos;

	public SccItemView(Context context) {
		super(context);
	}

	public SccItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SccItemView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Forwards to the base init with its boolean argument fixed to true.
	 */
	public void init(int chatType, CommonChatAdapter.MessageListener messageListener) {
		super.init(chatType, true, messageListener);
	}


	public void Re() {

	}

	@Override
	public void setData(int chatType, MessageData data, UserData userData) {
		super.setData(chatType, data, userData);
	}

	public void setIcon(Drawable icon) {
		iconDrawable = icon ;
	}

	public void setTitle(String title) {
		titleStr = title ;
	}

	public void setDesc1(String desc) {
		descStr1 = desc ;
	}

	public void setDesc2(String desc) {
		descStr2 = desc ;
	}

	public void setListPos(int pos) {
		mPos = pos;
	}

	public Drawable getIcon() {
		return this.iconDrawable ;
	}

	public String getTitle() {
		return this.titleStr ;
	}

	public String getDesc1() {
		return this.descStr1 ;
	}

	public String getDesc2() {
		return this.descStr2 ;
	}

	public int getListPos() {
		return this.mPos ;
	}
}
