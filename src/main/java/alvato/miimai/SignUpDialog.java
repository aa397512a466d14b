/*
 * Shows a sign-up form with email, password, password confirmation and a notification checkbox. On
 * submit it checks, in order, that the email is not blank, that both passwords match and that
 * MiimaiUtil.verifyPassword returns 0; the first failure is shown in an error dialog. When all
 * checks pass and a connection exists, it hashes the password with MD5 and runs
 * SignupServiceDialog, passing this dialog, the email, the hash and the checkbox as
 * "true"/"false". The context must be a MiimaiNaviActivity.
 */
package alvato.miimai;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import alvato.miimai.service.SignupServiceDialog;

public class SignUpDialog extends Dialog {

	private MiimaiNaviActivity mActivity;

	public SignUpDialog(final Context context){
		
		super(context);
		setTitle("Sign-up");

		// indexed by the result of MiimaiUtil.verifyPassword
		String errorText[] = new String[]{
				"",
				"",
				"",
				"",
				"",
		};

		final View v = LayoutInflater.from(context).inflate(R.layout.signup_dialog, null);
		setContentView(v);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// The cast makes a MiimaiNaviActivity context a precondition; messages are loaded here
		// because the resources come from it.
		mActivity = (MiimaiNaviActivity) context;
		// Slot 0 stays empty because status 0 means the password passed.
		errorText[1] = mActivity.getResources().getString(R.string.fail_pass_tooshort);
		errorText[2] = mActivity.getResources().getString(R.string.fail_pass_toolong);
		errorText[3] = mActivity.getResources().getString(R.string.fail_pass_noupper);
		errorText[4] = mActivity.getResources().getString(R.string.fail_pass_unknown);
	
		final EditText userEmailEdit = (EditText) v.findViewById(R.id.regisUserEmail);
		final EditText userPassEdit = (EditText) v.findViewById(R.id.regisUserPass);
		final EditText userPass2Edit = (EditText) v.findViewById(R.id.regisConfirmUserPass);
		Button regisBtn = (Button) v.findViewById(R.id.regisButton);
		final CheckBox notifyCheckBox = (CheckBox) v.findViewById(R.id.regisNotify);
	
		regisBtn.setOnClickListener( v2 -> {

			String password = userPassEdit.getText().toString();
			String confirmPass = userPass2Edit.getText().toString();
			String email = userEmailEdit.getText().toString().trim();

			//Verify password
			int status_verifyPassword = MiimaiUtil.verifyPassword(password);
			String title_error = "";
			boolean isError = false;
			String message_error = "";
			String sendNotify;

			if(notifyCheckBox.isChecked()){
				sendNotify = "true";
			}else{
				sendNotify = "false";
			}


			// The email check comes first, so a blank email is reported even when the passwords
			// are also wrong.
			if(email.equals("")){

				title_error = mActivity.getResources().getString(R.string.fail_email_title);
				message_error = mActivity.getResources().getString(R.string.fail_email_blank);
				isError = true;

			}else if(!confirmPass.equals(password)){

				title_error = mActivity.getResources().getString(R.string.fail_pass_title);
				message_error = mActivity.getResources().getString(R.string.fail_pass_not_match);
				isError = true;

			}else if(status_verifyPassword == 0) {

				// NO Error
				isError = false;

			} else {

				title_error = mActivity.getResources().getString(R.string.fail_pass_title);
				// The status picks the message; for example, status 2 shows the "too long" text.
				message_error = errorText[status_verifyPassword];
				isError = true;

			}

			if(isError){

				//show dialog
				MiimaiUtil.showErrorDialog(mActivity, title_error, message_error);

			}else{

				if(MiimaiUtil.internetIsConnect(mActivity)){

					try {
						//call signup server
						String hashPassword = MiimaiUtil.plainTextToMD5(password);

						SignupServiceDialog dialog =
								new SignupServiceDialog(mActivity, this, email, hashPassword, sendNotify);
						dialog.execute();

					} catch (Exception e) {}

				}else{
					//no internet connection
					Toast.makeText(mActivity, "Cannot connect Internet", Toast.LENGTH_LONG).show();
				}

			}
		});
	}

}
