/*
 * Builds the settings screen: notification status, an automatic contact-sync toggle with the last
 * sync time, links to the hidden friends, blocked friends and point history screens, and the app
 * version with an upgrade button. At first both version labels show the installed version.
 * refreshData then reads the latest version string from the common database and passes it to
 * setVersion, which decides whether the upgrade button opens the store. onResume reads the
 * notification state again each time the screen comes back.
 */
package io.ralvirel.ghosttalk.ui.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.DateUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.PreferencesUtil;
import io.ralvirel.ghosttalk.common.widget.CommonButton;
import io.ralvirel.ghosttalk.common.widget.CommonImageButton;
import io.ralvirel.ghosttalk.datautil.DatabaseManager;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.setting.SettingBlockFriendsFragment;
import io.ralvirel.ghosttalk.ui.setting.SettingHiddenFriendsFragment;
import io.ralvirel.ghosttalk.ui.setting.SettingPointHistoryFragment;

import java.util.Date;

public class MainSettingFragment extends CommonFragment {

	public static MainSettingFragment newInstance() {
		MainSettingFragment fragment = new MainSettingFragment();
		return fragment;
	}

	@Override
	public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_setting_fragment, container, false);
	}

	@Override
	protected void initView(ViewGroup layout) {

		// check notification enabled
		boolean enabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
		// Only shows the state; tapping the row opens the system settings, where the user can
		// change it.
		TextView tvNotification = (TextView)layout.findViewById(R.id.tv_notification);
		tvNotification.setText(enabled ? "Enabled" : "Disabled");

		layout.findViewById(R.id.btn_notification).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				goNotificationSetting();
			}
		});

		final TextView tvSyncTime = (TextView)layout.findViewById(R.id.tv_sync_time);
		// A stored time of 0, the default, means contacts have never been synced, so the label
		// stays blank.
		Long syncTime = PreferencesUtil.getData(getContext(), "sync_contact_time", 0L);
		if(syncTime == 0)
			tvSyncTime.setText("");
		else
			tvSyncTime.setText(DateUtil.getDateTimeFormat(getResources().getString(R.string.format_date_time_m), syncTime));

		final CommonImageButton btnSync = (CommonImageButton)layout.findViewById(R.id.toggle_add_friends);
		// Automatic sync counts as on until the user turns it off.
		btnSync.setChecked(PreferencesUtil.getData(getContext(), "sync_contact_auto", true));
		btnSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The toggle flips its own state and saves it before acting. Turning it off only
				// saves the value. Turning it on also runs a full sync behind a progress dialog.
				btnSync.setChecked(!btnSync.isChecked());
				PreferencesUtil.saveData(getContext(), "sync_contact_auto", btnSync.isChecked());
				if(btnSync.isChecked()) {
					showProgressDialog(getString(R.string.contact_sync));
					DatabaseManager.syncContactList(getContext(), new DatabaseManager.OnCompleteListener() {
						@Override
						public void onComplete(boolean result, Object object) {
							if(result) {
								// The time is saved in epoch milliseconds under the key read
								// above, so the label survives a restart.
								Long time =  new Date().getTime();
								PreferencesUtil.saveData(getContext(), "sync_contact_time", time);
								String syncTimeText = DateUtil.getDateTimeFormat(getResources().getString(R.string.format_date_time_m), time);
								tvSyncTime.setText(syncTimeText);
								DebugLog.d("sync contact : ");
							}
							// The dialog is closed whether or not the sync worked; only a
							// successful sync updates the time.
							dismissProgressDialog();
						}
					});
				}
			}
		});

		layout.findViewById(R.id.btn_hidden_friends).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each of these rows pushes its screen onto the activity, sliding in from the
				// right.
				activity.addFragment(SettingHiddenFriendsFragment.newInstance(), "setting_hidden_friends_fragment",
						false, R.anim.push_right_in, null);
			}
		});

		layout.findViewById(R.id.btn_block_friends).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(SettingBlockFriendsFragment.newInstance(), "setting_block_friends_fragment",
						false, R.anim.push_right_in, null);
			}
		});

		layout.findViewById(R.id.btn_point_history).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(SettingPointHistoryFragment.newInstance(), "setting_point_history_fragment",
						false, R.anim.push_right_in, null);
			}
		});

		// With the same value passed twice, setVersion finds no update; the real latest version
		// replaces it after refreshData's read.
		String version = application.getVersion();
		TextView currentVersionText = (TextView)layout.findViewById(R.id.tv_current_version_text);
		currentVersionText.setText(Html.fromHtml("<i>Current version : </i>"));

		TextView latestVersionText = (TextView)layout.findViewById(R.id.tv_latest_version_text);
		latestVersionText.setText(Html.fromHtml("<i>Latest version : </i>"));

		TextView currentVersion = (TextView)layout.findViewById(R.id.tv_current_version);
		currentVersion.setText(Html.fromHtml("<b><i>v" + version + " </i>"+"</b>"));
		TextView latestVersion = (TextView)layout.findViewById(R.id.tv_latest_version);
		latestVersion.setText(Html.fromHtml("<b><i>v" + version + " </i>"+"</b>"));

		setVersion(version, version);
	}

	@Override
	protected void setTopTitle() {
		setTopTitle(activity.getString(R.string.action_settings),
				getResources().getColor(R.color.colorTitleText),
				getResources().getColor(R.color.colorTitleBack),
				Gravity.LEFT, true);
	}

	/**
	 * Compares versions part by part, treating a missing part as 0. For example, 1.2 against 1.2.1
	 * gives 2 == 2, then 0 < 1, so an update is needed. The loop stops at the first part that
	 * differs, so 2.0 against 1.5 needs no update. Each part must be numeric or parseInt throws.
	 */
	private void setVersion(String current, String latest) {

		boolean needUpdate = false;
		String[] curver = current.split("\\.");
		String[] latver = latest.split("\\.");

		// 경우에 따라 index가 다를 수 있음으로 max length를 구한다
		int maxLengthOfVersion = curver.length > latver.length ? curver.length : latver.length;
		for (int i = 0; i < maxLengthOfVersion; i++) {
			int curr = i < curver.length ? Integer.parseInt(curver[i]) : 0;
			int late = i < latver.length ? Integer.parseInt(latver[i]) : 0;

			if (curr < late) {
				needUpdate = true;
				break;
			}
			if (curr > late)
				break;
		}

		((TextView)layoutContent.findViewById(R.id.tv_latest_version)).setText(Html.fromHtml("<b><i>v" + latest + " </i>"+"</b>"));

		// Only the needUpdate branch attaches a click listener; the other branch just sets the
		// label.
		CommonButton btn = (CommonButton) layoutContent.findViewById(R.id.btn_upgrade);

		if (needUpdate) {
			btn.setText(getString(R.string.setting_upgrade));
			layoutContent.findViewById(R.id.btn_upgrade).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String appPackageName = getContext().getPackageName();
					try {
						// The market: link opens the store app. When no app can handle it, the web
						// page for the same package opens instead.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
					}
				}
			});
		} else {
			btn.setText(getString(R.string.setting_current_version));
		}
	}


	/**
	 * The user may have changed notification permission in system settings while away, so the
	 * label is read again here.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// check notification enabled
		boolean enabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
		TextView tvNotification = (TextView) layoutContent.findViewById(R.id.tv_notification);
		tvNotification.setText(enabled ? "Enabled" : "Disabled");
	}

	@Override
	protected void refreshData() {
		final String current = application.getVersion();
		// The read is one-shot and asynchronous, so the setVersion call below runs first and shows
		// the installed version until the reply arrives.
		AppData.get().getDatabaseReference(Define.DATA_COMMON, "/info/version/android", true).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.getValue() != null) {
					// The node must hold a string; any other type would fail this cast. A missing
					// value or a cancelled read leaves the installed version shown.
					String latest = (String)dataSnapshot.getValue();
					setVersion(current, latest);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
			}
		});
		setVersion(current, current);
	}

	@Override
	public boolean onBackPressed() {
		// Pops the newest child screen by its back stack name, sliding it out to the right. With
		// none left, it returns false so the caller handles the back press.
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			String topTagName = getChildFragmentManager().getBackStackEntryAt(
					getChildFragmentManager().getBackStackEntryCount() - 1).getName();
			return removeFragment(topTagName, false, R.anim.push_right_out);
		}

		return false;
	}

	private void goNotificationSetting() {
		Intent intent = new Intent();
		// API 26 and up use the documented package extra. API 21 to 25 pass the package name and
		// uid as plain extras. Older versions fall back to the app's details screen, opened by a
		// package: URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra("app_package", getContext().getPackageName());
			intent.putExtra("app_uid", getContext().getApplicationInfo().uid);
		}
		else {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + getContext().getPackageName()));
		}
		activity.startActivity(intent);
	}
}
