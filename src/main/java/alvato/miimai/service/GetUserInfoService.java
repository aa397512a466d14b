/*
 * Downloads the signed-in user's profile, saves the name and bio in the shared preferences and
 * then refreshes the settings tab. backgroundProcess needs both a stored user id and a cookie. It
 * parses a successful reply into fields, and postProcess persists them afterwards.
 */
package alvato.miimai.service;

import android.util.Pair;

import alvato.miimai.MiimaiNaviActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GetUserInfoService extends CallWebServiceDialog {

  /**
   * Starts true, so a run that returns early or throws leaves postProcess doing nothing.
   */
  private boolean isError = true;
  private MiimaiNaviActivity mActivity;

  private String username;
  private String bio;
  private Boolean publicProfile;
  private Boolean publicCollection;
  private Boolean publicWishlist;
  private Boolean publicSummary;

  public GetUserInfoService(MiimaiNaviActivity activity) {
    super(MiimaiNaviActivity.mDb, activity);
    this.mActivity = activity;
  }

  @Override
  protected void backgroundProcess(String result) {
    try {
      String userId = MiimaiNaviActivity.prefs.getString("userid", null);
      String userCookie = MiimaiNaviActivity.prefs.getString("usercookie", null);

      if (userId == null || userCookie == null) {
        isError = true;

        return;
      }

	    List<Pair<String, String>> parameter = new ArrayList<Pair<String, String>>();
      parameter.add(new Pair("service", "get_user_information"));
      parameter.add(new Pair("user_id", userId));
      parameter.add(new Pair("cookie", userCookie));

	    JSONObject jsonObj = this.callService(parameter);

      if (jsonObj.optString("result").equals("success")) {
        isError = false;

        username = jsonObj.optString("username");
        bio = jsonObj.optString("bio");
        // Each visibility flag is true only when its field equals 1. A missing field reads as 0
        // through optInt and so becomes false; for example, no public_wishlist key gives
        // publicWishlist false.
        publicProfile = jsonObj.optInt("public_profile") == 1;
        publicCollection = jsonObj.optInt("public_collection") == 1;
        publicWishlist = jsonObj.optInt("public_wishlist") == 1;
        publicSummary = jsonObj.optInt("public_summary") == 1;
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
        // apply() updates the in-memory preferences at once but writes to disk later, unlike the
        // commit() calls in the other services.
        MiimaiNaviActivity.prefs.edit().putString("username", username).apply();
        MiimaiNaviActivity.prefs.edit().putString("userbio", bio).apply();
        mActivity.refreshSettingTab();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
