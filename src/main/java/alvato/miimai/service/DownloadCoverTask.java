/*
 * Downloads one cover image over a plain URLConnection and decodes it into a Bitmap on a
 * background thread. On the UI thread it gives the bitmap and its update stamp to a
 * DetailVolumeView, and also sets it as the activity's main image when it is the last volume.
 * There is no connectivity check and no progress dialog.
 */
package alvato.miimai.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import alvato.miimai.DetailActivity;
import alvato.miimai.ui.DetailVolumeView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadCoverTask extends AsyncTask<String, Void, Void> {
	private DetailVolumeView detailView;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order.
	 */
	private Bitmap bmp;
	private String coverUrl;
	private String coverUpdate;
	private boolean lastVolumeImg;
	private DetailActivity detailActivity;

	public DownloadCoverTask(DetailVolumeView detailView, String coverUrl,
			String coverUpdate, boolean lastVolumeImg,
			DetailActivity detailActivity) {
		this.detailView = detailView;
		this.coverUrl = coverUrl;
		this.coverUpdate = coverUpdate;
		this.lastVolumeImg = lastVolumeImg;
		this.detailActivity = detailActivity;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			// The execute arguments are ignored; the URL comes from the constructor.
			URL url = new URL(coverUrl);
			URLConnection urlc = url.openConnection();
			InputStream is = urlc.getInputStream();
			// decodeStream returns null when the data can't be decoded, so bmp can stay null even
			// without an exception.
			bmp = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception ex) {
			Log.e("DOWNLOAD_COVER", "ERR : " + ex);
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void nothing) {
		// A null bitmap means the download or the decode failed, and nothing on screen is changed.
		if (bmp == null) {
			return;
		}
		this.detailView.setImage(bmp, this.coverUpdate);
		if (lastVolumeImg)
			this.detailActivity.setMainImage(bmp);
	}
}
