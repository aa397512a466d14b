/*
 * Shows the detail screen for one book. It loads the book from the local database by the item id
 * in the Intent, then fills the header, cover and summary, and lays out per-volume views three per
 * row, filtered by the shared selectedMode (all volumes, wishlist or reviews). The wishlist and
 * check-all toggles change the Book object, save it through the database, then call
 * refreshWishlistExistAll and refreshModeView to redraw. The public setters (setSummary,
 * addVolumeCover, showVolumeCover, setMainImage, setSampleRatingReview) are how fetched data
 * reaches the screen; the services are started with this activity as their context. The reviews
 * tab needs a connection, the rating, review and comment dialogs also need a logged-in user, and
 * back navigation returns the caller's list position as the activity result.
 */
package alvato.miimai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import alvato.miimai.model.Book;
import alvato.miimai.service.CommentService;
import alvato.miimai.service.GetDetailServiceDialog;
import alvato.miimai.service.GetReviewRatingService;
import alvato.miimai.service.RatingServiceDialog;
import alvato.miimai.service.ReviewService;
import alvato.miimai.service.SetUserInfoService;
import alvato.miimai.ui.CommentItemView;
import alvato.miimai.ui.DetailVolumeView;
import alvato.miimai.ui.ReviewItemView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-screen state for one book; the mode and the cover references are static, so every
 * instance in the process shares them.
 */
public class DetailActivity extends AppCompatActivity {
	/**
	 * List position passed in by the caller, or -1 when absent; sendNotificationBack sends it back
	 * unchanged.
	 */
	private int parentPosition = -1;
	public Book book;
	private List<DetailVolumeView> allDetailVolumeViews;
	/**
	 * The disk caches are created on the first onCreate and kept in static fields, so later detail
	 * screens reuse the same instances.
	 */
	public static DiskLruImageCache diskImgCache;
	public static DiskLruObjectCache diskImgUpdateCache;
	public static DiskLruObjectCache diskSumCache;
	
	/**
	 * Mode codes, compared with equals against selectedMode; in REVIEW_MODE refreshModeView draws
	 * nothing.
	 */
	public static final Integer ALL_MODE = 1;
	public static final Integer WISHLIST_MODE = 2;
	public static final Integer REVIEW_MODE = 3;
	/**
	 * Static, so the last mode chosen on any detail screen stays set until the next screen's
	 * Intent replaces it.
	 */
	public static Integer selectedMode;
	
	private Integer volumeNumber;
	private LinearLayout volumeGrid;
	private TextView wishAllView;
	private TextView existNumView;
	private Button checkAllButton;
	private WebView summaryView;
	private ImageView mainImage;
	private Integer itemid;
	private Toast warnToast;
	/**
	 * Static counter, so the offline warning toast appears at most once per process rather than
	 * once per screen.
	 */
	private static int warnCount = 0;
	/**
	 * Indexed like allDetailVolumeViews and sized to the volume count in onCreate, so the list
	 * must not hold more views than the book has volumes.
	 */
	public static ImageView[] coverReferences;
	private Bitmap mainBmp;
	
	/**
	 * The current user's own review, set from the user_review object in setSampleRatingReview and
	 * used to prefill the review dialog.
	 */
	public String 
		userReviewTitle,
		userReviewUrl,
		userReview;

    /**
     * Order matters here: the book must be loaded before the detail service starts and before
     * coverReferences is sized from its volume count, and views are looked up only after
     * setContentView.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        itemid = intent.getIntExtra("itemid", 0);
        parentPosition = intent.getIntExtra("position", -1);
        selectedMode = intent.getIntExtra("mode", DetailActivity.ALL_MODE);
        allDetailVolumeViews = new ArrayList<>();
        // Reads the book from the shared database before any view work; every later step in this
        // method dereferences it.
        book = MiimaiNaviActivity.mDb.getBook(itemid);
        
        setContentView(R.layout.detail_view);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("ข้อมูลหนังสือ");
	    setSupportActionBar(toolbar);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowHomeEnabled(true);
	    if (toolbar != null) {
	        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                finish();
	            }
	        });
	    }
	    
	    // Runs before the header fields are filled; when the Intent asked for review mode it
	    // already starts the review request here.
	    initSegmentedButton();
	    
	    TextView 
	    	mainTitle = (TextView) findViewById(R.id.main_title),
	    	subTitle = (TextView) findViewById(R.id.sub_title),
	    	authorTxt = (TextView) findViewById(R.id.detail_author),
	    	volumeTxt = (TextView) findViewById(R.id.detail_volume),
	    	pressTxt = (TextView) findViewById(R.id.detail_press),
	    	tagTxt = (TextView) findViewById(R.id.detail_tag);
	    ImageView tagImg = (ImageView) findViewById(R.id.detail_tag_img);
	    existNumView = (TextView) findViewById(R.id.exist_num);
	    wishAllView = (TextView) findViewById(R.id.wish_all);
	    checkAllButton = (Button) findViewById(R.id.check_all);
	    volumeGrid = (LinearLayout) findViewById(R.id.detail_volume_grid);
	    summaryView = (WebView) findViewById(R.id.detail_summary);
	   
	    new GetDetailServiceDialog(this, itemid, book).execute();
	    
	    volumeNumber = book.getVolume();
	    // One slot per volume; showVolumeCover writes into it by list index.
	    coverReferences = new ImageView[volumeNumber];
	    
	    //init Cache
	    if (diskImgCache == null) diskImgCache = new DiskLruImageCache(this, "miimai_cover_cache");
	    if (diskImgUpdateCache == null) diskImgUpdateCache = new DiskLruObjectCache(this, "miimai_cover_update_cache");
	    if (diskSumCache == null) diskSumCache = new DiskLruObjectCache(this, "miimai_summary_cache");
	    
	    mainTitle.setText(book.getThName());
	    subTitle.setText(book.getEnName());
	    authorTxt.setText("ผู้เขียน : " + book.getAuthor());
	    // With 12 volumes and complete equal to 1 the label shows 12 followed by the finished
	    // marker; any other complete value gets the unfinished marker.
	    volumeTxt.setText("จำนวนเล่ม : " + book.getVolume() + " เล่ม" + (book.getComplete() == 1 ? " (จบ)" : " (ยังไม่จบ)"));
	    pressTxt.setText("สำนักพิมพ์ : " + Miimai.PressFullNameMap.get(book.getPress()));
	   	
	    // 1 = manga, 2 = light novel
	    switch (book.getType()) {
	   		case 1 :  
	   			tagImg.setImageResource(R.drawable.m_tag); 
	   			tagTxt.setText("Manga"); 
	   			break;
	   		case 2 : 
	   			tagImg.setImageResource(R.drawable.ln_tag); 
	   			tagTxt.setText("Light Novel"); 
	   			break;
		}
	   	// Toggles the whole series in the wishlist. If the series shows as favorite, every
	   	// favorite is removed; otherwise all are added only when canFavAll allows it, and nothing
	   	// happens otherwise. Each change is saved before the screen is redrawn.
	   	wishAllView.setOnClickListener(new View.OnClickListener() {
   			@Override
   			public void onClick(View v) {
   				if (book.showSeriesFavorite()) {
   					book.removeFavAllVolume();
   		   			MiimaiNaviActivity.mDb.updateExistFavoriteVolume(book);
   		   			refreshWishlistExistAll();
   		   			refreshModeView();
   				} else if (book.canFavAll()) {
   					book.addFavAllVolume();
		   			MiimaiNaviActivity.mDb.updateExistFavoriteVolume(book);
		   			refreshWishlistExistAll();
		   			refreshModeView();
   				}
   			}
   		});
	   	// Draws the initial wishlist label, check-all colour and owned counter before any click
	   	// happens.
	   	refreshWishlistExistAll();
	   	
	   	// Toggles ownership of every volume: clears all when all are owned, otherwise marks all as
	   	// owned, then saves and redraws.
	   	checkAllButton.setOnClickListener(new View.OnClickListener() {
   			@Override
   			public void onClick(View v) {
   				if (book.hasAllVolume()) {
			   		book.removeAllVolume();
			   		MiimaiNaviActivity.mDb.updateExistFavoriteVolume(book);
			   		refreshWishlistExistAll();
			   		refreshModeView();
   				} else {
   					book.addAllVolume();
   					MiimaiNaviActivity.mDb.updateExistFavoriteVolume(book);
			   		refreshWishlistExistAll();
			   		refreshModeView();
   				}
   			}
   		});
	   	
	   	mainImage = (ImageView) findViewById(R.id.detail_main_cover);
	   	// The placeholder is set first so that its intrinsic size supplies the aspect ratio for
	   	// the cover box.
	   	mainImage.setImageResource(R.drawable.na);
	   	double 
	       	w = mainImage.getDrawable().getIntrinsicWidth(), 
	       	h = mainImage.getDrawable().getIntrinsicHeight();
	   	Point size = MiimaiUtil.getScreenResolution(this);
	   	// Width is 32% of the screen width minus 10 px, and height keeps the placeholder's ratio.
	   	// For example, a 1080 px screen gives 1080*0.32-10 = 335.6, cut to 335, and a 200x300
	   	// placeholder then gives 300/200*335 = 502 px.
	   	mainImage.getLayoutParams().width = (int) (size.x*0.32-10);
        mainImage.getLayoutParams().height = (int) (h/w*mainImage.getLayoutParams().width) ;
        mainImage.requestLayout();
        
        // Shown only when offline and only the first time in the process; the toast is kept in a
        // field so that onKeyDown can cancel it.
        if (warnCount == 0 && !MiimaiUtil.internetIsConnect(this)) {
        	warnToast = Toast.makeText(this, "ข้อมูลอาจไม่ครบถ้วน เนื่องจากยังไม่ได้เชื่อมต่ออินเตอร์เน็ต", Toast.LENGTH_SHORT);
    		warnToast.show();
    		warnCount++;
        }
    }
    
    protected void onDestroy() {
		super.onDestroy();
 
	}
    
    /**
     * Sets the result before the default handling finishes the activity, so the caller receives
     * it.
     */
    @Override
	public void onBackPressed() {
    	sendNotificationBack();
		super.onBackPressed();
	}

    /**
     * Wires the three segment buttons. All and wishlist show the volume panel, set the mode and
     * redraw the grid; reviews goes through loadReview.
     */
    private void initSegmentedButton() {
    	SegmentedGroup segmented = (SegmentedGroup) findViewById(R.id.menu_group);
		segmented.setTintColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null),
				               ResourcesCompat.getColor(getResources(), R.color.white, null));
		
		final ScrollView
			booksView = (ScrollView) findViewById(R.id.books_view),
			reviewsView = (ScrollView) findViewById(R.id.reviews_view);
		
		RadioButton allBtn = (RadioButton) findViewById(R.id.radio_all);
		allBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				booksView.setVisibility(View.VISIBLE);
				reviewsView.setVisibility(View.GONE);
				selectedMode = DetailActivity.ALL_MODE;
				refreshModeView();
			}
			
		});
		
		RadioButton wishlistBtn = (RadioButton) findViewById(R.id.radio_wishlist);
		wishlistBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				booksView.setVisibility(View.VISIBLE);
				reviewsView.setVisibility(View.GONE);
				selectedMode = DetailActivity.WISHLIST_MODE;
				refreshModeView();
			}
		});
		
		RadioButton reviewsBtn = (RadioButton) findViewById(R.id.radio_reviews);
		reviewsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadReview();
			}
		});
		
		// setChecked does not fire the click listeners, so nothing is redrawn here for the all and
		// wishlist modes; review mode calls loadReview itself to switch panels and fetch data.
		if (selectedMode.equals(DetailActivity.ALL_MODE))  allBtn.setChecked(true);
		else if (selectedMode.equals(DetailActivity.WISHLIST_MODE))  wishlistBtn.setChecked(true);
		else {
			loadReview();
			reviewsBtn.setChecked(true);
		}
    }
    
    /**
     * Switches to the review panel and sets the mode even when offline. The rating and review
     * request starts only when a connection exists; otherwise a toast is shown.
     */
    private void loadReview() {
    	ScrollView
			booksView = (ScrollView) findViewById(R.id.books_view),
			reviewsView = (ScrollView) findViewById(R.id.reviews_view);
    	
    	if (!MiimaiUtil.internetIsConnect(this))  {
    		Toast.makeText(this, "กรุณาเชื่อมต่ออินเตอร์เน็ตก่อนใช้งานหน้านี้", Toast.LENGTH_SHORT).show();
    	}
		else  {
			new GetReviewRatingService(this,itemid).execute();
		}
		booksView.setVisibility(View.GONE);
		reviewsView.setVisibility(View.VISIBLE);
		selectedMode = DetailActivity.REVIEW_MODE;
    }
    
    /**
     * The result carries activity=1 and the position the caller passed in, or -1 if none was
     * given.
     */
    private void sendNotificationBack() {
    	Intent intent = new Intent();
    	Bundle bundle = new Bundle();
        bundle.putInt("activity", 1);
        bundle.putInt("position", parentPosition);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
    }
    
    /**
     * Redraws both the wishlist/owned header and the volume grid, for callers that have changed
     * the book.
     */
    public void refreshView() {
    	refreshWishlistExistAll();
    	refreshModeView();
    }
    
    /**
     * The label and icon follow showSeriesFavorite, the check-all button gets the accent colour
     * only when every volume is owned, and the counter shows owned over total, for example 4/12.
     */
    public void refreshWishlistExistAll() {
    	if (book.showSeriesFavorite()) {
   			wishAllView.setText("ลบเรื่องนี้ออก\nจาก Wishlist");
   			Drawable dr = ResourcesCompat.getDrawable(getResources(), R.drawable.fav, null);
   			wishAllView.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
   		} else {
   			wishAllView.setText("เพิ่มเรื่องนี้\nเข้าสู่ Wishlist");
   			Drawable dr = ResourcesCompat.getDrawable(getResources(), R.drawable.non_fav, null);
   			wishAllView.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
   		}
   		checkAllButton.setBackgroundColor(ResourcesCompat.getColor(getResources(),
   				book.hasAllVolume() ? R.color.accent_material_light : R.color.grey300,
   				null));
   		existNumView.setText(book.getExistListSize()+"/"+book.getVolume());
   		existNumView.invalidate();
    }
    
    /**
     * Both list modes use the same layout pass, and showVolumeCover reads selectedMode to filter;
     * in review mode nothing is redrawn.
     */
    public void refreshModeView() {
    	if (selectedMode.equals(DetailActivity.ALL_MODE)) showVolumeCover();
		else if (selectedMode.equals(DetailActivity.WISHLIST_MODE)) showVolumeCover();
    }
    
    /**
     * Starts a fresh rating and review request for the same item id.
     */
    public void refreshReviewView() {
    	GetReviewRatingService s = new GetReviewRatingService(this,itemid);
    	s.execute();
    }
    
    /**
     * The result is set on every back key-down, but the offline toast is cancelled only on the
     * first, non-repeated press.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) { 
			sendNotificationBack();
		}
        if (keyCode == KeyEvent.KEYCODE_BACK
            && event.getRepeatCount() == 0) {
        	if (warnToast != null) warnToast.cancel();
        }
        return super.onKeyDown(keyCode, event);    
    }
	
	/**
	 * Null or empty input hides the summary; otherwise the trimmed text is loaded as UTF-8 HTML
	 * with a default font size of 13 on a transparent background.
	 */
	public void setSummary(String summary) {
		if (summary != null && !summary.equals("")) {
			String content = summary.trim();
		    summaryView.loadData(content, "text/html; charset=UTF-8", null);
		    summaryView.getSettings().setDefaultFontSize(13);
		    summaryView.setBackgroundColor(Color.TRANSPARENT);
		    summaryView.reload();
		    summaryView.setVisibility(View.VISIBLE);
		} else {
			summaryView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only collects views; nothing is laid out until showVolumeCover runs.
	 */
	public void addVolumeCover(DetailVolumeView volView) {
		allDetailVolumeViews.add(volView);
	}
	
	/**
	 * Rebuilds the grid from allDetailVolumeViews. Rows are emptied first so that each volume view
	 * is detached and can be added to a new row, then views are placed three per row. All mode
	 * adds every volume; wishlist mode adds only favorites, so 7 volumes with favorites 2, 5 and 6
	 * give one row of three.
	 */
	public void showVolumeCover() {
		for (int i = 0; i < volumeGrid.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) volumeGrid.getChildAt(i);
			row.removeAllViews();
		}
		volumeGrid.removeAllViews();
		int k = 0;
		LinearLayout row = null;
		for (int i = 0; i < allDetailVolumeViews.size(); i++) {
			DetailVolumeView v = allDetailVolumeViews.get(i);
			// Owned and favorite flags are refreshed from the book on every pass, so toggles made
			// elsewhere show up.
			v.setExist(book.volumeIsExist(v.getVolumeNumber()));
			v.setFavorite(book.volumeIsFavorite(v.getVolumeNumber()));
			
			// A new row starts only when the counter has wrapped to 0 and there is either no row
			// yet or the current one already holds three children.
			if (k == 0 && (row == null || row.getChildCount() == 3)) {
				Point size = MiimaiUtil.getScreenResolution(this);
				row = new LinearLayout(this);
				// Row width is 1.3 times the screen width, for example 1404 px on a 1080 px
				// screen.
				LinearLayout.LayoutParams ctParams = 
						new LinearLayout.LayoutParams((int) (size.x*1.3),
				                LinearLayout.LayoutParams.WRAP_CONTENT);
				row.setLayoutParams(ctParams);
				
				int paddingPx = dpToPx(4);
				int paddingBottomPx = dpToPx(8);
				row.setPadding(0, paddingPx, 0, paddingBottomPx);
				volumeGrid.addView(row);
			}
			
			// Recorded for every volume, including ones filtered out in wishlist mode.
			coverReferences[i] = v.getCoverImageReference();
			if (selectedMode.equals(DetailActivity.ALL_MODE)
					|| book.volumeIsFavorite(v.getVolumeNumber())) {
				row.addView(v);
				v.invalidate();
				k++;
				// k counts the views placed in the current row and wraps to 0 after three.
				if (k == 3) k = 0;
			}
		}
		volumeGrid.postInvalidate();
	}
	
	/**
	 * Rounds dp times the display density, so 4 dp at density 2.75 gives 11 px.
	 */
	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = Math.round(dp * displayMetrics.density);
		return px;
	}
	
	/**
	 * Keeps the bitmap so it can be passed as the cover extra to the review and comment screens.
	 */
	public void setMainImage(Bitmap bmp) {
		mainBmp = bmp;
		mainImage.setImageBitmap(bmp);
	}

	public Integer getVolumeNumber() {
		return volumeNumber;
	}
	
	/**
	 * Expects one JSON object holding the rating fields, an optional random_review object, a
	 * last_comments array and an optional user_review object; a non-empty user review title
	 * changes the add-review link to its edit label.
	 */
	public void setSampleRatingReview(JSONObject rs) {
		setRatingView(rs);
		setSampleReview(rs.optJSONObject("random_review"));
		setCommentView(rs.optJSONArray("last_comments"));

		JSONObject userReviewJson = rs.optJSONObject("user_review");
		if (userReviewJson != null) {
			userReviewTitle = userReviewJson.optString("review_title");
			userReviewUrl = userReviewJson.optString("review_url");
			userReview = userReviewJson.optString("review");

			if (userReviewTitle != null && !userReviewTitle.equals(""))
				((TextView) findViewById(R.id.add_reviews)).setText("แก้ไขรีวิวของคุณ");
		}
	}
	
	/**
	 * The average rating is shown with two decimals, so 3.456 appears as 3.46. The five bars are
	 * scaled against one more than MiimaiUtil.max of the star counts: if that returns 9 and
	 * barWidth is 500, a count of 9 gives 9*500/10 = 450 px.
	 */
	public void setRatingView(JSONObject rs) {
		TextView ratingTxt = (TextView) findViewById(R.id.rating_text);
		Double rating = rs.optDouble("rating");
		Integer user_rating = rs.optInt("user_rating");
		DecimalFormat df = new DecimalFormat("0.00");
		ratingTxt.setText(df.format(rating));
		
		Integer rating_vote_num = rs.optInt("rating_vote_num");
		// Index 0 is padding, so rates[n] holds the count for n stars.
		Integer[] rates = new Integer[] {
			0,
			rs.optInt("rate_1_start_num"),
			rs.optInt("rate_2_start_num"),
			rs.optInt("rate_3_start_num"),
			rs.optInt("rate_4_start_num"),
			rs.optInt("rate_5_start_num")
		};
		Double maxRate = MiimaiUtil.max(rates).doubleValue() + 1.0;
		
		RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_stars);
		ratingBar.setRating(rating.floatValue());
		ratingBar.setStepSize(0.2f);
		
		TextView num_txt = (TextView) findViewById(R.id.rating_num);
		num_txt.setText(String.valueOf(rating_vote_num));
		
		GridLayout box = (GridLayout) findViewById(R.id.rating_box);
		ImageView star = (ImageView) findViewById(R.id.star_icon_img);
		
		Integer margin = MiimaiUtil.convertDpToPixels(14f, this);
		// Read at call time from the current widths of the box and the star icon, minus a 14 dp
		// margin.
		Integer barWidth = box.getWidth()-star.getWidth()-margin; 
		
		setRatingWidth(findViewById(R.id.rate5_bar), (double) rates[5]*barWidth/maxRate);
		setRatingWidth(findViewById(R.id.rate4_bar), (double) rates[4]*barWidth/maxRate);
		setRatingWidth(findViewById(R.id.rate3_bar), (double) rates[3]*barWidth/maxRate);
		setRatingWidth(findViewById(R.id.rate2_bar), (double) rates[2]*barWidth/maxRate);
		setRatingWidth(findViewById(R.id.rate1_bar), (double) rates[1]*barWidth/maxRate);
		
		final TextView rateTitle = (TextView) findViewById(R.id.rate_title);
		final TextView rateTitle2 = (TextView) findViewById(R.id.rate_title_again);
		LinearLayout userRatingView = (LinearLayout) findViewById(R.id.already_rated);
		TextView userRatingTxt = (TextView) findViewById(R.id.user_rating);
		
		// optInt gives 0 when user_rating is missing, so any positive value means the user has
		// rated; the already-rated row then replaces the rate prompt.
		if (Double.valueOf(user_rating) > 0.001) {
			userRatingTxt.setText("("+user_rating+")");
			userRatingView.setVisibility(View.VISIBLE);
			rateTitle.setVisibility(View.GONE);
		} else {
			userRatingView.setVisibility(View.GONE);
			rateTitle.setVisibility(View.VISIBLE);
		}
		
		rateTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddRating();
			}
		});
		
		// Re-rating asks for confirmation before opening the same rating dialog.
		rateTitle2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder a_builder = new AlertDialog.Builder(DetailActivity.this);
				a_builder.setMessage("ต้องการแก้ไขคะแนนหรือไม่?");
				a_builder.setNegativeButton("ไม่ต้องการ",
					null);
				a_builder.setPositiveButton("ยืนยัน",
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showAddRating();
						}
				});
				a_builder.show();
			}
		});
	}
	
	private void setRatingWidth(View view, Double width) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width.intValue();
		view.setLayoutParams(params);
	}
	
	/**
	 * A null review shows the no-review panel. A review whose review_time is JSON null does the
	 * same, because optString yields the text null for it.
	 */
	private void setSampleReview(JSONObject rs) {
		LinearLayout 
			reviewView =(LinearLayout) findViewById(R.id.have_review),
			noReviewView =(LinearLayout) findViewById(R.id.have_no_review);
		
		if (rs == null) {
			noReviewView.setVisibility(View.VISIBLE);
			reviewView.setVisibility(View.GONE);
			
		} else {
			noReviewView.setVisibility(View.GONE);
			reviewView.setVisibility(View.VISIBLE);
			
			String 
				title = rs.optString("review_title"),
				review = rs.optString("review"),
				url = rs.optString("review_url"),
				sqlDate = rs.optString("review_time"),
				date,
				username = rs.optString("user");
			Integer rating = rs.optInt("review_rating");
			if (sqlDate == null || sqlDate.equals("null")) {
				noReviewView.setVisibility(View.VISIBLE);
				reviewView.setVisibility(View.GONE);
			} else {
				date = MiimaiUtil.sqlDateToShortDateStr(sqlDate);
				
				ReviewItemView reviewItem = new ReviewItemView(this);
				reviewItem.setUsername(username);
				reviewItem.setReview(review);
				reviewItem.setTitle(title);
				reviewItem.setDate(date);
				reviewItem.setUrl(url);
				reviewItem.setRating(rating);
				
				LinearLayout randomReview = (LinearLayout) findViewById(R.id.random_review);
				// Cleared first so that repeated calls show one review rather than a growing list.
				randomReview.removeAllViews();
				randomReview.addView(reviewItem);
				randomReview.invalidate();
			}
		}
		
		// Listeners are attached whether or not a review exists, so the all-reviews and add-review
		// links work in both cases.
		try {
			TextView allReviews =(TextView) findViewById(R.id.all_reviews);
			allReviews.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!MiimaiUtil.internetIsConnect(DetailActivity.this)) 
						Toast.makeText(DetailActivity.this, getResources().getString(R.string.fail_internet), Toast.LENGTH_SHORT).show();
					else {
						Intent intent = new Intent(DetailActivity.this, ReviewActivity.class);
						intent.putExtra("itemid", book.getId());
						// The stored cover bitmap travels as an Intent extra; it stays null until
						// setMainImage has run.
						intent.putExtra("cover", mainBmp);
						startActivityForResult(intent, 0);
					} 
				}
			});
			
			TextView 
				addReview =(TextView) findViewById(R.id.add_reviews),
				addReview2 =(TextView) findViewById(R.id.add_reviews_2);
			addReview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAddReview();
				}
			});
			addReview2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAddReview();
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
    /**
     * comments must not be null, since its length decides whether the all-comments link is shown.
     * Earlier comments are cleared, then each entry becomes a CommentItemView; an entry that fails
     * to parse is skipped without stopping the rest.
     */
    public void setCommentView(final JSONArray comments) {
    	LinearLayout sampleComments =(LinearLayout) findViewById(R.id.sample_comments);
    	sampleComments.removeAllViews();
    	
		TextView addComment =(TextView) findViewById(R.id.add_comment);
		addComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddComment();
			}
		});

    	TextView allComments =(TextView) findViewById(R.id.all_comments);
    	if (comments.length() == 0) {
    		allComments.setVisibility(View.GONE);
    	} else {
    		allComments.setVisibility(View.VISIBLE);
    		allComments.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (!MiimaiUtil.internetIsConnect(DetailActivity.this)) 
    					Toast.makeText(DetailActivity.this, getResources().getString(R.string.fail_internet), Toast.LENGTH_SHORT).show();
    				else {
	    				Intent intent = new Intent(DetailActivity.this, CommentActivity.class);
						intent.putExtra("itemid", book.getId());
						intent.putExtra("cover", mainBmp);
						startActivityForResult(intent, 0);
    				}
    			}
    		});
    	}
    	
    	for (int i = 0;  i < comments.length(); i++) {
    		try {
	    		JSONObject comment = comments.getJSONObject(i);

	    		String
		    		sqlDate = comment.optString("comment_time"),
		    		shortDate,
		    		userContent = comment.optString("comment"),
		    		username = comment.optString("user");
	    		Integer userId = comment.optInt("user_id");
	    		
	    		shortDate = MiimaiUtil.sqlDateToShortDateStr(comment.optString("comment_time"));
	    		
	    		CommentItemView commentItem = new CommentItemView(this);
	    		commentItem.setUsername(username);
	    		commentItem.setComment(userContent);
	    		commentItem.setDate(shortDate);
	    		
	    		sampleComments.addView(commentItem);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	sampleComments.invalidate();
    }
	
	/**
	 * Requires a connection and a logged-in user. The chosen star value is truncated to an int
	 * (3.5 becomes 3), sent with the item id, and the dialog closes on the first change.
	 */
	private void showAddRating() {
		if (!MiimaiUtil.internetIsConnect(this)) 
			Toast.makeText(this, getResources().getString(R.string.fail_internet), Toast.LENGTH_SHORT).show();
		else if (!MiimaiUtil.isUserLogin()) 
			Toast.makeText(this, "กรุณาล็อคอินก่อนให้คะแนน", Toast.LENGTH_SHORT).show();
		else {
			AlertDialog a_dialog = new AlertDialog.Builder(this).create();
			LayoutInflater inflater= (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.rating_view, null, false);
			a_dialog.setView(v);
			
			
			TextView thName = (TextView) v.findViewById(R.id.th_name);
			thName.setText(book.getThName());
			RatingBar ratingBar = (RatingBar) v.findViewById(R.id.rating_bar);
			
			ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() { 
			@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					RatingServiceDialog s = new RatingServiceDialog(DetailActivity.this, itemid, (int) rating);
					s.execute();
					a_dialog.dismiss();
				}
			});
				
			a_dialog.show();
		}
	}
	
	/**
	 * Runs onFinishService after saving a new username only when one was typed and none is stored
	 * yet; otherwise it posts the callback to a Handler on the current thread so it runs later.
	 * Returns true only on that second path.
	 */
	private boolean setNewUsername(String username, Runnable onFinishService) {
		boolean setName = false;
		String original_username = MiimaiNaviActivity.prefs.getString("username", null);
		
		if (username.length() > 0 && (original_username == null || original_username.equals(""))) {
			try {
				new SetUserInfoService(this, null, username, onFinishService).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			setName = true;
			new Handler().post(onFinishService);
		}
		return setName;
	}
	
	/**
	 * Requires a connection and a logged-in user. The dialog is prefilled from the user's earlier
	 * review and stored username, and a stored username cannot be edited.
	 */
	private void showAddReview() {
		if (!MiimaiUtil.internetIsConnect(this)) 
			Toast.makeText(this, getResources().getString(R.string.fail_internet), Toast.LENGTH_SHORT).show();
		else if (!MiimaiUtil.isUserLogin()) 
			Toast.makeText(this, "กรุณาล็อคอินก่อนทำการรีวิว", Toast.LENGTH_SHORT).show();
		else {
			AlertDialog a_dialog = new AlertDialog.Builder(this).create();
			LayoutInflater inflater= (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.review_view, null, false);
			a_dialog.setView(v);
			
			final EditText 
				e_username = (EditText) v.findViewById(R.id.username),
				e_title = (EditText) v.findViewById(R.id.title),
				e_url = (EditText) v.findViewById(R.id.url),
				e_review = (EditText) v.findViewById(R.id.review);
			final TextView e_charCount = (TextView) v.findViewById(R.id.charCount);
			final Button sendBtn = (Button) v.findViewById(R.id.sendButton);
			
			if (userReviewTitle != null && !userReviewTitle.equals("")) 
				e_title.setText(userReviewTitle);
				
			if (userReviewUrl != null && !userReviewUrl.equals("")) 
				e_url.setText(userReviewUrl);
				
			// The watcher is added below, after this setText, so it never sees this text; the send
			// button is enabled here directly instead.
			if (userReview != null && !userReview.equals("")) {
				e_charCount.setText("");
				sendBtn.setEnabled(true);
				e_review.setText(userReview);
			}
			
			String username = MiimaiNaviActivity.prefs.getString("username", null);
			if (username != null && !username.equals("")) {
				e_username.setText(username);
				e_username.setEnabled(false);
			}
			
			// The review must be at least 100 characters after trimming. Below that, the counter
			// shows the length (for example 57) and sending is disabled.
			e_review.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String str = e_review.getText().toString().trim();
					if (str.length() >= 100) e_charCount.setText(""); 
					else e_charCount.setText(String.valueOf(str.length()));
					sendBtn.setEnabled(str.length() >= 100);
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			sendBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String 
					username = e_username.getText().toString().trim(),
					title = e_title.getText().toString().trim(),
					url = e_url.getText().toString().trim(),
					review = e_review.getText().toString().trim();
					
					if (username.length() == 0) {
						MiimaiUtil.showErrorDialog(DetailActivity.this, "เกิดข้อผิดพลาด", "กรุณากรอกชื่อผู้ใช้");
					} else if (title.length() == 0) {
						MiimaiUtil.showErrorDialog(DetailActivity.this, "เกิดข้อผิดพลาด", "กรุณากรอกหัวข้อ");
					} else {
						if (url.length() > 0 && !url.startsWith("http://") && !url.startsWith("https://"))
							url = "http://"+url;
						
						// The service also receives the dialog, and setNewUsername runs it only
						// after any username save has finished.
						final ReviewService s = new ReviewService(DetailActivity.this, a_dialog, itemid, title, url, review); 
						setNewUsername(username, new Runnable() {
							@Override
							public void run() {
								s.execute();
							}
						});
					}
				}
			});
			
			a_dialog.show();
		}
	}
	
	/**
	 * Same checks as the review dialog. An empty comment makes the send button do nothing and
	 * leaves the dialog open; otherwise the comment is sent and the dialog dismissed once
	 * setNewUsername runs the callback.
	 */
	private void showAddComment() {
		if (!MiimaiUtil.internetIsConnect(this)) 
			Toast.makeText(this, getResources().getString(R.string.fail_internet), Toast.LENGTH_SHORT).show();
		else if (!MiimaiUtil.isUserLogin()) 
			Toast.makeText(this, "กรุณาล็อคอินก่อนเพิ่มความเห็น", Toast.LENGTH_SHORT).show();
		else {
			AlertDialog a_dialog = new AlertDialog.Builder(this).create();
			LayoutInflater inflater= (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			final View v = inflater.inflate(R.layout.comment_view, null, false);
			a_dialog.setView(v);

			final EditText e_username = (EditText) v.findViewById(R.id.username);
			final EditText e_comment= (EditText) v.findViewById(R.id.comment);
			final String username = MiimaiNaviActivity.prefs.getString("username", null);
			if (username != null && !username.equals("")) {
				e_username.setText(username);
				e_username.setEnabled(false);
			}

			Button sendBtn = (Button) v.findViewById(R.id.sendButton);
			if (sendBtn != null) {
				sendBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String 
						username = e_username.getText().toString().trim(),
						comment = e_comment.getText().toString().trim();

						if (username.length() == 0) {
							MiimaiUtil.showErrorDialog(DetailActivity.this, "เกิดข้อผิดพลาด", "กรุณากรอกชื่อผู้ใช้");
						} else if (comment.length() == 0) {
							return;
						} else {
							final CommentService s = new CommentService(DetailActivity.this, itemid, comment);
							setNewUsername(username, new Runnable() {
								@Override
								public void run() {
									s.execute();
									a_dialog.dismiss();
								}
							});
						}
					}
				});
			}
			a_dialog.show();
		}
	}

}
