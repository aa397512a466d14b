/*
 * Shows one volume of the book open in DetailActivity: a number button that marks the volume as
 * owned, a favourite button, a cover image and a release date. The hosting context must be a
 * DetailActivity, whose book answers and records which volumes are owned or favourite. Each button
 * click changes that book, saves it through MiimaiNaviActivity.mDb and asks the activity to
 * refresh. setNumber must come before the image methods, since the cache key is built from the ids
 * it stores. Covers are fetched by DownloadCoverTask and kept in DetailActivity's disk caches.
 */
package alvato.miimai.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import alvato.miimai.CoverPreviewActivity;
import alvato.miimai.DetailActivity;
import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.MiimaiUtil;
import alvato.miimai.R;
import alvato.miimai.service.DownloadCoverTask;

public class DetailVolumeView extends LinearLayout {
	
    private Button volumeFav;
    private Button volumeNum;
    private ImageView coverImg;
    private TextView releaseDateTxt;
	
	/*
	 * attribute
	 */
    private int itemNumInt;
    private int volumeNumInt;
	
    private DetailActivity mActivity;
	
	public DetailVolumeView(Context context) {
		this(context, null);
	}
		
	public DetailVolumeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
		
	public DetailVolumeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// The cast fails for any context that is not a DetailActivity.
		mActivity = (DetailActivity) context;
		
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
		        LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		setPadding( dpToPx(5), 0, dpToPx(5), 0);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.detail_volume, this, true);
		
		volumeFav = (Button) findViewById(R.id.volume_fav);
		volumeNum = (Button) findViewById(R.id.volume_number);
		coverImg = (ImageView) findViewById(R.id.volume_cover);
		releaseDateTxt = (TextView) findViewById(R.id.release_date);
		
		// Toggles favourite; marking a favourite also greys the number button, and either way the
		// book is saved and the activity refreshed.
		volumeFav.setOnClickListener((view)-> {
			if(mActivity.book.volumeIsFavorite(volumeNumInt)){
				mActivity.book.removeFavVolume(volumeNumInt, true);
				volumeFav.setBackgroundResource(R.drawable.non_fav);
			} else {
				mActivity.book.addFavVolume(volumeNumInt);
				volumeFav.setBackgroundResource(R.drawable.fav);
				volumeNum.setBackgroundColor( ResourcesCompat.getColor(getResources(), R.color.grey300, null) );
			}
			MiimaiNaviActivity.mDb.updateExistFavoriteVolume(mActivity.book);
			mActivity.refreshView();
		});
		
		// Toggles ownership; marking as owned also shows the favourite icon as off, so after this
		// click the two are not shown on together.
		volumeNum.setOnClickListener((view)-> {
			if(mActivity.book.volumeIsExist(volumeNumInt)){
				mActivity.book.removeVolume(volumeNumInt);
				volumeNum.setBackgroundColor( ResourcesCompat.getColor(getResources(), R.color.grey300, null) );
			} else {
				mActivity.book.addVolume(volumeNumInt);
				volumeNum.setBackgroundColor( ResourcesCompat.getColor(getResources(), R.color.accent_material_light, null) );
				volumeFav.setBackgroundResource(R.drawable.non_fav);
			}
			MiimaiNaviActivity.mDb.updateExistFavoriteVolume(mActivity.book);
			mActivity.refreshView();
		});
		
		// Opens the cover preview with the activity's volume number and this view's volume as the
		// selected one.
		coverImg.setOnClickListener((view)-> {
			Intent intent = new Intent(mActivity, CoverPreviewActivity.class);
			intent.putExtra("volumeNumber", mActivity.getVolumeNumber());
			intent.putExtra("selectedVolume",volumeNumInt);
			mActivity.startActivity(intent);
		});
		
		// Runs during construction, so the cover ImageView must already hold a drawable from the
		// layout to give an intrinsic size.
		resizeImage();
	}
	
	@Override
	public void invalidate(){
		super.invalidate();
		volumeFav.invalidate();
		volumeNum.invalidate();
	}
	
	private void resizeImage() {
		Point screenResolution = MiimaiUtil.getScreenResolution(mActivity);
		
		double w = coverImg.getDrawable().getIntrinsicWidth();
		double h = coverImg.getDrawable().getIntrinsicHeight();
		
		// Three covers per row after 76dp of margins, with the height kept to the drawable's
		// aspect ratio. For example, a 1080px screen at density 3 loses 228px, giving covers 284px
		// wide, and a 200 by 300 drawable then gets 426px of height.
		int w_scr = (screenResolution.x - dpToPx(76)) / 3;
		
		coverImg.getLayoutParams().width = w_scr;
		coverImg.getLayoutParams().height = (int)(w_scr*(h/w));
		coverImg.requestLayout();
	}
	
	private int dpToPx(int dp) {
	    float density = mActivity.getResources().getDisplayMetrics().density;
	    // Rounds to the nearest pixel: 5dp at density 2.625 is 13.125, so 13.
	    return Math.round(dp * density);
	}
	
	public void setImage( Bitmap image, String update_date){
		// The bitmap and its update date are stored under the same key, so setImageByCache can
		// reuse the picture later.
		String imgKey = itemNumInt + "_" + volumeNumInt;
		DetailActivity.diskImgCache.put(imgKey, image);
		DetailActivity.diskImgUpdateCache.put(imgKey, update_date);
		
		coverImg.setImageBitmap(image);
	}

    public void loadImage( String volume_cover, String update_date, boolean is_barcode) {
        // The task is given this view and the activity, so setNumber should already have set the
        // ids.
        DownloadCoverTask aTask = new DownloadCoverTask(this, volume_cover, update_date, is_barcode, mActivity);
        aTask.execute();
    }

    /**
     * Returns null when nothing is cached under the key, leaving the current image as it is.
     */
    public Bitmap setImageByCache(){
    	String imgKey = itemNumInt + "_" + volumeNumInt;
    	
		if(DetailActivity.diskImgCache.containsKey(imgKey)) {
	    	Bitmap bm = DetailActivity.diskImgCache.getBitmap(imgKey);
	    	coverImg.setImageBitmap(bm);
	    	return bm;
    	}
    	
		return null;
    }
	
	public void setReleaseDate(String date){
		releaseDateTxt.setText(date);
	}
	
	public void setNumber(int book_id, int volume_id){
		itemNumInt = book_id;
		volumeNumInt = volume_id;
		volumeNum.setText(String.valueOf(volume_id));
		// Also paints the number and favourite buttons from the book's current state.
		setExist(mActivity.book.volumeIsExist(volume_id));
		setFavorite(mActivity.book.volumeIsFavorite(volume_id));
	}
	
	public void setExist( boolean ex){
		volumeNum.setBackgroundColor(ResourcesCompat.getColor(getResources(), ((ex)?R.color.accent_material_light:R.color.grey300), null));
	}
	
	public void setFavorite( boolean fav){
		volumeFav.setBackgroundResource( (fav) ? R.drawable.fav : R.drawable.non_fav); 
	}
	
	public int getVolumeNumber() {
		return volumeNumInt;
	}
	
	public ImageView getCoverImageReference() {
		return coverImg;
	}
}
