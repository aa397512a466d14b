/*
 * Popup that lets the user edit their username, pre-filled from the shared preferences. It must be
 * created from a MiimaiNaviActivity, since the context is cast to one. Saving checks for a
 * connection and then hands the activity, the dialog itself and the typed name to
 * SetUserInfoService, which runs the update.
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

import alvato.miimai.service.SetUserInfoService;

public class UserInfoDialog extends Dialog {

    private MiimaiNaviActivity mActivity;

    UserInfoDialog(Context context) {
        super(context);
        View v = LayoutInflater.from(context).inflate(R.layout.user_info_dialog, null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(v);

        mActivity = (MiimaiNaviActivity) context;

        final EditText usernameView = (EditText) v.findViewById(R.id.username);
        Button saveButton = (Button) v.findViewById(R.id.saveButton);
        String savedUsername = MiimaiNaviActivity.prefs.getString("username", "");
        usernameView.setText(savedUsername);
        // Putting the cursor after the saved text lets the user keep typing at the end.
        usernameView.setSelection(savedUsername.length());

        saveButton.setOnClickListener(v1 -> {
            String username = usernameView.getText().toString();

            // Without a connection only a short toast is shown and the dialog stays open; no
            // service is started.
            if (!MiimaiUtil.internetIsConnect(mActivity)) {
                Toast.makeText(mActivity, "Cannot connect Internet", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                new SetUserInfoService(mActivity, UserInfoDialog.this, username).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

}
