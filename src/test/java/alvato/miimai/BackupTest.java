/*
 * Covers the cloud side of the settings screen: pushing the device's owned and wished volumes to
 * the stub service and pulling them back, the reminder shown at launch when no backup is recent,
 * the member barcode screen, and the buttons that open WebViewActivity. Volumes are seeded with
 * Stub.own and Stub.wish by book id and volume numbers. Failure cases either wrap the action in
 * Stub.unreachable or write a malformed backup straight to the service with Stub.call. They then
 * check that local volumes and the stored last-backup time are kept.
 */
package alvato.miimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Cloud backup and restore, the backup reminder, the member barcode and the web pages. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private MiimaiNaviActivity activity;

    @Before
    public void setUp() throws Exception {
        Stub.start();
        activity = Stub.launch();
    }

    /** A fresh member, logged in on the device. */
    private String[] member() {
        // Index 0 and 1 of the returned array are passed as user_id and cookie in service calls,
        // and index 2 as the login address.
        String[] s = Stub.newMember();
        Stub.logIn(s, s[2], null);
        return s;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void backupThenRestoreReplacesTheDevicesVolumes() {
        member();
        // Book 101 gets volumes 1 and 2, book 102 gets volume 1, and book 103 gets volume 5 on the
        // wishlist.
        Stub.own(101, 1, 2);
        Stub.own(102, 1);
        Stub.wish(103, 5);
        Stub.nav(activity, R.id.nav_settings);
        activity.findViewById(R.id.setting_backup_button).performClick();
        Stub.idle();
        assertTrue(Stub.showing(activity.getString(R.string.complete_push_title)));
        // Opening settings again refreshes the counters. The cloud then shows one manga title with
        // two volumes (101) and one light-novel title with one volume (102).
        Stub.nav(activity, R.id.nav_settings);
        assertEquals("1 เรื่อง 2 เล่ม", text(R.id.cloud_manga_number));
        assertEquals("1 เรื่อง 1 เล่ม", text(R.id.cloud_ln_number));
        assertEquals("1 เรื่อง 2 เล่ม", text(R.id.device_manga_number));

        // Book 104 is owned only after the backup. Its emptiness after the restore shows that the
        // pull replaces the device's volumes instead of merging them.
        Stub.own(104, 1, 2);
        activity.findViewById(R.id.setting_sync_button).performClick();
        Stub.idle();
        assertTrue(Stub.showing(activity.getString(R.string.complete_pull_title)));
        assertEquals(0, MiimaiNaviActivity.mDb.getBook(104).getExistListSize());
        assertTrue(MiimaiNaviActivity.mDb.getBook(101).volumeIsExist(2));
        assertTrue(MiimaiNaviActivity.mDb.getBook(103).volumeIsFavorite(5));
    }

    @Test
    public void aFailedBackupOrRestoreKeepsWhatWasThere() throws Exception {
        String[] s = member();
        Stub.own(101, 1, 2);
        Stub.nav(activity, R.id.nav_settings);
        // A known time is stored first so the test can show that a failed push leaves it
        // untouched.
        MiimaiNaviActivity.prefs.edit().putString("lastbackup", "2026-12-01 10:00:00").commit();
        Stub.unreachable(() -> {
            activity.findViewById(R.id.setting_backup_button).performClick();
            Stub.idle();
            // Leaving settings and coming back while the service is still unreachable makes the
            // screen reload its cloud figures under failure too.
            Stub.nav(activity, R.id.nav_all);
            Stub.nav(activity, R.id.nav_settings);
        });
        assertTrue(Stub.showing(activity.getString(R.string.fail_push_title)));
        assertEquals("2026-12-01 10:00:00", MiimaiNaviActivity.prefs.getString("lastbackup", null));

        // a backup with one unreadable entry
        Stub.call("service", "push_data", "user_id", s[0], "cookie", s[1], "user_data", "[{101:[1]}]", "wishlist_data", "[{103:[\"x\"]}]");
        // The pushed wishlist holds a non-numeric volume for 103. The whole pull fails, and volume
        // 2 of 101, which the cloud backup lacks, is still on the device.
        activity.findViewById(R.id.setting_sync_button).performClick();
        Stub.idle();
        assertEquals(activity.getString(R.string.fail_pull_title), Stub.title(Stub.dialog()));
        assertTrue(MiimaiNaviActivity.mDb.getBook(101).volumeIsExist(2));
    }

    @Test
    public void restoreWithNoBackupSaysSoAndLoggedOutAsksToLogIn() {
        member();
        Stub.nav(activity, R.id.nav_settings);
        activity.findViewById(R.id.setting_sync_button).performClick();
        Stub.idle();
        // A fresh member has nothing on the service, so the restore reports that no backup exists.
        assertEquals(activity.getString(R.string.err_no_backup_data), Stub.message(Stub.dialog()));

        activity.findViewById(R.id.setting_logout_button).performClick();
        // Once logged out, the backup button opens the login dialog; the check finds it by its
        // loginButton view.
        activity.findViewById(R.id.setting_backup_button).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.loginButton));
    }

    @Test
    public void reminderAfterAWeekWhenLoggedOut() {
        // A stored time far in the past makes the launch show the reminder while logged out. Its
        // positive button selects tab index 4.
        MiimaiNaviActivity.prefs.edit().putString("lastbackup", "2000-01-01 00:00:00").commit();
        activity = Stub.launch();
        AlertDialog reminder = Stub.dialog();
        assertEquals("ยังไม่ได้สำรองข้อมูล", Stub.title(reminder));
        Stub.press(reminder, DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, (int) MiimaiNaviActivity.selectedTab);

        MiimaiNaviActivity.prefs.edit().putString("lastbackup", "2000-01-01 00:00:00").commit();
        activity = Stub.launch();
        // The negative button is expected to store a new time, so only the old value's prefix is
        // checked, not an exact value.
        Stub.press(Stub.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(MiimaiNaviActivity.prefs.getString("lastbackup", "").startsWith("2000"));
    }

    @Test
    public void reminderWhenLoggedInAndNoBackupSinceTheStoredTime() {
        // the service's last backup of this member is from 2026-12-01
        Stub.logIn(Stub.seededSession(), "reader@miimai.test", "นักอ่าน");
        // The stored time is later than this member's last backup on the service, which is enough
        // for the reminder even when logged in.
        MiimaiNaviActivity.prefs.edit().putString("lastbackup", "2026-12-05 00:00:00").commit();
        activity = Stub.launch();
        assertTrue(Stub.showing("ยังไม่ได้สำรองข้อมูล"));
    }

    @Test
    public void reminderWhenLoggedInAndTheCloudHoldsFewerVolumes() {
        String[] s = member();
        // The cloud holds one volume of 101 and the device three. Pressing the reminder's positive
        // button pushes at once, and get_backup_info then counts 3 manga volumes.
        Stub.call("service", "push_data", "user_id", s[0], "cookie", s[1], "user_data", "[{101:[1]}]", "wishlist_data", "[]");
        Stub.own(101, 1, 2, 3);
        MiimaiNaviActivity.prefs.edit().putString("lastbackup", "2000-01-01 00:00:00").commit();
        activity = Stub.launch();
        AlertDialog reminder = Stub.dialog();
        assertEquals("ยังไม่ได้สำรองข้อมูล", Stub.title(reminder));
        Stub.press(reminder, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Stub.showing(activity.getString(R.string.complete_push_title)));
        assertEquals(3, Stub.call("service", "get_backup_info", "user_id", s[0], "cookie", s[1]).get("push_manga_volume").getAsInt());
    }

    private UserBarcodeActivity barcodeScreen() throws InterruptedException {
        Stub.nav(activity, R.id.nav_settings);
        activity.findViewById(R.id.setting_barcode_button).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The dialog count is taken before the screen is built, so the wait below can also end
        // when a new error dialog appears.
        int dialogs = ShadowDialog.getShownDialogs().size();
        UserBarcodeActivity b = Robolectric.buildActivity(UserBarcodeActivity.class, open).setup().get();
        // Retrofit answers on its own thread, then through the main looper
        for (int i = 0; i < 100 && ((TextView) b.findViewById(R.id.barcode_number)).length() == 0 && ShadowDialog.getShownDialogs().size() == dialogs; i++) {
            Thread.sleep(50);
            Stub.idle();
        }
        return b;
    }

    @Test
    public void memberBarcodeIsFetchedShownAndKept() throws Exception {
        member();
        UserBarcodeActivity b = barcodeScreen();
        String number = ((TextView) b.findViewById(R.id.barcode_number)).getText().toString();
        assertEquals(13, number.length());
        int sum = 0;
        // This is the EAN-13 check digit: the first 12 digits are weighted 1, 3, 1, 3 and so on.
        // For example, a weighted sum of 87 gives (10 - 7) % 10 = 3 as the last digit.
        for (int i = 0; i < 12; i++) sum += (number.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        assertEquals((10 - sum % 10) % 10, number.charAt(12) - '0');
        assertNotNull(((ImageView) b.findViewById(R.id.barcode_img)).getDrawable());
        // The fetched number is kept in preferences under "userbarcode".
        assertEquals(number, MiimaiNaviActivity.prefs.getString("userbarcode", null));
    }

    @Test
    public void memberBarcodeErrorReplyShowsTheErrorDialog() throws Exception {
        member();
        // A stale cookie makes the service answer with an error reply; the screen has to show that
        // as an error dialog.
        MiimaiNaviActivity.prefs.edit().putString("usercookie", "stale").commit();
        barcodeScreen();
        assertEquals("เกิดข้อผิดพลาด", Stub.title((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void webPagesOpenWithTheirTitleAndAddress() {
        Stub.nav(activity, R.id.nav_settings);
        int[] buttons = {R.id.announce_miimai, R.id.contact_me, R.id.donate_miimai, R.id.add_title, R.id.privacy_policy};
        String[] paths = {"/announce", "/contact", "/donate", "/add_title", "/privacy-policy"};
        // Buttons and paths are paired by index. Each page must open WebViewActivity with a url
        // that starts with Miimai.HOST plus its path.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getStringExtra("url").startsWith(Miimai.HOST + paths[i]));
        }
        activity.findViewById(R.id.contact_me).performClick();
        Intent contact = shadowOf(activity).getNextStartedActivity();
        // The contact page is opened again so the started intent can be built into a real
        // WebViewActivity.
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, contact).setup().get();
        assertEquals("ติดต่อเรา", w.getSupportActionBar().getTitle().toString());
        // Child 0 of the content frame is the root layout set by setContentView, and its child 1
        // is the WebView after the toolbar.
        assertEquals(contact.getStringExtra("url"), shadowOf((android.webkit.WebView) ((android.view.ViewGroup)
                ((android.view.ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).getLastLoadedUrl());

        // With the device offline, the privacy-policy button shows an error dialog.
        Stub.setOnline(false);
        activity.findViewById(R.id.privacy_policy).performClick();
        assertEquals("เกิดข้อผิดพลาด", Stub.title(Stub.dialog()));
    }
}
