/*
 * Lists the user's wishlisted books from the local database, grouped under press header rows.
 * refreshBookList must run before anything is shown, because onCreateView only attaches an empty
 * adapter; it rebuilds the flat row list and re-attaches the adapter so every row is rebound. The
 * adapter keeps two parallel lists of equal length: the rows (books plus header placeholders) and
 * the ViewHolder last bound at each position. refreshRow uses both to update a single row after
 * its book changes.
 */
package alvato.miimai;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import alvato.miimai.model.Book;

import java.util.ArrayList;
import java.util.List;

public class WishlistFragment extends Fragment {

    /**
     * Id given to placeholder Book rows that stand for a press header rather than a real book.
     */
    private static final int PRESS_SECTION = -1;

    private RecyclerView recycler;
    private WishlistAdapter wishlistAdapter;
    private View rootView;
    private MiimaiNaviActivity mActivity;
    private List<WishlistAdapter.ViewHolder> wishlistViewList;

    public WishlistFragment() {
    }

    public static WishlistFragment newInstance() {
        WishlistFragment fragment = new WishlistFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wishlist_view, container, false);

        mActivity = (MiimaiNaviActivity) getActivity();

        recycler = (RecyclerView) rootView.findViewById(R.id.wishlist_list);

        recycler.setLayoutManager(new LinearLayoutManager(mActivity));
        recycler.setItemAnimator(new DefaultItemAnimator());

        wishlistAdapter = new WishlistAdapter(mActivity);
        recycler.setAdapter(wishlistAdapter);

        return rootView;
    }

    public void refreshBookList() {
        wishlistAdapter.updateList();
        // Setting the same adapter again makes the RecyclerView drop its views and bind every row
        // anew.
        recycler.setAdapter(wishlistAdapter);
    }

    /**
     * viewIdx is a row index in the flat list, header rows included, matching the "position" extra
     * sent to DetailActivity.
     */
    public void refreshRow(int viewIdx) {
        Book book = wishlistAdapter.wishBookLists.get(viewIdx);

        Book updatedBook = MiimaiNaviActivity.mDb.getBook(book.getId());
        wishlistAdapter.wishBookLists.set(viewIdx, updatedBook);

        // A book whose wish list is empty, or holds only "0", triggers a full rebuild from the
        // database. Otherwise only the volume text of the holder recorded for that row is changed.
        if (updatedBook.getFavListSize() == 0 || (updatedBook.getFavListSize() == 1 && updatedBook.getFavListStr().equals("0")))
            refreshBookList();
        else
            wishlistViewList.get(viewIdx).wishVolumeView.setText("เล่ม " + updatedBook.getFavListPrettyText());
    }

    public class WishlistAdapter extends RecyclerView.Adapter<WishlistAdapter.ViewHolder> {

        private static final int BOOK_VIEW_TYPE = 1;
        private static final int PRESS_VIEW_TYPE = 2;

        /**
         * Null until updateList first runs, which getItemCount treats as zero rows.
         */
        List<Book> wishBookLists;
        private Context mContext;

        WishlistAdapter(Context c) {
            mContext = c;
        }

        /**
         * A header row is inserted whenever a book's press differs from the previous one. For
         * presses [1, 1, 2] the rows are header 1, book, book, header 2, book: five in all.
         * lastPress starts at 0, so a leading book with press 0 gets no header. A press that
         * reappears after another one gets a second header, so grouping relies on the order
         * getAllBooks returns.
         */
        void updateList() {
            List<Book> books = MiimaiNaviActivity.mDb.getAllBooks();

            if (wishBookLists == null)
                wishBookLists = new ArrayList<>();
            else
                wishBookLists.clear();

            if (wishlistViewList == null)
                wishlistViewList = new ArrayList<>();
            else
                wishlistViewList.clear();

            int lastPress = 0;
            for (int i = 0; i < books.size(); ++i) {
                int press = books.get(i).getPress();
                if (press != lastPress) {
                    wishBookLists.add(new Book(PRESS_SECTION, press));
                    // Each row added here also gets a null slot in wishlistViewList, keeping both
                    // lists the same length for the set call in onBindViewHolder.
                    wishlistViewList.add(null);
                }
                wishBookLists.add(books.get(i));
                wishlistViewList.add(null);
                lastPress = press;
            }
        }

        @Override
        public int getItemViewType(int pos) {
            if (wishBookLists.get(pos).getId() == PRESS_SECTION)
                return PRESS_VIEW_TYPE;
            return BOOK_VIEW_TYPE;
        }

        @Override
        public WishlistAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v;
            if (viewType == BOOK_VIEW_TYPE) {
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.wishlist_item, viewGroup, false);
                // The view type decides both the layout inflated and which fields the ViewHolder
                // looks up.
                return new WishlistAdapter.ViewHolder(v, viewType);
            } else { // PRESS
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.wishlist_press, viewGroup, false);
                return new WishlistAdapter.ViewHolder(v, viewType);
            }
        }

        @Override
        public void onBindViewHolder(WishlistAdapter.ViewHolder vHolder, final int pos) {
            final Book book = wishBookLists.get(pos);

            if (getItemViewType(pos) == PRESS_VIEW_TYPE) {
                // Header rows show the press's full name, looked up by its press code.
                String press = Miimai.PressFullNameMap.get(book.getPress());
                vHolder.pressView.setText(press);
            } else {
                vHolder.thnameView.setText(book.getThName());
                // Type 1 gets the m_tag icon; every other type gets ln_tag.
                vHolder.iconView.setImageResource(book.getType() == 1 ? R.drawable.m_tag : R.drawable.ln_tag);
                vHolder.wishVolumeView.setText("เล่ม " + book.getFavListPrettyText());
                vHolder.detailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(mActivity, DetailActivity.class);
                        i.putExtra("itemid", book.getId());
                        i.putExtra("mode", DetailActivity.WISHLIST_MODE);
                        // pos is captured when the row is bound and sent with the DetailActivity
                        // request (request code 0).
                        i.putExtra("position", pos);
                        mActivity.startActivityForResult(i, 0);
                    }
                });
            }

            // Records the holder now showing this row, so refreshRow can update its text without
            // rebinding.
            wishlistViewList.set(pos, vHolder);
        }

        @Override
        public int getItemCount() {
            return wishBookLists == null ? 0 : wishBookLists.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView thnameView;
            TextView wishVolumeView;
            TextView pressView;
            ImageView detailView;
            ImageView iconView;

            ViewHolder(View v, int viewType) {
                super(v);

                // Only the fields for this holder's view type are filled; the others stay null.
                if (viewType == BOOK_VIEW_TYPE) {
                    thnameView = v.findViewById(R.id.thname);
                    wishVolumeView = v.findViewById(R.id.wish_volumes);
                    detailView = v.findViewById(R.id.wish_detail);
                    iconView = v.findViewById(R.id.book_type_icon);
                }
                else
                    pressView = v.findViewById(R.id.pressname);
            }
        }
    }

}
