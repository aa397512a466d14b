/*
 * Uploads the local collection and wishlist to the server. On success it stores the server's
 * lastupdate and the manga and light-novel title and volume values in the shared preferences, then
 * refreshes the settings tab. Both export strings are taken in the constructor. Any failure shows
 * one generic system-error dialog, since no server error code is read.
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

public class PushServiceDialog extends CallWebServiceDialog {

	/**
	 * Starts true, so an exception in backgroundProcess sends postProcess to the generic failure
	 * dialog.
	 */
	private boolean isError = true;

	private MiimaiNaviActivity mActivity;

	private String backupData;
	private String wishlistData;

	private String lastupdate;
	private String mangaTitle;
	private String mangaVolume;
	private String lnTitle;
	private String lnVolume;

	public PushServiceDialog(MiimaiNaviActivity activity) {
		super(MiimaiNaviActivity.mDb, activity);
		this.mActivity = activity;

		// Exported at construction, not in backgroundProcess, so changes made after this object is
		// created are not included in the push.
		backupData = MiimaiNaviActivity.mDb.exportBackupData();
		wishlistData = MiimaiNaviActivity.mDb.exportWishlistData();

		Log.d("PUSH_SERVICE", "WISH DATA : " + wishlistData);
	}

	@Override
	protected void backgroundProcess(String result) {
		try {

			// Missing credentials become empty strings and the request is still sent. The server's
			// result field alone decides success.
			String userId = MiimaiNaviActivity.prefs.getString("userid", "");
			String cookie = MiimaiNaviActivity.prefs.getString("usercookie", "");

			List<Pair<String, String>> parameter = new ArrayList<Pair<String, String>>();
			parameter.add(new Pair("service", "push_data"));
			parameter.add(new Pair("user_id", userId));
			parameter.add(new Pair("cookie", cookie));
			parameter.add(new Pair("user_data", this.backupData));
			parameter.add(new Pair("wishlist_data", this.wishlistData));

			JSONObject jsonObj = this.callService(parameter);

			if (jsonObj.optString("result").equals("success")) {
				isError = false;

				lastupdate = jsonObj.optString("lastupdate");
				mangaTitle = jsonObj.optString("push_manga_title");
				mangaVolume = jsonObj.optString("push_manga_volume");
				lnTitle = jsonObj.optString("push_light_novel_title");
				lnVolume = jsonObj.optString("push_light_novel_volume");

			} else {
				isError = true;
			}

		} catch (Exception e) {
			Log.d("PUSH_SERVICE", "Error : " + e);
		}
	}

	@Override
	protected void postProcess() {
		try {
			if (!isError) {
				String title = mActivity.getResources().getString(R.string.complete_push_title);
				String message = mActivity.getResources().getString(R.string.complete_push_desc);
				MiimaiUtil.showInfoDialog(mActivity, title, message);

				// Each value is committed separately and synchronously before refreshSettingTab
				// runs. optString leaves an empty string for any field missing from the reply.
				MiimaiNaviActivity.prefs.edit().putString("cloudlastupdate", lastupdate).commit();
				MiimaiNaviActivity.prefs.edit().putString("cloudmangatitle", mangaTitle).commit();
				MiimaiNaviActivity.prefs.edit().putString("cloudmangavolume", mangaVolume).commit();
				MiimaiNaviActivity.prefs.edit().putString("cloudlntitle", lnTitle).commit();
				MiimaiNaviActivity.prefs.edit().putString("cloudlnvolume", lnVolume).commit();

				mActivity.refreshSettingTab();
			} else {
				String title = mActivity.getResources().getString(R.string.fail_push_title);
				String message = mActivity.getResources().getString(R.string.err_system_error);
				MiimaiUtil.showErrorDialog(mActivity, title, message);
			}

		} catch (Exception e) {
			Log.d("PUSH_SERVICE", "Refresh error : " + e);
		}
	}
}
