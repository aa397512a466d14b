/*
 * Sends a password change for the stored user, using the old and new encrypted passwords, and
 * reports the outcome in a dialog. backgroundProcess sets isError and errorNo from the reply.
 * postProcess then shows either a success notice, dismissing the ChangePasswordDialog, or an error
 * message chosen by errorNo.
 */
package alvato.miimai.service;

import android.util.Pair;

import alvato.miimai.ChangePasswordDialog;
import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.MiimaiUtil;
import alvato.miimai.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChangePassService extends CallWebServiceDialog {
	private MiimaiNaviActivity mActivity;
	private ChangePasswordDialog dialog;

	/**
	 * Starts as an error with code 1, so a skipped or failed request ends with the system-error
	 * message.
	 */
	private boolean isError = true;
	private int errorNo = 1;

	private String newEncPass;
	private String oldEncPass;

	public ChangePassService(MiimaiNaviActivity d, ChangePasswordDialog cd, String oldencP,
			String newencP) {
		super(MiimaiNaviActivity.mDb, d);
		this.mActivity = d;
		this.dialog = cd;
		this.oldEncPass = oldencP;
		this.newEncPass = newencP;

	}

	@Override
	protected void backgroundProcess(String url) {
		try

		{

			String userId = MiimaiNaviActivity.prefs.getString("userid", "");
			String cookie = MiimaiNaviActivity.prefs.getString("usercookie", "");
			JSONObject json = null;
			List<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();

			postData.add(new Pair<String, String>("service", "change_password"));
			postData.add(new Pair<String, String>("user_id", userId));
			postData.add(new Pair<String, String>("cookie", cookie));
			postData.add(new Pair<String, String>("old_encrypted_password", this.oldEncPass));
			postData.add(new Pair<String, String>("new_encrypted_password", this.newEncPass));

			json = callService(postData);

			if (json.optString("result").equals("success")) {

				isError = false;
			} else {
				isError = true;

				// optInt gives 0 when error_code is missing or isn't a number.
				errorNo = json.optInt("error_code");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void postProcess() {
		try {
			if (!isError) {
				String title = mActivity.getResources().getString(R.string.complete_change_pass_title);
				String message = mActivity.getResources().getString(R.string.complete_change_pass_desc);
				MiimaiUtil.showInfoDialog(mActivity, title, message);
				// The change-password dialog is closed only on success; on failure it stays open
				// so the user can try again.
				dialog.dismiss();
			} else {

				String title = mActivity.getResources().getString(R.string.fail_change_pass_title);
				String message = "";
				// Index 0 holds an empty string, 1 the system error, 2 the wrong-old-password
				// message and 3 the system error again.
				String[] erMessagesList = new String[] {
						"",
						mActivity.getResources().getString(R.string.err_system_error),
						mActivity.getResources().getString(R.string.err_old_pass_not_correct),
						mActivity.getResources().getString(R.string.err_system_error),

				};

				// Codes outside 1..2 become 2. For example, a missing code (0) or a code of 5 both
				// show the wrong-old-password message, while 1 shows the system error.
				if (errorNo <= 0 || errorNo > 2)
					errorNo = 2;

				message = erMessagesList[errorNo];
				MiimaiUtil.showErrorDialog(mActivity, title, message);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
