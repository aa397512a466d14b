/*
 * Builds a dialog asking for a reason to report one review, and on Submit passes the review id and
 * the trimmed reason to ReviewReportServiceDialog. The context must be an Activity, since the
 * constructor casts it to one.
 */
package alvato.miimai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import alvato.miimai.service.ReviewReportServiceDialog;

public class ReviewReportDialog extends AlertDialog.Builder {
    private Activity activity;
    public ReviewReportDialog(final Context context, final Integer review_id) {
        super(context);
        this.activity = (Activity) context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View rptView = inflater.inflate(R.layout.review_report_view, null);
        setView(rptView);

        final EditText report_reason = (EditText) rptView.findViewById(R.id.report_reason);

        setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                String strReason = report_reason.getText().toString().trim();
                // A blank or whitespace-only reason sends nothing, while the button still closes
                // the dialog.
                if(strReason.length() == 0){
                    return;
                }

                ReviewReportServiceDialog report = new ReviewReportServiceDialog(activity, review_id, strReason);
                report.execute();
            }
        });
        setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }
}
