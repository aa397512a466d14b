/*
 * One test that the first launch fills the database from the service: four books, fifteen
 * barcodes, book 101's English name, at least five recent releases, and the catalogue's update
 * time stored in prefs under booklastupdate.
 */
package alvato.miimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    @Before
    public void setUp() throws Exception {
        Stub.start();
    }

    @Test
    public void firstStartDownloadsCatalogueBarcodesAndReleases() {
        Stub.launch();
        SQLhelper db = MiimaiNaviActivity.mDb;
        assertEquals(4, db.getAllBookNumber());
        assertEquals(15, db.getAllBarcodeNumber());
        assertEquals("Star Hunter", db.getBook(101).getEnName());
        // searchBarcode returns a pair with the book first and the volume second; here it is
        // volume 2 of book 101.
        assertEquals(101, (int) db.searchBarcode("8850101000025").first.getId());
        assertEquals(2, (int) db.searchBarcode("8850101000025").second);
        assertTrue(db.getRecentBooks().size() >= 5);
        assertEquals("2026-12-01 12:00:00", MiimaiNaviActivity.prefs.getString("booklastupdate", null));
    }
}
