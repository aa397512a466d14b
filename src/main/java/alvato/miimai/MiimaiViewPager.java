package alvato.miimai;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The ViewPager that MiimaiActivity finds in activity_miimai.
 */
public class MiimaiViewPager extends ViewPager {
    public MiimaiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
