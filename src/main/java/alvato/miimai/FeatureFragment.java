/*
 * Builds the feature screen, with one vertical list of featured books and one of reviews, filled
 * from the feature JSON that FeatureDataManager saved earlier. onCreateView wires the views.
 * initializeByJsonData then converts sections of that JSON into model objects through
 * convertJsonArrayToArray and hands them to TodayAdapter and ReviewAdapter. The adapters are inner
 * classes, so they reach the host activity through the fragment's mActivity to load images and
 * launch DetailActivity. A "more" link switches the host to the recents page.
 */
package alvato.miimai;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import alvato.miimai.model.feature.Book;
import alvato.miimai.model.feature.JSONObjectInitializable;
import alvato.miimai.model.feature.News;
import alvato.miimai.model.feature.Review;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeatureFragment extends Fragment {

    private MiimaiNaviActivity mActivity;

    private RecyclerView todayListView;
    private RecyclerView reviewListView;
    private RecyclerView newsListView;

    private TextView moreRecentView;

    private LinearLayout topView;

    public static FeatureFragment newInstance() {
        FeatureFragment fragment = new FeatureFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feature, container, false);

        // The cast requires the fragment to be hosted by MiimaiNaviActivity, because the adapters
        // and click handlers below rely on it.
        mActivity = (MiimaiNaviActivity)getActivity();

        topView = view.findViewById(R.id.top_view);

        todayListView = view.findViewById(R.id.today_list);

        // Layout managers are set before any data arrives, so each list can lay out as soon as its
        // adapter is attached.
        initializeRecycleView(todayListView);
        reviewListView = view.findViewById(R.id.review_list);
        initializeRecycleView(reviewListView);

        try {
            // Reads only locally saved data; if nothing has been saved yet, load returns null and
            // both lists stay empty.
            JSONArray features = FeatureDataManager.getInstance(mActivity).load();
            if (features!= null) initializeByJsonData(features);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        moreRecentView = view.findViewById(R.id.more_reccent);

        moreRecentView.setOnClickListener( v-> {
            mActivity.loadFragment(R.id.nav_recents, Miimai.RECENTS_PAGE);
        });

        // forceLayout only flags topView for a new layout pass and does not lay it out
        // immediately.
        topView.forceLayout();

        return view;
    }

    private void initializeRecycleView(RecyclerView view){
        RecyclerView.LayoutManager mLinearLayoutManager = new LinearLayoutManager(mActivity);
        view.setLayoutManager(mLinearLayoutManager);
        view.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Each element is created through reflection, so T needs an accessible no-argument
     * constructor; the new object then fills itself through initFromJson.
     */
    private <T extends JSONObjectInitializable> List<T> convertJsonArrayToArray(Class<T> type ,JSONArray jsonArray){
        List<T> results = new ArrayList<T>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonInstance = jsonArray.getJSONObject(i);
                T item = type.newInstance();
                item.initFromJson(jsonInstance);
                results.add(item);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return results;
    }

    public void initializeByJsonData(JSONArray featureJson) {
        try {
            // The section order in the array is fixed: index 0 holds the featured books and index
            // 2 the reviews, while index 1 is not read here.
            JSONArray topData = featureJson.getJSONObject(0).getJSONArray("data");
            List<Book> topBooks = convertJsonArrayToArray(Book.class, topData);

            TodayAdapter todayAdapter = new TodayAdapter(mActivity);
            todayAdapter.updateList(topBooks);
            // updateList does not notify the adapter, so the list is filled before setAdapter,
            // which makes the first item count correct.
            todayListView.setAdapter(todayAdapter);

            // Any exception above skips the rest of this try block, so a bad first section also
            // leaves the review list unbound.
            JSONArray reviewData = featureJson.getJSONObject(2).getJSONArray("data");
            List<Review> reviews = convertJsonArrayToArray(Review.class ,reviewData);

            ReviewAdapter reviewAdapter = new ReviewAdapter(mActivity);
            reviewAdapter.updateList(reviews);
            reviewListView.setAdapter(reviewAdapter);

            topView.forceLayout();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adapter for featured books: each row shows the cover, the Thai name with its volume number
     * and the publisher, and opens the book's details when tapped.
     */
    public class TodayAdapter extends RecyclerView.Adapter<TodayAdapter.ViewHolder>{
        List<Book> books;
        private Context mContext;
        TodayAdapter(Context context) {
            mContext = context;
        }

        void updateList(List<Book> _books){
            books = _books;
        }

        @NonNull
        @Override
        public TodayAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.feature_book_item, parent, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull TodayAdapter.ViewHolder holder, int position) {
            Book book = books.get(position);

            ImageLoader imgLoader = ImageLoader.getInstance(mActivity);
            imgLoader.loadTo(holder.imageView, book.getImgUrl());
            // Joins the Thai title, a Thai volume label and the volume number into one line.
            holder.thnameView.setText(book.getThName() + " เล่ม " + book.getVolume());
            holder.publisherView.setText(book.getPublisher());

            // Opens DetailActivity in ALL_MODE for this book id with request code 0, so the result
            // returns to the activity rather than the fragment.
            holder.bg.setOnClickListener(v -> {
                Intent intent = new Intent(mActivity, DetailActivity.class);
                intent.putExtra("itemid", book.getBookId());
                intent.putExtra("mode", DetailActivity.ALL_MODE);
                mActivity.startActivityForResult(intent, 0);
            });

        }

        @Override
        public int getItemCount() {
            // Reports zero rows until updateList supplies a list, so a null list never reaches
            // onBindViewHolder.
            return books == null? 0: books.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder{
            TextView thnameView;
            TextView publisherView;
            ImageView imageView;
            LinearLayout bg;
            ViewHolder(View view) {
                super(view);
                thnameView = view.findViewById(R.id.thname);
                publisherView = view.findViewById(R.id.publisher);
                imageView = view.findViewById(R.id.cover);
                bg = view.findViewById(R.id.entry_layout);
            }
        }
    }

    /**
     * Adapter for reviews: each row shows the cover, book title, review title, short review text
     * and reviewer, and its continue link opens the book's details in review mode.
     */
    public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ViewHolder>{
        private List<Review> reviews;
        private Context mContext;
        ReviewAdapter(Context context) {
            mContext = context;
        }

        void updateList(List<Review> _reviews){
            reviews = _reviews;
        }

        @NonNull
        @Override
        public ReviewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.feature_review_item, parent, false);

            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ReviewAdapter.ViewHolder holder, int position) {
            Review review = reviews.get(position);

            ImageLoader imgLoader = ImageLoader.getInstance(mActivity);
            imgLoader.loadTo(holder.imageView, review.getImgUrl());

            holder.titleView.setText(review.getBookTitle());
            holder.reviewTitleView.setText(review.getReviewTitle());
            holder.reviewView.setText(review.getShortReview());
            // Prefixes the reviewer's name with a Thai label.
            holder.reviewerView.setText("โดย  " + review.getReviewerName());

            holder.continueReadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, DetailActivity.class);
                    // The listener captures this row's review, so each tap opens the book of the
                    // row it was bound to.
                    intent.putExtra("itemid", review.getBookId());
                    intent.putExtra("mode", DetailActivity.REVIEW_MODE);
                    mActivity.startActivityForResult(intent, 0);
                }
            });
        }

        @Override
        public int getItemCount() {
            return reviews == null? 0: reviews.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder{
            TextView titleView, reviewTitleView, reviewView, reviewerView;
            ImageView imageView;
            TextView continueReadView;
            ViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.title);
                reviewTitleView = view.findViewById(R.id.review_title);
                reviewView = view.findViewById(R.id.review);
                reviewerView = view.findViewById(R.id.reviewer);
                imageView = view.findViewById(R.id.cover);
                continueReadView = view.findViewById(R.id.continue_read);
            }
        }
    }

    /**
     * Adapter for news items. The image loads with an extra flag set to true. The row opens the
     * article URL and title in WebViewActivity, and the source label opens the source URL through
     * ACTION_VIEW.
     */
    public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder>{
        private List<News> news;
        private Context mContext;
        NewsAdapter(Context context) {
            mContext = context;
        }

        void updateList(List<News> _news){
            news = _news;
        }

        @NonNull
        @Override
        public NewsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.feature_news_item, parent, false);

            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull NewsAdapter.ViewHolder holder, int position) {
            News news_detail = news.get(position);

            ImageLoader imgLoader = ImageLoader.getInstance(mActivity);
            imgLoader.loadTo(holder.imageView, news_detail.getImgUrl(), true);

            holder.titleView.setText(news_detail.getTitle());

            holder.bg.setOnClickListener(v->{
                Intent i = new Intent(mActivity, WebViewActivity.class);

                i.putExtra("title", news_detail.getTitle());
                i.putExtra("url", news_detail.getUrl());

                // Calls the fragment's own startActivity through the outer instance, whereas the
                // other adapters start activities from mActivity.
                startActivity(i);
            });


            holder.sourceView.setText(news_detail.getSource());
            holder.sourceView.setOnClickListener(v->{
                // Uri.parse receives the source URL unchanged, and ACTION_VIEW lets the system
                // choose the app that handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(news_detail.getSourceUrl()));
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return news == null? 0: news.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder{
            TextView titleView;
            ImageView imageView;
            TextView sourceView;
            RelativeLayout bg;
            ViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.title);
                imageView = view.findViewById(R.id.news_image);
                sourceView = view.findViewById(R.id.source);
                bg = view.findViewById(R.id.entry_layout);
            }
        }
    }

}
