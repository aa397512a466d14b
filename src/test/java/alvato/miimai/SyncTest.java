package alvato.miimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Catalogue sync: first start, update check, purchases, offline start and force update. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Set by each test, so that text() can resolve string resources.
     */
    private MiimaiNaviActivity activity;

    @Before
    public void setUp() throws Exception {
        Stub.start();
    }

    private String text(int id) {
        return activity.getString(id);
    }

    @Test
    public void firstStartFillsTheLists() {
        activity = Stub.launch();
        Stub.nav(activity, R.id.nav_all);
        // The all-books page shows its book count in the toolbar title, and four is the seeded
        // number.
        assertEquals("miimai (4)", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void updateWithNothingNewSaysUpToDate() {
        activity = Stub.launch();
        shadowOf(activity).clickMenuItem(R.id.action_update);
        Stub.idle();
        // Right after launch the app already has everything the service holds, so the check is
        // expected to report nothing new.
        assertEquals(text(R.string.db_uptodate), Stub.title(Stub.dialog()));
    }

    @Test
    public void updateFetchesNewerBooksAndBarcodes() {
        activity = Stub.launch();
        SQLiteDatabase db = MiimaiNaviActivity.mDb.getWritableDatabase();
        // Rewinds book 103's name, drops its barcodes and moves both last-update markers back, so
        // the update asks only for records newer than that time; the expected name and the total
        // of 15 barcodes come from those newer records.
        db.execSQL("UPDATE books SET enname='old' WHERE id=103");
        db.execSQL("DELETE FROM barcodes WHERE bookid=103");
        MiimaiNaviActivity.prefs.edit().putString("booklastupdate", "2026-11-25 00:00:00")
                .putString("barcodelastupdate", "2026-11-25 00:00:00").commit();
        shadowOf(activity).clickMenuItem(R.id.action_update);
        Stub.idle();
        assertEquals("Shadow Knight Chronicle", MiimaiNaviActivity.mDb.getBook(103).getEnName());
        assertEquals(15, MiimaiNaviActivity.mDb.getAllBarcodeNumber());
    }

    @Test
    public void updateAddsALoggedInUsersPurchases() {
        activity = Stub.launch();
        MiimaiNaviActivity.prefs.edit().putString("userid", "1").commit();
        shadowOf(activity).clickMenuItem(R.id.action_update);
        Stub.idle();
        AlertDialog d = Stub.dialog();
        assertEquals(text(R.string.new_buy_book), Stub.title(d));
        // The message is the app's Thai count line, asserted literally with a total of 2.
        assertEquals("ทั้งหมด 2 เล่ม", Stub.message(d));
        assertTrue(MiimaiNaviActivity.mDb.getBook(101).volumeIsExist(2));
    }

    @Test
    public void offlineFirstStartCannotInit() {
        Stub.setOnline(false);
        // Builds the activity directly instead of through Stub.launch, since there is no
        // first-update dialog to answer when the initial fill fails offline.
        activity = Robolectric.buildActivity(MiimaiNaviActivity.class).setup().get();
        Stub.idle();
        assertEquals(text(R.string.cannot_init_db), Stub.message(Stub.dialog()));
        assertEquals(0, MiimaiNaviActivity.mDb.getAllBookNumber());
    }

    @Test
    public void forceUpdateDownloadsEverythingAgain() {
        activity = Stub.launch();
        // Empties the books table, so only a full download can bring the count back to four.
        MiimaiNaviActivity.mDb.getWritableDatabase().execSQL("DELETE FROM books");
        Stub.nav(activity, R.id.nav_settings);
        activity.findViewById(R.id.setting_force_update_button).performClick();
        AlertDialog confirm = Stub.dialog();
        assertEquals(text(R.string.force_update_confirm_title), Stub.title(confirm));
        // The test expects the negative button to start the forced download, after which all four
        // books are back.
        Stub.press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, MiimaiNaviActivity.mDb.getAllBookNumber());
    }
}
