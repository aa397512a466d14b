/*
 * Sends a local backup string to the server as a push_data request. It then imports the user and
 * wishlist arrays that the server returns into the local database. On success, postProcess records
 * the server's lastupdate as cloudlastupdate.
 */
package alvato.miimai.service;

import android.util.Log;
import android.util.Pair;

import alvato.miimai.MiimaiNaviActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MergeService extends CallWebServiceDialog {

	private boolean isError = true;
	private int errorCode = 0;

	private MiimaiNaviActivity mActivity;

	private String backupData;
	private String lastupdate;
	private JSONArray jsonDataArray;
	private JSONArray jsonWishArray;

	public MergeService(MiimaiNaviActivity activity, String backupData) {
		super(MiimaiNaviActivity.mDb, activity);
		this.mActivity = activity;
		this.backupData = backupData;
	}

	@Override
	protected void backgroundProcess(String result) {
		try {

			// Missing credentials default to empty strings, so the request is still sent.
			String userId = MiimaiNaviActivity.prefs.getString("userid", "");
			String cookie = MiimaiNaviActivity.prefs.getString("usercookie", "");

			List<Pair<String, String>> parameter = new ArrayList<Pair<String, String>>();
			parameter.add(new Pair("service", "push_data"));
			parameter.add(new Pair("user_id", userId));
			parameter.add(new Pair("cookie", cookie));
			parameter.add(new Pair("user_data", this.backupData));

			JSONObject jsonObj = this.callService(parameter);

			if (jsonObj.optString("result").equals("success")) {
				isError = false;

				lastupdate = jsonObj.optString("lastupdate");
				// getJSONArray throws when a key is missing. The exception skips the import, and
				// the catch marks the run as failed.
				jsonDataArray = jsonObj.getJSONArray("user_data");
				jsonWishArray = jsonObj.getJSONArray("wishlist_data");

				// The import runs inside backgroundProcess, before postProcess. If it throws, the
				// catch sets isError, so cloudlastupdate is left as it was.
				MiimaiNaviActivity.mDb.importBackupData(jsonDataArray, jsonWishArray);

			} else {
				isError = true;
				errorCode = jsonObj.optInt("error_code");
			}

		} catch (Exception e) {
			// Reset here because isError was already set false before the arrays were read.
			isError = true;
			Log.d("SYNC_SERVICE", "Error : " + e);
		}
	}

	@Override
	protected void postProcess() {
		try {
			if (!isError) {
				MiimaiNaviActivity.prefs.edit().putString("cloudlastupdate", lastupdate).commit();
			}
		} catch (Exception e) {
			Log.d("SYNC_SERVICE", "Refresh error : " + e);
		}
	}
}
