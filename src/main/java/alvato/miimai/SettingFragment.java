/*
 * Builds the settings screen: account actions (login, sign-up, logout, password change, profile
 * edit), backup and sync to the cloud, the filter-saving switch, a forced data update, links to
 * web pages and the user barcode screen. onCreateView looks up the backup text views before
 * anything else, because initUserInfo ends by calling refreshView, which writes into them.
 * refreshView reads the shared preferences and the local database to switch between member and
 * non-member layouts and fill the device rows. When a user is logged in, it starts
 * GetBackupInfoService with this fragment, and initCloudData is the public method that fills the
 * cloud rows. Most network actions check for a connection first and show a toast or error dialog
 * when there is none.
 */
package alvato.miimai;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import alvato.miimai.service.GetBackupInfoService;
import alvato.miimai.service.PullServiceDialog;
import alvato.miimai.service.PushServiceDialog;

public class SettingFragment extends Fragment {
	/**
	 * Host activity, taken from getActivity in onCreateView; dialogs, services and resource
	 * lookups all go through it.
	 */
	private MiimaiNaviActivity mActivity;
	/**
	 * The three device rows are written by refreshView; the three cloud rows get "Unknown" from
	 * refreshView or initCloudData, or counts from initCloudData.
	 */
	private TextView deviceMangaNum;
	private TextView deviceLnNum;
	private TextView deviceLastupdate;
	private TextView cloudMangaNum;
	private TextView cloudLnNum;
	private TextView cloudLastupdate;
	/**
	 * Kept so later calls such as refreshView and setUsername can find views after onCreateView
	 * has returned.
	 */
	private View rootView;

	public SettingFragment(){}

	//////////////////////////// ON CREATE FUNCTION ///////////////////////////////////

	public static SettingFragment newInstance(){
		return new SettingFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.setting_view, container, false);
		// Assumes the host is a MiimaiNaviActivity; any other host fails this cast.
		mActivity = (MiimaiNaviActivity) getActivity();
		
		//backup info views
		deviceMangaNum = (TextView) rootView.findViewById(R.id.device_manga_number);
		deviceLnNum = (TextView) rootView.findViewById(R.id.device_ln_number);
		deviceLastupdate = (TextView) rootView.findViewById(R.id.device_lastupdate);
		cloudMangaNum = (TextView) rootView.findViewById(R.id.cloud_manga_number);
		cloudLnNum = (TextView) rootView.findViewById(R.id.cloud_ln_number);
		cloudLastupdate = (TextView) rootView.findViewById(R.id.cloud_lastupdate);

		initUserInfo(rootView);
		initMiimaiInfo(rootView);
			
		//edit username
		final EditText usernameField = (EditText) rootView.findViewById(R.id.setting_username);
		// Opens the profile dialog only when online; unlike the other buttons, no toast is shown
		// when offline.
		usernameField.setOnClickListener( v -> {

			if(! MiimaiUtil.internetIsConnect(mActivity)){
				return;
			}else{
				final UserInfoDialog infoDialog = new UserInfoDialog(mActivity);
				infoDialog.show();
			}

		});

		// Prefills the stored name; with no stored name the layout's own text is left as it is.
		String username = MiimaiNaviActivity.prefs.getString("username", null);
		if(username != null){
			usernameField.setText(username);
		}

		//init login button
		Button performLogin = (Button) rootView.findViewById(R.id.setting_login_button);
		performLogin.setOnClickListener( v -> {

			if(!MiimaiUtil.internetIsConnect(mActivity)){
				Toast.makeText(mActivity
						, mActivity.getResources().getString(R.string.fail_internet)
						, Toast.LENGTH_SHORT).show();
			}else{
				final LoginDialog loginDialog = new LoginDialog(mActivity);
				loginDialog.show();
			}

		});

		//init signup button
		final Button performSignUp = (Button) rootView.findViewById(R.id.setting_signup_button);
		performSignUp.setOnClickListener( v -> {

			if(!MiimaiUtil.internetIsConnect(mActivity)){
				Toast.makeText(mActivity
						, mActivity.getResources().getString(R.string.fail_internet)
						, Toast.LENGTH_SHORT).show();
			}else{
				final SignUpDialog signUpDialog = new SignUpDialog(mActivity);
				signUpDialog.show();
			}

		});

		//init logout button
		final Button logoutBtn = (Button) rootView.findViewById(R.id.setting_logout_button);
		logoutBtn.setOnClickListener( v -> {

			// Logout clears every stored account and cloud-backup key, one apply per key, so later
			// reads see a logged-out state.
			MiimaiNaviActivity.prefs.edit().remove("userid").apply();
			MiimaiNaviActivity.prefs.edit().remove("usercookie").apply();
			MiimaiNaviActivity.prefs.edit().remove("useremail").apply();
			MiimaiNaviActivity.prefs.edit().remove("cloudlastupdate").apply();
			MiimaiNaviActivity.prefs.edit().remove("cloudmangatitle").apply();
			MiimaiNaviActivity.prefs.edit().remove("cloudmangavolume").apply();
			MiimaiNaviActivity.prefs.edit().remove("cloudlntitle").apply();
			MiimaiNaviActivity.prefs.edit().remove("cloudlnvolume").apply();
			MiimaiNaviActivity.prefs.edit().remove("username").apply();
			MiimaiNaviActivity.prefs.edit().remove("userbio").apply();
			MiimaiNaviActivity.prefs.edit().remove("userbarcode").apply();
			MiimaiNaviActivity.prefs.edit().remove("userimgname").apply();

			// The profile is reloaded and refreshView re-reads the now-cleared preferences to
			// redraw the account and cloud sections.
			mActivity.loadUserProfile();
			refreshView();
		});

		final Button changePassBtn = (Button) rootView.findViewById(R.id.setting_change_pass_button);
		changePassBtn.setOnClickListener( v -> {

			if(!MiimaiUtil.internetIsConnect(mActivity)){
				Toast.makeText(mActivity
						, mActivity.getResources().getString(R.string.fail_internet)
						, Toast.LENGTH_SHORT).show();
			}else{
				final ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog(mActivity);
				changePasswordDialog.show();
			}

		});

		boolean saveAllFilter = MiimaiNaviActivity.prefs.getBoolean("saveallfilter", false);
		final Switch saveAllFilterSwitch = (Switch) rootView.findViewById(R.id.saveAllFilter);
		saveAllFilterSwitch.setChecked(saveAllFilter);
		// The flag is persisted before the filters are saved or cleared, so the stored setting
		// follows the switch even if those calls fail.
		saveAllFilterSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

			MiimaiNaviActivity.prefs.edit().putBoolean("saveallfilter", isChecked).apply();

			if(isChecked){
				// Turning the switch on saves both the all-titles filter and the my-collection
				// filter; turning it off clears the stored filters.
				FilterDialog.saveAllFilterToPreference();
				FilterDialog.saveMyColFilterToPreference();
			} else FilterDialog.clearFilterPreference();
		});

		Button forceUpdateBtn = (Button) rootView.findViewById(R.id.setting_force_update_button);
		forceUpdateBtn.setOnClickListener( v -> {

			if(!MiimaiUtil.internetIsConnect(mActivity)){
				Toast.makeText(mActivity
						, mActivity.getResources().getString(R.string.fail_internet)
						, Toast.LENGTH_SHORT).show();
			}else{
				mActivity.forceUpdate();
			}

		});

		Button announceBtn = (Button)rootView.findViewById(R.id.announce_miimai);
		// Each link goes through openWebViewActivity, which checks the connection before opening
		// the page.
		announceBtn.setOnClickListener(view -> openWebViewActivity("ข่าวประกาศ", Miimai.HOST + "/announce?hybrid=true"));

		Button contactMeBtn = (Button)rootView.findViewById(R.id.contact_me);
		contactMeBtn.setOnClickListener(view -> openWebViewActivity("ติดต่อเรา", Miimai.HOST + "/contact?hybrid=true"));

		Button donateMiimaiBtn = (Button)rootView.findViewById(R.id.donate_miimai);
		donateMiimaiBtn.setOnClickListener(view -> openWebViewActivity("สนับสนุน miimai", Miimai.HOST + "/donate?hybrid=true&os=android"));

		Button addTitleBtn = (Button)rootView.findViewById(R.id.add_title);
		addTitleBtn.setOnClickListener(view -> openWebViewActivity("เพิ่มหนังสือใหม่", Miimai.HOST + "/add_title?hybrid=true"));

		Button privacyPolicyBtn = (Button)rootView.findViewById(R.id.privacy_policy);
		privacyPolicyBtn.setOnClickListener(view -> openWebViewActivity("นโยบายความเป็นส่วนตัว", Miimai.HOST + "/privacy-policy?hybrid=true"));

		Button getUserBarcode = (Button)rootView.findViewById(R.id.setting_barcode_button);
		getUserBarcode.setOnClickListener(view -> {

			Intent intent = new Intent(mActivity, UserBarcodeActivity.class);
			startActivity(intent);
		});

		return rootView;
	}

	///////////////////// END OF ONCreATE ////////////////////////

	private void initUserInfo(final View rootView){
		
		Button backupBtn = (Button) rootView.findViewById(R.id.setting_backup_button);
		// Backup needs both a connection and a login; a logged-out user is sent to the login
		// dialog instead of the push service.
		backupBtn.setOnClickListener( v -> {

			if(!MiimaiUtil.internetIsConnect(mActivity)){

				Toast.makeText(mActivity
						, mActivity.getResources().getString(R.string.fail_internet)
						, Toast.LENGTH_SHORT).show();

			}else{

				if(MiimaiUtil.isUserLogin()){
					//call push service dialog
					PushServiceDialog pushServiceDialog = new PushServiceDialog(mActivity);
					pushServiceDialog.execute();
				}else{

					final LoginDialog loginDialog = new LoginDialog(mActivity);
					loginDialog.show();
				}
			}

		});
					
		//sync button init
		final Button syncBtn = (Button) rootView.findViewById(R.id.setting_sync_button);
		// Sync mirrors backup but runs the pull service, again falling back to the login dialog
		// when no user is logged in.
		syncBtn.setOnClickListener( v -> {

			if(!MiimaiUtil.internetIsConnect(mActivity)){
				Toast.makeText(mActivity
						, mActivity.getResources().getString(R.string.fail_internet)
						, Toast.LENGTH_SHORT).show();
			}else{
				
				if(MiimaiUtil.isUserLogin()){

					PullServiceDialog pullServiceDialog = new PullServiceDialog(mActivity);
					pullServiceDialog.execute();

				}else{
					//call dialog login 
					final LoginDialog loginDialog = new LoginDialog(mActivity);
					loginDialog.show();
					
				}

			}

		});

		// Runs last so the listeners exist before the first redraw; it depends on the view fields
		// set in onCreateView.
		refreshView();
				
	}
	
	/**
	 * Redraws the account and backup sections from current state; it is public so other code can
	 * call it after login or logout.
	 */
	public void refreshView(){
		
		//load shared preference
		String userEmail = MiimaiNaviActivity.prefs.getString("useremail", "");
		final String username = MiimaiNaviActivity.prefs.getString("username", "");
		// A sentinel used both as the preference default and as a marker: when it comes back
		// unchanged, no date conversion is tried.
		final String resultTime = "ยังไม่เคยสำรอง" + "ข้อมูล";
		String userCloudUpdate = MiimaiNaviActivity.prefs.getString("cloudlastupdate", resultTime);
		
		if(MiimaiUtil.isUserLogin()){
			
				// Exceptions while filling the member fields are only printed, so the device and
				// cloud rows below are still updated.
				try {

					showMemberSection();

					//show user email
					EditText userEmailField = (EditText) rootView.findViewById(R.id.setting_user_email);
					if(userEmailField != null) userEmailField.setText(userEmail);

					EditText usernameField = (EditText) rootView.findViewById(R.id.setting_username);
					if(usernameField != null) usernameField.setText(username);

					usernameField.invalidate();

				} catch (Exception e) {
					e.printStackTrace();
				}


		}else{
			showNonmemberSection();
		}

		//init user info
		final int[] deviceBackupInfo = MiimaiNaviActivity.mDb.getDeviceBackupInfo();
			int deviceNumManga = deviceBackupInfo[0];
			int deviceNumMangaVolume = deviceBackupInfo[1];
			int deviceNumLN = deviceBackupInfo[2];
			int deviceNumLNVolume = deviceBackupInfo[3];
			
			String titleUnit = mActivity.getResources().getString(R.string.text_book_title);
			String volumeUnit = mActivity.getResources().getString(R.string.text_book_volume);

			// For example, {3, 10, 1, 4} gives "3 <title unit> 10 <volume unit>" for manga and "1
			// <title unit> 4 <volume unit>" for light novels.
			deviceMangaNum.setText(deviceNumManga + " " + titleUnit + " "
						+ deviceNumMangaVolume + " " + volumeUnit);
			deviceLnNum.setText(deviceNumLN + " " + titleUnit + " "
						+ deviceNumLNVolume + " " + volumeUnit);

		try{
			// Only a real stored value is converted to the short date form; a
			// NumberFormatException leaves the field untouched.
			if(!userCloudUpdate.equals(resultTime)){
				Log.d("BACKUP", "userCloudUpdate : " + userCloudUpdate);
				userCloudUpdate = MiimaiUtil.sqlDateToShortDateStr(userCloudUpdate);
			}
			deviceLastupdate.setText(userCloudUpdate);
		}catch(NumberFormatException e){

		} catch (Exception e){
			e.printStackTrace();
		}

		// Logged-out users get "Unknown" in the cloud rows at once; otherwise the service is given
		// this fragment so the rows can be filled later.
		if(MiimaiUtil.isUserLogin()){
			GetBackupInfoService getCloudInfoService = new GetBackupInfoService(mActivity, this);
			getCloudInfoService.execute();
		}else{
			cloudMangaNum.setText("Unknown");
			cloudLnNum.setText("Unknown");
			cloudLastupdate.setText("Unknown");
		}

	}
	
	/**
	 * Fills the version field and the date of the newest book or barcode data update.
	 */
	private void initMiimaiInfo(final View rootView){
		
 		String miimaiVersion = Miimai.VersionName;
 		final EditText versionEdit = ((EditText)rootView.findViewById(R.id.setting_miimai_version));
 		versionEdit.setText(miimaiVersion);
 
 		final String lastBookUpdate = MiimaiNaviActivity.prefs.getString("booklastupdate", "");
 		final String lastBarcodeUpdate = MiimaiNaviActivity.prefs.getString("barcodelastupdate", "");
 		// With the yyyy-MM-dd HH:mm:ss format noted below, string order matches time order, so the
 		// greater string is the later update; an empty value always loses to a stored one.
 		String lastDBUpdate = lastBookUpdate.compareTo(lastBarcodeUpdate) > 0 ? lastBookUpdate : lastBarcodeUpdate;
 		
 		String dbUpdateDate;
 		
 		// Both keys missing leaves the comparison result empty, so a fixed message is shown.
 		if(lastDBUpdate.equals(""))
 				dbUpdateDate = "ยังไม่มีการอัพเดท";
 		else{
 			//format: yyyy-MM-dd HH:mm:ss
 				String year = lastDBUpdate.substring(0, 4);
 				// Year is chars 0–3, month 5–6 and day 8–9; parseInt drops leading zeros, so month
 				// "04" shows as 4, giving day/month/year.
 				int month = Integer.parseInt(lastDBUpdate.substring(5, 7));
 				int day = Integer.parseInt(lastDBUpdate.substring(8, 10));
 				dbUpdateDate = day + "/" + month + "/" + year;
 		} 		
 			
 		final EditText dbUpdateEdit = ((EditText)rootView.findViewById(R.id.setting_db_update));
 		dbUpdateEdit.setText(dbUpdateDate);
		
	}

	/**
	 * A null date means no cloud backup info, so every cloud row shows "Unknown" and the array is
	 * not read.
	 */
	public void initCloudData(int[] cloudBackupInfo, String userCloudUpdate, int sameDevice){

		if(userCloudUpdate == null) {
			cloudMangaNum.setText("Unknown");
			cloudLnNum.setText("Unknown");
			cloudLastupdate.setText("Unknown");
			return;
		}
		// Same index layout as the device array used in refreshView.
		int numCloudManga = cloudBackupInfo[0];
		int numCloudMangaVolume = cloudBackupInfo[1];
		int numCloudLN = cloudBackupInfo[2];
		int numCloudLNVolume = cloudBackupInfo[3];

		String titleUnit = mActivity.getResources().getString(R.string.text_book_title);
		String volumeUnit = mActivity.getResources().getString(R.string.text_book_volume);

		cloudMangaNum.setText(numCloudManga + " " + titleUnit + " "
				+ numCloudMangaVolume + " " + volumeUnit);
		cloudLnNum.setText(numCloudLN + " " + titleUnit + " "
				+ numCloudLNVolume + " " + volumeUnit);

		// If the date cannot be parsed, the raw string from the caller is shown as is.
		try{

			userCloudUpdate = MiimaiUtil.sqlDateToShortDateStr(userCloudUpdate);
		}catch(NumberFormatException e){
		}

		cloudLastupdate.setText(userCloudUpdate);

	}

	/**
	 * Shows the member layout and hides the non-member one; it does nothing until a view has been
	 * inflated.
	 */
	private void showMemberSection(){
		if(rootView != null){

			LinearLayout memberView = (LinearLayout) rootView.findViewById(R.id.setting_member_view);
			LinearLayout nonmemberView = (LinearLayout) rootView.findViewById(R.id.setting_nonmember_view);

			memberView.setVisibility(View.VISIBLE);
			nonmemberView.setVisibility(View.GONE);
		}
	}

	private void showNonmemberSection(){
		if(rootView != null) {

			LinearLayout memberView = (LinearLayout) rootView.findViewById(R.id.setting_member_view);
			LinearLayout nonmemberView = (LinearLayout) rootView.findViewById(R.id.setting_nonmember_view);

			memberView.setVisibility(View.GONE);
			nonmemberView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null name leaves the field's current text; the field is redrawn either way.
	 */
	public void setUsername(String username){
		EditText usernameField = (EditText) rootView.findViewById(R.id.setting_username);
		if(username != null){
			usernameField.setText(username);
		}
		usernameField.invalidate();
	}

	/**
	 * Opens an in-app web page with the given title and URL; when offline it shows an error dialog
	 * instead of starting the activity.
	 */
	private void openWebViewActivity(String title, String url){

		boolean connectInternet = MiimaiUtil.internetIsConnect(mActivity);
		if(connectInternet){
			Intent intent = new Intent(mActivity, WebViewActivity.class);

			intent.putExtra("title", title);
			intent.putExtra("url", url);
			startActivity(intent);
		}else{
			final String title_connect_fail = "เกิดข้อผิดพลาด";
			final String text_connect_fail = "กรุณาเชื่อมต่ออินเทอร์เน็ตก่อนใช้งานหน้าต่อไปนี้";
			MiimaiUtil.showErrorDialog(mActivity, title_connect_fail, text_connect_fail);
		}

	}

}
