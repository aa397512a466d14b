/*
 * Reads cloud backup information for the stored user. On success it saves the last update time
 * under the "lastbackup" preference and passes it, the same-device flag and four push counts to
 * the SettingFragment.
 */
package alvato.miimai.service;

import android.app.Activity;
import android.util.Pair;

import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.SettingFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetBackupInfoService extends CallWebServiceDialog {
	private SettingFragment mSettingFragment;

	/**
	 * Starts true, so postProcess does nothing when the request is skipped or fails.
	 */
	private boolean isError = true;

	private String lastupdate;

	private int sameDevice;
	private int mangaTitle;
	private int mangaVolume;
	private int lnTitle;
	private int lnVolume;

	public GetBackupInfoService(Activity d, SettingFragment sf) {
		// The activity here can be any Activity; device fields are added to the request only when
		// it is the main navigation activity.
		super(MiimaiNaviActivity.mDb, d);
		this.mSettingFragment = sf;
	}

	@Override
	protected void backgroundProcess(String url) {
		try

		{
			String userId = MiimaiNaviActivity.prefs.getString("userid", null);
			String cookie = MiimaiNaviActivity.prefs.getString("usercookie", null);

			JSONObject json = null;
			List<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();

			postData.add(new Pair<String, String>("service", "get_backup_info"));
			postData.add(new Pair<String, String>("user_id", userId));
			postData.add(new Pair<String, String>("cookie", cookie));

			json = callService(postData);

			if (json.optString("result").equals("success")) {

				this.isError = false;

			} else {
				this.isError = true;
			}

			// The fields below are filled only on success, and optInt gives 0 for any count that
			// is missing.
			if (!this.isError) {
				this.lastupdate = json.optString("lastupdate");
				this.sameDevice = json.optInt("same_device");

				this.mangaTitle = json.optInt("push_manga_title");
				this.mangaVolume = json.optInt("push_manga_volume");

				this.lnTitle = json.optInt("push_light_novel_title");
				this.lnVolume = json.optInt("push_light_novel_volume");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void postProcess() {
		try {
			if (!isError) {
				// The array order is manga title, manga volume, light novel title, light novel
				// volume.
				int[] pushCounts = new int[] { mangaTitle, mangaVolume, lnTitle, lnVolume };
				// apply() writes the preference without waiting for disk, before the fragment is
				// updated.
				MiimaiNaviActivity.prefs.edit().putString("lastbackup", lastupdate).apply();
				mSettingFragment.initCloudData(pushCounts, lastupdate, sameDevice);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
