package io.ralvirel.ghosttalk.ui.popup;

import io.ralvirel.ghosttalk.ui.main.MainSettingFragment;

/**
 * The chat side menu's control panel: the settings screen, opened over the chat.
 */
public class SettingFragment extends MainSettingFragment {

	/**
	 * Same screen as MainSettingFragment, with nothing added of its own.
	 */
	public static SettingFragment newInstance() {
		SettingFragment fragment = new SettingFragment();
		return fragment;
	}
}
