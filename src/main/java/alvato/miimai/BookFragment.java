/*
 * Shows the user's books as an expandable list in which each group row is one book, with its
 * names, publisher, type tag and an owned/total count, and its single child is a grid of volume
 * cells the user taps to mark volumes as owned. refreshBookList loads books from the static
 * database into a BookListAdapter, which records each group row view in parentViewList as it binds
 * it. GridVolumeAdapter and updateRow reuse those recorded views to change a row's count text in
 * place after a volume changes. Each row's detail icon opens a menu dialog for reporting, wishlist
 * toggling and opening DetailActivity, and every ownership or wishlist change is saved through
 * updateExistFavoriteVolume.
 */
package alvato.miimai;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import alvato.miimai.model.Book;
import alvato.miimai.model.OpenDetailLogger;
import alvato.miimai.ui.AdaptiveGridView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class BookFragment extends Fragment {

    /**
     * Group row views indexed by group position and shared by both inner adapters. updateList pads
     * it with nulls to match bookList's size, and getGroupView stores each bound row in it, so
     * code outside the list can reach a row's count text by position.
     */
    List<View> parentViewList;

    private BookListAdapter bookAdapter;
    private ExpandableListView exList;
    private View rootView;
    private MiimaiNaviActivity mActivity;
    private FirebaseAnalytics mFirebaseAnalytics;


    public BookFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment.
     * @return A new instance of fragment BookFragment.
     */
    public static BookFragment newInstance() {
        return new BookFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.book_view, container, false);
        this.exList = rootView.findViewById(R.id.bookListView);

        // The cast requires the host to be a MiimaiNaviActivity. mActivity is used later to
        // inflate dialogs and grid cells and to start DetailActivity.
        this.mActivity = (MiimaiNaviActivity) getActivity();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.mActivity);

        return rootView;
    }

    public void refreshBookList(int currentTab){
        // getAllBooks picks its filters by selectedTab; the shown tab is put back afterwards.
        Integer shownTab = MiimaiNaviActivity.selectedTab;
        MiimaiNaviActivity.selectedTab = currentTab;
        try {
            // The adapter is stored even when the list view does not exist yet, so getBookNum
            // works before onCreateView. Any exception is printed, and the restore of selectedTab
            // that follows still runs.
            this.bookAdapter = new BookListAdapter();
            this.bookAdapter.updateList();
            if(exList != null) {
                this.exList.setAdapter(this.bookAdapter);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        MiimaiNaviActivity.selectedTab = shownTab;

    }

    /**
     * Number of books last loaded. bookAdapter starts null, so refreshBookList must have run
     * first.
     */
    public int getBookNum(){
        return bookAdapter.getGroupCount();
    }

    /**
     * Reloads one book from the database into its row. An expanded group is collapsed and expanded
     * again so that getChildView runs and the volume grid is rebuilt from the reloaded Book; a
     * collapsed group gets its grid built on its next expansion anyway.
     */
    public void refreshRow(int position){
        bookAdapter.updateRow(position);

        if (exList.isGroupExpanded(position)){
            exList.collapseGroup(position);
            exList.expandGroup(position);
        }

    }

    /**
     * Narrows the list to the single book with this id. Setting the adapter again makes the list
     * view re-query the now one-item list from scratch.
     */
    public void showOnly(int id){

        if(bookAdapter != null && exList != null) {
            bookAdapter.showOnly(id);
            this.exList.setAdapter(bookAdapter);
        }


    }


    /**
     * Expandable adapter with one group per book and exactly one child per group. updateList
     * replaces bookList wholesale, showOnly shrinks it to one entry and updateRow swaps single
     * entries. GridVolumeAdapter holds the same list object, so swaps made here are seen by grids
     * built from it.
     */
    public class BookListAdapter extends BaseExpandableListAdapter {
        private List<Book> bookList;

        /**
         * The null padding lets getGroupView call set(position, view) for any group, because
         * List.set on an index past the size would throw.
         */
        public void updateList(){
            if(parentViewList == null){
                parentViewList = new ArrayList<>();
            }else{
                parentViewList.clear();
            }

            bookList = MiimaiNaviActivity.mDb.getAllBooks();
            for(int i=0;i<bookList.size();i++){
                parentViewList.add(null);
            }

        }

        /**
         * Replaces the cached Book at position with a fresh copy from the database and repaints
         * the stored row view. It sets the count text (e.g. 5/10), a detail-menu listener bound to
         * the new Book and, on the all tab only, the background that marks series the user has. It
         * relies on getGroupView having stored a view at this position.
         */
        public void updateRow(int position){
            if(parentViewList != null) {
                Book book = bookList.get(position);
                Book newBook = MiimaiNaviActivity.mDb.getBook(book.getId());
                bookList.set(position, newBook);

                View itemView = parentViewList.get(position);

                TextView existNumView = itemView.findViewById(R.id.existNum);
                LinearLayout allbookItemView = itemView.findViewById(R.id.allbookitem);
                ImageView detailView = itemView.findViewById(R.id.detail);

                String existNum = newBook.getExistListSize() + "/" + newBook.getVolume();
                existNumView.setText(existNum);
                existNumView.invalidate();

                // The old listener captured the previous Book object, so it is replaced to make
                // the menu act on newBook.
                detailView.setOnClickListener(getMenuOnClickListener(newBook, position));

                if (MiimaiNaviActivity.isSelectAllTab()) {
                    int bg = (newBook.hasThisSeries()) ? R.color.collectmangabg : R.color.clouds;
                    allbookItemView.setBackgroundColor(ResourcesCompat.getColor(getResources(), bg, null));
                    allbookItemView.invalidate();
                }
            }
        }

        public void showOnly(int id){
            bookList.clear();
            Book book = MiimaiNaviActivity.mDb.getBook(id);
            bookList.add(book);
        }

        /**
         * Builds the click handler for a row's detail icon. Each click inflates a fresh dialog
         * that shows both names and offers three actions; the book and position are captured at
         * bind time.
         */
        private View.OnClickListener getMenuOnClickListener(final Book book, final int position){
            return (view) -> {

                final AlertDialog alertD = new AlertDialog.Builder(mActivity).create();
                LayoutInflater factory = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View newView = factory.inflate(R.layout.more_detail_view, null, false);
                alertD.setView(newView);

                TextView thaiNameView = newView.findViewById(R.id.thname);
                thaiNameView.setText(book.getThName());

                TextView engNameView = newView.findViewById(R.id.enname);
                engNameView.setText(book.getEnName());

                LinearLayout reportLayout = newView.findViewById(R.id.report_section);
                // Reporting needs a connection. Without one, only a toast is shown and the menu
                // dialog stays open.
                reportLayout.setOnClickListener(view1 -> {
                    if(MiimaiUtil.internetIsConnect(mActivity)) {
                        AlertDialog alertD1 = new ReportDialog(mActivity, book.getId(), book.getThName(),
                                book.getEnName(), book.getAuthor(), book.getVolume(), book.getPress()).create();
                        alertD1.show();
                        // AlertDialog creates its buttons during show(), so the positive button is
                        // looked up after showing, and it may be null if the dialog has none.
                        Button nbutton = alertD1.getButton(DialogInterface.BUTTON_POSITIVE);
                        if(nbutton != null) {
                            nbutton.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.miimai_primary_light, null));
                            nbutton.invalidate();
                        }
                        alertD.dismiss();
                    }else{
                        Toast.makeText(mActivity, mActivity.getResources().getString(R.string.fail_internet), Toast.LENGTH_SHORT).show();
                    }
                });

                // The label is chosen by showSeriesFavorite, and the icon below follows the same
                // test.
                String showStr = (book.showSeriesFavorite())?"นำเรื่องนี้ออก\nจาก Wishlist":"เพิ่มเรื่องนี้\nไปยัง Wishlist";
                TextView wishlistTextView = newView.findViewById(R.id.wishlist_text);
                wishlistTextView.setText(showStr);

                Integer wishImageId = (book.showSeriesFavorite())?R.drawable.fav:R.drawable.non_fav;

                ImageView wishIconView = newView.findViewById(R.id.wishlist_icon);
                wishIconView.setImageResource(wishImageId);

                LinearLayout wishlistLayout = newView.findViewById(R.id.wishlist_layout);
                // Toggles the wishlist. A fully favorited series is cleared; otherwise every
                // volume is added only when canFavAll allows it. The change is saved only when one
                // of these branches runs, and the dialog closes either way.
                wishlistLayout.setOnClickListener(view1 -> {
                    if(book.showSeriesFavorite()){
                        book.removeFavAllVolume();
                        MiimaiNaviActivity.mDb.updateExistFavoriteVolume(book);

                    }else if(book.canFavAll()){
                        book.addFavAllVolume();
                        MiimaiNaviActivity.mDb.updateExistFavoriteVolume(book);
                    }

                    alertD.dismiss();
                });

                LinearLayout detailLayout = newView.findViewById(R.id.detail_layout);
                detailLayout.setOnClickListener(view1 -> {
                    // Logs a view_item analytics event and opens DetailActivity with the book id
                    // and list position as extras. startActivityForResult is called on the
                    // activity with request code 0, so the result goes to the activity, not to
                    // this fragment.
                    mFirebaseAnalytics.logEvent("view_item",
                            OpenDetailLogger.createLog(book.getId()));
                    Intent detailIntent = new Intent(mActivity,DetailActivity.class);
                    detailIntent.putExtra("itemid",book.getId());
                    detailIntent.putExtra("position", position);
                    mActivity.startActivityForResult(detailIntent, 0);
                    alertD.dismiss();
                });

                alertD.show();

            };
        }

        /**
         * Binds one book row, using a view holder kept in the view's tag so that findViewById runs
         * only when a row is first inflated. The bound view is then stored in parentViewList at
         * this group position, replacing whatever was stored there.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            BookItemViewHolder holder = null;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.book_list_item, parent, false);
                holder = new BookItemViewHolder();

                holder.allbookItemView = convertView.findViewById(R.id.allbookitem);
                holder.detailView = convertView.findViewById(R.id.detail);
                holder.tagView = convertView.findViewById(R.id.tagImg);
                holder.enNameView = convertView.findViewById(R.id.enNameTextView);
                holder.thNameView = convertView.findViewById(R.id.thNameTextView);
                holder.existNumView = convertView.findViewById(R.id.existNum);
                holder.pressView = convertView.findViewById(R.id.press);
                convertView.setTag(holder);
            }else {

                holder = (BookItemViewHolder) convertView.getTag();
            }

            parentViewList.set(groupPosition, convertView);

            Book book = bookList.get(groupPosition);

            // The collected-series background appears only on the all tab. Other tabs always get
            // the plain color, which also resets recycled rows.
            int bg = (book.hasThisSeries() && MiimaiNaviActivity.isSelectAllTab()) ? R.color.collectmangabg : R.color.clouds;
            holder.allbookItemView.setBackgroundColor(ResourcesCompat.getColor(getResources(), bg, null));

            int tagId = 0;
            // Types 1 and 2 set their tag image; any other type leaves the image view as it is.
            switch (book.getType()){
                case 1:
                    tagId = R.drawable.m_tag;
                    holder.tagView.setImageResource(tagId);
                    break;
                case 2:
                    tagId = R.drawable.ln_tag;
                    holder.tagView.setImageResource(tagId);
                    break;
            }

            holder.enNameView.setText(book.getEnName());
            holder.thNameView.setText(book.getThName());

            String existNum = book.getExistListSize()+"/"+book.getVolume();
            holder.existNumView.setText(existNum);
            holder.pressView.setText(Miimai.PressMap.get(book.getPress(), ""));
            // A new listener on each bind keeps the menu tied to the book now shown in a possibly
            // recycled row.
            holder.detailView.setOnClickListener(getMenuOnClickListener(book, groupPosition));

            return convertView;
        }

        /**
         * Builds the single child row, a volume grid for the group's book with volume+1 cells:
         * cell 0 for All, then one cell per volume. A 5-volume book gets cells All, 1, 2, 3, 4, 5.
         * A new GridVolumeAdapter is made on each call, so the grid reflects the Book currently in
         * bookList.
         */
        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.book_volume_view, parent, false);
            }

            Book book = bookList.get(groupPosition);

            AdaptiveGridView gridView = (AdaptiveGridView)convertView.findViewById(R.id.volumeGrid);
            GridVolumeAdapter volumeGrid = new GridVolumeAdapter(groupPosition, gridView, book.getVolume()+1, this.bookList);

            volumeGrid.notifyDataSetInvalidated();

            gridView.setAdapter(volumeGrid);
            gridView.setContext(mActivity);
            gridView.invalidate();

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() { return true; }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The child value is 1-based; with one child per group this is always 1.
            return childPosition + 1;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each book has a single child row holding its volume grid
            return 1;
        }

        @Override
        public int getGroupCount() {
            return bookList.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return bookList.get(groupPosition);
        }

        /**
         * Ids are positions. With hasStableIds true, the list treats the id at a position as the
         * same item across data changes.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public void notifyDataSetChanged() {
            // Refresh List rows
            super.notifyDataSetChanged();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Also true before updateList has run, while bookList is still null.
         */
        public boolean isEmpty() {
            return ( (bookList == null) || bookList.isEmpty() );
        }


        /**
         * Cached child views of one group row, stored as the row view's tag.
         */
        public class BookItemViewHolder{
            ImageView tagView;
            TextView enNameView;
            TextView thNameView;
            TextView existNumView;
            ImageView detailView;
            TextView pressView;
            LinearLayout allbookItemView;
        }
    }


    /**
     * Adapter for one book's volume grid, with cells labelled All and then 1 to n. Each cell's
     * color shows whether that volume (or, for All, every volume) is owned. A tap toggles
     * ownership on the shared Book, updates the group row's count through parentViewList, saves to
     * the database and resets the grid so that every cell redraws.
     */
    public class GridVolumeAdapter extends BaseAdapter {

        private int childNum;
        private int groupPosition;
        private AdaptiveGridView parentGridView;
        private List<Book> mBookList;

        /**
         * Reference to this adapter, used inside the click lambda to notify and re-set the grid.
         */
        private final GridVolumeAdapter thisAdapter = this;

        private final String [] textViewValues;

        /**
         * volume is the cell count including the All cell, so it must be at least 1; getChildView
         * passes the book's volume plus one. For volume 4 the labels are All, 1, 2, 3.
         */
        public GridVolumeAdapter(int groupPosition, AdaptiveGridView parentView, int volume, List<Book> bookList) {
            this.textViewValues = new String[volume];
            this.textViewValues[0] = "All";
            for(int i=1;i<volume;i++){
                this.textViewValues[i] = String.valueOf(i);
            }

            this.childNum = volume;
            this.parentGridView = parentView;
            this.groupPosition = groupPosition;
            this.mBookList = bookList;
        }

        /**
         * Binds one cell. The Book is fetched from the shared list on every bind rather than
         * captured in the constructor, so a Book swapped in by updateRow is the one used.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            AdaptiveGridView gridView = this.parentGridView;

            View gridViewAndroid;

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                gridViewAndroid = inflater.inflate(R.layout.grid_item, null);
            } else {
                gridViewAndroid = convertView;
            }
            // A recycled cell is bound again for its new position.
            Book book = mBookList.get(groupPosition);
            TextView volumeText = gridViewAndroid.findViewById(R.id.gridItem);
            volumeText.setText(this.textViewValues[position]);
            // Position 0 is the "All" toggle, the others are volume numbers
            int itemVolume = (position == 0) ? 0 : Integer.parseInt(this.textViewValues[position]);

            // Owned volumes use the accent color and missing ones grey. The All cell gets the
            // accent color only when hasAllVolume is true.
            int bg = R.color.accent_material_light;
            if (position == 0){
                volumeText.setBackgroundColor(ResourcesCompat.getColor(getResources(),!book.hasAllVolume() ? R.color.grey300 : bg, null));
            }else{
                volumeText.setBackgroundColor(ResourcesCompat.getColor(getResources(), !book.volumeIsExist(itemVolume) ? R.color.grey300 : bg, null));
            }

            // A tap flips the cell's state and repaints it at once, then refreshes the row count,
            // saves and resets the grid's adapter. The reset matters because toggling All changes
            // every cell, and toggling a single volume can change whether the All cell is lit.
            volumeText.setOnClickListener((View v) -> {
                int bg0 = R.color.accent_material_light;

                if(itemVolume == 0){
                    if(book.hasAllVolume()){
                        book.removeAllVolume();
                        v.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.grey300, null));
                    }else{
                        book.addAllVolume();
                        v.setBackgroundColor(ResourcesCompat.getColor(getResources(), bg0, null));
                    }
                }else{
                    if(book.volumeIsExist(itemVolume)){
                        book.removeVolume(itemVolume);
                        v.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.grey300, null));
                    }else{
                        book.addVolume(itemVolume);
                        v.setBackgroundColor(ResourcesCompat.getColor(getResources(), bg0, null));
                    }
                }

                // Uses the row view that getGroupView recorded at this group position.
                View itemView = parentViewList.get(groupPosition);
                TextView existNumView = itemView.findViewById(R.id.existNum);
                String existNum = book.getExistListSize() + "/" + book.getVolume();
                existNumView.setText(existNum);
                existNumView.invalidate();

                MiimaiNaviActivity.mDb.updateExistFavoriteVolume(book);
                thisAdapter.notifyDataSetChanged();
                gridView.setAdapter(thisAdapter);
            });

            return gridViewAndroid;
        }

        @Override
        public int getCount() {
            // The count matches the label array, so the grid shows volume+1 cells.
            return this.textViewValues.length;
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return fixed values; getView reads textViewValues and the Book
            // directly and never calls them.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public int getChildNum() {
            return this.childNum;
        }

    }



}
