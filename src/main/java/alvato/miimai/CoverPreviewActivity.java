/*
 * Pager over volume covers. It reads the selected volume and the volume count from the intent,
 * hands the count to CustomPagerAdapter and opens the pager on the selected volume.
 */
package alvato.miimai;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

public class CoverPreviewActivity extends FragmentActivity {

    private ViewPager pager;
    private CustomPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover_preview);

        final int currentPosition = getIntent().getIntExtra("selectedVolume",0);
        // When the extra is missing, -1 is passed on to the adapter unchanged.
        final int volumeNumber = getIntent().getIntExtra("volumeNumber",-1);

        this.pagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(), this, volumeNumber);
        this.pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(this.pagerAdapter);
        // selectedVolume is 1-based while pages are 0-based, so volume 4 opens page 3. With the
        // default of 0, the requested page is -1.
        pager.setCurrentItem(currentPosition-1);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cover_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action; other items go to the default
            // handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
