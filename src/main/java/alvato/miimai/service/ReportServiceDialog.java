/*
 * Sends a book report to the web service and shows a success or failure dialog based on the reply.
 * backgroundProcess packs the constructor's fields into a parameter list for the
 * send_incorrect_book_report service. It then sets isError from the reply's result field, and
 * postProcess reads that flag to choose the info or error dialog. One constructor marks the report
 * as a duplicate with blank correction fields; the other carries the proposed corrections.
 */
package alvato.miimai.service;

import android.util.Pair;

import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.MiimaiUtil;
import alvato.miimai.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReportServiceDialog extends CallWebServiceDialog {
	private MiimaiNaviActivity mActivity;
	
	/**
	 * Starts true, so if backgroundProcess throws before the reply is checked, postProcess still
	 * shows the failure dialog.
	 */
	private boolean isError = true;
	/**
	 * Set only by the constructors and sent as "1" or "0" in the duplicate parameter.
	 */
	private boolean isDuplicate;
	private Integer bookid;
	private String thname;
	private String enname;
	private String author;
	private Integer volume;
	private Integer pressid;
	private String comment;
	
	/**
	 * Duplicate report: each correction field gets an empty or zero value so every parameter still
	 * has one, e.g. new_volumenum and new_pressid go out as "0".
	 */
	public ReportServiceDialog(MiimaiNaviActivity activity, Integer bookid){
		super(MiimaiNaviActivity.mDb, activity);
		mActivity = activity;
		
		isDuplicate = true;
		this.bookid = bookid;
		this.thname = "";
		this.enname = "";
		this.author = "";
		this.volume = 0;
		this.pressid = 0;
		this.comment = "";
	}
	
	/**
	 * Correction report: the given values are sent as the new_ fields with duplicate "0"; a null
	 * Integer here would be sent as the text "null" by String.valueOf.
	 */
	public ReportServiceDialog(MiimaiNaviActivity activity, Integer bookid, 
			String thname, String enname, String author, Integer volume, Integer pressid, String comment){
		super(MiimaiNaviActivity.mDb, activity);
		mActivity = activity;
		
		isDuplicate = false;
		this.bookid = bookid;
		this.thname = thname;
		this.enname = enname;
		this.author = author;
		this.volume = volume;
		this.pressid = pressid;
		this.comment = comment;
	}
    
    @Override
	protected void backgroundProcess(String response) {
		try {
			List<Pair<String,String>> params = new ArrayList<Pair<String,String>>();
            params.add(new Pair<String,String>("service",	"send_incorrect_book_report"));
            
            params.add(new Pair<String,String>("id",			String.valueOf(bookid)));
            params.add(new Pair<String,String>("new_thname",	thname));
            params.add(new Pair<String,String>("new_enname",	enname));
            params.add(new Pair<String,String>("new_author",	author));
            params.add(new Pair<String,String>("new_volumenum",	String.valueOf(volume)));
            params.add(new Pair<String,String>("new_pressid",	String.valueOf(pressid)));
            params.add(new Pair<String,String>("comment",		comment));
            params.add(new Pair<String,String>("duplicate",		(isDuplicate)?"1":"0"));
            
            // Any result other than exactly "success" counts as an error, including a missing
            // field, for which optString returns an empty string.
            JSONObject jsonRes = callService(params);
            if(jsonRes.optString("result").equals("success")) isError = false;
            else isError = true;
		} catch(Exception e){
			e.printStackTrace();
		}
    }

	@Override
	protected void postProcess() {
		try{
			// Title and description come from string resources, so both dialogs use the app's
			// localized text.
			if(!isError){
				String title = mActivity.getResources().getString(R.string.complete_report_title);
				String desc = mActivity.getResources().getString(R.string.complete_report_desc);
				MiimaiUtil.showInfoDialog(mActivity, title, desc);
			} else {
				String title = mActivity.getResources().getString(R.string.faile_report_title);
				String desc = mActivity.getResources().getString(R.string.faile_report_desp);
				MiimaiUtil.showErrorDialog(mActivity, title, desc);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
