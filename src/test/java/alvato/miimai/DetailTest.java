/*
 * Drives DetailActivity and the screens it opens (CoverPreviewActivity, ReviewActivity and
 * CommentActivity) against the stub's seeded books and accounts. The open helper builds the detail
 * screen from an intent carrying the book id and list position. openAll goes on from the reviews
 * tab to an "all" screen through the intent its link started. Logged-in tests use
 * Stub.seededSession or Stub.newMember with Stub.logIn. Service failures come from
 * Stub.unreachable and Stub.tapUnreachable, and must leave an error message with the entered data
 * still in place.
 */
package alvato.miimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Book detail, cover preview, ratings, reviews, comments and book reports. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    /**
     * Used as the context for intents and as the source of the book list that reportForm opens
     * reports from.
     */
    private MiimaiNaviActivity main;

    @Before
    public void setUp() throws Exception {
        Stub.start();
        main = Stub.launch();
    }

    private DetailActivity open(int id, int position) {
        // The position extra is handed back in the result when the screen is left;
        // detailShowsTheBookAndTogglesVolumes checks that round trip.
        Intent i = new Intent(main, DetailActivity.class).putExtra("itemid", id).putExtra("position", position);
        DetailActivity d = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
        Stub.idle();
        return d;
    }

    /** Opens the book's reviews tab, then the screen behind one of its "all" links. */
    private <T extends android.app.Activity> T openAll(int bookId, int linkId, Class<T> screen) {
        DetailActivity d = open(bookId, 0);
        d.findViewById(R.id.radio_reviews).performClick();
        Stub.idle();
        d.findViewById(linkId).performClick();
        // The link starts its screen for a result; that intent is what Robolectric builds the new
        // activity from.
        Intent all = shadowOf(d).getNextStartedActivityForResult().intent;
        T opened = Robolectric.buildActivity(screen, all).setup().get();
        Stub.idle();
        return opened;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The volume views shown in the grid, in order. */
    private static View volume(DetailActivity d, int number) {
        ViewGroup grid = d.findViewById(R.id.detail_volume_grid);
        // Views are counted across rows in order, starting from 1. If rows held three views each,
        // number 5 would be the second view of the second row.
        int n = 0;
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                if (++n == number) return row.getChildAt(c);
            }
        }
        throw new AssertionError("no volume " + number);
    }

    private static int shownVolumes(DetailActivity d) {
        ViewGroup grid = d.findViewById(R.id.detail_volume_grid);
        int n = 0;
        // Sums the children of every row, so the total does not depend on how many volumes fit in
        // a row.
        for (int r = 0; r < grid.getChildCount(); r++) n += ((ViewGroup) grid.getChildAt(r)).getChildCount();
        return n;
    }

    @Test
    public void detailShowsTheBookAndTogglesVolumes() {
        DetailActivity d = open(101, 2);
        // Ids are looked up through the decor view, which holds the whole content of the window.
        assertEquals("นักล่าดวงดาว", text(d.getWindow().getDecorView(), R.id.main_title));
        assertEquals("ผู้เขียน : Aoi Minato", text(d.getWindow().getDecorView(), R.id.detail_author));
        assertEquals("จำนวนเล่ม : 5 เล่ม (ยังไม่จบ)", text(d.getWindow().getDecorView(), R.id.detail_volume));
        assertEquals("สำนักพิมพ์ : Siam Inter Comics", text(d.getWindow().getDecorView(), R.id.detail_press));
        assertEquals("Manga", text(d.getWindow().getDecorView(), R.id.detail_tag));
        assertTrue(shadowOf((WebView) d.findViewById(R.id.detail_summary)).getLastLoadData().data.contains("ดวงดาว"));
        assertEquals(5, shownVolumes(d));
        // Each volume shows a release date, and the cover of volume 2 is cached on disk under the
        // key "101_2".
        assertTrue(text(volume(d, 2), R.id.release_date).length() > 0);
        assertEquals(40, DetailActivity.diskImgCache.getBitmap("101_2").getWidth());

        // Tapping the number toggles ownership, and the heart toggles the favourite. The wishlist
        // radio then shows only the one favourite volume.
        volume(d, 2).findViewById(R.id.volume_number).performClick();
        assertTrue(MiimaiNaviActivity.mDb.getBook(101).volumeIsExist(2));
        volume(d, 3).findViewById(R.id.volume_fav).performClick();
        assertTrue(MiimaiNaviActivity.mDb.getBook(101).volumeIsFavorite(3));
        d.findViewById(R.id.radio_wishlist).performClick();
        assertEquals(1, shownVolumes(d));
        d.findViewById(R.id.radio_all).performClick();
        // The all radio is chosen before check_all, so the grid lists every volume again and all 5
        // become owned.
        d.findViewById(R.id.check_all).performClick();
        assertEquals(5, MiimaiNaviActivity.mDb.getBook(101).getExistListSize());
        d.findViewById(R.id.wish_all).performClick();
        assertTrue(MiimaiNaviActivity.mDb.getBook(101).showSeriesFavorite());

        d.onBackPressed();
        // Back press hands back the same position, 2, that open passed in.
        assertEquals(2, shadowOf(d).getResultIntent().getIntExtra("position", -1));

        // the summary is kept for the next open, offline
        Stub.setOnline(false);
        // The second open is offline, so the summary here can only come from what the first open
        // stored.
        DetailActivity again = open(101, 0);
        assertTrue(shadowOf((WebView) again.findViewById(R.id.detail_summary)).getLastLoadData().data.contains("ดวงดาว"));
    }

    @Test
    public void tappingACoverPreviewsThatVolume() {
        DetailActivity d = open(103, 0);
        // The cover of volume 2 opens the preview with selectedVolume 2.
        volume(d, 2).findViewById(R.id.volume_cover).performClick();
        Intent preview = shadowOf(d).getNextStartedActivity();
        assertEquals(2, preview.getIntExtra("selectedVolume", 0));
        CoverPreviewActivity p = Robolectric.buildActivity(CoverPreviewActivity.class, preview).setup().get();
        Stub.idle();
        ViewPager pager = p.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        // The pager has one page per volume, 5 pages, and item 1 is volume 2 because pages count
        // from zero.
        assertEquals(1, pager.getCurrentItem());
        for (androidx.fragment.app.Fragment page : p.getSupportFragmentManager().getFragments()) {
            // Each page fragment's page_position argument matches the volume number in its label
            // and in its loaded cover.
            int n = page.getArguments().getInt("page_position");
            assertEquals("เล่ม " + n, text(page.getView(), R.id.volume_number));
            assertTrue(((android.widget.ImageView) page.getView().findViewById(R.id.volume_cover)).getDrawable() != null);
        }
    }

    @Test
    public void ratingReviewAndCommentWhenLoggedIn() {
        String[] s = Stub.seededSession();
        Stub.logIn(s, "reader@miimai.test", "นักอ่าน");
        DetailActivity d = open(104, 0);
        d.findViewById(R.id.radio_reviews).performClick();
        Stub.idle();
        assertTrue(d.findViewById(R.id.have_no_review).isShown() || d.findViewById(R.id.have_review).isShown());

        d.findViewById(R.id.rate_title).performClick();
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
        Stub.idle();
        assertEquals("(4)", text(d.getWindow().getDecorView(), R.id.user_rating));
        assertFalse(text(d.getWindow().getDecorView(), R.id.rating_num).equals("0"));

        d.findViewById(R.id.add_reviews_2).performClick();
        AlertDialog review = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) review.findViewById(R.id.title)).setText("สนุกมาก");
        ((EditText) review.findViewById(R.id.review)).setText("สั้นไป");
        // The send button stays disabled while the review text is short.
        assertFalse(review.findViewById(R.id.sendButton).isEnabled());
        StringBuilder longText = new StringBuilder();
        while (longText.length() < 110) longText.append("ทีมเบสบอลที่อบอุ่นและตลก ");
        ((EditText) review.findViewById(R.id.review)).setText(longText);
        assertTrue(review.findViewById(R.id.sendButton).isEnabled());
        review.findViewById(R.id.sendButton).performClick();
        Stub.idle();
        assertTrue(Stub.showing("Success"));
        // After a successful send, the review button's label changes to the edit text.
        assertEquals("แก้ไขรีวิวของคุณ", text(d.getWindow().getDecorView(), R.id.add_reviews));

        d.findViewById(R.id.add_comment).performClick();
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.comment)).setText("รอเล่มต่อไป");
        comment.findViewById(R.id.sendButton).performClick();
        Stub.idle();
        LinearLayout comments = d.findViewById(R.id.sample_comments);
        assertTrue(comments.getChildCount() > 0);
        // A new comment appears as the last view of the sample comments.
        assertEquals("รอเล่มต่อไป", text(comments.getChildAt(comments.getChildCount() - 1), R.id.comment));
    }

    @Test
    public void ratingReviewOrCommentThatCannotReachTheServiceSaysSo() throws Exception {
        Stub.logIn(Stub.seededSession(), "reader@miimai.test", "นักอ่าน");
        DetailActivity d = open(104, 0);
        d.findViewById(R.id.radio_reviews).performClick();
        Stub.idle();
        d.findViewById(R.id.rate_title).performClick();
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        // A rating that cannot reach the service shows a message asking to rate again.
        Stub.unreachable(() -> {
            ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
            Stub.idle();
        });
        assertEquals("กรุณาให้คะแนนใหม่อีกครั้ง", Stub.message(Stub.dialog()));

        d.findViewById(R.id.add_reviews_2).performClick();
        AlertDialog review = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) review.findViewById(R.id.title)).setText("สนุกมาก");
        StringBuilder longText = new StringBuilder();
        while (longText.length() < 110) longText.append("ทีมเบสบอลที่อบอุ่นและตลก ");
        ((EditText) review.findViewById(R.id.review)).setText(longText);
        Stub.tapUnreachable(review.findViewById(R.id.sendButton));
        assertEquals("กรุณาส่งใหม่อีกครั้ง", Stub.message(Stub.dialog()));
        // The review dialog stays open after the failed send, so the text is not lost.
        assertTrue(review.isShowing());
        review.dismiss();

        d.findViewById(R.id.add_comment).performClick();
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.comment)).setText("รอเล่มต่อไป");
        Stub.tapUnreachable(comment.findViewById(R.id.sendButton));
        // A comment that cannot reach the service shows its own retry message.
        assertEquals("กรุณาทดลองส่งความคิดเห็นใหม่อีกครั้ง", Stub.message(Stub.dialog()));
    }

    @Test
    public void aReviewAsksForAUsernameFirstWhenNoneIsSet() {
        String[] s = Stub.newMember();
        Stub.logIn(s, s[2], null);
        DetailActivity d = open(102, 0);
        d.findViewById(R.id.radio_reviews).performClick();
        Stub.idle();
        d.findViewById(R.id.add_reviews_2).performClick();
        // A new member has no name, so the review form opens with its username field enabled.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.username).isEnabled());
        ShadowDialog.getLatestDialog().dismiss();
        // a login with no name on the service keeps an empty one
        MiimaiNaviActivity.prefs.edit().putString("username", "").commit();
        d.findViewById(R.id.add_reviews_2).performClick();
        AlertDialog review = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(review.findViewById(R.id.username).isEnabled());
        String name = "ผู้อ่าน" + System.nanoTime();
        ((EditText) review.findViewById(R.id.username)).setText(name);
        ((EditText) review.findViewById(R.id.title)).setText("ขนมปังน่ากิน");
        StringBuilder longText = new StringBuilder();
        while (longText.length() < 110) longText.append("เรื่องราวอบอุ่นในร้านขนมปัง ");
        ((EditText) review.findViewById(R.id.review)).setText(longText);
        review.findViewById(R.id.sendButton).performClick();
        Stub.idle();
        // Sending the review stores the typed name in preferences as well.
        assertEquals(name, MiimaiNaviActivity.prefs.getString("username", null));
        assertTrue(Stub.showing("Success"));
    }

    @Test
    public void loggedOutOrOfflineEachActionIsRefused() {
        DetailActivity d = open(102, 0);
        d.findViewById(R.id.radio_reviews).performClick();
        Stub.idle();
        d.findViewById(R.id.rate_title).performClick();
        // Logged out, each of rating, review and comment is refused with its own login toast.
        assertEquals("กรุณาล็อคอินก่อนให้คะแนน", ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.add_reviews_2).performClick();
        assertEquals("กรุณาล็อคอินก่อนทำการรีวิว", ShadowToast.getTextOfLatestToast());
        d.findViewById(R.id.add_comment).performClick();
        assertEquals("กรุณาล็อคอินก่อนเพิ่มความเห็น", ShadowToast.getTextOfLatestToast());
        Stub.setOnline(false);
        // Both logged out and offline, the comment button reports the missing connection rather
        // than the login.
        d.findViewById(R.id.add_comment).performClick();
        assertEquals(main.getString(R.string.fail_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void allReviewsVoteUnvoteAndReport() throws Exception {
        String[] s = Stub.seededSession();
        // The review is seeded on the stub under the reader's session, so it shows with a vote
        // count of 0.
        Stub.call("service", "review_item", "user_id", s[0], "cookie", s[1], "id", "103",
                "review_title", "อัศวินเท่มาก", "review", "ชอบฉากต่อสู้", "review_url", "");
        Stub.logIn(s, "reader@miimai.test", "นักอ่าน");
        ReviewActivity ra = openAll(103, R.id.all_reviews, ReviewActivity.class);
        LinearLayout reviews = ra.findViewById(R.id.reviews);
        View mine = reviews.getChildAt(0);
        assertEquals("อัศวินเท่มาก", text(mine, R.id.review_title));
        assertEquals("0 votes", text(mine, R.id.vote_num));
        // The row is measured at an exact width of 1000 with no height limit, and its height must
        // come out below 1000.
        mine.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(mine.getMeasuredHeight() < 1000);
        // A vote that cannot reach the service leaves the count alone. A real vote raises it to 1,
        // and a second real vote takes it back to 0.
        Stub.tapUnreachable(mine.findViewById(R.id.vote));
        assertEquals("0 votes", text(mine, R.id.vote_num));
        mine.findViewById(R.id.vote).performClick();
        Stub.idle();
        assertEquals("1 votes", text(mine, R.id.vote_num));
        Stub.tapUnreachable(mine.findViewById(R.id.vote));
        assertEquals("1 votes", text(mine, R.id.vote_num));
        mine.findViewById(R.id.vote).performClick();
        Stub.idle();
        assertEquals("0 votes", text(mine, R.id.vote_num));

        // The report count is taken first, because reports sent by other steps are kept on the
        // same server.
        int before = Stub.server.reports().size();
        mine.findViewById(R.id.review_report).performClick();
        AlertDialog blank = Stub.dialog();
        // Pressing OK with an empty reason sends no report.
        Stub.press(blank, DialogInterface.BUTTON_POSITIVE);
        assertEquals(before, Stub.server.reports().size());
        mine.findViewById(R.id.review_report).performClick();
        AlertDialog report = Stub.dialog();
        ((EditText) report.findViewById(R.id.report_reason)).setText("สปอยล์");
        // With a reason filled in, exactly one report reaches the server.
        Stub.press(report, DialogInterface.BUTTON_POSITIVE);
        assertEquals(before + 1, Stub.server.reports().size());
    }

    @Test
    public void allCommentsListsEveryComment() {
        String[] s = Stub.seededSession();
        for (String c : new String[] {"หนึ่ง", "สอง", "สาม", "สี่"}) {
            Stub.call("service", "comment_item", "user_id", s[0], "cookie", s[1], "id", "101", "comment", c);
        }
        CommentActivity ca = openAll(101, R.id.all_comments, CommentActivity.class);
        LinearLayout comments = ca.findViewById(R.id.comments);
        assertTrue(comments.getChildCount() >= 4);
        View last = comments.getChildAt(comments.getChildCount() - 1);
        assertEquals("สี่", text(last, R.id.comment));
        last.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(last.getMeasuredHeight() < 1000);
    }

    @Test
    public void reportingWrongBookDataSendsTheCorrection() throws Exception {
        AlertDialog report = reportForm();
        ((EditText) report.findViewById(R.id.report_author)).setText("Aoi Minato (ผู้แต่ง)");
        ((EditText) report.findViewById(R.id.report_volume)).setText("6");
        int before = Stub.server.reports().size();
        Stub.press(report, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.complete_report_title), Stub.title(Stub.dialog()));
        // Reports are read back in sending order, so index before is this send. It carries the new
        // volume count and a duplicate flag of "0".
        com.google.gson.JsonObject sent = Stub.server.reports().get(before);
        assertEquals("6", sent.get("new_volumenum").getAsString());
        assertEquals("0", sent.get("duplicate").getAsString());

        // another press with the volume left empty
        report = reportForm();
        android.widget.Spinner press = report.findViewById(R.id.report_press_spinner);
        // Whichever press is selected, the other of positions 0 and 1 is chosen, so the selection
        // always changes.
        int other = press.getSelectedItemPosition() == 0 ? 1 : 0;
        press.setSelection(other);
        Stub.press(report, DialogInterface.BUTTON_POSITIVE);
        sent = Stub.server.reports().get(before + 1);
        // The sent press id is the Miimai.PressIdList entry at the chosen position, so spinner
        // positions follow that list.
        assertEquals(String.valueOf(Miimai.PressIdList.get(other)), sent.get("new_pressid").getAsString());

        AlertDialog lost = reportForm();
        // A report that cannot reach the service shows the failure title.
        Stub.unreachable(() -> Stub.press(lost, DialogInterface.BUTTON_POSITIVE));
        assertEquals(main.getString(R.string.faile_report_title), Stub.title(Stub.dialog()));
    }

    private AlertDialog reportForm() {
        // The form is reached from the first row of all books, through its detail dialog and then
        // its report row.
        Stub.nav(main, R.id.nav_all);
        android.widget.ExpandableListView list = main.findViewById(R.id.bookListView);
        list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.detail).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.report_section).performClick();
        return Stub.dialog();
    }
}
