/*
 * Fetches feature data without a progress dialog. On success it saves the reply through
 * FeatureDataManager, then reloads it and passes the loaded data to FeatureFragment.
 */
package alvato.miimai.service;

import android.app.Fragment;
import android.util.Pair;

import alvato.miimai.FeatureDataManager;
import alvato.miimai.FeatureFragment;
import alvato.miimai.MiimaiNaviActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FeatureService extends CallWebServiceDialog {
	private MiimaiNaviActivity mActivity;
	private FeatureFragment mFragment;
	/**
	 * Starts false, unlike the error flags in the other services; it becomes true only when a
	 * reply arrives whose result isn't success.
	 */
	private boolean isError = false;
	private JSONObject json;

	public FeatureService(MiimaiNaviActivity d, Fragment f) {
		super(MiimaiNaviActivity.mDb, d);
		this.mActivity = d;
		// Throws ClassCastException if the fragment passed in is not a FeatureFragment.
		this.mFragment = (FeatureFragment) f;
		this.showProgress = false;
	}

	@Override
	protected void backgroundProcess(String url) {
		try

		{
			// Sends "-1" when no user is stored, so the request is still made.
			String userId = MiimaiNaviActivity.prefs.getString("userid", "-1");
			List<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();
			postData.add(new Pair<String, String>("service", "feature"));
			postData.add(new Pair<String, String>("user_id", userId));

			json = callService(postData);

			if (!json.optString("result").equals("success")) {
				isError = true;	
			} else {
				isError = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void postProcess() {
		try {

			if (!isError) {
				FeatureDataManager manager = FeatureDataManager.getInstance(mActivity);
				// The fragment gets the data as returned by load after the save, not the raw
				// reply.
				manager.save(json);
				mFragment.initializeByJsonData(manager.load());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
