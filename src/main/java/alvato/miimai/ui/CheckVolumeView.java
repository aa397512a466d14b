/*
 * Text view that passes the width constraint for both dimensions when measuring, so its height
 * gets the same limit as its width; the constructors only pass through to TextView.
 */
package alvato.miimai.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CheckVolumeView extends TextView{
	public CheckVolumeView(Context context) {
		super(context);
	}
	
	public CheckVolumeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CheckVolumeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
	
}
