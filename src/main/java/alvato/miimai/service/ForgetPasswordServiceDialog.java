/*
 * Asks the server to handle a forgotten password for an email address. It then shows an info
 * dialog on success, or an error dialog that singles out error code 1 from all other failures.
 */
package alvato.miimai.service;

import android.util.Log;
import android.util.Pair;

import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.MiimaiUtil;
import alvato.miimai.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ForgetPasswordServiceDialog extends CallWebServiceDialog {
	private MiimaiNaviActivity mActivity;

	private boolean isError = true;
	/**
	 * Stays 0 unless the reply carries a code, so failures with no reply fall into the
	 * unknown-failure message.
	 */
	private int errorNo = 0;

	private String email;

	public ForgetPasswordServiceDialog(MiimaiNaviActivity d, String email) {
		super(MiimaiNaviActivity.mDb, d);
		this.mActivity = d;
		this.email = email;
	}

	@Override
	protected void backgroundProcess(String url) {
		try

		{
			JSONObject json = null;
			List<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();

			postData.add(new Pair<String, String>("service", "forget_password"));
			postData.add(new Pair<String, String>("email", this.email));

			json = callService(postData);
			if (json.optString("result").equals("success")) {
				isError = false;
			} else {
				isError = true;
				// optInt gives 0 when error_code is absent or not numeric.
				errorNo = json.optInt("error_code");
			}
		} catch (Exception e) {
			// Failures are only logged here, so isError keeps its starting value, true.
			Log.d("FORGET_SERVICE", "Error : " + e);
		}
	}

	@Override
	protected void postProcess() {
		try {
			String title = "";
			String message = "";
			if (!isError) {
				title = mActivity.getResources().getString(R.string.complete_forget_title);
				message = mActivity.getResources().getString(R.string.complete_forget_desc);
				MiimaiUtil.showInfoDialog(mActivity, title, message);
			} else {
				title = mActivity.getResources().getString(R.string.fail_forget_title);
				// Only code 1 gets its own message; any other code, including 0, shows the
				// unknown-failure text.
				if (errorNo == 1) {
					message = mActivity.getResources().getString(R.string.fail_forget_no_email);
				} else {
					message = mActivity.getResources().getString(R.string.fail_forget_unknown);
				}
				MiimaiUtil.showErrorDialog(mActivity, title, message);
			}
		} catch (Exception e) {
			Log.d("FORGET_SERVICE", "Refresh error : " + e);
		}
	}
}
