/*
 * Dialog for changing the account password. It has fields for the old, new and confirmed password
 * and a save button that is enabled only while all three hold at least eight characters. On save,
 * it checks the new password locally, then sends ChangePassService both passwords after
 * plainTextToMD5. The context passed in must be a MiimaiNaviActivity, since it is cast and then
 * used for resources, error dialogs and the service.
 */
package alvato.miimai;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import alvato.miimai.service.ChangePassService;

public class ChangePasswordDialog extends Dialog {

    private MiimaiNaviActivity mActivity;

    ChangePasswordDialog(Context context) {
        super(context);
        // Messages indexed by the status code from MiimaiUtil.verifyPassword. Index 0 stays empty
        // because status 0 means the password passed; entries 1 to 4 are filled from string
        // resources once the activity is available.
        String passwordAlert[] = {"",
                "",
                "",
                "",
                ""};

        LayoutInflater factory = LayoutInflater.from(context);
        View newView = factory.inflate(R.layout.change_pass_dialog, null);

        // Android rejects window features requested after content is set, so this call must come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(newView);

        mActivity = (MiimaiNaviActivity) context;

        passwordAlert[1] = mActivity.getResources().getString(R.string.fail_pass_tooshort);
        passwordAlert[2] = mActivity.getResources().getString(R.string.fail_pass_toolong);
        passwordAlert[3] = mActivity.getResources().getString(R.string.fail_pass_noupper);
        passwordAlert[4] = mActivity.getResources().getString(R.string.fail_pass_unknown);

        final EditText oldPasswordEditText = newView.findViewById(R.id.oldPassword);
        final EditText newPasswordEditText = newView.findViewById(R.id.newPassword);
        final EditText newConfirmPasswordEditText = newView.findViewById(R.id.newConfirmPassword);
        final Button saveButton = newView.findViewById(R.id.saveButton);


        // Shared by all three fields: after each key event, save is enabled only if every field
        // holds 8 or more characters. Returning false leaves the key for the EditText to handle,
        // so typing still works.
        View.OnKeyListener onKeyListener = (view, keyCode, keyEvent) -> {
                    if((oldPasswordEditText.getText().length() < 8) ||
                        (newPasswordEditText.getText().length() < 8) ||
                        (newConfirmPasswordEditText.getText().length() < 8)){
                        saveButton.setEnabled(false);
                    }else {
                        saveButton.setEnabled(true);
                    }

                    return false;
        };

        oldPasswordEditText.setOnKeyListener(onKeyListener);
        newPasswordEditText.setOnKeyListener(onKeyListener);
        newConfirmPasswordEditText.setOnKeyListener(onKeyListener);



        saveButton.setOnClickListener((view) -> {
            String oldPassword = oldPasswordEditText.getText().toString();
            String newPassword = newPasswordEditText.getText().toString();
            String newConfirmPassword = newConfirmPasswordEditText.getText().toString();

            String failPassTitle = "";
            String failPassAlert = "";

            int passwordStatus = MiimaiUtil.verifyPassword(newPassword);
            boolean hasFail = false;
            // A mismatch is reported before any verifyPassword failure. For example, a new
            // password that is too short and also differs from the confirmation shows only the
            // mismatch message.
            if(!newPassword.equals(newConfirmPassword)){
                hasFail = true;
                failPassTitle = mActivity.getResources().getString(R.string.fail_pass_title);
                failPassAlert = mActivity.getResources().getString(R.string.fail_pass_not_match);
            }else if(passwordStatus != 0){
                hasFail = true;
                failPassTitle = mActivity.getResources().getString(R.string.fail_pass_title);
                failPassAlert = passwordAlert[passwordStatus];
            }

            if(hasFail){
                MiimaiUtil.showErrorDialog(mActivity, failPassTitle, failPassAlert);
            }else{
                // Without a connection, only a toast is shown. With one, both passwords go to
                // ChangePassService as plainTextToMD5 output, along with this dialog.
                if(MiimaiUtil.internetIsConnect(mActivity)){
                    try {
                        new ChangePassService(mActivity, this,
                                MiimaiUtil.plainTextToMD5(oldPassword),
                                MiimaiUtil.plainTextToMD5(newPassword)).execute();
                    }catch (Exception e){

                    }
                }else{
                    Toast.makeText(mActivity, "Cannot connect Internet", Toast.LENGTH_SHORT).show();
                }
            }


        });


    }

}
