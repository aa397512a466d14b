package alvato.miimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        // Resets the app's static database, caches and search filters before each test; the
        // service itself starts only once per JVM.
        Stub.start();
    }

    @Test
    public void startShowsToolbarDrawerAndFeaturePage() {
        // launch runs setup, drains the main looper and, if the first-update dialog is showing,
        // presses its negative button.
        MiimaiNaviActivity activity = Stub.launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("miimai", toolbar.getTitle().toString());
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals(R.id.nav_feature, menu.getItem(0).getItemId());
        assertTrue(menu.getItem(0).isChecked());
        // Index 5 is the sixth top-level item, and settings is the first item of its submenu.
        assertEquals(R.id.nav_settings, menu.getItem(5).getSubMenu().getItem(0).getItemId());
        RecyclerView top = activity.findViewById(R.id.today_list);
        assertEquals(4, top.getAdapter().getItemCount());
    }
}
