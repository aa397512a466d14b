/*
 * Changes the signed-in user's username through the edit_user_information service.
 * backgroundProcess reads the stored user id and cookie, sends the new name and records isError
 * and the server's error_message. On success postProcess saves the name to preferences, refreshes
 * the settings tab when the host is MiimaiNaviActivity, and posts an optional follow-up task. On
 * failure it shows the server's message in an error dialog.
 */
package alvato.miimai.service;

import android.app.Activity;
import android.os.Handler;
import android.util.Pair;

import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.MiimaiUtil;
import alvato.miimai.UserInfoDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SetUserInfoService extends CallWebServiceDialog {
	private Activity mActivity;
	private boolean isError = true;
	/**
	 * Set only when the server reports failure; stays null if the request is skipped or throws,
	 * and the error dialog then receives that null.
	 */
	private String errorMsg;
	private String username;
	private UserInfoDialog dialog;
	/**
	 * Optional; null means nothing runs after a successful change.
	 */
	private Runnable afterTask;
	
	public SetUserInfoService(Activity activity, UserInfoDialog dialog, String username, Runnable afterTask){
		super(MiimaiNaviActivity.mDb, activity);
		mActivity = activity;

		this.username = username;
		this.dialog = dialog;
		this.afterTask = afterTask;
	}
	/**
	 * Same as the full constructor with no follow-up task.
	 */
	public SetUserInfoService(Activity activity, UserInfoDialog dialog, String username){
		this(activity, dialog, username, null);
	}
    
    
    @Override
	protected void backgroundProcess(String response) {
		try {
			String mUserId	= MiimaiNaviActivity.prefs.getString("userid", null);
	        String mCookie	= MiimaiNaviActivity.prefs.getString("usercookie", null);
			// Without a stored user id or cookie nothing is sent and the flag stays true.
			if(mUserId == null || mCookie == null) {
				isError = true;
				return;
			}
			
			List<Pair<String,String>> params = new ArrayList<Pair<String,String>>();
            params.add(new Pair<String,String>("service",	"edit_user_information"));
            params.add(new Pair<String,String>("user_id",	mUserId));
            params.add(new Pair<String,String>("cookie",	mCookie));
            
            params.add(new Pair<String,String>("username",		username));
            JSONObject jsonRes = callService(params);
            
            if(jsonRes.optString("result").equals("success")) isError = false;
            else {
            	isError = true;
            	errorMsg = jsonRes.optString("error_message");
            }
		} catch(Exception e){
			e.printStackTrace();
		}
    }

	@Override
	protected void postProcess() {
		try{
			if(!isError){
				// The new name is stored under "username" only after the server accepts it;
				// apply() saves it to disk in the background.
				MiimaiNaviActivity.prefs.edit().putString("username", username).apply();
				
				// Refreshing the settings tab and dismissing the dialog happen only for
				// MiimaiNaviActivity hosts; from any other activity the dialog is left open.
				if (mActivity instanceof MiimaiNaviActivity){
					((MiimaiNaviActivity) mActivity).refreshSettingTab();
					dialog.dismiss();
				}
				if (afterTask != null){
					// Posting to a Handler on the current thread's looper runs the task after
					// postProcess returns instead of inside it.
					new Handler().post(afterTask);
				}
			}else{
				MiimaiUtil.showErrorDialog(mActivity,  "เกิดข้อผิดพลาด", errorMsg);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
