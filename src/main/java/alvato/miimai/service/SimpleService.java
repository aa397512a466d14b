/*
 * Sends a caller-built parameter list to the web service and, when the reply is not a success,
 * shows an error dialog with the server's message. With onlyUser set, backgroundProcess first
 * appends the stored user id and cookie to that same list. A success shows nothing.
 */
package alvato.miimai.service;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;

import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.MiimaiUtil;

import java.util.List;

import org.json.JSONObject;

public class SimpleService extends CallWebServiceDialog {
	private Activity mActivity;
	private boolean onlyUser;
	/**
	 * Starts true, so a thrown exception ends in the error dialog.
	 */
	private boolean isError = true;
	private String successMessage;
	private String errorMessage;
	private int errorNo;
	
	private List<Pair<String,String>> params;
	
	public SimpleService(Activity activity, List<Pair<String,String>> params, String successMessage, boolean onlyUser){
		super(MiimaiNaviActivity.mDb, activity);
		mActivity = activity;
		this.params = params;
		this.successMessage = successMessage;
		this.onlyUser = onlyUser;
	}
    
    @Override
	protected void backgroundProcess(String response) {
		try {

			// Missing credentials default to empty strings, so the request is still sent; unlike
			// the other services here, it does not stop early when no user is stored.
			if(onlyUser){
	            String mUserId	= MiimaiNaviActivity.prefs.getString("userid", "");
	            String mCookie	= MiimaiNaviActivity.prefs.getString("usercookie", "");
	            // These pairs are appended to the caller's own list. An unmodifiable list throws
	            // here, which is caught and leaves isError true. Reusing the same list for a
	            // second run adds the pairs again.
	            params.add(new Pair<String,String>("user_id",	mUserId));
	            params.add(new Pair<String,String>("cookie",	mCookie));
            }
            
            JSONObject jsonRes = callService(params);
            
            if(jsonRes.optString("result").equals("success")) isError = false;
            else {
            	isError = true;
            	errorNo = jsonRes.optInt("error_code");
            	// errorMessage is set only here; if the call throws, postProcess shows a dialog
            	// whose description is null.
            	errorMessage = jsonRes.optString("error_message");
            }
		} catch(Exception e){
			Log.d("LOGIN_SERVICE", "Error : "+e);
		}
    }

	@Override
	protected void postProcess() {
		try{
			if(isError){
				String title = "เกิดข้อผิดพลาด";
				String desc = errorMessage;
				MiimaiUtil.showErrorDialog(mActivity, title, desc);
			}
		} catch(Exception e){
			Log.d("LOGIN_SERVICE", "Refresh error : "+e);
		}
	}
}
