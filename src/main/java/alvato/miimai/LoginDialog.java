/*
 * Builds the login dialog over the hosting activity. The login button checks the email, then the
 * connection, then hashes the password and hands the email and hash to LoginServiceDialog. The
 * forgot-password link sends the same email field to ForgetPasswordServiceDialog. Both handlers
 * report a blank email through MiimaiUtil.showErrorDialog.
 */
package alvato.miimai;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import alvato.miimai.service.ForgetPasswordServiceDialog;
import alvato.miimai.service.LoginServiceDialog;

import java.security.NoSuchAlgorithmException;

public class LoginDialog extends Dialog{

    private MiimaiNaviActivity mActivity;

    LoginDialog(Context context) {
        super(context);
        setTitle("Login");

        // Inflated with no parent, so the width and height set on the layout root are dropped; the
        // window layout below sets the dialog to full width and content height instead.
        View userLoginView = LayoutInflater.from(context).inflate(R.layout.login_dialog, null);
        setContentView(userLoginView);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The context must be a MiimaiNaviActivity; any other context throws ClassCastException
        // here.
        this.mActivity = (MiimaiNaviActivity) context;

        final EditText emailInput = userLoginView.findViewById(R.id.regisUserEmail);
        final EditText passInput = userLoginView.findViewById(R.id.regisUserPass);
        Button loginBtn = (Button) userLoginView.findViewById(R.id.loginButton);

        // The checks run in order, blank email first and connectivity second, and either one stops
        // before any request is made. The email is trimmed, but the password is hashed exactly as
        // typed, spaces included. Inside the lambda, this is still the dialog, and that is what
        // LoginServiceDialog receives.
        loginBtn.setOnClickListener(view -> {
            String unencrypPass = passInput.getText().toString();
            String email = emailInput.getText().toString().trim();

            if( email.equals("") ) {
                String desc = mActivity.getResources().getString(R.string.err_login_blank_email_desc);
                MiimaiUtil.showErrorDialog(mActivity, "", desc);
                return;
            }

            if (!MiimaiUtil.internetIsConnect(mActivity)) {
                Toast.makeText(mActivity, "Cannot connect Internet", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                String encryptPass = MiimaiUtil.plainTextToMD5(unencrypPass);
                LoginServiceDialog loginTask = new LoginServiceDialog(mActivity, this, email, encryptPass);
                loginTask.execute();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        TextView forgotPasswordLink = (TextView) userLoginView.findViewById(R.id.link_forgot_password);
        // Reads the same trimmed email field as login and ignores the password field.
        forgotPasswordLink.setOnClickListener(view -> {
            String email = emailInput.getText().toString().trim();
            if ( email.equals("") ) {
                String desc = mActivity.getResources().getString(R.string.err_forget_blank_email);
                MiimaiUtil.showErrorDialog(mActivity, "", desc);
                return;
            }
            ForgetPasswordServiceDialog forgetPassTask= new ForgetPasswordServiceDialog(mActivity, email);
            forgetPassTask.execute();
        });
    }
}
