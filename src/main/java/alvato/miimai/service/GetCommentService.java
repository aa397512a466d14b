/*
 * Fetches every comment for a title, without sending any user credentials. On success it passes
 * the reply's "comments" array to the CommentActivity.
 */
package alvato.miimai.service;

import android.util.Pair;

import alvato.miimai.CommentActivity;
import alvato.miimai.MiimaiNaviActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetCommentService extends CallWebServiceDialog {
	private CommentActivity mActivity;

	/**
	 * Starts false; if no reply arrives, json stays null, and the read in postProcess throws and
	 * is caught, so nothing is shown.
	 */
	private boolean isError = false;
	private JSONObject json;

	private Integer titleId;

	public GetCommentService(CommentActivity d, Integer titleId) {
		super(MiimaiNaviActivity.mDb, d);
		this.mActivity = d;
		this.titleId = titleId;
	}

	@Override
	protected void backgroundProcess(String url) {
		try

		{

			List<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();

			postData.add(new Pair<String, String>("service", "get_all_comments"));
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
				// optJSONArray gives null when "comments" is missing or is not an array.
				mActivity.setComments(json.optJSONArray("comments"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
