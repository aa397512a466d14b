/*
 * Downloads the user's backup and wishlist arrays from the server and passes them to the local
 * database's importBackupData. backgroundProcess sets isError, errorNo and errorMsg. postProcess
 * reads them to show either a success dialog and save cloudlastupdate, or an error dialog.
 */
package alvato.miimai.service;

import android.util.Log;
import android.util.Pair;

import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.MiimaiUtil;
import alvato.miimai.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PullServiceDialog extends CallWebServiceDialog {

	private boolean isError = true;
	private int errorNo = 0;
	private String errorMsg = "";

	/**
	 * A local code kept apart from the server codes 1 and 2. It marks a failure while reading or
	 * importing a successful reply, and the dialog message then comes from errorMsg.
	 */
	private final int PULL_ERROR = 99;

	private MiimaiNaviActivity mActivity;

	private String lastupdate;

	public PullServiceDialog(MiimaiNaviActivity activity) {
		super(MiimaiNaviActivity.mDb, activity);
		this.mActivity = activity;
	}

	@Override
	protected void backgroundProcess(String result) {
		try {

			String userId = MiimaiNaviActivity.prefs.getString("userid", null);
			String cookie = MiimaiNaviActivity.prefs.getString("usercookie", null);

			List<Pair<String, String>> parameter = new ArrayList<Pair<String, String>>();
			parameter.add(new Pair("service", "pull_data"));
			parameter.add(new Pair("user_id", userId));
			parameter.add(new Pair("cookie", cookie));

			JSONObject jsonObj = this.callService(parameter);

			if (jsonObj.optString("result").equals("success")) {
				// The inner catch separates a successful reply that cannot be read or imported
				// from a request failure. A request failure reaches the outer catch with errorNo
				// still 0.
				try {
					lastupdate = jsonObj.optString("lastupdate");
					JSONArray jsonDataArray = jsonObj.getJSONArray("user_data");
					JSONArray jsonWishArray = jsonObj.getJSONArray("wishlist_data");

					MiimaiNaviActivity.mDb.importBackupData(jsonDataArray, jsonWishArray);

					// Set false only after the import returns, so a throw in importBackupData
					// counts as a failure.
					isError = false;
				} catch (Exception e) {
					isError = true;
					errorNo = PULL_ERROR;
					errorMsg = e.getMessage();
				}

			} else {
				isError = true;
				errorNo = jsonObj.optInt("error_code");
			}

		} catch (Exception e) {
			Log.d("PULL_SERVICE", "Error : " + e);
		}
	}

	@Override
	protected void postProcess() {
		try {
			if (!isError) {
				String title = mActivity.getResources().getString(R.string.complete_pull_title);
				String message = mActivity.getResources().getString(R.string.complete_pull_desc);
				MiimaiUtil.showInfoDialog(mActivity, title, message);

				MiimaiNaviActivity.prefs.edit().putString("cloudlastupdate", lastupdate).commit();

				mActivity.refreshSettingTab();

			} else {
				String title = mActivity.getResources().getString(R.string.fail_pull_title);

				if (errorNo == PULL_ERROR) {
					// Error from exception
					MiimaiUtil.showErrorDialog(mActivity, title, errorMsg);
				} else {
					String error[] = new String[]{
							"",
							mActivity.getResources().getString(R.string.err_no_backup_data),
							mActivity.getResources().getString(R.string.err_system_error)
					};

					// Codes outside 1 to 2 show the system error message at index 2. That includes
					// 0 from the outer catch or from a missing error_code; for example, 7 becomes
					// 2.
					if (errorNo <= 0 || errorNo > 2) {
						errorNo = 2;
					}

					String message = error[errorNo];
					MiimaiUtil.showErrorDialog(mActivity, title, message);
				}
			}

		} catch (Exception e) {
			Log.d("PULL_SERVICE", "Refresh error : " + e);
		}
	}
}
