/*
 * Fragment that lists recent books, with header rows for dates, and lets the user add volumes to
 * or remove them from a collection, or open a detail dialog. onCreateView builds the adapter and
 * loads it through refreshRecentList from ExistedBookCollection.getRecentBooks. The adapter keeps
 * three views of the same list in step: the items, a view per position that stays null until the
 * row is first drawn, and the positions whose item carries a date and so is drawn as a date header
 * instead of a book row. Changes made from a row's dialogs go to ExistedBookCollection or
 * MiimaiNaviActivity.mDb and are mirrored on every row of the same book before the list is
 * rebound.
 */
package alvato.miimai;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import alvato.miimai.model.Book;
import alvato.miimai.model.RecentBook;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class RecentFragment extends Fragment {
    /**
     * Both of these stay null until onCreateView runs, which is why the refresh methods must not
     * depend on them earlier.
     */
    private ListView recentListView;
    private RecentAdapter recentAdapter;
    /**
     * While true, taps on a row's title are ignored.
     */
    private boolean lockClick = false;
    private MiimaiNaviActivity mActivity;

    public RecentFragment() {
    }

    /**
     * Builds the fragment without an arguments bundle; all data comes from ExistedBookCollection
     * when the view is created.
     */
    public static RecentFragment newInstance() {
        RecentFragment fragment = new RecentFragment();
        Log.d("2.3", "CREATE RECENT FRAGMENT");
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.d("2.3", "RELOAD RECENT");
        View view = inflater.inflate(R.layout.recent_view, container, false);
        recentListView = (ListView) view.findViewById(R.id.recentListView);
        // The cast assumes the host is a MiimaiNaviActivity; the dialogs and
        // startActivityForResult below use this reference.
        mActivity = (MiimaiNaviActivity) getActivity();
        // The adapter must exist before refreshRecentList, which does nothing while it is null.
        recentAdapter = new RecentAdapter(getActivity());
        refreshRecentList();
        return view;
    }

    /**
     * Reloads every recent item, attaches the adapter again and requests a redraw; a call before
     * onCreateView is skipped by the null check.
     */
    public void refreshRecentList() {
        if (recentAdapter != null) {
            recentAdapter.updateItems(ExistedBookCollection.getRecentBooks());
            recentListView.setAdapter(recentAdapter);
            recentListView.invalidate();
            recentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reloads the full recent list into the adapter; an exception, including a
     * NullPointerException before onCreateView creates the adapter, is printed and the list stays
     * as it was.
     */
    public void refreshRow(int row) {
        try {
            recentAdapter.updateItems(ExistedBookCollection.getRecentBooks());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter with two row types: an entry whose date is set becomes a date header, and every
     * other entry becomes a book row with its collect, exist and favorite markers and click
     * handlers.
     */
    public class RecentAdapter extends BaseAdapter {
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        /**
         * Index-aligned with recentViewMap; positions in sectionHeader point into this list.
         */
        private List<RecentBook> mRecents = new ArrayList<RecentBook>();
        /**
         * Last view drawn for each position, or null before the row has been shown; it must hold
         * exactly one slot per item, because getView writes with set(position, ...).
         */
        private List<View> recentViewMap = new ArrayList<View>();
        /**
         * Sorted set of header positions, used for the row type lookup.
         */
        private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
        private LayoutInflater mInflater;

        public RecentAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * All three collections are cleared and rebuilt together so that positions stay aligned; a
         * null list throws NullPointerException after the clears.
         */
        public void updateItems(List<RecentBook> updateList) {
            mRecents.clear();
            sectionHeader.clear();
            recentViewMap.clear();
            for (RecentBook item : updateList) {
                addItem(item);
                // Adds the empty slot that getView later fills; without it set(position, ...)
                // would throw IndexOutOfBoundsException.
                recentViewMap.add(null);
            }
            notifyDataSetChanged();
        }

        /**
         * Appends the item and, when it has a date, records its position. A caller outside
         * updateItems must also add a slot to recentViewMap to keep the lists aligned.
         */
        public void addItem(final RecentBook item) {
            mRecents.add(item);
            // Both a null date and the literal text "null" mean no header, so such items become
            // book rows.
            if (item.getDate() != null && !item.getDate().equals("null")) {
                sectionHeader.add(mRecents.size() - 1);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Header positions give type 1 and all others type 0.
            return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            // Two types let the ListView recycle header and item layouts separately, so a recycled
            // convertView always matches this position's type.
            return 2;
        }

        @Override
        public int getCount() {
            return mRecents.size();
        }

        @Override
        public RecentBook getItem(int position) {
            return mRecents.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            int type = getItemViewType(position);
            // A layout is inflated only when there is no recycled view; a recycled one is reused
            // and fully rebound below.
            if (rowView == null) {
                if (type == TYPE_ITEM) {
                    rowView = mInflater.inflate(R.layout.recent_list_item, null);
                } else if (type == TYPE_SEPARATOR) {
                    rowView = mInflater.inflate(R.layout.recent_list_header, null);
                }
            }
            switch (type) {
                case TYPE_ITEM:
                    final RecentBook recentbook = mRecents.get(position);
                    final TextView thName = (TextView) rowView.findViewById(R.id.thname);
                    TextView enName = (TextView) rowView.findViewById(R.id.enname);
                    TextView press = (TextView) rowView.findViewById(R.id.press);
                    ImageView detailImg = (ImageView) rowView.findViewById(R.id.detail);
                    ImageView tag = (ImageView) rowView.findViewById(R.id.tagImg);
                    final ImageView existImg = (ImageView) rowView.findViewById(R.id.exist);
                    final ImageView favImg = (ImageView) rowView.findViewById(R.id.fav);
                    TextView reviewTxt = (TextView) rowView.findViewById(R.id.recent_review_num);
                    RatingBar rating = (RatingBar) rowView.findViewById(R.id.recent_rating_star);
                    TextView prerelEvent = (TextView) rowView.findViewById(R.id.release_event);
                    // Type 2 shows one tag image and type 1 the other.
                    if (recentbook.getType() == 2) {
                        tag.setImageResource(R.drawable.ln_tag);
                    } else if (recentbook.getType() == 1) {
                        tag.setImageResource(R.drawable.m_tag);
                    }

                    // The rating text is parsed and rounded to one decimal: "3.46" becomes 34.6,
                    // rounds to 35 and gives 3.5. A null or non-numeric rating throws here.
                    float rate = (float) (Math.round(Float.parseFloat(recentbook.getRating()) * 10) / 10.0);
                    rating.setStepSize(0.1f);
                    rating.setRating(rate);

                    reviewTxt.setText("Reviews : " + String.valueOf(recentbook.getReviewNum()));
                    if (recentbook.getPrerelease() == 1) {
                        prerelEvent.setText(recentbook.getPrereleaseName());
                    } else {
                        prerelEvent.setText("");
                    }
                    // Collected books get the collect background and all others the clouds color;
                    // this is reset on each bind because views are recycled.
                    int color;
                    if (recentbook.getCollect()) {
                        color = R.color.collectmangabg;
                    } else {
                        color = R.color.clouds;
                    }
                    rowView.setBackgroundColor(ResourcesCompat.getColor(getResources(), color, null));
                    if (recentbook.getExist()) {
                        existImg.setVisibility(View.VISIBLE);
                    } else {
                        existImg.setVisibility(View.GONE);
                    }
                    if (recentbook.getFavorite()) {
                        favImg.setVisibility(View.VISIBLE);
                    } else {
                        favImg.setVisibility(View.GONE);
                    }
                    final String volumeName;
                    // Volume 1 marked complete gets only the fixed single-volume label; any other
                    // complete volume gets the volume label and number plus a final-volume marker;
                    // otherwise only the volume label and number are shown.
                    if (recentbook.getVolumeId() == 1 && recentbook.getComplete() == 1) {
                        volumeName = "(เล่มเดียวจบ)";
                    } else if (recentbook.getComplete() == 1) {
                        volumeName = getResources().getString(R.string.text_recent_volume) + " " + String.valueOf(recentbook.getVolumeId()) + " (เล่มจบ)";
                    } else {
                        volumeName = getResources().getString(R.string.text_recent_volume) + " " + String.valueOf(recentbook.getVolumeId());
                    }
                    thName.setText(recentbook.getThName() + " " + volumeName);
                    enName.setText(recentbook.getEnName());
                    // Looks up the publisher name by the press id, passing an empty string as the
                    // fallback.
                    press.setText(Miimai.PressMap.get(Integer.valueOf(recentbook.getPress()), ""));

                    // Copies taken now for the listeners below, so they keep this binding's values
                    // even after the row view is recycled.
                    final String thname = recentbook.getThName();
                    final int bid = recentbook.getBookId();
                    final int vid = recentbook.getVolumeId();

                    // The row view captured here is the one the dialog recolors, even if it has
                    // since been reused for another position.
                    final View itemview = rowView;
                    thName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A title tap opens a confirm dialog that adds the volume when it is
                            // not owned and removes it when it is.
                            if (lockClick) {
                                return;
                            }
                            // Not owned: asks whether to add this volume to the collection.
                            if (!recentbook.getExist()) {
                                AlertDialog levelDialog = new AlertDialog.Builder(mActivity)
                                        .setTitle("")
                                        .setMessage(thname + " เล่ม " + vid + "  ต้องการเพิ่มในคอลเลคชั่นหรือไม่?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Records the volume, then marks this entry
                                                // collected and paints its row.
                                                ExistedBookCollection.addNewBook(bid, vid);
                                                recentbook.setCollect(true);
                                                itemview.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.collectmangabg, null));

                                                Log.d("RECENT ACT", "CLICK ON POS : " + position + " , BID : " + recentbook.getBookId());
                                                // The collected flag applies to the whole book, so
                                                // every other entry with the same book id is marked
                                                // too; their cached views are only invalidated, and
                                                // the notifyDataSetChanged call below repaints them.
                                                for (int i = 0; i < mRecents.size(); i++) {
                                                    if (i != position) {
                                                        RecentBook rb = mRecents.get(i);
                                                        if (rb.getBookId() == recentbook.getBookId()) {
                                                            rb.setCollect(true);
                                                            Log.d("RECENT ACT", "ADD COLLECT ON POS : " + i + " , BID : " + recentbook.getBookId());
                                                            View mView = recentViewMap.get(i);
                                                            if (mView != null) {
                                                                mView.invalidate();
                                                            }
                                                        }
                                                    }
                                                }

                                                // Owning the volume hides its favorite marker and
                                                // shows the owned marker.
                                                favImg.setVisibility(View.GONE);
                                                recentbook.setExist(true);
                                                existImg.setVisibility(View.VISIBLE);
                                                existImg.invalidate();
                                                // Rebinds the shown rows, whose views the map may no longer hold.
                                                notifyDataSetChanged();
                                            }
                                        })
                                        .setNegativeButton("No", null)
                                        .show();
                            } else {
                                // Owned: asks whether to remove this volume from the collection.
                                AlertDialog levelDialog = new AlertDialog.Builder(mActivity)
                                        .setTitle("")
                                        .setMessage(thname + " เล่ม " + vid + "  ต้องการลบออกหรือไม่?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ExistedBookCollection.removeBook(bid, vid);
                                                // The book stays collected if any other volume of it
                                                // is still in the collection, so the background only
                                                // changes when none remain.
                                                if (ExistedBookCollection.isCollect(bid)) {
                                                    itemview.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.collectmangabg, null));
                                                } else {
                                                    itemview.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.clouds, null));
                                                    // No volume is left: every entry of this book, this
                                                    // one included, loses its collected flag, and each
                                                    // drawn row is painted back to clouds.
                                                    for (int i = 0; i < mRecents.size(); i++) {
                                                        RecentBook rb = mRecents.get(i);
                                                        if (rb.getBookId() == recentbook.getBookId()) {
                                                            rb.setCollect(false);
                                                            View mView = recentViewMap.get(i);
                                                            // rows not yet shown have no view
                                                            if (mView != null) {
                                                                mView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.clouds, null));
                                                                mView.invalidate();
                                                            }
                                                        }
                                                    }
                                                }
                                                itemview.invalidate();
                                                recentbook.setExist(false);
                                                existImg.setVisibility(View.GONE);
                                                existImg.invalidate();
                                                notifyDataSetChanged();
                                            }
                                        })
                                        .setNegativeButton("No", null)
                                        .show();
                            }
                        }
                    });

                    // Same title as the row shows, reused in the detail dialog's header.
                    final String titleName = recentbook.getThName() + " " + volumeName;
                    detailImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Loads the full book by id from the app database; its English name
                            // and favorite volumes are used below.
                            Book book = MiimaiNaviActivity.mDb.getBook(bid);
                            final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
                            LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View detailView = li.inflate(R.layout.more_detail_view, null, false);
                            dialog.setView(detailView);

                            TextView thname = (TextView) detailView.findViewById(R.id.thname);
                            thname.setText(titleName);
                            TextView enname = (TextView) detailView.findViewById(R.id.enname);
                            enname.setText(book.getEnName());

                            String text_wishlist;
                            Integer img_wishlist;
                            // The wishlist label and icon follow the entry's current favorite
                            // state.
                            if (recentbook.getFavorite()) {
                                text_wishlist = "นำเล่มนี้ออก\nจาก Wishlist";
                                img_wishlist = R.drawable.fav;
                            } else {
                                text_wishlist = "เพิ่มเล่มนี้\nไปยัง Wishlist";
                                img_wishlist = R.drawable.non_fav;
                            }
                            TextView wishlistText = (TextView) detailView.findViewById(R.id.wishlist_text);
                            wishlistText.setText(text_wishlist);
                            ImageView fav = (ImageView) detailView.findViewById(R.id.wishlist_icon);
                            fav.setImageResource(img_wishlist);
                            final LinearLayout wishlistLayout = (LinearLayout) detailView.findViewById(R.id.wishlist_layout);
                            wishlistLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A favorite volume is removed from the wishlist; a volume not
                                    // on it is added only when it is not owned, so an owned,
                                    // non-favorite volume just closes the dialog. Each change is
                                    // saved through updateExistFavoriteVolume.
                                    if (recentbook.getFavorite()) {
                                        book.removeFavVolume(vid, true);
                                        recentbook.setFavorite(false);
                                        favImg.setVisibility(View.GONE);
                                        MiimaiNaviActivity.mDb.updateExistFavoriteVolume(book);
                                    } else if (!recentbook.getExist()) {
                                        book.addFavVolume(vid);
                                        recentbook.setFavorite(true);
                                        favImg.setVisibility(View.VISIBLE);
                                        MiimaiNaviActivity.mDb.updateExistFavoriteVolume(book);
                                    }
                                    dialog.dismiss();
                                }
                            });

                            // Opens the detail screen for this book, passing the book id and this
                            // row's position.
                            final LinearLayout detailLayout = (LinearLayout) detailView.findViewById(R.id.detail_layout);
                            detailLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(mActivity, DetailActivity.class);
                                    intent.putExtra("itemid", bid);
                                    intent.putExtra("position", position);
                                    // Started from the activity, so the result with request code 0
                                    // goes to the activity's handler, not the fragment's.
                                    mActivity.startActivityForResult(intent, 0);
                                    dialog.dismiss();
                                }
                            });
                            // The report section of the shared detail layout is hidden on this
                            // screen.
                            LinearLayout reportLayout = (LinearLayout) detailView.findViewById(R.id.report_section);
                            reportLayout.setVisibility(View.GONE);

                            dialog.show();
                        }
                    });
                    break;
                case TYPE_SEPARATOR:
                    TextView textSeparate = (TextView) rowView.findViewById(R.id.textSeparator);
                    // A header row shows the item's date text as is.
                    textSeparate.setText(mRecents.get(position).getDate());
                    break;
            }
            // Remembers the latest view for this position so the click handlers can reach other
            // rows; entries are never cleared on recycling, so one view can sit under several
            // positions.
            recentViewMap.set(position, rowView);
            return rowView;
        }

    }
}
