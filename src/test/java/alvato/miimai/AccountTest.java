/*
 * Drives the settings screen of MiimaiNaviActivity under Robolectric against the service stub:
 * sign-up, log-in and log-out, the forgotten-password link, changing password and username, and
 * what each does when the service cannot be reached. Each test starts from Stub.start and a fresh
 * launch opened on the settings item. Each dialog is taken with ShadowDialog.getLatestDialog right
 * after the button that opens it. Steps that reach the service are followed by Stub.idle, and then
 * the shown message or title is compared with the app's own string resources.
 */
package alvato.miimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign up, log in and out, password and username, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Set by setUp; every helper reads its views and strings from it.
     */
    private MiimaiNaviActivity activity;

    @Before
    public void setUp() throws Exception {
        Stub.start();
        activity = Stub.launch();
        // Opens the settings item because every form in these tests is reached from buttons on
        // that screen.
        Stub.nav(activity, R.id.nav_settings);
    }

    /**
     * Reads expected messages from the resources, so the assertions follow the strings the app
     * shows rather than fixed text.
     */
    private String s(int id) {
        return activity.getString(id);
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private Dialog signUpForm() {
        // Each click opens a new dialog. The same form object can still be typed into and sent
        // again while it stays open.
        activity.findViewById(R.id.setting_signup_button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Fills the sign-up form, sends it and returns the message shown. */
    private String signUp(Dialog form, String email, String pass, String confirm) {
        type(form, R.id.regisUserEmail, email);
        type(form, R.id.regisUserPass, pass);
        type(form, R.id.regisConfirmUserPass, confirm);
        form.findViewById(R.id.regisButton).performClick();
        // Stub.idle sits between the tap and reading the message, so a reply that comes back from
        // the stub has been handled before Stub.dialog is read.
        Stub.idle();
        return Stub.message(Stub.dialog());
    }

    private static String newEmail() {
        // System.nanoTime makes each address new. Without it, a second run against the same stub
        // data would be refused as an existing email.
        return "member" + System.nanoTime() + "@miimai.test";
    }

    @Test
    public void signUpChecksTheFormAndTheService() {
        Dialog form = signUpForm();
        // The password cases are sized by character count: "Pass1" has 5 characters and is too
        // short, "Password12345678901234" has 22 and is too long, and "password1" has no
        // upper-case letter.
        assertEquals(s(R.string.fail_email_blank), signUp(form, "", "Password1", "Password1"));
        assertEquals(s(R.string.fail_pass_not_match), signUp(form, "a@miimai.test", "Password1", "Password2"));
        assertEquals(s(R.string.fail_pass_tooshort), signUp(form, "a@miimai.test", "Pass1", "Pass1"));
        assertEquals(s(R.string.fail_pass_toolong), signUp(form, "a@miimai.test", "Password12345678901234", "Password12345678901234"));
        assertEquals(s(R.string.fail_pass_noupper), signUp(form, "a@miimai.test", "password1", "password1"));
        assertEquals(s(R.string.err_invalid_email), signUp(form, "not-an-email", "Password1", "Password1"));
        // Every refused send so far has left the form open; only the successful sign-up on the
        // next step closes it.
        assertTrue(form.isShowing());
        assertEquals(s(R.string.complete_signup_desc), signUp(form, newEmail(), "Password1", "Password1"));
        assertFalse(form.isShowing());
        // A new form is opened because the successful sign-up closed the old one; the seeded
        // reader address already exists on the stub.
        assertEquals(s(R.string.err_existed_email), signUp(signUpForm(), "reader@miimai.test", "Password1", "Password1"));
    }

    private Dialog loginForm() {
        activity.findViewById(R.id.setting_login_button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Opens a new login dialog on every call, so a refused attempt's dialog is never reused for
     * the next one.
     */
    private void logIn(String email, String pass) {
        Dialog form = loginForm();
        type(form, R.id.regisUserEmail, email);
        type(form, R.id.regisUserPass, pass);
        form.findViewById(R.id.loginButton).performClick();
        Stub.idle();
    }

    private View header() {
        // The drawer header is where the name, email, picture and the login hint are shown.
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    @Test
    public void logInShowsTheMemberAndLogOutTheHint() {
        // A wrong password and then a blank email are each refused with their own message before
        // the real log-in.
        logIn("reader@miimai.test", "wrong");
        assertEquals(s(R.string.err_invalid_email_pass), Stub.message(Stub.dialog()));
        logIn("", "Reader2026");
        assertEquals(s(R.string.err_login_blank_email_desc), Stub.message(Stub.dialog()));

        // After a correct log-in, the settings switch to the member view and the drawer header
        // shows the stored name and email.
        logIn("reader@miimai.test", "Reader2026");
        assertTrue(Stub.showing(s(R.string.complete_login_title)));
        assertTrue(activity.findViewById(R.id.setting_member_view).isShown());
        assertEquals("reader@miimai.test", ((TextView) activity.findViewById(R.id.setting_user_email)).getText().toString());
        assertEquals("นักอ่าน", ((TextView) header().findViewById(R.id.username)).getText().toString());
        assertEquals("reader@miimai.test", ((TextView) header().findViewById(R.id.email)).getText().toString());
        assertEquals(View.VISIBLE, header().findViewById(R.id.user_image).getVisibility());

        activity.findViewById(R.id.setting_logout_button).performClick();
        // Logging out clears the session right away, with no Stub.idle, and the header goes back
        // to the login hint.
        assertFalse(MiimaiUtil.isUserLogin());
        assertTrue(activity.findViewById(R.id.setting_nonmember_view).isShown());
        assertEquals(View.VISIBLE, header().findViewById(R.id.login_warning).getVisibility());
        // Moving to another section first means the tab index checked below is set by tapping the
        // hint, not left over from settings.
        Stub.nav(activity, R.id.nav_all);
        header().findViewById(R.id.login_warning).performClick();
        Stub.idle();
        // Tab index 4 is the same value that BackupTest's reminder sets when its positive button
        // is pressed.
        assertEquals(4, (int) MiimaiNaviActivity.selectedTab);
    }

    @Test
    public void forgottenPasswordIsSentForAKnownEmail() {
        Dialog form = loginForm();
        // The forgotten-password link uses whatever email is in the login form. The same form is
        // then reused with an unknown address, which is refused.
        type(form, R.id.regisUserEmail, "reader@miimai.test");
        form.findViewById(R.id.link_forgot_password).performClick();
        Stub.idle();
        assertTrue(Stub.showing(s(R.string.complete_forget_title)));
        type(form, R.id.regisUserEmail, "nobody@miimai.test");
        form.findViewById(R.id.link_forgot_password).performClick();
        Stub.idle();
        assertEquals(s(R.string.fail_forget_no_email), Stub.message(Stub.dialog()));
    }

    @Test
    public void changePasswordAndUsername() {
        String email = newEmail();
        // The member is created directly on the stub with the MD5 of the password in
        // encrypted_password, the same form the log-in call below is checked with.
        Stub.call("service", "signup_miimai", "email", email, "encrypted_password", alvato.miimai.stub.WebServiceStub.md5("Password1"));
        logIn(email, "Password1");

        activity.findViewById(R.id.setting_change_pass_button).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        // This refusal for a missing upper-case letter is asserted with no Stub.idle before it.
        type(change, R.id.oldPassword, "Password1");
        type(change, R.id.newPassword, "lowercase1");
        type(change, R.id.newConfirmPassword, "lowercase1");
        change.findViewById(R.id.saveButton).performClick();
        assertEquals(s(R.string.fail_pass_noupper), Stub.message(Stub.dialog()));
        // A well-formed new password with the wrong old one is refused only after Stub.idle, by
        // the service.
        type(change, R.id.oldPassword, "Wrong1234");
        type(change, R.id.newPassword, "Password2");
        type(change, R.id.newConfirmPassword, "Password2");
        change.findViewById(R.id.saveButton).performClick();
        Stub.idle();
        assertEquals(s(R.string.err_old_pass_not_correct), Stub.message(Stub.dialog()));
        // Only the old password is retyped; both new-password fields still hold "Password2" from
        // the attempt above.
        type(change, R.id.oldPassword, "Password1");
        change.findViewById(R.id.saveButton).performClick();
        Stub.idle();
        assertTrue(Stub.showing(s(R.string.complete_change_pass_title)));
        // A log-in made straight on the stub with the MD5 of the new password proves the change
        // reached the service, not only the screen.
        assertEquals("success", Stub.call("service", "login_miimai", "email", email,
                "encrypted_password", alvato.miimai.stub.WebServiceStub.md5("Password2")).get("result").getAsString());
        logIn(email, "Password2");

        activity.findViewById(R.id.setting_username).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        // nanoTime keeps the name new on every run.
        String name = "สมาชิก" + System.nanoTime();
        type(info, R.id.username, name);
        info.findViewById(R.id.saveButton).performClick();
        Stub.idle();
        assertEquals(name, ((TextView) activity.findViewById(R.id.setting_username)).getText().toString());

        // at the next start the name comes from the service
        MiimaiNaviActivity.prefs.edit().putString("username", "เก่า").commit();
        // Only shared preferences are checked after this launch; the stale value written just
        // before must have been replaced.
        Stub.launch();
        assertEquals(name, MiimaiNaviActivity.prefs.getString("username", null));
    }

    @Test
    public void accountCallsThatCannotReachTheServiceSaySoAndKeepTheSession() throws Exception {
        Dialog signUp = signUpForm();
        // Sign-up with no service shows the system-error message and leaves the form open for
        // another try.
        Stub.unreachable(() -> assertEquals(s(R.string.err_system_error), signUp(signUp, newEmail(), "Password1", "Password1")));
        assertTrue(signUp.isShowing());
        signUp.dismiss();

        // A failed log-in shows the fail-login title and leaves the device logged out.
        Stub.unreachable(() -> logIn("reader@miimai.test", "Reader2026"));
        assertEquals(s(R.string.fail_login_title), Stub.title(Stub.dialog()));
        assertFalse(MiimaiUtil.isUserLogin());

        Dialog form = loginForm();
        type(form, R.id.regisUserEmail, "reader@miimai.test");
        // Stub.tapUnreachable stands in for the click here, so the forgotten-password request
        // fails and the fail-forget title is shown.
        Stub.tapUnreachable(form.findViewById(R.id.link_forgot_password));
        assertEquals(s(R.string.fail_forget_title), Stub.title(Stub.dialog()));
        form.dismiss();

        // This log-in runs with the service reachable, so the later failures happen while a
        // session exists.
        logIn("reader@miimai.test", "Reader2026");
        activity.findViewById(R.id.setting_change_pass_button).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        type(change, R.id.oldPassword, "Reader2026");
        type(change, R.id.newPassword, "Password2");
        type(change, R.id.newConfirmPassword, "Password2");
        Stub.tapUnreachable(change.findViewById(R.id.saveButton));
        assertEquals(s(R.string.err_system_error), Stub.message(Stub.dialog()));
        // The password dialog stays open after the system error, so the entries can be sent again.
        assertTrue(change.isShowing());
        change.dismiss();

        activity.findViewById(R.id.setting_username).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        type(info, R.id.username, "ชื่อใหม่");
        Stub.tapUnreachable(info.findViewById(R.id.saveButton));
        assertTrue(info.isShowing());
        // A username save that fails leaves the seeded name in preferences and keeps the dialog
        // open.
        assertEquals("นักอ่าน", MiimaiNaviActivity.prefs.getString("username", null));

        // the profile is reloaded at the next start
        Stub.unreachable(Stub::launch);
        // A launch that cannot load the profile keeps the stored name instead of clearing it.
        assertEquals("นักอ่าน", MiimaiNaviActivity.prefs.getString("username", null));
    }
}
