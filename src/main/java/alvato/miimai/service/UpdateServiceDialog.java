/*
 * Runs an incremental sync against the web service inside a waiting dialog, then has the
 * navigation activity redraw its book and recent lists. backgroundProcess wraps all the work
 * between db.beforeUpdate and db.afterUpdate. In between it pulls book, barcode, recent and move
 * records. Book, barcode and move pulls send the timestamp saved in the shared preferences and
 * store the one the server returns, so the next run only asks for newer records. Book and barcode
 * pulls also set Miimai.refreshAllBookList, and postProcess refreshes both lists whatever happened
 * in the background.
 */
package alvato.miimai.service;

import android.util.Log;
import android.util.Pair;

import alvato.miimai.Miimai;
import alvato.miimai.MiimaiNaviActivity;
import alvato.miimai.MiimaiUtil;
import alvato.miimai.SQLhelper;
import alvato.miimai.model.RecentBook;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServiceDialog extends CallWebServiceDialog {
	/**
	 * Kept as the concrete activity type so postProcess can call its refresh methods; the same
	 * object is passed to the superclass.
	 */
	private MiimaiNaviActivity naviActivity;
	/**
	 * Used as switches: a value above zero turns on the book or barcode pull, and apart from the
	 * log line the number itself is not used.
	 */
	private int bookNum, barcodeNum;
	private boolean recentUpdate;

	public UpdateServiceDialog(SQLhelper db, MiimaiNaviActivity activity, int book_number, int barcode_number, boolean recentUpdate) {
		super(db, activity);
		naviActivity = activity;
		bookNum = book_number;
		barcodeNum = barcode_number;
		this.recentUpdate = recentUpdate;
		setDialogTitle("Updating");
		setDialogDetail("Please wait");
	}

	@Override
	protected void backgroundProcess(String url){
		try {
			Log.d("UPDATE_SERVICE", "START UPDATE " + bookNum + " " + barcodeNum);
			// A throw from updateRecent or updateMove jumps to the catch and skips afterUpdate,
			// while the book and barcode pulls catch their own errors.
			db.beforeUpdate();
			if(bookNum > 0) {
				updateManga();
				Miimai.refreshAllBookList = true;
			}

			if(barcodeNum > 0) {
				updateBarcode();
				Miimai.refreshAllBookList = true;
			}

			if(recentUpdate) {
				updateRecent();
			}

			// The move pull runs on every update, whatever the constructor flags say.
			updateMove();

			db.afterUpdate();
			System.gc();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void postProcess(){
		try {
			naviActivity.refreshAllBookList();
			naviActivity.refreshRecentList();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void updateMove() throws IOException, JSONException {
		// Until a pull has succeeded there is no stored time, so the fixed default asks the server
		// for every record after it.
		String lastupdate = MiimaiNaviActivity.prefs.getString("movelastupdate", "2009-09-09 09:09:09"); // dummy date

		List<Pair<String, String>> httpParams = new ArrayList<Pair<String, String>>();
		httpParams.add(new Pair<String, String>("service", "get_move_records"));
		httpParams.add(new Pair<String, String>("lastupdate", lastupdate));

		JSONObject json = callService(httpParams);

		// The timestamp only advances on a success result, so any other result asks for the same
		// window again next time.
		if(json.optString("result").equals("success")) {
			String newLastupdate = db.movetitleAndBarcode(json);
			// commit writes synchronously, so the new time is saved before the next step runs.
			MiimaiNaviActivity.prefs.edit().putString("movelastupdate", newLastupdate).commit();
		}
	}

	private void updateRecent() throws IOException, JSONException {
		List<Pair<String, String>> httpParams = new ArrayList<>();
		httpParams.add(new Pair<String, String>("service", "get_new_mangas"));
		JSONObject json = callService(httpParams);

		List<RecentBook> recentBooks = new ArrayList<>();
		if(json.optString("result").equals("success")) {
			JSONArray dates = json.optJSONArray("new_mangas");
			// Header rows and book rows share this counter, so their orders run on without gaps:
			// with dates holding 2 and 0 mangas, the first header gets 1, its books 2 and 3, and
			// the empty date adds no rows.
			int counter = 1;

			for(int j = 0; j < dates.length(); j++) {
				JSONObject dateEntry = dates.getJSONObject(j);
				JSONArray mangas = dateEntry.optJSONArray("mangas");

				if(mangas.length() > 0) {
					String day = MiimaiUtil.dateStrToThaiDateStr(dateEntry.optString("date"));
					// The header text is the converted date followed by the date's manga count in
					// brackets.
					String plus = "  ("+(String.valueOf(mangas.length())+" เล่ม)");
					recentBooks.add(new RecentBook(counter, day+plus));
					counter++;
				}

				for(int i = 0; i < mangas.length(); i++) {
					JSONObject manga = mangas.getJSONObject(i);
					RecentBook book = new RecentBook();
					book.setOrder(counter ++);
					book.setBookId(manga.optInt("bid"));
					book.setThName(manga.optString("th"));
					book.setEnName(manga.optString("en"));
					book.setType(manga.optInt("ty"));
					book.setComplete(manga.optInt("co"));
					book.setVolumeId(manga.optInt("vo"));
					book.setPress(manga.optString("pr"));
					book.setImage(manga.optString("img"));
					book.setRating(manga.optString("rrt"));
					book.setReviewNum(manga.optInt("ren"));
					book.setPrerelease(manga.optInt("pre"));
					book.setPrereleaseName(manga.optString("prn"));
					recentBooks.add(book);
				}
			}
			// The whole list is handed over at once, and the saved recent time is the response's
			// lastupdate field.
			db.updateRecentTable(recentBooks);
			Log.d("MAIN_ACTIVITY", "get recent update is "+json.optString("lastupdate"));
			MiimaiNaviActivity.prefs.edit().putString("recentlastupdate", json.optString("lastupdate")).commit();
		}
	}
	
	private void updateManga() throws IOException, JSONException {
		String lastupdate = MiimaiNaviActivity.prefs.getString("booklastupdate", "2009-09-09 09:09:09"); // dummy date

		List<Pair<String, String>> httpParams = new ArrayList<>();
		httpParams.add(new Pair<String, String>("service", "get_update_manga"));
		httpParams.add(new Pair<String, String>("lastupdate", lastupdate));

		try {
			// The body is fetched as raw text and streamed back out as UTF-8 bytes so
			// LargeBarcodeJsonParser reads it as a stream instead of through a JSONObject.
			String json = callManualParseService(httpParams);

			InputStream in = new ByteArrayInputStream(json.getBytes(Charset.forName("UTF-8")));
			LargeBarcodeJsonParser.BookServiceResult result = LargeBarcodeJsonParser.readJsonBookStream(in);

			// An empty result keeps the old timestamp; apply saves asynchronously, unlike the
			// commit used by the move and recent pulls.
			if(result.books.size() > 0) {
				db.addOrUpdateBook(result.books);
				MiimaiNaviActivity.prefs.edit().putString("booklastupdate", result.lastupdate).apply();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateBarcode() throws IOException, JSONException {
		String lastupdate = MiimaiNaviActivity.prefs.getString("barcodelastupdate", "2009-09-09 09:09:09"); // dummy date
		List<Pair<String, String>> httpParams = new ArrayList<>();
		httpParams.add(new Pair<String, String>("service", "get_update_barcode"));
		httpParams.add(new Pair<String, String>("lastupdate", lastupdate));

		try {
			String json = callManualParseService(httpParams);

			InputStream in = new ByteArrayInputStream(json.getBytes(Charset.forName("UTF-8")));
			LargeBarcodeJsonParser.BarcodeServiceResult result = LargeBarcodeJsonParser.readJsonBarcodeStream(in);

			// As with books, the barcode timestamp only moves when at least one barcode came back.
			if(result.barcodes.size() > 0) {
				db.addOrUpdateBarcode(result.barcodes);
				MiimaiNaviActivity.prefs.edit().putString("barcodelastupdate", result.lastupdate).apply();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
