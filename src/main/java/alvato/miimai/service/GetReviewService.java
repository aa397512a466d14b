/*
 * Fetches all reviews for one title from the web service and hands the reviews array to the review
 * screen. backgroundProcess builds the request and leaves the reply in jsonResponse, with the
 * outcome in isError. postProcess then reads both fields, so it depends on running after
 * backgroundProcess.
 */
package alvato.miimai.service;

import android.util.Pair;

import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.ReviewActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetReviewService extends CallWebServiceDialog {

  /**
   * Starts false, unlike the sibling services. postProcess therefore treats a run as a success
   * unless backgroundProcess reaches the else branch.
   */
  private boolean isError = false;
  private ReviewActivity mActivity;

  private Integer titleId;
  private JSONObject jsonResponse;

  public GetReviewService(ReviewActivity activity, Integer titleId) {
    super(MiimaiNaviActivity.mDb, activity);
    this.mActivity = activity;
    this.titleId = titleId;
  }

  @Override
  protected void backgroundProcess(String result) {
    try {
	    List<Pair<String, String>> parameter = new ArrayList<Pair<String, String>>();

      parameter.add(new Pair("service", "get_all_reviews"));
      parameter.add(new Pair("id", String.valueOf(titleId)));

      String userId = MiimaiNaviActivity.prefs.getString("userid", null);
      String userCookie = MiimaiNaviActivity.prefs.getString("usercookie", null);

      // Credentials are optional here. The request goes out either way, and the user id and cookie
      // are attached only when both are stored.
      if (userId != null && userCookie != null) {
        parameter.add(new Pair("user_id", userId));
        parameter.add(new Pair("cookie", userCookie));
      }

	    jsonResponse = this.callService(parameter);

      if (jsonResponse.optString("result").equals("success")) {
        isError = false;
      } else {
        isError = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void postProcess()
  {
    try {
      if (!isError) {
        mActivity.setReviews(jsonResponse.optJSONArray("reviews"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
