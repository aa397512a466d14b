package alvato.miimai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.widget.Toast;

import alvato.miimai.service.CallWebServiceDialog;
import alvato.miimai.service.PushServiceDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

// periodically reminds the user to back up data
public class BackupPoller {
	private static String lastTime;

	private static BackupPoller poller;
	private static Context mContext;
	private static SimpleDateFormat sdf;

	// private constructor
	private BackupPoller(){

	}

	public static BackupPoller getInstance(Context context){
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Each call replaces the shared context; the dialog casts it to MiimaiNaviActivity, so it
		// must be that activity.
		mContext = context;
		if (poller == null)
			poller = new BackupPoller();
		return poller;
	}

	public void poll(){
		if(!MiimaiUtil.internetIsConnect(mContext))
			return;
		// restore from prefs
		lastTime = MiimaiNaviActivity.prefs.getString("lastbackup", null);
		// On first use this only records the time, so the first reminder comes a week later.
		if(lastTime == null){// first use
			// set current date time if no lastTime
			lastTime = sdf.format(new Date());
			MiimaiNaviActivity.prefs.edit().putString("lastbackup", lastTime).apply();
		}else{// checking every 7 day
			Date current = new Date();
			Date previ = new Date();
			try {
				// If the stored text cannot be parsed, previ keeps the current time, so the
				// difference is about zero and no check runs; the stored value stays as it is.
				previ = sdf.parse(lastTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			long diff = current.getTime() - previ.getTime();
			// Whole hours, rounded down: the service runs only after more than 168 full hours,
			// e.g. 169.
			long diffHour = diff/(1000*60*60);
			if(diffHour > 24 * 7){
				new GetBackupInfoService().execute();
			}
		}
	}

	public class GetBackupInfoService extends CallWebServiceDialog{
		
		private Boolean isLogin;
		private Boolean isError;
		private String lastupdate;
		private int mangaVolume, lnVolume;

		public GetBackupInfoService() {
			super(MiimaiNaviActivity.mDb, mContext);
			// don't show the progress dialog
			this.showProgress = false;
		}

		@Override
		protected void backgroundProcess(String result) {
			try {
				String userid = MiimaiNaviActivity.prefs.getString("userid", null);
				String cookie = MiimaiNaviActivity.prefs.getString("usercookie", null);
				// check for log in
				if(userid == null || cookie == null){
					isLogin = false;
					isError = false;
					return;
				}
				isLogin = true;
				// log in already --> call web service
				List<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();
				postData.add(new Pair<String, String> ("service", "get_backup_info"));
				postData.add(new Pair<String, String> ("user_id", userid));
				postData.add(new Pair<String, String> ("cookie", cookie));
				
				JSONObject jsonresult = callService(postData);
				
				if(jsonresult.optString("result").equals("success")){
					isError = false;
					// get back upped volume numbers
					lastupdate = jsonresult.optString("lastupdate");
					mangaVolume = jsonresult.optInt("push_manga_volume");
					lnVolume = jsonresult.optInt("push_light_novel_volume");
				}else{
					isError = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void postProcess() {
			try {
				// nothing to show on error
				if(isError)
					return;
				// When not logged in, or when the server holds no backup newer than the stored time
				// (an empty time included), the dialog shows once the week has passed. Timestamps
				// are compared as strings, which orders them correctly only while both use the
				// zero-padded yyyy-MM-dd HH:mm:ss form.
				if(isLogin && lastupdate.compareTo(lastTime) > 0){
					// has new update
					// update last time
					lastTime = lastupdate;
					// The next 7-day wait is counted from the server's last backup time.
					MiimaiNaviActivity.prefs.edit().putString("lastbackup", lastTime).apply();
					// check for local data is already backuped or not
					int[] numbers = MiimaiNaviActivity.mDb.getDeviceBackupInfo();
					int deviceMangaVolume = numbers[1];
					int deviceLnVolume= numbers[3];
					// Remind only when the device holds more manga or light-novel volumes than the
					// server has backed up.
					if(deviceMangaVolume <= mangaVolume && deviceLnVolume <= lnVolume)
						return;
				}
				//alert for popuping backup
				new AlertDialog.Builder(mContext)
				.setTitle("ยังไม่ได้สำรองข้อมูล")
				.setMessage("คุณไม่ได้สำรองข้อมูลเกิน 1 สัปดาห์ ต้องการสำรองข้อมูลหรือไม่ ?")
				.setPositiveButton("สำรองข้อมูล", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if(!MiimaiUtil.internetIsConnect(mContext)){
							Toast.makeText(mContext, mContext.getResources().getString(R.string.fail_internet), Toast.LENGTH_SHORT).show();
						}else{
							if(MiimaiUtil.isUserLogin())
								new PushServiceDialog((MiimaiNaviActivity) mContext).execute();
							else
								((MiimaiNaviActivity) mContext).loadSettingFragment(null);
						}
					}
				}).setNegativeButton("ไม่ต้องการ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Declining resets the clock, so the next reminder comes at least a week
						// later.
						String str = sdf.format(new Date());
						MiimaiNaviActivity.prefs.edit().putString("lastbackup", str).apply();
					}
				}).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

}
