/*
 * Holds an init flag that starts false, the application object and a fragment listener as public
 * fields, with no logic.
 */
package io.ralvirel.ghosttalk.ui.model;

import androidx.lifecycle.ViewModel;

import io.ralvirel.ghosttalk.GhostTalkApplication;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;

public class CommonViewModel extends ViewModel
{
	public boolean isInit = false;
    public GhostTalkApplication application;
    public CommonFragment.FragmentListener fragmentListener;
}
