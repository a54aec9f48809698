/*
 * Base for main-screen tab fragments; isMain always returns true.
 */
package io.ralvirel.ghosttalk.ui.main;

import io.ralvirel.ghosttalk.ui.common.CommonFragment;

public class MainTabFragment extends CommonFragment {

	@Override
	public boolean isMain() {
		return true;
	}
}
