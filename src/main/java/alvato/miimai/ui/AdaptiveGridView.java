/*
 * Grid whose height is set to 50dp per row of items, with the row count worked out from the
 * adapter's child count and the column count.
 */
package alvato.miimai.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

import alvato.miimai.BookFragment;
import alvato.miimai.MiimaiUtil;

public class AdaptiveGridView extends GridView {

	
	private Context mContext;
	
	public AdaptiveGridView(Context context) {
		super(context);
	}

	public AdaptiveGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdaptiveGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Must be called before the first measure, because onMeasure uses this context for the dp
	 * conversion.
	 */
	public void setContext(Context contex){
		mContext = contex;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // An AT_MOST spec with a very large size lets the grid measure all its rows instead of
	    // fitting a given height.
	    int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
	    super.onMeasure(widthMeasureSpec, expandSpec);
	    
	    BookFragment.GridVolumeAdapter adapter = (BookFragment.GridVolumeAdapter)this.getAdapter();
	    // Rows round up: 7 children in 3 columns give 3 rows, so 150dp. The adapter must be a
	    // BookFragment.GridVolumeAdapter or the cast fails.
	    int rows = (int) Math.ceil((float)adapter.getChildNum() / this.getNumColumns());
	    
	    ViewGroup.LayoutParams params = this.getLayoutParams();
	    params.height = MiimaiUtil.convertDpToPixels( (50 * rows) , mContext);
	    this.setLayoutParams(params);
	}
}
