/*
 * Posts the user's comment on a title, using the stored user id and cookie. On success it asks the
 * DetailActivity to refresh its review view; otherwise it shows a fixed error dialog.
 */
package alvato.miimai.service;

import android.util.Pair;

import alvato.miimai.DetailActivity;
import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.MiimaiUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommentService extends CallWebServiceDialog {
	private DetailActivity mActivity;

	/**
	 * Starts true, so no connection, no stored login or a failed request all lead to the error
	 * dialog.
	 */
	private boolean isError = true;

	private Integer titleId;
	private String comment;

	public CommentService(DetailActivity d, Integer titleId, String comment) {
		super(MiimaiNaviActivity.mDb, d);
		this.mActivity = d;
		this.titleId = titleId;
		this.comment = comment;
	}

	@Override
	protected void backgroundProcess(String url) {
		try {
			String userId = MiimaiNaviActivity.prefs.getString("userid", null);
			String cookie = MiimaiNaviActivity.prefs.getString("usercookie", null);
			// Without a stored user id or cookie no request is sent, and postProcess reports an
			// error.
			if (userId == null || cookie == null) {
				isError = true;
				return;
			}

			JSONObject json = null;
			List<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();

			postData.add(new Pair<String, String>("service", "comment_item"));
			postData.add(new Pair<String, String>("user_id", userId));
			postData.add(new Pair<String, String>("cookie", cookie));
			// String.valueOf on a null Integer yields the text "null", which is what would be
			// sent.
			postData.add(new Pair<String, String>("id", String.valueOf(this.titleId)));
			postData.add(new Pair<String, String>("comment", this.comment));

			json = callService(postData);

			// A null reply from callService makes optString throw; the catch below absorbs it and
			// isError stays true.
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
				mActivity.refreshReviewView();
			} else {
				MiimaiUtil.showErrorDialog(mActivity, "เกิดข้อผิดพลาด", "กรุณาทดลองส่งความคิดเห็นใหม่อีกครั้ง");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
