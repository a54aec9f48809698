package io.ralvirel.ghosttalk.ui.issue;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import io.ralvirel.ghosttalk.ui.chat.CommonChatAdapter;
import io.ralvirel.ghosttalk.ui.chat.CommonItemView;

/**
 * A message row of an issue room. Issue rooms are public boards: the messages stay, so the row
 * shows the time only, with no read marks and no countdown.
 */
public class IssueItemView extends CommonItemView {
	public IssueItemView(Context context) {
		super(context);
	}
	public IssueItemView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	public IssueItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Every issue row passes true for CommonItemView's flag. Only the type and the listener vary.
	 */
	public void init(int type, CommonChatAdapter.MessageListener listener) {
		super.init(type, true, listener);
	}
}
