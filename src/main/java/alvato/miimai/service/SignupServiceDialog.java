/*
 * Registers a new account through the signup_miimai service and tells the user how it went.
 * backgroundProcess sends the email, the already-encrypted password and the news preference. It
 * sets isError and, on failure, the server's signup_error_code. postProcess shows a success dialog
 * and closes the sign-up dialog, or maps the error code to an error message.
 */
package alvato.miimai.service;

import android.util.Log;
import android.util.Pair;

import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.MiimaiUtil;
import alvato.miimai.R;
import alvato.miimai.SignUpDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SignupServiceDialog extends CallWebServiceDialog {
	private MiimaiNaviActivity mActivity;
	private SignUpDialog mDialog;
	private boolean isError = true;
	/**
	 * Defaults to 0, which matches no case in postProcess, and stays 0 when the call throws.
	 */
	private int errorNo;
	
	private String email;
	/**
	 * Sent exactly as received; no encryption happens in this class.
	 */
	private String encryptedPassword;
	private String receive_news;
	
	public SignupServiceDialog(MiimaiNaviActivity activity, SignUpDialog dialog, String email, String encryptedPassword, String receive_news){
		super(MiimaiNaviActivity.mDb, activity);
		mActivity = activity;
		mDialog = dialog;
		this.email = email;
		this.encryptedPassword = encryptedPassword;
		this.receive_news = receive_news;
	}
    
    @Override
	protected void backgroundProcess(String response) {
		try {
			List<Pair<String,String>> params = new ArrayList<Pair<String,String>>();
            params.add(new Pair<String,String>("service",	"signup_miimai"));
            params.add(new Pair<String,String>("email",	email));
            params.add(new Pair<String,String>("encrypted_password",	encryptedPassword));
            params.add(new Pair<String,String>("receive_news",	receive_news));
            JSONObject jsonRes = callService(params);
 

            if(jsonRes.optString("result").equals("success")) isError = false;
            else {
            	isError = true;
            	// optInt returns 0 when the code is missing, which leads to the system-error text.
            	errorNo = jsonRes.optInt("signup_error_code");
            }
		} catch(Exception e){
			Log.d("SIGNUP_SERVICE", "Error : "+e);
		}
    }

	@Override
	protected void postProcess() {
		try{
			if(!isError){
				String title = mActivity.getResources().getString(R.string.complete_signup_title);
				String desc = mActivity.getResources().getString(R.string.complete_signup_desc);
				MiimaiUtil.showInfoDialog(mActivity, title, desc);
		   
				// The sign-up dialog closes only after success, so on failure the user can correct
				// the email and retry.
				mDialog.dismiss();
			} else {
				// The system-error text is the default and is replaced only for known codes.
				String title = mActivity.getResources().getString(R.string.fail_signup_title);
				String desc = mActivity.getResources().getString(R.string.err_system_error);
				// Code 1 gives the existing-email message, codes 2 and 4 the invalid-email
				// message, and any other code, including 0, keeps the system error. For example,
				// signup_error_code 4 shows err_invalid_email.
				switch(errorNo){
					case(1):
						desc = mActivity.getResources().getString(R.string.err_existed_email);
						break;
					case(2):
					case(4):
						desc = mActivity.getResources().getString(R.string.err_invalid_email);
						break;
				}
				MiimaiUtil.showErrorDialog(mActivity, title, desc);
			}
		} catch(Exception e){
			Log.d("SIGNUP_SERVICE", "Refresh error : "+e);
		}
	}
	
}
