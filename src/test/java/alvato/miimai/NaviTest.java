/*
 * Robolectric tests of the main activity's wishlist page, drawer navigation and back key, the
 * refresh of a row after returning from a book, and barcode scanning in continuous and single
 * mode. Each test launches a fresh activity in setUp. comeBackFromBook and scan run the child
 * activity with Robolectric and pass its result code and intent back through receiveResult, so the
 * activity's return handling runs as on a device. Stub.wish and Stub.own change the data while a
 * child screen is open, and the checks then expect the rows already on screen to show the change.
 */
package alvato.miimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Wishlist, the drawer, coming back from a book, and barcode scanning. */
@RunWith(RobolectricTestRunner.class)
public class NaviTest {
    private MiimaiNaviActivity activity;

    @Before
    public void setUp() throws Exception {
        Stub.start();
        activity = Stub.launch();
    }

    private String title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** Finishes the book detail screen opened last with the back key and hands its result back. */
    private void comeBackFromBook(ShadowActivity.IntentForResult opened) {
        // The detail screen is built from the exact intent the activity recorded, so it sees the
        // same extras.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, opened.intent).setup().get();
        Stub.idle();
        detail.onBackPressed();
        ShadowActivity d = shadowOf(detail);
        // Robolectric does not route a child's result back by itself; receiveResult hands the
        // detail's code and data to the waiting activity.
        shadowOf(activity).receiveResult(opened.intent, d.getResultCode(), d.getResultIntent());
        Stub.idle();
    }

    @Test
    public void wishlistGroupsByPressAndRefreshesTheRowOnReturn() {
        Stub.wish(101, 3, 4);
        Stub.nav(activity, R.id.nav_wishlist);
        RecyclerView list = activity.findViewById(R.id.wishlist_list);
        // One wished book gives two adapter items: the press header row at 0 and the book row at
        // 1.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Siam Inter Comics", ((TextView) Stub.row(list, 0).itemView.findViewById(R.id.pressname)).getText().toString());
        RecyclerView.ViewHolder book = Stub.row(list, 1);
        assertEquals("เล่ม 3, 4", ((TextView) book.itemView.findViewById(R.id.wish_volumes)).getText().toString());

        book.itemView.findViewById(R.id.wish_detail).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals((int) DetailActivity.WISHLIST_MODE, opened.intent.getIntExtra("mode", -1));
        // the user wishes volume 5 as well on the book's screen
        Stub.wish(101, 5);
        comeBackFromBook(opened);
        // The same holder, not a rebuilt one, now shows the volumes 3, 4 and 5 as a range.
        assertEquals("เล่ม 3-5", ((TextView) book.itemView.findViewById(R.id.wish_volumes)).getText().toString());
    }

    @Test
    public void drawerItemsLoadTheirPageCheckTheEntryAndSetTheTitle() {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        Stub.nav(activity, R.id.nav_collections);
        assertTrue(nav.getMenu().findItem(R.id.nav_collections).isChecked());
        // Collections puts a count in parentheses after the app name, and that count is 0 on a
        // fresh launch.
        assertEquals("miimai (0)", title());
        Stub.nav(activity, R.id.nav_settings);
        assertTrue(nav.getMenu().findItem(R.id.nav_settings).isChecked());
        assertEquals("Settings", title());
        assertTrue(activity.findViewById(R.id.setting_force_update_button).isShown());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so it is fully open before the listener is attached
        // and only the back key's state change is recorded.
        drawer.openDrawer(Gravity.START, false);
        int[] state = {-1};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                state[0] = newState;
            }
        });
        activity.onBackPressed();
        // the drawer starts sliding shut (Robolectric draws no frames to finish the slide)
        assertEquals(DrawerLayout.STATE_SETTLING, state[0]);
        // With the drawer open, the back key closes it and does not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void comingBackFromABookRefreshesItsRowInAllBooks() {
        Stub.nav(activity, R.id.nav_all);
        android.widget.ExpandableListView list = activity.findViewById(R.id.bookListView);
        // Asking for the group view with nothing to reuse builds a new one. The test keeps its
        // count field and reads it after the return, so it expects the refresh to reach this same
        // view.
        TextView count = list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.existNum);
        int id = ((alvato.miimai.model.Book) list.getExpandableListAdapter().getGroup(0)).getId();
        // The intent is built by hand with the extras a row tap would send; position 0 names the
        // row to refresh when the result comes back.
        Intent open = new Intent(activity, DetailActivity.class).putExtra("itemid", id).putExtra("position", 0);
        activity.startActivityForResult(open, 0);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        // Volume 1 is marked owned while the detail screen is open, so only the refresh on return
        // can show it; the owned count appears before the slash.
        Stub.own(id, 1);
        comeBackFromBook(opened);
        assertTrue(count.getText().toString().startsWith("1/"));
    }

    /** Opens the scanner from the menu and hands it what the camera read. */
    private void scan(String code) {
        shadowOf(activity).clickMenuItem(R.id.action_barcode);
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanBarcodeActivity.class.getName(), scanner.getComponent().getClassName());
        ScanBarcodeActivity s = Robolectric.buildActivity(ScanBarcodeActivity.class, scanner).setup().get();
        // The Result carries only the code text and its format; the null arguments are the raw
        // bytes and result points.
        s.handleResult(new Result(code, null, null, BarcodeFormat.EAN_13));
        shadowOf(activity).receiveResult(scanner, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        Stub.idle();
    }

    @Test
    public void scanningAsksForTheCameraThenAddsAKnownVolume() {
        shadowOf(activity).clickMenuItem(R.id.action_barcode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer the permission request, so the grant is recorded and the
        // callback is called directly; the scanner should then start.
        activity.onRequestPermissionsResult(1223, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(ScanBarcodeActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // This barcode is volume 2 of book 101, so the dialog names that volume and its positive
        // button adds it.
        scan("8850101000025");
        AlertDialog ask = Stub.dialog();
        assertTrue(Stub.message(ask).contains("เล่ม 2"));
        Stub.press(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(MiimaiNaviActivity.mDb.getBook(101).volumeIsExist(2));
        // continuous mode: the scanner opens again
        assertEquals(ScanBarcodeActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Scanned again, volume 2 is already owned and a different dialog title is shown. An
        // unknown code gets the not-found title.
        scan("8850101000025");
        assertEquals("มีแล้ว", Stub.title(Stub.dialog()));
        scan("8850000000000");
        assertEquals(activity.getString(R.string.barcode_not_found_title), Stub.title(Stub.dialog()));
    }

    @Test
    public void singleModeJumpsToTheBookInAllBooks() {
        // Permission is granted before the menu click, so the scanner starts at once without a
        // request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity).clickMenuItem(R.id.action_barcode);
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        ScanBarcodeActivity s = Robolectric.buildActivity(ScanBarcodeActivity.class, scanner).setup().get();
        // The mode button is reached by position, the second child of main_view's second child, so
        // a change in the layout order moves it.
        android.view.ViewGroup top = (android.view.ViewGroup) ((android.view.ViewGroup) s.findViewById(R.id.main_view)).getChildAt(1);
        top.getChildAt(1).performClick();   // the mode button
        // The click turns the shared static flag off, which puts the scanner in single mode.
        assertFalse(Miimai.scanBarcodeContinue);
        s.handleResult(new Result("8850103000047", null, null, BarcodeFormat.EAN_13));
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        Stub.idle();
        // In single mode, the dialog's negative button opens the all-books page, filtered down to
        // the scanned book 103.
        Stub.press(Stub.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, (int) MiimaiNaviActivity.selectedTab);
        android.widget.ExpandableListView list = activity.findViewById(R.id.bookListView);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(103, ((alvato.miimai.model.Book) list.getExpandableListAdapter().getGroup(0)).getId());
    }
}
