/*
 * Reports a review through the report_review service with a reason, and shows an error dialog only
 * when the report fails. backgroundProcess sets isError from the reply and postProcess reads it; a
 * successful report shows nothing.
 */
package alvato.miimai.service;

import android.app.Activity;
import android.util.Pair;

import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.MiimaiUtil;
import alvato.miimai.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReviewReportServiceDialog extends CallWebServiceDialog {
	private Activity mActivity;
	
	/**
	 * Boxed flag starting true and never assigned null; an exception in backgroundProcess leaves
	 * it true, so postProcess shows the failure dialog.
	 */
	private Boolean isError = true;
	private Integer review_id;
	private String reason;
	
	public ReviewReportServiceDialog(Activity activity, Integer review_id, String reason){
		super(MiimaiNaviActivity.mDb, activity);
		mActivity = activity;
		this.review_id = review_id;
		this.reason = reason;
	}
    
    @Override
	protected void backgroundProcess(String response) {
		try {
			List<Pair<String,String>> params = new ArrayList<Pair<String,String>>();
            params.add(new Pair<String,String>("service",	"report_review"));
            params.add(new Pair<String,String>("review_id",	String.valueOf(review_id)));
            params.add(new Pair<String,String>("report_reason",	reason));
            
            JSONObject jsonRes = callService(params);
            
            // Only an exact "success" result clears the flag; an empty or missing result keeps it
            // set.
            if(jsonRes.optString("result").equals("success")) isError = false;
            else isError = true;
		} catch(Exception e){
			e.printStackTrace();
		}
    }

	@Override
	protected void postProcess() {
		try{
			// No success message is shown here, unlike the book report dialog.
			if(isError){
				String title = mActivity.getResources().getString(R.string.faile_report_title);
				String desc = mActivity.getResources().getString(R.string.faile_report_desp);
				MiimaiUtil.showErrorDialog(mActivity, title, desc);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
