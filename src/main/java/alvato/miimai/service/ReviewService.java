/*
 * Submits the signed-in user's review of an item to the review_item service and, on success,
 * pushes the sent values back into the detail activity. backgroundProcess reads the stored user id
 * and cookie, sends them with the review fields and sets isError. postProcess uses that flag: on
 * success it updates the activity and closes the editing dialog; on failure it shows a fixed retry
 * message and leaves the dialog open.
 */
package alvato.miimai.service;

import android.app.AlertDialog;
import android.util.Pair;

import alvato.miimai.DetailActivity;
import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.MiimaiUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReviewService extends CallWebServiceDialog {
	private DetailActivity mActivity;
	/**
	 * Starts true, so a skipped or failed request ends in the error dialog.
	 */
	private boolean isError = true;

	private AlertDialog dialog;
	
	private Integer titleId;
	private String title;
	private String link;
	private String review;
	
	public ReviewService(DetailActivity activity, AlertDialog dialog, Integer titleId, String title, String link, String review){
		super(MiimaiNaviActivity.mDb, activity);
		mActivity = activity;
		this.dialog = dialog;
		
		this.titleId = titleId;
		this.title = title;
		this.link = link;
		this.review = review;
	}
    
    
    @Override
	protected void backgroundProcess(String response) {
		try {
			String mUserId	= MiimaiNaviActivity.prefs.getString("userid", null);
	        String mCookie	= MiimaiNaviActivity.prefs.getString("usercookie", null);
			// Without a stored user id or cookie the request is not sent and isError stays true,
			// so postProcess shows the error dialog.
			if(mUserId == null || mCookie == null) {
				isError = true;
				return;
			}
			
			List<Pair<String,String>> params = new ArrayList<Pair<String,String>>();
            params.add(new Pair<String,String>("service",	"review_item"));
            params.add(new Pair<String,String>("user_id",	mUserId));
            params.add(new Pair<String,String>("cookie",	mCookie));
            
            params.add(new Pair<String,String>("id",		String.valueOf(titleId)));
            params.add(new Pair<String,String>("review_title",		title));
            params.add(new Pair<String,String>("review",	review));
            params.add(new Pair<String,String>("review_url",	link));
            JSONObject jsonRes = callService(params);
            
            // Only an exact "success" result counts; anything else keeps the error path.
            if(jsonRes.optString("result").equals("success")) isError = false;
            else isError = true;
		} catch(Exception e){
			e.printStackTrace();
		}
    }

	@Override
	protected void postProcess() {
		try{
			// The activity's review fields are set to what was sent before refreshReviewView runs,
			// and the dialog from the constructor is dismissed last.
			if(!isError){
				MiimaiUtil.showInfoDialog(mActivity, "Success",
						"ส่งข้อมูลรีวิวสำเร็จ");
				mActivity.userReviewTitle = title;
				mActivity.userReviewUrl = link;
				mActivity.userReview = review;
				mActivity.refreshReviewView();
				dialog.dismiss();
			} else {
				// The editing dialog stays open here so the user can resend the same review.
				MiimaiUtil.showErrorDialog(mActivity,  "เกิดข้อผิดพลาด", "กรุณาส่งใหม่อีกครั้ง");
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
