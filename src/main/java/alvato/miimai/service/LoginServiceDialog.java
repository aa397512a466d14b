/*
 * Signs a user in with an email and an already-encrypted password. On success it stores the
 * returned id, cookie and profile in the shared preferences, refreshes the main screen and closes
 * the login dialog. On failure it maps the server's error code to a message. backgroundProcess
 * fills the fields from the reply, and postProcess reads them afterwards.
 */
package alvato.miimai.service;

import android.util.Log;
import android.util.Pair;

import alvato.miimai.LoginDialog;
import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.MiimaiUtil;
import alvato.miimai.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginServiceDialog extends CallWebServiceDialog {

	/**
	 * Starts true, so an exception in backgroundProcess sends postProcess to the failure branch
	 * with errorNo still 0.
	 */
	private boolean isError = true;
	private int errorNo;

	private MiimaiNaviActivity mActivity;
	private LoginDialog mDialog;

	private String email;
	private String encryptedPassword;

	private String userid;
	private String cookie;
	private String username;
	private String bio;
	private String imgName;

	public LoginServiceDialog(MiimaiNaviActivity activity, LoginDialog dialog, String email, String encryptedPW) {
		super(MiimaiNaviActivity.mDb, activity);
		this.mActivity = activity;
		this.mDialog = dialog;
		this.email = email;
		this.encryptedPassword = encryptedPW;
	}

	@Override
	protected void backgroundProcess(String result) {
		try {

			List<Pair<String, String>> parameter = new ArrayList<Pair<String, String>>();
			parameter.add(new Pair("service", "login_miimai"));
			parameter.add(new Pair("email", this.email));
			parameter.add(new Pair("encrypted_password", this.encryptedPassword));

			JSONObject jsonObj = this.callService(parameter);

			if (jsonObj.optString("result").equals("success")) {
				isError = false;

				userid = jsonObj.optString("user_id");
				cookie = jsonObj.optString("cookie");
				username = jsonObj.optString("username");
				bio = jsonObj.optString("bio");
				imgName = jsonObj.optString("img");
			} else {
				isError = true;
				errorNo = jsonObj.optInt("login_error_code");
			}

		} catch (Exception e) {
			Log.d("LOGIN_SERVICE", "Error : " + e);
		}
	}

	@Override
	protected void postProcess() {
		try {
			if (!isError) {
				String title = this.activity.getResources().getString(R.string.complete_login_title);
				String message = this.activity.getResources().getString(R.string.complete_login_desc);
				MiimaiUtil.showInfoDialog(mActivity, title, message);

				// Each commit() writes its value synchronously, so all five are saved before the
				// screen refresh below.
				MiimaiNaviActivity.prefs.edit().putString("userid", userid).commit();
				MiimaiNaviActivity.prefs.edit().putString("usercookie", cookie).commit();
				MiimaiNaviActivity.prefs.edit().putString("useremail", email).commit();
				MiimaiNaviActivity.prefs.edit().putString("username", username).commit();
				MiimaiNaviActivity.prefs.edit().putString("userbio", bio).commit();

				// The image name is stored only when the reply holds one. optString returns an
				// empty string for a missing key, so any earlier stored image name is kept in that
				// case.
				if (!imgName.equals("")) {
					MiimaiNaviActivity.prefs.edit().putString("userimgname", imgName).commit();
				}

				Log.d("LOGIN", "USERNAME : " + username);

				mActivity.refreshSettingTab();
				mActivity.loadUserProfile();

				mDialog.dismiss();
			} else {
				String title = this.activity.getResources().getString(R.string.fail_login_title);

				// Index 0 is a placeholder, so codes 1 and 2 index their messages directly.
				String error[] = new String[]{
						"",
						this.activity.getResources().getString(R.string.err_invalid_email_pass),
						this.activity.getResources().getString(R.string.err_not_activate),
						this.activity.getResources().getString(R.string.err_system_error)
				};

				// Any code outside 1 to 2 falls to index 3, the system error message. That
				// includes the 0 left by an exception or by a missing login_error_code. For
				// example, code 5 becomes 3.
				if (errorNo <= 0 || errorNo > 2) {
					errorNo = 3;
				}

				String message = error[errorNo];
				MiimaiUtil.showErrorDialog(mActivity, title, message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("LOGIN_SERVICE", "Refresh error : " + e);
		}
	}
}
