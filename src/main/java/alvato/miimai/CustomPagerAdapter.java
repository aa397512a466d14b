/*
 * Supplies a pager with one CoverFragment per volume, creating each one fresh when requested and
 * passing it its page number through arguments.
 */
package alvato.miimai;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class CustomPagerAdapter extends FragmentStatePagerAdapter {

    protected Context mContext;
    private int volumeNum;

    CustomPagerAdapter(FragmentManager fm, Context context, int vol_num) {
        super(fm);

        mContext = context;
        volumeNum = vol_num;
    }

    @NonNull
    @Override
    public Fragment getItem(int i) {
        // create a new fragment

        Fragment fragment = new CoverFragment();
        Bundle args = new Bundle();
        // The stored position is 1-based, so pager index 0 becomes page 1 and the last index,
        // volumeNum - 1, becomes page volumeNum.
        args.putInt("page_position", i + 1);

        fragment.setArguments(args);

        return fragment;

    }


    @Override
    public int getCount() {
        return volumeNum;
    }


}
