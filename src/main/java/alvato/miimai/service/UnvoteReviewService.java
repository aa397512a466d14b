/*
 * Withdraws the signed-in user's vote on a review through the unvote_review service, then updates
 * the review view. backgroundProcess sends the review id with the stored user id and cookie and
 * sets isError from the reply. postProcess lowers the view's vote count by one only on success;
 * failure changes nothing and shows no message.
 */
package alvato.miimai.service;

import android.content.Context;
import android.util.Pair;

import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.ui.ReviewItemView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UnvoteReviewService extends CallWebServiceDialog  {
	/**
	 * Starts true, so a skipped or failed request leaves the view unchanged.
	 */
	private boolean isError = true;
	private Integer review_id;
	private JSONObject jsonResponse;
	
	private ReviewItemView reviewView;
	
	public UnvoteReviewService(Context context, ReviewItemView reviewView, Integer review_id) {
		super(MiimaiNaviActivity.mDb, context);
		this.reviewView = reviewView;
		this.review_id = review_id;
	}

	@Override
	protected void backgroundProcess(String response) {
		try {
			String mUserId	= MiimaiNaviActivity.prefs.getString("userid", null);
	        String mCookie	= MiimaiNaviActivity.prefs.getString("usercookie", null);
			// With no stored user id or cookie the request is skipped and the view is not touched.
			if(mUserId == null || mCookie == null) {
				isError = true;
				return;
			}
			
			List<Pair<String,String>> params = new ArrayList<Pair<String,String>>();
            params.add(new Pair<String,String>("service",	"unvote_review"));
            params.add(new Pair<String,String>("review_id",	String.valueOf(review_id)));
            params.add(new Pair<String,String>("user_id",	mUserId));
            params.add(new Pair<String,String>("cookie",	mCookie));
            
            jsonResponse = callService(params);
            
            // Only an exact "success" result allows the view update.
            if(jsonResponse.optString("result").equals("success")) isError = false;
            else isError = true;
		} catch(Exception e){
			e.printStackTrace();
		}
    }

	@Override
	protected void postProcess() {
		try{
			if(!isError){
				// Clears the vote flag for this review and lowers the count by one from the view's
				// current value, e.g. 5 becomes 4; the new count is not read from the server
				// reply.
				reviewView.setReviewVote(review_id, false, reviewView.getRecentVoteNum()-1);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
}
