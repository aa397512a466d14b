/*
 * Requests the review and rating data for a title, sending the stored user id and cookie. On
 * success it passes the whole reply to the DetailActivity.
 */
package alvato.miimai.service;

import android.util.Pair;

import alvato.miimai.DetailActivity;
import alvato.miimai.MiimaiNaviActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetReviewRatingService extends CallWebServiceDialog {
	private DetailActivity mActivity;

	/**
	 * Starts true, so nothing is shown when the request is skipped or fails.
	 */
	private boolean isError = true;
	private JSONObject json;

	private Integer titleId;

	public GetReviewRatingService(DetailActivity d, Integer titleId) {
		super(MiimaiNaviActivity.mDb, d);
		this.mActivity = d;
		this.titleId = titleId;
	}

	@Override
	protected void backgroundProcess(String url) {
		try

		{
			// The defaults of "-1" and an empty cookie let the request go out even with no stored
			// login.
			String userId = MiimaiNaviActivity.prefs.getString("userid", "-1");
			String cookie = MiimaiNaviActivity.prefs.getString("usercookie", "");

			List<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();

			postData.add(new Pair<String, String>("service", "get_review_rating_item"));
			postData.add(new Pair<String, String>("user_id", userId));
			postData.add(new Pair<String, String>("cookie", cookie));
			postData.add(new Pair<String, String>("id", String.valueOf(this.titleId)));

			json = callService(postData);

			if (json.optString("result").equals("success")) {
				isError = false;
			} else {
				isError = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void postProcess() {
		try {
			if (!isError) {
				// The whole reply object is passed, not just one of its fields.
				mActivity.setSampleRatingReview(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
