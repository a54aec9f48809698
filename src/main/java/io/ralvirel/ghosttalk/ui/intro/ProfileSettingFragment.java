package io.ralvirel.ghosttalk.ui.intro;

import androidx.fragment.app.Fragment;

import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.popup.ProfileEditFragment;

/**
 * The first profile (name and picture) of the sign-in; saving it lets the intro go on.
 */
public class ProfileSettingFragment extends ProfileEditFragment {

	public static ProfileSettingFragment newInstance() {
		return new ProfileSettingFragment();
	}

	@Override protected void onCompleteSave() {
		// Removes itself first, then decides what comes next.
		activity.removeFragment(this, true);

		Fragment phoneCert = activity.getSupportFragmentManager().findFragmentByTag("phone_cert");
		// A "phone_cert" screen still open means this profile follows a phone sign-in.
		if (phoneCert != null) {
			// a new sign-in: closing the phone screens makes the intro check the sign-in again
			activity.removeFragment("phone_auth", true);
			((CommonFragment) phoneCert).close(false);
		} else {
			// Without phone screens, the intro goes on by re-running its permission check.
			IntroFragment intro = (IntroFragment) activity.getSupportFragmentManager().findFragmentByTag("intro");
			intro.checkPermissionResult();
		}
	}
}
