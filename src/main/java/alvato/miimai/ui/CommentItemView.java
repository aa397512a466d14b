/*
 * Comment row that inflates its own layout, pads itself and exposes setters for the user name,
 * comment text and date.
 */
package alvato.miimai.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import alvato.miimai.MiimaiUtil;
import alvato.miimai.R;

public class CommentItemView extends LinearLayout{
	private TextView userText;
	private TextView commentText;
	private TextView dateText;
	
	/*
	 * attribute
	 */
	private Context mContext;
	
	/**
	 * Only this constructor stores mContext, after the chained constructors have run; the other
	 * two leave it null.
	 */
	public CommentItemView(Context context) {
		this(context, null);
		this.mContext = context;
	}
	
	public CommentItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CommentItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
		        LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true puts the layout's children inside this view, which is
		// why the findViewById calls below find them.
		inflater.inflate(R.layout.comment_item_view, this, true);
		
		// 8dp of padding on every side, converted to pixels for the current density.
		int padding = MiimaiUtil.convertDpToPixels(8f, context);
		this.setPadding(padding, padding, padding, padding);
		
		userText = (TextView) findViewById(R.id.name);
		commentText = (TextView) findViewById(R.id.comment);
		dateText = (TextView) findViewById(R.id.date);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setUsername( String user) {
		userText.setText(user);
	}
	
	public void setComment( String comment) {
		commentText.setText(comment);
	}
	
	public void setDate( String date) {
		dateText.setText(date);
	}
}
