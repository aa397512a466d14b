/*
 * Robolectric tests of the recent releases page, which setUp opens from the drawer before each
 * test. Rows are read through the adapter's getView with nothing to reuse, so each call binds a
 * fresh row from current data. A row kept in a variable shows whether a change reaches a view that
 * is already on screen.
 */
package alvato.miimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Recent releases: date headers, owned and wished marks, adding a volume, the detail dialog. */
@RunWith(RobolectricTestRunner.class)
public class RecentTest {
    private MiimaiNaviActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Stub.start();
        activity = Stub.launch();
        Stub.nav(activity, R.id.nav_recents);
        list = activity.findViewById(R.id.recentListView);
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void releasesStandUnderTheirDateHeaders() {
        ListAdapter a = list.getAdapter();
        // There are five positions: a header at 0 counting two volumes, releases at 1 and 2, a
        // header at 3 counting one, and its release at 4.
        assertEquals(5, a.getCount());
        assertEquals("11 ธันวาคม 2026  (2 เล่ม)", ((TextView) row(0).findViewById(R.id.textSeparator)).getText().toString());
        assertEquals("นักล่าดวงดาว เล่ม 5", ((TextView) row(1).findViewById(R.id.thname)).getText().toString());
        assertEquals("18 ธันวาคม 2026  (1 เล่ม)", ((TextView) row(3).findViewById(R.id.textSeparator)).getText().toString());
        assertEquals("พรีออเดอร์ร้านหนังสือ", ((TextView) row(4).findViewById(R.id.release_event)).getText().toString());
    }

    @Test
    public void tappingATitleAddsThatVolume() {
        View r = row(1);
        assertEquals(View.GONE, r.findViewById(R.id.exist).getVisibility());
        r.findViewById(R.id.thname).performClick();
        Stub.press(Stub.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(MiimaiNaviActivity.mDb.getBook(101).volumeIsExist(5));
        // The kept row r shows the owned mark right after the add, without being rebuilt.
        assertEquals(View.VISIBLE, r.findViewById(R.id.exist).getVisibility());
        // shown again, the row keeps its mark
        activity.refreshRecentList();
        // A freshly bound row also has the mark, so the mark comes from the stored data and not
        // only from the old view.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.exist).getVisibility());
    }

    @Test
    public void detailDialogWishesTheVolumeAndOpensTheBook() {
        View r = row(2);
        r.findViewById(R.id.detail).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.findViewById(R.id.wishlist_layout).performClick();
        // Row 2 is volume 4 of book 103, so its number joins that book's wish list and the row
        // shows the wished mark.
        assertTrue(MiimaiNaviActivity.mDb.getBook(103).getFavListStr().contains("4"));
        assertEquals(View.VISIBLE, r.findViewById(R.id.fav).getVisibility());

        r.findViewById(R.id.detail).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.detail_layout).performClick();
        assertEquals(103, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("itemid", 0));
    }
}
