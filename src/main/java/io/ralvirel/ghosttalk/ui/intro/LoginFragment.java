/*
 * Runs the sign-in and startup loading that follow Firebase phone authentication. checkSignIn
 * looks up the phone number under /searchIndex. With no entry, the uid is registered there and the
 * "signIn" server function is called; two alerts are then shown before the user record is written.
 * With an entry, /users/<uid>/meta is read and the record either gets a random default picture or
 * is refreshed. Successful paths end in onComplateLogin, which stores the user in AppData. Startup
 * loading runs the friend list, an optional contact sync, then thread, emoticon and theme loads,
 * each tracked by a LiveData flag, before the progress dialog is dismissed.
 */
package io.ralvirel.ghosttalk.ui.intro;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.CommonUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.PreferencesUtil;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.database.EmoticonListDatabase;
import io.ralvirel.ghosttalk.database.FriendDatabase;
import io.ralvirel.ghosttalk.database.PrivateThreadDatabase;
import io.ralvirel.ghosttalk.database.ThemeListDatabase;
import io.ralvirel.ghosttalk.datautil.DatabaseManager;
import io.ralvirel.ghosttalk.datautil.FunctionManager;
import io.ralvirel.ghosttalk.push.TokenChangeConnector;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.popup.CommonAlert;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class LoginFragment extends CommonFragment {
	/**
	 * A non-null result from checkRequiredPermissions means something is still missing. In that
	 * case PermissionFragment is shown and checkPermissionResult runs when it closes; otherwise
	 * the result check runs at once.
	 */
	protected void checkPermission() {
		DebugLog.d("checkPermission : ");

		if (application.checkRequiredPermissions() != null) {
			activity.addFragment(PermissionFragment.newInstance(), "permission", false, new CommonFragment.FragmentListener() {
				@Override public void onCloseFragment(CommonFragment fragment) {
					checkPermissionResult();
				}
			});
		} else
			checkPermissionResult();
	}

	/**
	 * This is re-checked after the permission screen, and permissions that are still missing
	 * finish the activity. A stored user with no picture URL or no name goes to profile editing.
	 * Otherwise the progress dialog is dismissed and loading starts with contact sync turned on.
	 */
	protected void checkPermissionResult() {
		if (application.checkRequiredPermissions() != null)
			activity.finish();
		else {
			UserData userData = AppData.get().getUserData();

			if (StringUtil.isEmpty(userData.getPictureURL()) || StringUtil.isEmpty(userData.getName())) {
				// open ProfileEdit
				activity.addFragment(ProfileSettingFragment.newInstance(), "profile_edit", false, null);
			} else {
				onComplateLoading();
				initAppData(true);
			}
		}
	}

	/**
	 * Returns false with no network call when no Firebase user is signed in or the user lacks a
	 * phone number or uid. A true result only means the asynchronous lookup started; the outcome
	 * arrives later through excuteSignIn, checkUserData or onErrorLogin.
	 */
	protected boolean checkSignIn() {
		if (FirebaseAuth.getInstance().getCurrentUser() == null) {
			// not login
			return false;
		}

		String phone = FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber();
		String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

		if (StringUtil.isEmpty(phone) || StringUtil.isEmpty(uid)) {
			// login error
			return false;
		}

		DebugLog.d("checkSignIn : " + phone + ", " + uid);

		// The searchIndex entry keyed by phone number picks the path: a null value means a first
		// sign-in, and any value means an existing account.
		AppData.get().getDatabaseReference("/searchIndex/" + phone, false).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if (dataSnapshot.getValue() == null) // This user is not registered
					excuteSignIn(uid, phone);
				else
					checkUserData(uid, phone);
			}

			@Override public void onCancelled(@NonNull DatabaseError databaseError) {
				onErrorLogin(databaseError.getMessage());
			}
		});

		return true;
	}

	/**
	 * The uid is written under /searchIndex/<phone>/uid first, so a later checkSignIn for this
	 * phone finds a value and takes the existing-user path. The signIn function is called only
	 * after this write succeeds.
	 */
	protected void excuteSignIn(String uid, String phone) {
		DebugLog.d("excuteSignIn : " + phone + ", " + uid);

		AppData.get().getDatabaseReference("/searchIndex/" + phone + "/uid", false).setValue(uid, new DatabaseReference.CompletionListener() {
			public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
				if (databaseError != null) {
					// failure registration
					onErrorLogin(databaseError.getMessage());
				} else {
					sendSignIn(new UserData(uid, phone, true));
				}
			}
		});
	}

	/**
	 * Calls the signIn function with the data version, uid and phone number. Any result that is
	 * not a Map is treated as a failure and shows the error alert.
	 */
	protected void sendSignIn(final UserData userData) {
		Map<String, Object> params = new HashMap<>();
		params.put("verNo", Define.DATA_VER);
		params.put("userID", userData.getID());
		params.put("phoneNumber", userData.getPhoneNumber());

		FunctionManager.callFunctionTask("signIn", params, new FunctionManager.FunctionTaskListener() {
			@Override public void onComplete(@Nullable Object result) {
				if (result instanceof Map) {
					Map resultMap = (Map) result;

					if (resultMap.containsKey("profileURL"))
						userData.meta.pictureURL = (String) resultMap.get("profileURL");

					if (resultMap.containsKey("coin")) {
						long coin = 0;

						// The coin count is accepted as either Integer or Long; any other type
						// leaves it 0. For example, an Integer 500 becomes a coin value of 500.
						if (resultMap.get("coin") instanceof Integer)
							coin = (Integer) resultMap.get("coin");
						else if (resultMap.get("coin") instanceof Long)
							coin = (Long) resultMap.get("coin");

						userData.meta.coin = coin;
					}

					String message = String.format(getString(R.string.membership_message), StringUtil.moneyFormat(userData.meta.coin));

					// The membership alert and then the point guide alert must both be clicked
					// before initUserData writes the record, so onComplateLogin is reached only
					// after the second click.
					LoginFragment.this.showAlert(getString(R.string.membership_title), message, null, null, new CommonAlert.AlertListener() {
						@Override public boolean onClick(int which) {
							LoginFragment.this.showAlert(getString(R.string.point_guide_title), getString(R.string.point_guide_message), null, null, new CommonAlert.AlertListener() {
								@Override public boolean onClick(int which) {
									LoginFragment.this.initUserData(userData);

									return true;
								}
							});

							return true;
						}
					});

					// This runs as soon as the first alert is shown, not when it is clicked, so
					// the invite reward call overlaps the dialogs.
					sendInviteReward(userData);
				} else {
					DebugLog.d("signIn error : " + result);
					onErrorLogin("error");
				}
			}

			@Override public void onError(@Nullable String message) {
				LoginFragment.this.onErrorLogin(message);
			}
		});
	}

	/**
	 * Nothing happens unless a non-empty link_invite preference exists. The stored id is cleared
	 * only in onComplete, so an error callback leaves it stored.
	 */
	protected void sendInviteReward(final UserData userData) {
		String inviteID = PreferencesUtil.getData(getContext(), "link_invite", "");

		if (TextUtils.isEmpty(inviteID))
			return;

		Map<String, Object> params = new HashMap<>();
		params.put("verNo", Define.DATA_VER);
		params.put("userID", userData.getID());
		params.put("phoneNumber", userData.getPhoneNumber());
		params.put("inviteID", inviteID);

		FunctionManager.callFunctionTask("installedByInvite", params, new FunctionManager.FunctionTaskListener() {
			@Override public void onComplete(@Nullable Object result) {
				// clear invite id
				PreferencesUtil.saveData(getContext(), "link_invite", "");
			}

			@Override public void onError(@Nullable String message) {
			}
		});
	}

	/**
	 * An existing account whose meta is missing, or whose picture URL is empty, gets a default
	 * profile first. Otherwise the record is refreshed, and onComplateLogin runs from the write's
	 * completion listener whether or not it reports an error, or directly when updateUserData
	 * returns false.
	 */
	protected void checkUserData(final String uid, final String phone) {
		DebugLog.d("checkUserData : " + uid + ", " + phone);

		AppData.get().getDatabaseReference("/users/" + uid + "/meta", true).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if (dataSnapshot.getValue() == null) {
					// update profile
					UserData userData = new UserData(uid, phone, true);

					setDefaultProfile(userData); // set default profile, and account data update
				} else {
					final UserData userData = new UserData(uid, phone, true);
					userData.meta = dataSnapshot.getValue(UserData.Meta.class);

					if (StringUtil.isEmpty(userData.getPictureURL())) // has not profileURL
						setDefaultProfile(userData); // set default profile, and account data update
					else if (!updateUserData(userData, false, new DatabaseReference.CompletionListener() { // update
						public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
							onComplateLogin(userData);
						}
					}))
						onComplateLogin(userData);
				}
			}

			@Override public void onCancelled(@NonNull DatabaseError databaseError) {
				onErrorLogin(databaseError.getMessage());
			}
		});
	}

	/**
	 * Copies the url of one randomly chosen child of the common profiles list into the picture
	 * URL. An empty list or a failed read still continues to initUserData, with the picture left
	 * unchanged.
	 */
	protected void setDefaultProfile(final UserData userData) {
		AppData.get().getDatabaseReference(Define.DATA_COMMON, "profiles", true).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if (dataSnapshot.getValue() == null) // no default profiles
					initUserData(userData);
				else {
					int pos = 0;
					int total = (int) dataSnapshot.getChildrenCount();
					// total is never 0 here, because a null value was handled above.
					int offset = new Random().nextInt(total);

					for (DataSnapshot child : dataSnapshot.getChildren()) {
						if (pos == offset) {
							userData.meta.pictureURL = (String) child.child("url").getValue();
							DebugLog.d("setDefaultProfile : " + child.getKey() + ", " + userData.meta.pictureURL);
							initUserData(userData);

							return;
						}
						pos++;
					}

					initUserData(userData);
				}
			}

			@Override public void onCancelled(@NonNull DatabaseError databaseError) {
				initUserData(userData);
			}
		});
	}

	/**
	 * Writes the user with isCreate true. A write error ends in the error alert and success ends
	 * in onComplateLogin; when updateUserData returns false, onComplateLogin is called directly
	 * instead.
	 */
	protected void initUserData(final UserData userData) {
		DebugLog.d("initUserData : " + userData.toMap().toString());
		if (!updateUserData(userData, true, new DatabaseReference.CompletionListener() { // update
			public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
				if (databaseError != null) {
					// failure registration
					onErrorLogin(databaseError.getMessage());
				} else {
					DebugLog.d("initUserData : " + databaseReference.toString());
					onComplateLogin(userData);
				}
			}
		})) {
			onComplateLogin(userData);
		}
	}

	/**
	 * last-online is sent as a server timestamp placeholder, which the database fills in, together
	 * with the meta map in one updateChildren call under /users/<uid>. The push token refresh
	 * starts whatever the returned flag is.
	 */
	protected boolean updateUserData(UserData userData, boolean isCreate, DatabaseReference.CompletionListener listener) {
		Map<String, Object> values = new HashMap<>();
		values.put("last-online", ServerValue.TIMESTAMP);
		values.put("meta", userData.meta.toMap());
		boolean ret = AppData.get().updateChildren("/users/" + userData.uid, values, isCreate, listener);
		updatePushToken();

		return ret;
	}

	protected void updatePushToken() {
		// The listener is registered with the activity as its scope, so it is tied to the
		// activity's lifecycle. An empty token is not forwarded to TokenChangeConnector.
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(activity, new OnSuccessListener<InstanceIdResult>() {
			@Override public void onSuccess(InstanceIdResult instanceIdResult) {
				String token = instanceIdResult.getToken();

				if (StringUtil.isEmpty(token))
					return;

				TokenChangeConnector.get().updated(token);
			}
		});
	}

	/**
	 * The progress dialog is dismissed so the error alert is not hidden behind it; the login flow
	 * stops here.
	 */
	protected void onErrorLogin(String reason) {
		DebugLog.d("onErrorLogin : " + reason);

		dismissProgressDialog();

		showAlert("Auth error", reason, null, getString(R.string.ok), null);
	}

	/**
	 * The base version only resets app_init and stores the user. PhoneAuthFragment overrides it to
	 * continue to the permission check.
	 */
	protected void onComplateLogin(UserData userData) {
		DebugLog.d("onComplateLogin : " + userData.toMap().toString());

		// clear app initial
		CommonUtil.setPrefereceData(getContext(), "app_init", "false");
		// set user data
		AppData.get().setUserData(userData);
	}

	protected void initAppData(boolean sync) {
		DebugLog.d("loadFriendData : ");
		loadFriendData(sync);
	}

	/**
	 * Waits for the friend list flag to become true, then removes the observer so the next step
	 * runs just once. Observing with this fragment as owner ties delivery to the fragment's
	 * lifecycle.
	 */
	protected void loadFriendData(final boolean syncFriends) {
		DebugLog.d("loadFriendData : ");

		final MutableLiveData<Boolean> isLoaded = FriendDatabase.get().initFriendList();

		isLoaded.observe(this, new Observer<Boolean>() {
			@Override public void onChanged(@Nullable Boolean aBoolean) {
				if (aBoolean) {
					isLoaded.removeObserver(this);

					if (syncFriends)
						syncContact();
					else
						loadCommonData();
				}
			}
		});
	}

	/**
	 * A progress dialog stays up during the sync. sync_contact_time is saved only on success, but
	 * common data loading continues either way.
	 */
	protected void syncContact() {
		DebugLog.d("syncContact : ");

		showProgressDialog(getString(R.string.contact_sync));
		DatabaseManager.syncContactList(getContext(), new DatabaseManager.OnCompleteListener() {
			@Override public void onComplete(boolean isSuccess, Object object) {
				// save sync time
				if (isSuccess) {
					Long syncTime = new Date().getTime();
					PreferencesUtil.saveData(getContext(), "sync_contact_time", syncTime);
				}
				loadCommonData();
			}
		});
	}

	/**
	 * Seven flags share one list: one for threads, five for emoticon categories and one for
	 * themes. Each flag's observer checks every flag added so far, so onComplateLoading follows
	 * once all of them read true. The activity must be a MainActivity for the casts to hold.
	 */
	protected void loadCommonData() {
		DebugLog.d("loadCommonData : ");

		ArrayList<MutableLiveData<Boolean>> list = new ArrayList<>();
		addLoad(list, PrivateThreadDatabase.get().initThreadList());
		((MainActivity) activity).SetOrder();

		addLoad(list, new EmoticonListDatabase().initLoad("default",  ((MainActivity) activity)));
		addLoad(list, new EmoticonListDatabase().initLoad("best",  ((MainActivity) activity)));
		addLoad(list, new EmoticonListDatabase().initLoad("new",  ((MainActivity) activity)));
		addLoad(list, new EmoticonListDatabase().initLoad("action",  ((MainActivity) activity)));
		addLoad(list, new EmoticonListDatabase().initLoad("my",  ((MainActivity) activity)));
		addLoad(list, new ThemeListDatabase().initLoad());
	}

	/**
	 * The flag is added to the list before observing, so the check made inside the observer
	 * already includes it.
	 */
	protected void addLoad(final ArrayList<MutableLiveData<Boolean>> list, final MutableLiveData<Boolean> isLoaded) {
		list.add(isLoaded);

		isLoaded.observe(this, new Observer<Boolean>() {
			@Override public void onChanged(@Nullable Boolean aBoolean) {
				if (aBoolean) {
					isLoaded.removeObserver(this);

					if (checkLoaded(list))
						onComplateLoading();
				}
			}
		});
	}

	/**
	 * Returns false at the first flag that is not yet true; an empty list returns true.
	 */
	private boolean checkLoaded(ArrayList<MutableLiveData<Boolean>> list) {
		for (MutableLiveData<Boolean> data : list)
			if (!data.getValue())
				return false;

		return true;
	}

	/**
	 * Only dismisses the progress dialog. checkPermissionResult also calls it before loading
	 * starts, and the contact sync then shows its own dialog.
	 */
	protected void onComplateLoading() {
		DebugLog.d("onComplateLoading : ");

		dismissProgressDialog();
	}
}
