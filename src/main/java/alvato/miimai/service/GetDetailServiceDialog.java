/*
 * Loads a title's summary and per-volume cover URL, update stamp and release date, then builds one
 * DetailVolumeView per volume in the DetailActivity. The constructor sizes the arrays from the
 * book's volume count, backgroundProcess fills them by volume number, and postProcess prefers the
 * server data. It falls back to the summary and cover caches, starts downloads for covers that are
 * stale or missing, and finally calls showVolumeCover.
 */
package alvato.miimai.service;

import alvato.miimai.Miimai;
import android.graphics.Bitmap;
import android.util.Pair;

import alvato.miimai.DetailActivity;
import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.model.Book;
import alvato.miimai.ui.DetailVolumeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDetailServiceDialog extends CallWebServiceDialog {

	private Integer itemId;
	private Integer volumeNum;
	private boolean isError = false;
	private String summary;

	public DetailVolumeView[] volumeViewList;
	public String[] releases;
	public String[] coverUrls;
	public String[] coverUpdates;

	public GetDetailServiceDialog(DetailActivity d, Integer titleId, Book book) {
		super(MiimaiNaviActivity.mDb, d);
		this.itemId = titleId;
		this.volumeNum = book.getVolume();
		// Every array has one slot per volume, indexed by volume minus one; for example, 3 volumes
		// use indices 0 to 2.
		coverUrls = new String[volumeNum.intValue()];
		coverUpdates = new String[volumeNum.intValue()];
		volumeViewList = new DetailVolumeView[volumeNum.intValue()];
		releases = new String[volumeNum.intValue()];
	}

	@Override
	protected void backgroundProcess(String url) {
		try

		{
			// A non-positive id sends no request, but postProcess still builds a view for each
			// volume, using only cached data.
			if (this.itemId <= 0)
				return;

			JSONObject json = null;
			List<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();

			postData.add(new Pair<String, String>("service", "get_item_detail"));
			postData.add(new Pair<String, String>("id", String.valueOf(this.itemId)));

			json = callService(postData);

			if (json.optString("result").equals("success")) {
				isError = false;

				summary = json.optString("summary");

				JSONArray volInfoList = json.getJSONArray("volumes_info");
				for (int i = 0; i < volInfoList.length(); i++) {
					JSONObject jsonData = volInfoList.getJSONObject(i);
					Integer vol = jsonData.getInt("vol");
					// The vol values must lie between 1 and the volume count. A vol of 4 for a
					// 3-volume book throws out of bounds, and the catch leaves later entries
					// empty; getInt and getString also throw when a key is missing.
					coverUrls[vol - 1] = Miimai.COVER_URL + jsonData.getString("img");
					coverUpdates[vol - 1] = jsonData.getString("update");
					releases[vol - 1] = jsonData.getString("release");
				}

			} else {
				isError = true;

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void postProcess() {
		try {

			DetailActivity d = (DetailActivity) activity;

			String itemKey = String.valueOf(this.itemId);

			// A non-empty summary from the server is shown and cached; otherwise the cached
			// summary, if there is one, is shown.
			if (summary != null && summary.length() > 0) {

				d.setSummary(summary);

				DetailActivity.diskSumCache.put(itemKey, summary);
			} else {
				if (DetailActivity.diskSumCache.containsKey(itemKey)) {
					d.setSummary((String) DetailActivity.diskSumCache.get(itemKey));
				}
			}

			for (int volIndex = 0; volIndex < this.volumeNum; volIndex++) {

				int volume = volIndex + 1;

				DetailVolumeView dview = new DetailVolumeView(d);
				dview.setNumber(this.itemId, volume);

				// Use the cached cover when it is at least as new as the server's update stamp
				String keyVol = this.itemId + "_" + volume;
				// The stamps are compared as strings, in lexicographic order. A volume the server
				// did not list has a null stamp, so it never uses the cache.
				if (DetailActivity.diskImgUpdateCache.containsKey(keyVol)
						&& (this.coverUpdates[volIndex] != null)
						&& (DetailActivity.diskImgCache.containsKey(keyVol))
						&& ((String) DetailActivity.diskImgUpdateCache.get(keyVol)).compareTo(this.coverUpdates[volIndex]) >= 0) {
					Bitmap cover = dview.setImageByCache();
					// The last volume's cover also becomes the activity's main image.
					if (volume == this.volumeNum)
						d.setMainImage(cover);
				} else {
					if (this.coverUrls[volIndex] != null) {
						// The last argument is true only for the last volume, matching the cached
						// branch above.
						if (volume == this.volumeNum)
							dview.loadImage(this.coverUrls[volIndex], this.coverUpdates[volIndex], true);
						else
							dview.loadImage(this.coverUrls[volIndex], this.coverUpdates[volIndex], false);
					}
				}

				if (releases[volIndex] != null)
					dview.setReleaseDate(releases[volIndex]);

				d.addVolumeCover(dview);
			}

			// Called once, after every volume view has been added.
			d.showVolumeCover();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
