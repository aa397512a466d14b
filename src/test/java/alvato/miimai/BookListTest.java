/*
 * Exercises the book-list sections of MiimaiNaviActivity with the stub's four seeded books: the
 * expandable list of all books and each book's volume grid, the detail dialog of a row, the
 * collection section, toolbar search, and the filter dialog on the lists and the wishlist. The
 * helpers build group and child views straight from the list's adapter instead of scrolling. Rows
 * are found by their English name, so the tests do not depend on row order. Counts are read from
 * the toolbar title, which shows the number of books listed in brackets.
 */
package alvato.miimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** All books, my collection, search and the filter dialog. */
@RunWith(RobolectricTestRunner.class)
public class BookListTest {
    private MiimaiNaviActivity activity;

    @Before
    public void setUp() throws Exception {
        Stub.start();
        activity = Stub.launch();
    }

    private ExpandableListView list() {
        return activity.findViewById(R.id.bookListView);
    }

    private View group(int position) {
        // A null convertView makes the adapter build a new row on each call, so the row reflects
        // the current database state.
        return list().getExpandableListAdapter().getGroupView(position, false, null, list());
    }

    private String title() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private String name(int position) {
        return ((TextView) group(position).findViewById(R.id.enNameTextView)).getText().toString();
    }

    /** The volume grid of the expanded book. */
    private GridView grid(int groupPosition) {
        ExpandableListAdapter a = list().getExpandableListAdapter();
        // The group view is asked for as expanded before the child is built. The one child, at
        // index 0, holds the volume grid.
        a.getGroupView(groupPosition, true, null, list());
        View child = a.getChildView(groupPosition, 0, true, null, list());
        return child.findViewById(R.id.volumeGrid);
    }

    /** Taps cell "All" (0) or a volume number in the expanded book's grid. */
    private void tapVolume(int groupPosition, int cell) {
        GridView grid = grid(groupPosition);
        // The cell is built with no view to recycle, and the click goes to its gridItem view.
        grid.getAdapter().getView(cell, null, grid).findViewById(R.id.gridItem).performClick();
    }

    private int bookPosition(String enName) {
        // Linear search by English name. A missing book fails with an AssertionError that carries
        // the name.
        for (int i = 0; i < list().getExpandableListAdapter().getGroupCount(); i++) {
            if (name(i).equals(enName)) return i;
        }
        throw new AssertionError(enName);
    }

    @Test
    public void allBooksTogglesVolumesAndColoursOwnedBooks() {
        Stub.nav(activity, R.id.nav_all);
        // The title counts all four seeded books.
        assertEquals("miimai (4)", title());
        int star = bookPosition("Star Hunter");
        // Cell 3 toggles volume 3 of book 101. Its row then shows 1 of 5 owned and takes the
        // owned-book background colour.
        tapVolume(star, 3);
        assertTrue(MiimaiNaviActivity.mDb.getBook(101).volumeIsExist(3));
        assertEquals("1/5", ((TextView) group(star).findViewById(R.id.existNum)).getText().toString());
        assertEquals(activity.getColor(R.color.collectmangabg),
                ((ColorDrawable) group(star).findViewById(R.id.allbookitem).getBackground()).getColor());
        // Cell 0 marks every volume, so all 5 become owned.
        tapVolume(star, 0);
        assertEquals(5, MiimaiNaviActivity.mDb.getBook(101).getExistListSize());

        // a cell the grid recycles shows and toggles the volume of its new position
        GridView grid = grid(star);
        // The view built for position 4 is passed back as the recycled view for position 1. It
        // must now read "1", and its click must toggle volume 1 off while volume 4 stays owned.
        TextView cell = grid.getAdapter().getView(1, grid.getAdapter().getView(4, null, grid), grid).findViewById(R.id.gridItem);
        assertEquals("1", cell.getText().toString());
        cell.performClick();
        assertFalse(MiimaiNaviActivity.mDb.getBook(101).volumeIsExist(1));
        assertTrue(MiimaiNaviActivity.mDb.getBook(101).volumeIsExist(4));
    }

    @Test
    public void detailDialogWishesTheSeriesOpensTheBookAndTheReport() {
        Stub.nav(activity, R.id.nav_all);
        int bakery = bookPosition("Seaside Bakery");
        group(bakery).findViewById(R.id.detail).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.wishlist_layout).performClick();
        assertTrue(MiimaiNaviActivity.mDb.getBook(102).showSeriesFavorite());

        group(bakery).findViewById(R.id.detail).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.detail_layout).performClick();
        // The detail row opens the book for a result, passing its id as "itemid".
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(102, open.getIntExtra("itemid", 0));

        group(bakery).findViewById(R.id.detail).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.report_section).performClick();
        // The report row opens the report form, found by its reportDuplicate view.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.reportDuplicate) != null);
    }

    @Test
    public void myCollectionShowsOwnedBooksAndIncompleteOnes() {
        // Book 102 has 2 of its 3 volumes owned. Book 104 has both of its volumes set directly in
        // SQL, so the collection lists 2 books.
        Stub.own(102, 1, 2);   // Seaside Bakery, 2 of 3
        MiimaiNaviActivity.mDb.getWritableDatabase().execSQL("UPDATE books SET existlist='1,2' WHERE id=104");  // all of 2
        Stub.nav(activity, R.id.nav_collections);
        assertEquals("miimai (2)", title());

        // The incomplete pattern keeps only the book with volumes still missing, which leaves 1
        // book.
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        AlertDialog filter = Stub.dialog();
        filter.findViewById(R.id.checkPatternIncomplete).performClick();
        Stub.press(filter, DialogInterface.BUTTON_POSITIVE);
        assertEquals("miimai (1)", title());
        assertEquals("Seaside Bakery", name(0));
    }

    @Test
    public void searchNarrowsByThaiOrEnglishNameAndLeavingClearsIt() {
        Stub.nav(activity, R.id.nav_all);
        // The SearchView is the action view of the toolbar's search item.
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // setQuery without submit already narrows the list, so filtering follows the typed text.
        search.setQuery("Knight", false);
        assertEquals(1, list().getExpandableListAdapter().getGroupCount());
        // The Thai name finds the same kind of match as the English one.
        search.setQuery("ร้านขนมปัง", false);
        assertEquals("Seaside Bakery", name(0));
        // Moving to another section clears Miimai.SearchQuery, so returning shows all 4 books
        // again.
        Stub.nav(activity, R.id.nav_wishlist);
        assertEquals("", Miimai.SearchQuery);
        Stub.nav(activity, R.id.nav_all);
        assertEquals(4, list().getExpandableListAdapter().getGroupCount());
    }

    private static CheckBox box(AlertDialog d, int gridId, String text) {
        // The press and genre grids hold only CheckBoxes. A box is found by its label, and a
        // missing label fails the test.
        ViewGroup grid = d.findViewById(gridId);
        for (int i = 0; i < grid.getChildCount(); i++) {
            CheckBox c = (CheckBox) grid.getChildAt(i);
            if (c.getText().toString().equals(text)) return c;
        }
        throw new AssertionError(text);
    }

    @Test
    public void filterAppliesPressTypeGenreAndStatusAndCancelKeepsTheList() {
        Stub.nav(activity, R.id.nav_all);
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        AlertDialog filter = Stub.dialog();
        // The negative button throws away the checked press, so the count stays at 4.
        box(filter, R.id.filterPressGrid, "SIC").setChecked(true);
        Stub.press(filter, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("miimai (4)", title());

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        filter = Stub.dialog();
        ((CheckBox) filter.findViewById(R.id.checkTypeLightNovel)).setChecked(true);
        Stub.press(filter, DialogInterface.BUTTON_POSITIVE);
        assertEquals("miimai (2)", title());

        shadowOf(activity).clickMenuItem(R.id.action_filter);
        filter = Stub.dialog();
        // Genre, incomplete status and press together narrow the list to one book.
        box(filter, R.id.filterGenreGrid, "ลึกลับ").setChecked(true);
        filter.findViewById(R.id.checkStatusIncomplete).performClick();
        box(filter, R.id.filterPressGrid, "ELN").setChecked(true);
        Stub.press(filter, DialogInterface.BUTTON_POSITIVE);
        assertEquals("miimai (1)", title());
        assertEquals("Shadow Knight Chronicle", name(0));
    }

    @Test
    public void filterNarrowsTheWishlist() {
        Stub.wish(101, 1);
        Stub.wish(102, 1);
        Stub.nav(activity, R.id.nav_wishlist);
        // The wishlist is a RecyclerView, and its adapter's item count is the value checked.
        androidx.recyclerview.widget.RecyclerView wishes = activity.findViewById(R.id.wishlist_list);
        assertEquals(4, wishes.getAdapter().getItemCount());
        // The filter menu item stays visible in the wishlist section.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_filter).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        AlertDialog filter = Stub.dialog();
        ((CheckBox) filter.findViewById(R.id.checkTypeLightNovel)).setChecked(true);
        // Picking the light-novel type drops the item count from 4 to 2.
        Stub.press(filter, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, wishes.getAdapter().getItemCount());
    }

    @Test
    public void savedFiltersComeBackAfterARestart() {
        Stub.nav(activity, R.id.nav_settings);
        // The settings switch that keeps filters is turned on before the filter is chosen.
        activity.findViewById(R.id.saveAllFilter).performClick();
        Stub.nav(activity, R.id.nav_all);
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        AlertDialog filter = Stub.dialog();
        ((CheckBox) filter.findViewById(R.id.checkTypeManga)).setChecked(true);
        Stub.press(filter, DialogInterface.BUTTON_POSITIVE);

        // The static filter is cleared, and a new activity is built directly. A restored manga
        // filter, showing 2 books, must therefore come back from storage, not from memory.
        Miimai.SearchBookType.clear();
        activity = Robolectric.buildActivity(MiimaiNaviActivity.class).setup().get();
        Stub.idle();
        Stub.nav(activity, R.id.nav_all);
        assertEquals("miimai (2)", title());
        assertFalse(Miimai.SearchBookType.isEmpty());
    }
}
