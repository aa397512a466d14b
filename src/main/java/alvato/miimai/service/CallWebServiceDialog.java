/*
 * Runs a subclass's web-service work on a background thread and hands control back to it on the UI
 * thread, with an optional progress dialog around the work. onPreExecute shows the dialog when
 * showProgress is true. doInBackground calls backgroundProcess only when
 * MiimaiUtil.internetIsConnect reports a connection, yet onPostExecute always runs postProcess and
 * then dismisses the dialog, so subclasses must cope with their fields still holding their
 * starting values. Subclasses build a list of form pairs and pass it to callService or
 * callManualParseService, which post it to Miimai.SERVICE_URL.
 */
package alvato.miimai.service;

import alvato.miimai.Miimai;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.MiimaiUtil;
import alvato.miimai.SQLhelper;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CallWebServiceDialog extends AsyncTask<String, Void, Void> {
	protected Context activity;
	protected SQLhelper db;
	/**
	 * Set to true by the constructor; subclasses clear it in their own constructors to run without
	 * a dialog. It is read in both onPreExecute and onPostExecute, so it must keep the same value
	 * between them, or dismiss would run on a progress dialog that was never created.
	 */
	protected Boolean showProgress;
	private ProgressDialog progress;

	private String dialogTitle;
	private String dialogDetail;

	public CallWebServiceDialog(SQLhelper db, Context activity) {
		this.activity = activity;
		this.db = db;
		this.showProgress = true;
	}

	/**
	 * Posts the pairs as a form body and parses the reply as a JSONObject. Any failure, whether a
	 * network error or a body that isn't JSON, is caught and logged, and null is returned instead.
	 * Callers then see a null result rather than an exception.
	 */
	protected JSONObject callService(List<Pair<String, String>> params) throws IOException,
			JSONException {

		// Device info is attached only when called from the main navigation activity
		if (activity != null && activity instanceof MiimaiNaviActivity) {
			// Device fields are appended to the caller's own list, so the list must be modifiable;
			// unset preferences are sent as empty strings.
			String deviceId = MiimaiNaviActivity.prefs.getString("sdeviceid", "");
			String deviceName = MiimaiNaviActivity.prefs.getString("sdevicename", "");
			params.add(new Pair<String, String>("device_id", deviceId));
			params.add(new Pair<String, String>("device_name", deviceName));

		}

		try {
			OkHttpClient client = new OkHttpClient();
			try {
				FormEncodingBuilder formBuilder = new FormEncodingBuilder();

				for (Pair<String, String> p : params) {
					formBuilder.add(p.first, p.second);
				}

				RequestBody formBody = formBuilder.build();

				Request request = new Request.Builder().url(Miimai.SERVICE_URL).post(formBody).build();
				// execute() blocks until the reply arrives, which is why these calls belong in
				// backgroundProcess and not on the UI thread.
				Response response = client.newCall(request).execute();
				return new JSONObject(response.body().string());
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

    /**
     * Sends the same request as callService but returns the raw body text, for callers that parse
     * the reply themselves. A failure inside the inner block returns null without logging.
     */
    protected String callManualParseService(List<Pair<String, String>> params) throws IOException,
            JSONException {

        // Device info is attached only when called from the main navigation activity
        if (activity != null && activity instanceof MiimaiNaviActivity) {
            String deviceId = MiimaiNaviActivity.prefs.getString("sdeviceid", "");
            String deviceName = MiimaiNaviActivity.prefs.getString("sdevicename", "");
            params.add(new Pair<String, String>("device_id", deviceId));
            params.add(new Pair<String, String>("device_name", deviceName));

        }

        try {
            OkHttpClient client = new OkHttpClient();
            try {
                FormEncodingBuilder formBuilder = new FormEncodingBuilder();

                for (Pair<String, String> p : params) {
                    formBuilder.add(p.first, p.second);
                }

                RequestBody formBody = formBuilder.build();

                Request request = new Request.Builder().url(Miimai.SERVICE_URL).post(formBody).build();
                Response response = client.newCall(request).execute();
                return response.body().string();
            } catch (Exception e) {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

	@Override
	protected void onPreExecute() {
		if (showProgress) {
			// The dialog is indeterminate and uses whatever title and detail were set before
			// execute; both are null if the setters were not called.
			progress = ProgressDialog.show(activity, dialogTitle, dialogDetail, true);
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		// Without a connection no request is made, but onPostExecute still runs postProcess.
		if (MiimaiUtil.internetIsConnect(activity)) {
			backgroundProcess(Miimai.SERVICE_URL);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			// Errors from postProcess are only logged, so the progress dialog below is still
			// dismissed.
			postProcess();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (showProgress)
			progress.dismiss();
	}

	protected abstract void backgroundProcess(String webServiceUrl);

	protected abstract void postProcess();

	/**
	 * Only takes effect if called before execute, because onPreExecute reads the title then.
	 */
	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle = dialogTitle;
	}

	public void setDialogDetail(String dialogDetail) {
		this.dialogDetail = dialogDetail;
	}
}
