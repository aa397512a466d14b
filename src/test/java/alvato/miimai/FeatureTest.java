/*
 * Robolectric tests of the main page's two feature lists, top books and reviews, plus its link to
 * the recents page and the reload of both lists when offline. Before each test, setUp starts Stub
 * and posts one review for item 102 using the seeded session, so the review list has a known first
 * row. Each test launches the activity and reads rows through Stub.row. It clicks them and checks
 * the intent Robolectric recorded for the next activity started for result.
 */
package alvato.miimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The feature page: top books and reviews from the service, and from the saved file. */
@RunWith(RobolectricTestRunner.class)
public class FeatureTest {
    @Before
    public void setUp() throws Exception {
        Stub.start();
        String[] s = Stub.seededSession();
        // s[0] is sent as user_id and s[1] as cookie. The title and id here are what the first
        // test expects on the first review row and in that row's intent.
        Stub.call("service", "review_item", "user_id", s[0], "cookie", s[1], "id", "102",
                "review_title", "อบอุ่นหัวใจ", "review", "อ่านแล้วหิวขนมปัง", "review_url", "");
    }

    @Test
    public void topBooksAndReviewsOpenTheBook() {
        MiimaiNaviActivity activity = Stub.launch();
        RecyclerView top = activity.findViewById(R.id.today_list);
        RecyclerView.ViewHolder book = Stub.row(top, 0);
        assertTrue(((TextView) book.itemView.findViewById(R.id.thname)).getText().toString().contains(" เล่ม "));
        book.itemView.performClick();
        // getNextStartedActivityForResult removes the entry it returns, so the later call reads
        // the review's start rather than this book's one.
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());

        RecyclerView reviews = activity.findViewById(R.id.review_list);
        RecyclerView.ViewHolder review = Stub.row(reviews, 0);
        assertEquals("อบอุ่นหัวใจ", ((TextView) review.itemView.findViewById(R.id.review_title)).getText().toString());
        review.itemView.findViewById(R.id.continue_read).performClick();
        Intent reviewIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(102, reviewIntent.getIntExtra("itemid", 0));
        // A default of -1 makes a missing mode extra fail the check instead of matching by chance.
        assertEquals((int) DetailActivity.REVIEW_MODE, reviewIntent.getIntExtra("mode", -1));
    }

    @Test
    public void moreRecentOpensTheRecentsPage() {
        MiimaiNaviActivity activity = Stub.launch();
        activity.findViewById(R.id.more_reccent).performClick();
        Stub.idle();
        assertTrue(activity.findViewById(R.id.recentListView).isShown());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_recents).isChecked());
    }

    @Test
    public void nextStartOfflineShowsTheSavedFeatures() {
        Stub.launch();
        Stub.setOnline(false);
        // The activity is built directly rather than through Stub.launch, after going offline, so
        // both lists can only come from what the first launch saved.
        MiimaiNaviActivity again = Robolectric.buildActivity(MiimaiNaviActivity.class).setup().get();
        Stub.idle();
        assertEquals(4, ((RecyclerView) again.findViewById(R.id.today_list)).getAdapter().getItemCount());
        assertTrue(((RecyclerView) again.findViewById(R.id.review_list)).getAdapter().getItemCount() > 0);
    }
}
