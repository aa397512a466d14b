/*
 * Builds one review row for a list. The constructor inflates the layout into this view and caches
 * its child views, and callers then fill the row through the setters. The vote and report controls
 * stay hidden until setReviewVote or setReport attaches their click handlers and shows them. A
 * vote tap checks the stored user id and the network, then starts a service that is handed this
 * view. The context must be an Activity, because the constructor casts it to one.
 */
package alvato.miimai.ui;

import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.MiimaiUtil;
import alvato.miimai.R;
import alvato.miimai.ReviewReportDialog;
import alvato.miimai.service.UnvoteReviewService;
import alvato.miimai.service.VoteReviewService;

public class ReviewItemView extends LinearLayout {

    private TextView userText;
    private WebView reviewText;

    private TextView titleText;
    private TextView timeText;
    private TextView linkText;
    
    private ImageView voteImg;
    private TextView voteNumText;

    private TextView reportText;

    /**
     * Vote count from the last setReviewVote call that got past the id check. It stays 0 if no
     * such call was made.
     */
    private int recent_vote_num = 0;

    private Activity activity;

    public ReviewItemView(Context context) {
        this(context, null, 0);
    }

    public ReviewItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReviewItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // A context that is not an Activity makes this cast throw. The activity is used later for
        // the connectivity check, the toast and the report dialog.
        activity = (Activity)context;
        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated views as children of this layout, so the findViewById
        // calls below can find them.
        inflater.inflate(R.layout.review_item_view, this, true);

        // Uses 8 dp converted to pixels for the current screen as equal padding on all four sides.
        int padding = MiimaiUtil.convertDpToPixels(8, context);
        setPadding(padding, padding, padding, padding);

        userText = (TextView) findViewById(R.id.review_username);
        reviewText = (WebView) findViewById(R.id.review_review);
        titleText = (TextView) findViewById(R.id.review_title);
        timeText = (TextView) findViewById(R.id.review_time);
        linkText = (TextView) findViewById(R.id.review_url);

        voteImg = (ImageView) findViewById(R.id.vote);
        voteNumText = (TextView) findViewById(R.id.vote_num);
        reportText = (TextView)findViewById(R.id.review_report);

        // Both controls are hidden here; only setReviewVote and setReport make them visible.
        voteImg.setVisibility(View.GONE);
        reportText.setVisibility(View.GONE);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(
                widthMeasureSpec,
                heightMeasureSpec);
    }

    public int getRecentVoteNum(){
        return recent_vote_num;
    }

    public void setReviewVote(final Integer reviewId, final Boolean isLike, Integer num){
        // A zero or negative id leaves the vote icon hidden, the count text untouched and
        // recent_vote_num unchanged.
        if(reviewId<=0){
            return;
        }

        recent_vote_num = num;

        voteNumText.setText(num+" votes");
        // The icon shows whether the current user already likes the review, and the click handler
        // below reads the same isLike value.
        voteImg.setImageResource((isLike?R.drawable.like1:R.drawable.notlike2));
        voteImg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Integer user_id = 0;
                // A missing id reads as "0" and leads to the login prompt. An id that does not
                // parse as a number makes the tap do nothing.
                String user_id_str = MiimaiNaviActivity.prefs.getString("userid","0");
                try {
                    user_id = Integer.parseInt(user_id_str);
                }catch(NumberFormatException e)
                {
                    return;
                }

                if(user_id==0){
                    MiimaiUtil.showErrorDialog((Activity)getContext(), "ยังไม่ได้ Login", "คุณต้อง Login ก่อนโหวตให้รีวิวนี้");
                }else {
                    //まずはネットがつながっている状態かどうかを確認する
                    if (!MiimaiUtil.internetIsConnect(activity)) {
                        //つながってなかったらアラート出して終わり
                        Toast.makeText(activity, activity.getResources().getString(R.string.fail_internet), Toast.LENGTH_SHORT).show();
                    } else {
                        // The tap toggles the vote: a liked review is unvoted, otherwise it is
                        // voted. Both services receive this view.
                        if (isLike) {
                            UnvoteReviewService unvoteReviewService = new UnvoteReviewService(getContext(), ReviewItemView.this, reviewId);
                            unvoteReviewService.execute();
                        } else {
                            VoteReviewService voteReviewService = new VoteReviewService(getContext(), ReviewItemView.this, reviewId);
                            voteReviewService.execute();
                        }
                    }
                }
            }
        });

        voteImg.setVisibility(View.VISIBLE);
    }

    public void setReport(final Integer reviewId){
        reportText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a new dialog for the reviewId captured when setReport was
                // called.
                ReviewReportDialog dialog = new ReviewReportDialog(activity, reviewId);
                // 表示
                dialog.create().show();
            }
        });

        reportText.setVisibility(View.VISIBLE);
        reportText.invalidate();
    }

    public void setUsername(String username) {
        userText.setText(username);
    }

    public void setTitle(String title){
        titleText.setText(title);
    }

    public void setReview(String review) {
        // The review string is rendered as HTML rather than plain text.
        reviewText.loadData(review, "text/html; charset=UTF-8", null);
        reviewText.getSettings().setDefaultFontSize(12);
        // Colour 0 is fully transparent ARGB, so the row's own background shows behind the HTML.
        reviewText.setBackgroundColor(0); // background : transparent
        reviewText.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Redraws the WebView once the loaded page has finished.
                reviewText.invalidate();
            }
        });
        reviewText.reload();
        reviewText.setVisibility(View.VISIBLE);
    }

    public void setDate(String date) {
        timeText.setText(date);
    }

    public void setUrl(String url) {
        // A null or empty value, or the literal text "null", hides the link line.
        if(url==null || url.equals("") || url.equals("null")){
            linkText.setVisibility(GONE);
        }else{
            // A 30-character URL shows its first 24 characters plus "...", 27 characters in all. A
            // URL of exactly 25 characters is shown whole.
            if(url.length()>25){
                linkText.setText(url.substring(0,24)+"...");
            }else{
                linkText.setText(url);
            }
            // Lets link spans in this text respond to taps.
            linkText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public void setRating(Integer rating) {
        ImageView star1 = (ImageView) findViewById(R.id.star_1);
        ImageView star2 = (ImageView) findViewById(R.id.star_2);
        ImageView star3 = (ImageView) findViewById(R.id.star_3);
        ImageView star4 = (ImageView) findViewById(R.id.star_4);
        ImageView star5 = (ImageView) findViewById(R.id.star_5);
        // A rating of 0 or less hides all five stars. Their images are still set below but are not
        // seen.
        if (rating<=0) {
            star1.setVisibility(View.GONE);
            star2.setVisibility(View.GONE);
            star3.setVisibility(View.GONE);
            star4.setVisibility(View.GONE);
            star5.setVisibility(View.GONE);
        }

        star1.setImageResource(R.drawable.rate);
        // Star n gets the filled image when rating > n-1, so a rating of 3 gives three filled and
        // two empty stars. Star one always gets the filled image.
        star2.setImageResource((rating>1?R.drawable.rate:R.drawable.unrate));
        star3.setImageResource((rating>2?R.drawable.rate:R.drawable.unrate));
        star4.setImageResource((rating>3?R.drawable.rate:R.drawable.unrate));
        star5.setImageResource((rating>4?R.drawable.rate:R.drawable.unrate));
    }

}
