/*
 * Builds a report form for one catalogue item inside an AlertDialog. It shows the item's current
 * Thai name, English name, author and volume as hints, and preselects the item's current press in
 * a spinner. Checking the duplicate box hides the data fields, and Submit then sends only the item
 * id through ReportServiceDialog. Otherwise Submit sends the typed fields, the chosen press id and
 * the comment. Spinner positions index both Miimai.PressList for labels and Miimai.PressIdList for
 * ids, so the two lists must keep the same order and length.
 */
package alvato.miimai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import alvato.miimai.service.ReportServiceDialog;

import java.util.ArrayList;
import java.util.List;

public class ReportDialog extends AlertDialog.Builder {
    /**
     * Activity handed to each ReportServiceDialog; the constructor casts the context to it, so any
     * other kind of context throws ClassCastException there.
     */
    private MiimaiNaviActivity mActivity;
    private int oldpressid;
    private int oldvolume;

    public ReportDialog(final Context context, final Integer itemid, String thname, String enname, String author, int volume, Integer pressid) {
        super(context);
        this.mActivity = (MiimaiNaviActivity) context;
        this.oldvolume = volume;
        this.oldpressid = pressid;
        LayoutInflater inflater = LayoutInflater.from(context);
        View rptView = inflater.inflate(R.layout.report_view, null);
        setView(rptView);


        final LinearLayout rptMainLayout = (LinearLayout) rptView.findViewById(R.id.reportData);
        final CheckBox ckDuplicate = (CheckBox) rptView.findViewById(R.id.reportDuplicate);
        ckDuplicate.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // GONE hides the data fields without keeping their space, so the dialog shrinks
                // while a duplicate is being reported.
                rptMainLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });


        Spinner pressSpinner = (Spinner) rptView.findViewById(R.id.report_press_spinner);
        List<String> pressArray = new ArrayList<String>();

        for (String pr : Miimai.PressList) {
            pressArray.add(pr);
        }

        // Labels come from a copy of Miimai.PressList; spinner position i must match index i in
        // Miimai.PressIdList, which the preselect loop and Submit both rely on.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, pressArray);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        pressSpinner.setAdapter(dataAdapter);

        final EditText report_thname = (EditText) rptView.findViewById(R.id.report_thname);
        final EditText report_enname = (EditText) rptView.findViewById(R.id.report_enname);
        final EditText report_author = (EditText) rptView.findViewById(R.id.report_author);
        final EditText report_volume = (EditText) rptView.findViewById(R.id.report_volume);
        final EditText report_comment = (EditText) rptView.findViewById(R.id.report_comment);

        // These are hints, not text, so a field the user leaves untouched is sent as an empty
        // string rather than as the old value.
        report_thname.setHint(thname);
        report_enname.setHint(enname);
        report_author.setHint(author);
        report_volume.setHint(String.valueOf(volume));
        report_volume.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Linear search for the current press id; if nothing matches, the spinner keeps its
        // default first position. For example, PressIdList [4, 7, 9] with oldpressid 7 selects
        // position 1.
        for (int i = 0; i < Miimai.PressIdList.size(); i++) {
            if (Miimai.PressIdList.get(i) == oldpressid) {
                pressSpinner.setSelection(i);
                break;
            }
        }


        setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Names and author are trimmed; the comment read below is sent untrimmed.
                String strThname = report_thname.getText().toString().trim();
                String strEnname = report_enname.getText().toString().trim();
                String strAuthor = report_author.getText().toString().trim();
                int volume;
                int strPressId = 0;
                // An empty or non-numeric volume sends 0. The press lookup comes first, so the
                // chosen press is sent either way.
                try {
                    strPressId = Miimai.PressIdList.get(pressSpinner.getSelectedItemPosition());
                    volume = Integer.parseInt(report_volume.getText().toString());
                } catch (Exception e) {
                    volume = 0;
                }
                String strComment = report_comment.getText().toString();
                // The duplicate path uses the two-argument constructor, so the fields read above
                // are ignored for it.
                if (ckDuplicate.isChecked()) {
                    ReportServiceDialog rptDup = new ReportServiceDialog(mActivity, itemid);
                    rptDup.execute();
                } else {
                    ReportServiceDialog report = new ReportServiceDialog(mActivity, itemid, strThname, strEnname, strAuthor, volume, strPressId, strComment);
                    report.execute();
                }


            }
        });
        // Cancel adds no action beyond the dialog's own dismissal.
        setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }
}
