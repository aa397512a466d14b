/*
 * Shows every review of one book. onCreate reads the item id and an optional cover bitmap from the
 * launching Intent, starts GetReviewService for that id, and fills the header with the book's
 * names from the local database and a cover sized to the screen. setReviews clears the reviews
 * container and adds one ReviewItemView per JSON object, so repeated calls replace entries rather
 * than duplicate them. It finds the container by id, so it needs setContentView to have run first.
 */
package alvato.miimai;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import alvato.miimai.model.Book;
import alvato.miimai.service.GetReviewService;
import alvato.miimai.ui.ReviewItemView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra yields 0, which is then passed to both the service and the database
        // lookup.
        Integer itemid = intent.getIntExtra("itemid", 0);
        Bitmap cover = intent.getParcelableExtra("cover");

        GetReviewService gRS = new GetReviewService(this, itemid);
        gRS.execute();

        // The result is used below without a null check, so the id must exist in mDb.
        Book book = MiimaiNaviActivity.mDb.getBook(itemid);

        setContentView(R.layout.activity_review);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("รีวิวทั้งหมด");
        setSupportActionBar(toolbar);

        // Any exception while setting up the up arrow is printed, and the activity carries on
        // without it.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Handle the back button event
                    finish();
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }




        TextView thname = (TextView) findViewById(R.id.thname);
        TextView enname = (TextView) findViewById(R.id.enname);
        thname.setText(book.getThName());
        enname.setText(book.getEnName());
        ImageView coverView = (ImageView) findViewById(R.id.review_main_cover);
        // Without a passed bitmap the placeholder drawable is used, so both branches leave a
        // drawable for the size lookup below.
        if (cover == null) {
            coverView.setImageResource(R.drawable.na);
        } else {
            coverView.setImageBitmap(cover);
        }
        int cHeight = coverView.getDrawable().getIntrinsicHeight();
        int cWidth = coverView.getDrawable().getIntrinsicWidth();
        // Height over width of the image's own size keeps the cover's proportions once its width
        // is forced.
        double aspect = (double) cHeight / cWidth;
        Point pt = MiimaiUtil.getScreenResolution(this);
        // Width is 22% of the screen width minus 10 px; a 1080 px screen gives 227 px, and an
        // aspect of 1.5 then gives a height of 340 px.
        coverView.getLayoutParams().width = (int) (pt.x * 0.22 - 10);
        coverView.getLayoutParams().height = (int) (aspect * coverView.getLayoutParams().width);
        coverView.requestLayout();
    }

    public void setReviews(JSONArray result) {
        LinearLayout reviewLayout = (LinearLayout) findViewById(R.id.reviews);
        reviewLayout.removeAllViews();
        // Missing fields fall back to the opt defaults, an empty string for text and 0 for
        // numbers; voted counts as true only when it is exactly 1.
        for (int i = 0; i < result.length(); i++) {
            JSONObject jsonObj = result.optJSONObject(i);
            String title = jsonObj.optString("review_title");
            Integer rating = jsonObj.optInt("review_rating");
            String review = jsonObj.optString("review");
            String url = jsonObj.optString("review_url");
            String user = jsonObj.optString("user");
            String datetime = jsonObj.optString("review_time");
            Integer review_id = jsonObj.optInt("review_id");
            Integer voted = jsonObj.optInt("voted");
            Integer vote = jsonObj.optInt("review_vote");
            String date = MiimaiUtil.sqlDateToShortDateStr(datetime);
            ReviewItemView reviewItemView = new ReviewItemView(this);
            reviewItemView.setTitle(title);
            reviewItemView.setUsername(user);
            reviewItemView.setDate(date);
            reviewItemView.setUrl(url);
            reviewItemView.setRating(rating);
            reviewItemView.setReviewVote(review_id, voted == 1, vote);
            reviewItemView.setReport(review_id);
            reviewItemView.setReview(review);
            reviewLayout.addView(reviewItemView);
        }
        reviewLayout.invalidate();
    }
}
