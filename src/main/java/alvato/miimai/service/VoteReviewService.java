/*
 * Sends a vote for one review from the logged-in user in the background. If the server answers
 * success, it shows the vote on the review item with the count raised by one.
 */
package alvato.miimai.service;

import android.content.Context;
import android.util.Pair;

import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.ui.ReviewItemView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VoteReviewService extends CallWebServiceDialog {
	

	private ReviewItemView reviewView;
	private Integer review_id;
	/**
	 * Starts true, so a missing login or an exception before the response leaves the view
	 * untouched in postProcess.
	 */
	private boolean isError = true;
	private JSONObject jsonResponse;
	
	public VoteReviewService(Context context, ReviewItemView reviewView, Integer review_id) {
		super(MiimaiNaviActivity.mDb, context);
		this.reviewView = reviewView;
		this.review_id = review_id;
	}
	
	@Override
	protected void backgroundProcess(String url){
		try {
			
			String userId = MiimaiNaviActivity.prefs.getString("userid", null);
			String cookie = MiimaiNaviActivity.prefs.getString("usercookie", null);
			
			// Both the stored user id and the cookie are needed; without either no request is
			// made.
			if(userId == null || cookie == null) {
				isError = true;
				return;
			}
			
			List<Pair<String, String>> httpParams = new ArrayList<Pair<String, String>>();
            httpParams.add(new Pair<String, String>("service", "vote_review"));
            httpParams.add(new Pair<String, String>("review_id", String.valueOf(review_id)));
            httpParams.add(new Pair<String, String>("user_id", userId));
            httpParams.add(new Pair<String, String>("cookie", cookie));
        
			jsonResponse = callService(httpParams);
			if(jsonResponse.optString("result").equals("success")) {
				isError = false;
			} else {
				isError = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void postProcess(){
		try {
			if(!isError){
				// The new count is the view's current count plus one, e.g. 4 becomes 5; it is not
				// read from the response.
				reviewView.setReviewVote( review_id, true, reviewView.getRecentVoteNum() + 1);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}		
	}
}
