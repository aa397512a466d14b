/*
 * Sends the user's rating for one title. On success it passes the server's whole reply to the
 * detail screen's setRatingView; otherwise it shows a fixed error dialog. Fields carry the reply
 * and the error state from backgroundProcess to postProcess.
 */
package alvato.miimai.service;

import android.util.Pair;

import alvato.miimai.DetailActivity;
import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.MiimaiUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RatingServiceDialog extends CallWebServiceDialog {

  private boolean isError = true;
  private int errorNo = 0;
  private DetailActivity mActivity;

  private Integer titleId;
  private Integer rating;
  private JSONObject jsonResponse;

  public RatingServiceDialog(DetailActivity activity, Integer titleId, Integer rating) {
    super(MiimaiNaviActivity.mDb, activity);
    this.mActivity = activity;
    this.titleId = titleId;
    this.rating = rating;
  }

  @Override
  protected void backgroundProcess(String result) {
    try {
      String userId = MiimaiNaviActivity.prefs.getString("userid", null);
	    String userCookie = MiimaiNaviActivity.prefs.getString("usercookie", null);

      // Without both credentials the method returns before any request, leaving isError true, so
      // the error dialog is shown.
      if (userId == null || userCookie == null) {
        return;
      }

	    List<Pair<String, String>> parameter = new ArrayList<Pair<String, String>>();

      // titleId and rating go through String.valueOf, so a null Integer is sent as the text "null"
      // rather than throwing here.
      parameter.add(new Pair("service", "rate_item"));
      parameter.add(new Pair("user_id", userId));
      parameter.add(new Pair("cookie", userCookie));
      parameter.add(new Pair("id", String.valueOf(titleId)));
      parameter.add(new Pair("rating", String.valueOf(rating)));

	    jsonResponse = this.callService(parameter);

      // If callService throws, isError stays true, so postProcess shows the error dialog rather
      // than reading jsonResponse.
      if (jsonResponse.optString("result").equals("success")) {
        isError = false;
      } else {
        isError = true;
        errorNo = jsonResponse.optInt("error_code");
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
        mActivity.setRatingView(jsonResponse);
      } else {
        // The title and message are literal strings, not resources, so they stay the same whatever
        // the device language.
        MiimaiUtil.showErrorDialog(mActivity, "เกิดข้อผิดพลาด", "กรุณาให้คะแนนใหม่อีกครั้ง");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
