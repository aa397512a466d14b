/*
 * Runs the app's main screen: a tabbed pager with a toolbar, a search field and a filter menu,
 * backed by a local SQLhelper database and a remote update service. onCreate fills the shared
 * static state (preferences, database, search patterns and the Retrofit client), wires the pager
 * to its tab strip and then checks the server for updates. Page changes and the options menu show
 * or hide the filter and search items, and search text is stored in Miimai.SearchQuery before the
 * list for the current page is refreshed. A barcode scan comes back through onActivityResult and
 * is looked up locally, and the user may add the volume; finishScanBarcode then starts another
 * scan or switches to the All tab with a search for that book. The public static fields mDb,
 * miimaiApi and prefs, along with the Miimai statics, are the state shared with the rest of the
 * program.
 */
package alvato.miimai;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import alvato.miimai.model.Book;
import alvato.miimai.service.MiimaiApiInterface;

import com.astuetz.PagerSlidingTabStrip;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MiimaiActivity extends AppCompatActivity{
	public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Holds the pages that the static adapter hands out from getItem. It is reallocated with five
     * slots in each onCreate, so any page position the adapter asks for must stay below that
     * length.
     */
    private static Fragment[] fragments;

    private MiimaiViewPager viewPager;
    private FragmentStatePagerAdapter adapterViewPager;
	private MenuItem filterMenuItem;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * These three statics are assigned in onCreate and read from dialogs, the background task and
     * other classes, so they are only usable once this activity has been created.
     */
    public static SQLhelper mDb;
    public static MiimaiApiInterface miimaiApi;
    public static SharedPreferences prefs;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_miimai);

        //NOTE SET TOOLBAR
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("miimai");
        setSupportActionBar(toolbar);

        try {
            // Stores the installed versionName for other code to read, and falls back to a fixed
            // label if the package lookup fails.
            Miimai.VersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Miimai.VersionName = "Unknown Version";
        }

        //NOTE SHARED PREFERENCE
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // prefs must be assigned on the line above first, because this helper reads and writes the
        // device name and id through it.
        generateDeviceDataPreference();

        //NOTE DATABASE
        mDb = new SQLhelper(this);
        // Hands the helper to ExistedBookCollection before initExistMap is called on it.
        ExistedBookCollection.setDatabase(mDb);
        ExistedBookCollection.initExistMap();

        // Resets the search state on every creation. The All and Wishlist searches start with
        // pattern ALL and the Collection search with EXIST, every status starts at ALL, and only
        // after these defaults does FilterDialog.initFilterPreference run.
        Miimai.SearchBookPattern = Miimai.PatternType.ALL;
        Miimai.SearchMyColPattern = Miimai.PatternType.EXIST;
        Miimai.SearchWishPattern = Miimai.PatternType.ALL;
        Miimai.SearchBookStatus = Miimai.StatusType.ALL;
        Miimai.SearchMyColStatus = Miimai.StatusType.ALL;
        Miimai.SearchWishStatus = Miimai.StatusType.ALL;
        FilterDialog.initFilterPreference();

        //NOTE RETROFIT
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Miimai.HOST + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Retrofit 2 requires a base URL that ends in "/", which is why one is appended to
        // Miimai.HOST. The generated client is kept in the static miimaiApi.
        miimaiApi = retrofit.create(MiimaiApiInterface.class);

        //NOTE FRAGMENTS
        fragments = new Fragment[5];

        // The fragments array is allocated just above, before the adapter is attached, because the
        // pager calls getItem, which indexes that array, as soon as it has an adapter.
        viewPager = (MiimaiViewPager) findViewById(R.id.fragmentContainer);
        adapterViewPager = new MiimaiPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapterViewPager);

        PagerSlidingTabStrip pagerTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pagerTabStrip.setViewPager(viewPager);
        // The listener is registered on the tab strip, which passes on the pager's page changes,
        // so it fires both for tab taps and for setCurrentItem calls such as the one in
        // autoSearchBook.
        pagerTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Collection, All and Wishlist show the filter and search items. Any other page,
                // for example Settings, clears and closes the search, hides both items and resets
                // the title. Clearing the query also sends an empty string through the query
                // listener.
                switch (position){
                    case Miimai.COLLECTION_PAGE:
                        showFilterMenu();
                        showSearchMenu();
                        break;
                    case Miimai.ALL_PAGE:
                        showFilterMenu();
                        showSearchMenu();
                        break;
                    case Miimai.WISHLIST_PAGE:
                        showFilterMenu();
                        showSearchMenu();
                        toolbar.setTitle("miimai");
                        break;
                    default:
                        closeSearchView();
                        hideFilterMenu();
                        hideSearchMenu();
                        toolbar.setTitle("miimai");
                }
            }
        });

        // startApp is true here, so the task stays quiet when nothing is new and only shows a
        // dialog at startup if the request failed.
        updateDbFromWebService(true);
    }

//**************************************************************************************************************************************//
//*************************************************** ACTIVITY STATE *******************************************************************//
//**************************************************************************************************************************************//

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // searchView is null until onCreateOptionsMenu has run. Passing false to setQuery puts the
        // stored text back without calling onQueryTextSubmit.
        if (searchView != null && Miimai.SearchQuery != null && !Miimai.SearchQuery.equals("")){
            searchView.setQuery(Miimai.SearchQuery,false);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

//**************************************************************************************************************************************//
//*************************************************** ACTIVITY MENU ********************************************************************//
//**************************************************************************************************************************************//

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.miimai, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =  (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The SearchView is the action view of the search menu item. setIconifiedByDefault(true)
        // keeps it collapsed to an icon until it is tapped.
        searchView =  (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);
        ImageView searchButton = null;
        // Swaps the AppCompat search icon for the app's drawable. Any failure in the lookup or
        // cast is only logged and the default icon stays.
        try {
            searchButton = (ImageView) searchView.findViewById(R.id.search_button);
            searchButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_search, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Change and submit both go through queryAndRefresh, so the list filters with each
        // keystroke as well as on submit.
        SearchView.OnQueryTextListener queryTextListener =  new SearchView.OnQueryTextListener(){

            @Override
            public boolean onQueryTextChange(String queryText){
                queryAndRefresh(queryText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                queryAndRefresh(query);
                return true;
            }

            // Stores the query globally first, then refreshes only the Collection or All list. On
            // the Wishlist page the query is stored but nothing is refreshed from here.
            private void queryAndRefresh(String query){
                Miimai.SearchQuery = query;
                int fragId = viewPager.getCurrentItem();
                switch (fragId){
                    case Miimai.COLLECTION_PAGE:
                        refreshMyColBookList();
                        break;
                    case Miimai.ALL_PAGE:
                        refreshAllBookList();
                        break;
                }
            }

        };
        searchView.setOnQueryTextListener(queryTextListener);

        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }

        };
        searchView.setOnQueryTextFocusChangeListener(focusChangeListener);

        // Filter and search start hidden and become visible through onPageSelected on tabs 1 to 3,
        // or here when the pager already stands on one of them, as after a recreation.
        filterMenuItem = menu.findItem(R.id.action_filter);
        hideFilterMenu();

        searchMenuItem = menu.findItem(R.id.action_search);
        hideSearchMenu();
        if (isSelectCollectionTab() || isSelectAllTab() || isSelectWishlistTab()) {
            showFilterMenu();
            showSearchMenu();
        }

		// The items were inflated and their visibility set above, so the superclass result decides
		// whether the menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
        switch (item.getItemId()) {
            case R.id.action_update:
                // A check started from the menu passes startApp false, so the user also gets a
                // dialog when nothing is new.
                updateDbFromWebService(false);
                return true;
            case R.id.action_filter:
                showFilterDialog();
                return true;
            case R.id.action_barcode:
                showScanBarcode();
                return true;
            // Returns true so the click is consumed. Expanding the field is left to the item's
            // action view.
            case R.id.action_search:
                return true;
	        default:
	            return super.onOptionsItemSelected(item);
		}
	}

//**************************************************************************************************************************************//
//*************************************************** FRAGMENT LISTENERS & STATE *******************************************************//
//**************************************************************************************************************************************//

    public static class MiimaiPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The adapter is a static class, so it reaches the page instances only through the static
         * fragments array, not through the activity.
         */
        public MiimaiPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return Miimai.PAGE_NUMBER;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter calls this when it needs a page it does not hold, and it
            // returns whatever instance is stored at that slot.
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Maps the page constants to tab labels. Any position not listed gets an empty title.
            switch (position) {
                case Miimai.RECENTS_PAGE:
                    return "Recents";
                case Miimai.COLLECTION_PAGE:
                    return "Collection";
                case Miimai.ALL_PAGE:
                    return "All";
                case Miimai.WISHLIST_PAGE:
                    return "Wishlist";
                case Miimai.SETTING_PAGE:
                    return "Settings";
            }
            return "";
        }

    }

    /**
     * Needs the options menu to exist, since searchView is used here without a null check. Off the
     * All tab it records bookId in Miimai.SearchId and switches to All, whose page change shows
     * the search item, and only then opens the field. setQuery fires the change listener, which
     * refreshes the All list with bookName.
     */
    public void autoSearchBook(String bookName,int bookId){
        int fragId = viewPager.getCurrentItem();
        switch (fragId){
            case Miimai.ALL_PAGE:
                searchView.setIconified(false);
                searchView.setQuery(bookName,false);
                break;
            default:
                Miimai.SearchId = bookId;
                viewPager.setCurrentItem(Miimai.ALL_PAGE);
                searchView.setIconified(false);
                searchView.setQuery(bookName,false);
                break;
        }
    }

    public void refreshAllBookList(){

    }

    public void refreshMyColBookList(){

    }

    public void refreshWishBookList(){

    }

    public void refreshRecentList(){

    }

    public void refreshTitle(int status){

    }

    public void refreshSettingTab(){

    }

//**************************************************************************************************************************************//
//******************************************************** CONTROL *********************************************************************//
//**************************************************************************************************************************************//

    public void closeSearchView(){
        // Every step is guarded because the page listener can call this before the menu, and with
        // it searchView and searchMenuItem, exists. The query is emptied before collapsing, so
        // Miimai.SearchQuery is reset to an empty string and is not restored in onResume.
        if (searchView != null) {
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.setIconified(true);
        }
        if (searchMenuItem != null){
            searchMenuItem.collapseActionView();
        }
    }

    public void showFilterMenu(){
        if (filterMenuItem != null){
            filterMenuItem.setVisible(true);
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the item, which is why onCreateOptionsMenu
     * applies the visibility again itself.
     */
    public void hideFilterMenu(){
        if (filterMenuItem != null){
            filterMenuItem.setVisible(false);
        }
    }

    public void showSearchMenu(){
        if (searchMenuItem != null){
            searchMenuItem.setVisible(true);
        }
    }

    public void hideSearchMenu(){
        if (searchMenuItem != null){
            searchMenuItem.setVisible(false);
        }
        // Closes the search as well, so a hidden item never keeps an open query that still filters
        // a list.
        closeSearchView();
    }

    public void forceUpdate(){
        // The dialog can only be closed with OK. OK resets both last-update timestamps to the same
        // default that the task uses when none is stored, so the next check sends that default as
        // lastupdate. commit writes synchronously, so the values are stored before the click
        // handler returns.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.force_update_confirm_title))
                .setMessage(getResources().getString(R.string.force_update_confirm_desp))
                .setCancelable(false)
                .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Because booklastupdate becomes non-null, databaseIsEmpty returns false
                        // from now on.
                        prefs.edit().putString("booklastupdate","2009-09-09 09:09:09").commit();
                        prefs.edit().putString("barcodelastupdate","2009-09-09 09:09:09").commit();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * These three checks read the pager's current item and are used when the menu is built after a
     * recreation.
     */
    public boolean isSelectAllTab(){
        return viewPager.getCurrentItem() == Miimai.ALL_PAGE;
    }

    public boolean isSelectCollectionTab(){
        return viewPager.getCurrentItem() == Miimai.COLLECTION_PAGE;
    }

    public boolean isSelectWishlistTab(){
        return viewPager.getCurrentItem() == Miimai.WISHLIST_PAGE;
    }

    public void showFilterDialog(){
        AlertDialog dialog = new FilterDialog(this).create();
        // The buttons exist only once the dialog is shown.
        dialog.show();
        // getButton can return null if the dialog has no positive button, hence the check before
        // the color is applied.
        Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (btn != null) {
            btn.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.peterriver, null));
            btn.invalidate();

        }
    }

//**************************************************************************************************************************************//
//****************************************************** BACK GROUND TASK **************************************************************//
//**************************************************************************************************************************************//
	private void updateDbFromWebService(final boolean startApp){
        // There are four cases. Online with an empty database shows only the first-update dialog
        // and runs no task. Online with data runs CheckUpdateTask. Offline with an empty database
        // shows the cannot-initialize dialog. Offline with data does nothing.
        if (MiimaiUtil.internetIsConnect(this)) {
            if (databaseIsEmpty()){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.first_update_title))
                    .setMessage(getResources().getString(R.string.first_update_ask))
                    .setCancelable(false)
                    .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // A local task whose fields are written in doInBackground and read in
                // onPostExecute. AsyncTask runs the latter on the UI thread after the former has
                // finished. Its own startApp field, set by the constructor, shadows the method
                // parameter.
                class CheckUpdateTask extends AsyncTask<String, Void, Void> {
                    private ProgressDialog progress;
                    private int bookNum = 0;
                    private int barcodeNum = 0;
                    private boolean recentUpdate = false;
                    private boolean updateError = false;
                    private boolean startApp = false;

                    public CheckUpdateTask(boolean startApp){
                        this.startApp = startApp;
                    }

                    @Override
                    protected void onPreExecute() {
                        // An indeterminate progress dialog is shown on the UI thread before the
                        // request and is dismissed first thing in onPostExecute.
                        progress=ProgressDialog.show(MiimaiActivity.this, "Checking for update",
                                "Please wait", true);
                    }

                    @Override
                    protected Void doInBackground(String... urls) {
                        try {
                            String lastUpdateBook = prefs.getString("booklastupdate", "2009-09-09 09:09:09");
                            String lastUpdateBarcode = prefs.getString("barcodelastupdate", "2009-09-09 09:09:09");
                            // Keeps the later of the two timestamps by comparing strings, which
                            // matches time order only while both are stored in the same
                            // zero-padded year-first format. If the book value compares greater it
                            // is sent, and otherwise the barcode value is sent; when they are
                            // equal both are the same.
                            String lastUpdate = (lastUpdateBook.compareTo(lastUpdateBarcode) <= 0) ? lastUpdateBarcode : lastUpdateBook;
                            String lastUpdateRecent = prefs.getString("recentlastupdate", "2009-09-09 09:09:09");

                            Log.d("MAIN_ACTIVITY", "recent update is " + lastUpdateRecent);
                            String localBookNum = String.valueOf(mDb.getAllBookNumber());
                            String localBarcodeNum = String.valueOf(mDb.getAllBarcodeNumber());
                            // Form fields for the has_update service are the newest sync time, the
                            // recent-list sync time, and the local book and barcode counts as
                            // decimal strings.
                            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                            params.add(new Pair<>("service", "has_update"));
                            params.add(new Pair<>("lastupdate", lastUpdate));
                            params.add(new Pair<>("recent_lastupdate", lastUpdateRecent));
                            params.add(new Pair<>("book_number", localBookNum));
                            params.add(new Pair<>("barcode_number", localBarcodeNum));

                            OkHttpClient client = new OkHttpClient();
                            FormEncodingBuilder postBody = new FormEncodingBuilder();
                            for (Pair<String, String> param : params) {
                                postBody.add(param.first, param.second);
                            }
                            RequestBody body = postBody.build();

                            Request request = new Request.Builder()
                                    .url(Miimai.SERVICE_URL)
                                    .post(body)
                                    .build();
                            // A blocking execute is acceptable here because doInBackground runs
                            // off the UI thread.
                            Response response = client.newCall(request).execute();

                            JSONObject jsonObject = new JSONObject(response.body().string());
                            // Counts are read only when result is "success". optString returns ""
                            // for a missing field, so parseInt then throws, the catch below sets
                            // updateError, and any count not yet parsed stays 0. optBoolean gives
                            // false when update_recent is absent.
                            if (jsonObject.optString("result").equals("success")) {
                                bookNum = Integer.parseInt(jsonObject.optString("book_num"));
                                barcodeNum = Integer.parseInt(jsonObject.optString("barcode_num"));
                                recentUpdate = jsonObject.optBoolean("update_recent");
                            }

                        } catch (Exception e) {
                            // Any failure, whether network, JSON or number parsing, is logged and
                            // flagged, and the task still completes normally into onPostExecute.
                            Log.d("ACTIVITY", MiimaiUtil.exceptionStack(e));
                            updateError = true;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                        progress.dismiss();
                        // When anything is new the task only logs the three values. For example,
                        // book_num 3 with barcode_num 0 takes this branch.
                        if (bookNum > 0 || barcodeNum > 0 || recentUpdate) {
                            Log.d("MAIN_ACTIVITY", "BOOK : " + bookNum + " BARCODE : " + barcodeNum + " RECENTS : " + recentUpdate);
                        } else {
                            // On a manual check the up-to-date dialog is shown whenever nothing
                            // new was reported, including when updateError is set. At startup,
                            // only an error produces a dialog.
                            if (!startApp) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MiimaiActivity.this);
                                builder.setTitle(MiimaiActivity.this.getResources().getString(R.string.db_uptodate))
                                        .setMessage(MiimaiActivity.this.getResources().getString(R.string.no_new_update))
                                        .setCancelable(false)
                                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                if (updateError) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MiimaiActivity.this);
                                    builder.setTitle(MiimaiActivity.this.getResources().getString(R.string.db_updateerror))
                                            .setMessage(MiimaiActivity.this.getResources().getString(R.string.update_again))
                                            .setCancelable(false)
                                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                        }
                    }
                }
                // The URL argument is handed to execute, and the startApp flag reaches the task
                // through its constructor.
                new CheckUpdateTask(startApp).execute(Miimai.SERVICE_URL);
            }
        } else {
            if (databaseIsEmpty()){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.internet_error_title))
                        .setMessage(getResources().getString(R.string.cannot_init_db))
                        .setCancelable(false)
                        .setNegativeButton("OK",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
	}

//**************************************************************************************************************************************//
//*************************************************** HELPER ***************************************************************************//
//**************************************************************************************************************************************//
    public boolean databaseIsEmpty(){
        // The database counts as empty until a booklastupdate value has been stored, whatever the
        // tables hold.
        String lastUpdateBook = prefs.getString("booklastupdate",null);
        return lastUpdateBook == null;
    }

    private void generateDeviceDataPreference(){
        // Both values are generated only when their preference is missing or empty, so after the
        // first run they stay fixed. The name has the form
        // "Android:<release>:<manufacturer>:<model>".
        String sDeviceName = prefs.getString("sdevicename", "");
        if (sDeviceName.equals("")){
            sDeviceName = "Android:" + Build.VERSION.RELEASE + ":" + Build.MANUFACTURER + ":" + Build.MODEL;
            prefs.edit().putString("sdevicename", sDeviceName).apply();
        }
        String sDeviceId = prefs.getString("sdeviceid","");
        if (sDeviceId.equals("")){
            try {
                // The id is the MD5 of the current millisecond time joined with the device name,
                // so it differs between installs. If MD5 is unavailable, nothing is stored and the
                // next launch tries again.
                sDeviceId = MiimaiUtil.plainTextToMD5(System.currentTimeMillis() + sDeviceName);
                prefs.edit().putString("sdeviceid",sDeviceId).apply();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // Returns versionCode. A failed lookup of the app's own package is turned into an
            // unchecked exception rather than a default value.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results from any started activity are dropped before the extras are
        // read.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Results are told apart by an "activity" extra, not by the request code. A result without
        // it reads -1 and is handled as a barcode scan in the else branch.
        if (data.getIntExtra("activity",-1) == 1){//VIEW ACTIVITY
            int pos = data.getIntExtra("position",-1);
            if (pos < 0) return;
            int fragId = viewPager.getCurrentItem();
            switch (fragId) {
                case Miimai.ALL_PAGE:

                    break;
            }
        } else {
            try {
                final String contents = data.getStringExtra("SCAN_RESULT");
                // searchBarcode returns the book together with the scanned volume number, or null
                // when the barcode is unknown locally.
                final Pair<Book, Integer> searchResult = mDb.searchBarcode(contents);
                if (searchResult != null) {
                    final Book book = searchResult.first;
                    final String autoName = book.getThName();
                    final int autoId = book.getId();
                    final int volId = searchResult.second;
                    // Yes adds the volume to the book, saves it through updateExistFavoriteVolume
                    // and refreshes both lists. With no break it then falls through, so Yes and No
                    // both end in finishScanBarcode.
                    DialogInterface.OnClickListener addOrCancelClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    book.addVolume(volId);
                                    mDb.updateExistFavoriteVolume(book);
                                    refreshAllBookList();
                                    refreshMyColBookList();
                                case DialogInterface.BUTTON_NEUTRAL:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    finishScanBarcode(autoName, autoId);
                                    break;
                            }
                        }
                    };
                    // An owned volume gets an OK-only notice, and a missing one gets a Yes/No
                    // prompt. The message combines the getThName text and the volume number.
                    if (book.volumeIsExist(volId)) {
                        AlertDialog.Builder apdb = new AlertDialog.Builder(this)
                                .setTitle("มีแล้ว")
                                .setIcon(R.drawable.exist_checked)
                                .setMessage(searchResult.first.getThName() + " เล่ม " + searchResult.second + " มีแล้ว")
                                .setCancelable(false)
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        finishScanBarcode(autoName, autoId);
                                    }
                                });
                        apdb.show();
                    } else {
                        AlertDialog.Builder apdb = new AlertDialog.Builder(this)
                                .setTitle("ยังไม่มี")
                                .setMessage(searchResult.first.getThName() + " เล่ม " + searchResult.second + "  ต้องการเพิ่มในคอลเลคชั่นหรือไม่?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", addOrCancelClick)
                                .setNegativeButton("No", addOrCancelClick);
                        apdb.show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.barcode_not_found_title))
                            .setMessage(getResources().getString(R.string.please_manual_update))
                            .setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // A bookId of 0 makes finishScanBarcode skip the automatic
                                    // search, though a continuous scan still restarts.
                                    finishScanBarcode(null, 0);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } catch (Exception e) {
                // scan results that cannot be looked up are ignored
            }
        }
    }

    public void finishScanBarcode(String bookName, int bookId){
        // In continuous mode the scanner reopens for the next barcode. Otherwise a nonzero bookId
        // switches to an All-tab search for that book.
        if (Miimai.scanBarcodeContinue){
            showScanBarcode();
        } else {
            if (bookId != 0){
                autoSearchBook(bookName,bookId);
            }
        }
    }

    private void showScanBarcode(){
        Intent intent = new Intent(this,ScanBarcodeActivity.class);
        // Request code 0 is not checked in onActivityResult. The scan result is recognised there
        // by the missing "activity" extra.
        startActivityForResult(intent, 0);
    }

}
