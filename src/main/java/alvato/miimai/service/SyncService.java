/*
 * Pushes local change data to the push_data service and records the server's sync time.
 * backgroundProcess sends the stored user id and cookie, the change data, the current Unix time
 * and the last sync stamp. On success it keeps the reply's lastupdate and change array.
 * postProcess then stores lastupdate as the new cloudlastupdate, so the next sync sends it as
 * lastsync.
 */
package alvato.miimai.service;

import android.util.Log;
import android.util.Pair;

import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.MiimaiUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncService extends CallWebServiceDialog {
	private MiimaiNaviActivity mActivity;
	private boolean isError = true;
	/**
	 * Holds the reply's error_code after a failed push; 0 means none was recorded.
	 */
	private int errorCode = 0;
	
	private String changeActivities;
	private String lastupdate;
	
	private JSONArray returnChanges;
    
	public SyncService(MiimaiNaviActivity activity){
		super(MiimaiNaviActivity.mDb, activity);
		mActivity = activity;
	}
	
    @Override
	protected void backgroundProcess(String response) {
		try {
			String mUserId	= MiimaiNaviActivity.prefs.getString("userid", "");
            String mCookie	= MiimaiNaviActivity.prefs.getString("usercookie", "");
            // Timestamp saved by the previous successful sync; empty on the first sync.
            String mLastSync	= MiimaiNaviActivity.prefs.getString("cloudlastupdate", "");
            // Sent through String.valueOf(double), so a value such as 1700000000.0 goes out as
            // "1.7E9".
            double sendTime = MiimaiUtil.getCurrentUnixTime();
            
            List<Pair<String,String>> params = new ArrayList<Pair<String,String>>();
            params.add(new Pair<String,String>("service",	"push_data"));
            params.add(new Pair<String,String>("user_id",	mUserId));
            params.add(new Pair<String,String>("cookie",	mCookie));
            params.add(new Pair<String,String>("change_activity",	changeActivities));
            params.add(new Pair<String,String>("send_time",	String.valueOf(sendTime)));
            params.add(new Pair<String,String>("lastsync",	mLastSync));
            
            JSONObject jsonRes = callService(params);
            
            // lastupdate and change are read only when the result is exactly "success".
            if(jsonRes.optString("result").equals("success")){
            	isError = false;
            	lastupdate = jsonRes.optString("lastupdate");
            	returnChanges = jsonRes.optJSONArray("change");
            } else {
            	isError = true;
            	errorCode = jsonRes.optInt("error_code");
            }
		} catch(Exception e){
			Log.d("SYNC_SERVICE", "Error : "+e);
		}
    }

	@Override
	protected void postProcess() {
		try{
			if(!isError){
				// commit() writes synchronously, and only after success. A failed sync keeps the
				// old cloudlastupdate, so the next attempt sends the same lastsync.
				MiimaiNaviActivity.prefs.edit().putString("cloudlastupdate", lastupdate).commit();
			}
		} catch(Exception e){
			Log.d("SYNC_SERVICE", "Refresh error : "+e);
		}
	}
}
