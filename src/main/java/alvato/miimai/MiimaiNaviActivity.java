package alvato.miimai;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import alvato.miimai.model.Book;
import alvato.miimai.service.FeatureService;
import alvato.miimai.service.GetUserInfoService;
import alvato.miimai.service.MiimaiApiInterface;
import alvato.miimai.service.UpdateServiceDialog;

import com.google.android.material.navigation.NavigationView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MiimaiNaviActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    //====NON-PUBLIC====//
    private final int REQUEST_CAMERA_PERMISSIONS_CODE = 1223; 
    /**
     * Stays null until onCreateOptionsMenu runs; every show and hide helper checks for null, so
     * the loadFragment call made inside onCreate, which runs before the menu is built, changes
     * nothing here.
     */
    private MenuItem filterMenuItem;
    private MenuItem searchMenuItem;
    private Toolbar toolbar;
    /**
     * Assigned in onCreateOptionsMenu; onResume and closeSearchView test it for null, while
     * autoSearchBook uses it directly and therefore needs the menu to exist already.
     */
    private SearchView searchView;
    
    //====PUBLIC====//
    private static Fragment[] fragments;
    /**
     * Shared database helper, created lazily by instantiateDb and passed to ExistedBookCollection,
     * UpdateServiceDialog and the barcode lookup.
     */
    public static SQLhelper mDb;
    public static MiimaiApiInterface miimaiApi;
    /**
     * Static so that the static generateDeviceDataPreference can read it; it must be assigned
     * before that method is called.
     */
    public static SharedPreferences prefs;
    /**
     * Index of the page currently shown; only loadFragment writes it, and the search listener,
     * onActivityResult and the isSelect helpers read it.
     */
    public static Integer selectedTab = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_miimai_navi);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Stores the installed version name in Miimai.VersionName and falls back to a fixed label
        // when the package lookup fails.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            Miimai.VersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Miimai.VersionName = "Unknown Version";
        }

        // The order matters: prefs must be set before generateDeviceDataPreference reads it, and
        // mDb must exist before it is handed to ExistedBookCollection below.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        generateDeviceDataPreference();
        instantiateDb(this);

        //init book collection
        ExistedBookCollection.setDatabase(mDb);
        ExistedBookCollection.initExistMap();

        // Resets the search state on every create: the All and Wishlist pages start with the ALL
        // pattern, the collection page starts with EXIST, and every status starts as ALL.
        Miimai.SearchBookPattern = Miimai.PatternType.ALL;
        Miimai.SearchMyColPattern = Miimai.PatternType.EXIST;
        Miimai.SearchWishPattern = Miimai.PatternType.ALL;
        Miimai.SearchBookStatus = Miimai.StatusType.ALL;
        Miimai.SearchMyColStatus = Miimai.StatusType.ALL;
        Miimai.SearchWishStatus = Miimai.StatusType.ALL;

        FilterDialog.initFilterPreference();

        // Retrofit needs a base URL that ends with a slash, which is why one is appended to
        // Miimai.HOST; the interface built from it is stored in the static miimaiApi for other
        // classes to use.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Miimai.HOST + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        miimaiApi = retrofit.create(MiimaiApiInterface.class);

        // ALL_PAGE and COLLECTION_PAGE hold two separate BookFragment instances; refreshBookList
        // receives the page constant so that each instance can tell which list it is showing.
        fragments = new Fragment[Miimai.PAGE_NUMBER];
        fragments[Miimai.RECENTS_PAGE] = RecentFragment.newInstance();
        fragments[Miimai.ALL_PAGE] = BookFragment.newInstance();
        fragments[Miimai.COLLECTION_PAGE] = BookFragment.newInstance();
        fragments[Miimai.WISHLIST_PAGE] = WishlistFragment.newInstance();
        fragments[Miimai.SETTING_PAGE] = SettingFragment.newInstance();
        fragments[Miimai.FEATURE_PAGE] = FeatureFragment.newInstance();
        // nav_feature falls to the default branches in loadFragment and loadActionBar, so the
        // drawer's first item is checked, the title becomes plain, and the filter and search items
        // stay hidden.
        loadFragment(R.id.nav_feature, Miimai.FEATURE_PAGE);  //default

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Connects the drawer to the toolbar's navigation button; syncState draws the indicator to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // Passing true marks this as an app-start check, which suppresses the "database up to
        // date" dialog when nothing has changed.
        updateDbFromWebService(true);

        loadUserProfile();
        // Passes fragments[Miimai.FEATURE_PAGE], so the array must be filled first.
        updateFeaturePage();

        // Asks the shared BackupPoller to poll once for each creation of this activity.
        BackupPoller bp = BackupPoller.getInstance(this);
        bp.poll();
    }

    /**
     * โหลด ฐานข้อมูลมาใช้
     */
    public static void instantiateDb(Context context)
    {
        // Only the first call creates the helper; every later call, from any context, reuses that
        // same instance.
        if(mDb == null)
            mDb = new SQLhelper(context);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Puts the stored global query back into the search box once the menu exists; before
        // onCreateOptionsMenu has run, searchView is null and this step is skipped.
        if (searchView != null) {
            if (Miimai.SearchQuery != null && !Miimai.SearchQuery.equals("")) {
                searchView.setQuery(Miimai.SearchQuery, false);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the activity when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.miimai, menu);

        // The searchable configuration comes from this activity's own component, and the view
        // starts collapsed as an icon.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        searchView.setIconifiedByDefault(true);

        //search icon
        try
        {
            // Replaces the default search button icon; any exception from the lookup or the cast
            // is printed, and menu setup carries on without the custom icon.
            ImageView v = (ImageView) searchView.findViewById(R.id.search_button);
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_search, null);
            v.setImageDrawable(drawable);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            // Saves the text in Miimai.SearchQuery and then refreshes only the All or Collection
            // list, whichever is current; on any other page the query is stored and nothing is
            // refreshed.
            private void queryAndRefresh(String query) {
                Miimai.SearchQuery = query;
                switch(selectedTab)
                {
                    case Miimai.ALL_PAGE:
                        refreshAllBookList();
                        break;
                    case Miimai.COLLECTION_PAGE:
                        refreshMyColBookList();
                }
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Refreshes on every text change, not only on submit; returning true marks the
                // event as handled.
                queryAndRefresh(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                queryAndRefresh(query);
                return true;
            }

        };
        searchView.setOnQueryTextListener(queryTextListener);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean queryTextFocused)
            {
            }
        });

        // Both items are hidden at first; loadActionBar makes them visible for the All, Collection
        // and Wishlist pages, but that happens only on later page loads, because the page loaded
        // in onCreate ran before these items existed.
        filterMenuItem = menu.findItem(R.id.action_filter);
        hideFilterMenu();
        searchMenuItem = menu.findItem(R.id.action_search);
        hideSearchMenu();

        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_update passes false, so a check started by the user shows the "up to date" dialog
        // when there is nothing new.
        switch (item.getItemId())
        {
            case R.id.action_filter:
                showFilterDialog();
                return true;
            case R.id.action_update:
                updateDbFromWebService(false);
                return true;
            case R.id.action_barcode:
                showScanBarcode();
                return true;
            case R.id.action_search:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // -1 marks a menu id that has no matching page.
        int selectedFragment = -1;
        switch (id)
        {
            case R.id.nav_all:
                selectedFragment = Miimai.ALL_PAGE;
                break;
            case R.id.nav_wishlist:
                selectedFragment = Miimai.WISHLIST_PAGE;
                break;
            case R.id.nav_collections:
                selectedFragment = Miimai.COLLECTION_PAGE;
                break;
            case R.id.nav_feature:
                selectedFragment = Miimai.FEATURE_PAGE;
                break;
            case R.id.nav_settings:
                selectedFragment = Miimai.SETTING_PAGE;
                break;
            case R.id.nav_recents:
                selectedFragment = Miimai.RECENTS_PAGE;
                break;
        }
        // unknown items only close the drawer
        if (selectedFragment >= 0)
            loadFragment(id, selectedFragment);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Two kinds of result arrive here: an "activity" extra equal to 1 means the user came back
     * from the book detail screen with a row position, and any other OK result is handled as a
     * barcode scan. Results that are not OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != Activity.RESULT_OK)
        {  //activity ไม่จบงาน เลยไม่ทำอะไร
            return;
        }

        // ===== รีเฟรชหน้าจอตอนปิด BookDetailActivity ===== //
        int activity = intent.getIntExtra("activity", -1);
        if (activity == 1)
        {
            // A missing extra gives -1, so nothing is refreshed unless a real row position was
            // returned.
            int position = intent.getIntExtra("position", -1);
            if (position < 0)
            {
                return;
            }
            // Refreshes just that row in the page on screen; for example, on the Wishlist page
            // with position 3, the code calls WishlistFragment.refreshRow(3). On the Feature or
            // Settings page nothing happens.
            switch (selectedTab)
            {
                case Miimai.RECENTS_PAGE:
                    ((RecentFragment) fragments[Miimai.RECENTS_PAGE]).refreshRow(position);
                    break;
                case Miimai.COLLECTION_PAGE:
                    ((BookFragment) fragments[Miimai.COLLECTION_PAGE]).refreshRow(position);
                    break;
                case Miimai.ALL_PAGE:
                    ((BookFragment) fragments[Miimai.ALL_PAGE]).refreshRow(position);
                    break;
                case Miimai.WISHLIST_PAGE:
                    ((WishlistFragment) fragments[Miimai.WISHLIST_PAGE]).refreshRow(position);
                    break;
            }
            return;
        }


        // ===== update หลังสแน บาร์โค้ด ===== //
        try
        {
            // searchBarcode returns either a pair of the matching book and its volume number, or
            // null when the barcode is unknown.
            String barcode = intent.getStringExtra("SCAN_RESULT");
            // เจอ pair(หนังสือ,ลำดับ) || null
            Pair<Book, Integer> bookVolumePair = mDb.searchBarcode(barcode);

            if (bookVolumePair != null)
            {
                final Book exist_book = bookVolumePair.first;
                final String book_name = exist_book.getThName();
                final int book_id = exist_book.getId();
                final int number = bookVolumePair.second;

                // Yes adds the volume to the book, saves it through updateExistFavoriteVolume and
                // refreshes both the All and Collection lists so they show the change. No skips
                // straight to finishScanBarcode. Both paths end in finishScanBarcode.
                final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            exist_book.addVolume(number);
                            mDb.updateExistFavoriteVolume(exist_book);
                            refreshAllBookList();
                            refreshMyColBookList();
                            finishScanBarcode(book_name, book_id);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            finishScanBarcode(book_name, book_id);
                            break;
                    }
                };

                // Only a negative button is attached to the "already owned" dialog, so its case is
                // the only one this listener ever handles.
                final DialogInterface.OnClickListener dialogOKListener = (dialog, which) -> {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.cancel();
                            finishScanBarcode(book_name, book_id);
                    }
                };

                // An owned volume gets an information dialog, and a missing one gets a yes/no
                // question. Neither dialog can be cancelled, so one of the buttons, and with it
                // finishScanBarcode, always runs.
                if (exist_book.volumeIsExist(number))
                {
                    new AlertDialog.Builder(this).setTitle("มีแล้ว")
                            .setIcon(R.drawable.exist_checked)
                            .setMessage(exist_book.getThName() + " เล่ม " + bookVolumePair.second + " มีแล้ว")
                            .setCancelable(false)
                            .setNegativeButton("OK", dialogOKListener)
                            .show();
                }
                else
                {
                    new AlertDialog.Builder(this).setTitle("ยังไม่มี")
                            .setMessage(exist_book.getThName() + " เล่ม " + bookVolumePair.second + "  ต้องการเพิ่มในคอลเลคชั่นหรือไม่?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener)
                            .show();
                }
            }
            else
            {
                // An unknown barcode ends with book id 0, which stops the automatic search; if
                // continuous scanning is on, the scanner still reopens.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getResources().getString(R.string.barcode_not_found_title))
                        .setMessage(getResources().getString(R.string.please_manual_update))
                        .setCancelable(false)
                        .setNegativeButton("OK", (dialog, which) -> {
                            dialog.cancel();
                            finishScanBarcode(null, 0);
                        });
                AlertDialog dialog = alertDialog.create();
                dialog.show();
            }
        }
        catch (Exception e)
        {
            // Any exception from the lookup or from building the dialogs is printed and the scan
            // result is dropped.
            e.printStackTrace();
        }
    }

    /**
     * The View parameter gives this method the signature of a layout onClick handler; it opens
     * Settings and closes the drawer, just as choosing the drawer item would.
     */
    public void loadSettingFragment(View v)
    {
        loadFragment(R.id.nav_settings, Miimai.SETTING_PAGE);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * item is the drawer menu id and selectedFragment is the array index; selectedTab is updated
     * before the null check, so it changes even when the slot is empty.
     */
    public void loadFragment(int item, int selectedFragment)
    {
        selectedTab = selectedFragment;
        Log.d("BOOK", "load fragment call, set selectTab to " + selectedTab);
        Fragment fragment = fragments[selectedTab];
        if (fragment != null) {
            // executePendingTransactions applies the replace right away, inside the progress
            // dialog, so the fragment is attached before loadActionBar calls its refresh methods.
            ProgressDialog ringProgressDialog = ProgressDialog.show(MiimaiNaviActivity.this, "Loading", "", true);
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
            fragmentManager.executePendingTransactions();
            ringProgressDialog.dismiss();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            int navItemId;
            // Converts the menu id into its position in the drawer: recents is 1, all is 2,
            // collections is 3, wishlist is 4 and settings is 5; feature and any other id fall
            // back to 0.
            switch (item) {
                case R.id.nav_all:
                    navItemId = 2;
                    break;
                case R.id.nav_recents:
                    navItemId = 1;
                    break;
                case R.id.nav_collections:
                    navItemId = 3;
                    break;
                case R.id.nav_wishlist:
                    navItemId = 4;
                    break;
                case R.id.nav_settings:
                    navItemId = 5;
                    break;
                default:
                    navItemId = 0;
                    break;
            }
            // items past index 4 live in the sub menu of the sixth entry
            if (navItemId > 4) {
                navigationView.getMenu()
                        .getItem(5)
                        .getSubMenu()
                        .getItem(navItemId - 5)
                        .setChecked(true);
            } else {
                navigationView.getMenu().getItem(navItemId).setChecked(true);
            }

            loadActionBar(item, selectedFragment);
        }
    }

    /**
     * Sets the toolbar for the page just loaded; each list is refreshed before its count is read,
     * so the title shows the refreshed number of books.
     */
    private void loadActionBar(int itemId, int selectedFragment) {
        Fragment fragment = fragments[selectedFragment];
        switch (itemId) {
            case R.id.nav_wishlist:
                refreshWishBookList();
                // FilterDialog has a wishlist branch, reachable only from this menu.
                showFilterMenu();
                // hideSearchMenu also calls closeSearchView, so the query box is cleared when the
                // Wishlist page opens.
                hideSearchMenu();

                toolbar.setTitle("miimai");
                break;
            case R.id.nav_all:
                refreshAllBookList();
                showFilterMenu();
                showSearchMenu();

                // With 120 books in the fragment, for example, the title reads "miimai (120)".
                Integer bookCount = getBookNumberFromFragment(fragment);
                toolbar.setTitle("miimai (" + bookCount + ")");
                break;
            case R.id.nav_collections:
                refreshMyColBookList();
                showFilterMenu();
                showSearchMenu();

                Integer bookCount2 = getBookNumberFromFragment(fragment);
                toolbar.setTitle("miimai (" + bookCount2 + ")");
                break;
            default:
                // Feature, Recents and Settings pages clear the search and hide both menu items.
                closeSearchView();
                hideFilterMenu();
                hideSearchMenu();

                if (itemId == R.id.nav_settings)
                {
                    toolbar.setTitle("Settings");
                }
                else
                {
                    toolbar.setTitle("miimai");
                }
        }
    }

    /**
     * Fills the drawer header. When the user is logged in, it shows the name and email stored in
     * prefs and loads the picture from the host's user image path, but only when an image name is
     * stored. When logged out, only the login hint is shown.
     */
    public void loadUserProfile() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        View header = navigationView.getHeaderView(0);
        LinearLayout loginHint = (LinearLayout) header.findViewById(R.id.login_warning);
        ImageView userImage = (ImageView) header.findViewById(R.id.user_image);
        TextView username = (TextView) header.findViewById(R.id.username);
        TextView email = (TextView) header.findViewById(R.id.email);

        if(MiimaiUtil.isUserLogin())
        {
            loginHint.setVisibility(View.GONE);
            userImage.setVisibility(View.VISIBLE);
            username.setVisibility(View.VISIBLE);
            email.setVisibility(View.VISIBLE);

            String usernameStr = prefs.getString("username", "");
            String emailStr = prefs.getString("useremail", "");
            username.setText(usernameStr);
            email.setText(emailStr);

            String userImgName = prefs.getString("userimgname", "");
            if(!userImgName.equals(""))
            {
                ImageLoader iml = ImageLoader.getInstance(this);
                String image_source = Miimai.HOST + "/img/user/" + userImgName;
                iml.loadTo(userImage, image_source);
            }

        }
        else
        {
            loginHint.setVisibility(View.VISIBLE);
            userImage.setVisibility(View.GONE);
            username.setVisibility(View.GONE);
            email.setVisibility(View.GONE);
        }
    }

    /**
     * These static checks compare against selectedTab, so they report whatever page the last
     * loadFragment call selected.
     */
    public static boolean isSelectAllTab()
    {
        return selectedTab == Miimai.ALL_PAGE;
    }

    public static boolean isSelectCollectionTab()
    {
        return selectedTab == Miimai.COLLECTION_PAGE;
    }

    public static boolean isSelectWishlistTab()
    {
        return selectedTab == Miimai.WISHLIST_PAGE;
    }

    /**
     * Writes each value only while it is empty: the name is "Android:" followed by the OS release,
     * manufacturer and model, joined with colons; the id is the MD5 of the current time in
     * milliseconds joined to that name. Once saved, the id stays the same across launches. If MD5
     * is not available, the id stays empty and is tried again on the next call.
     */
    public static void generateDeviceDataPreference()
    {
        String device_name = prefs.getString("sdevicename","");
        if(device_name.equals(""))
        {
            device_name = "Android:"+Build.VERSION.RELEASE+":"+Build.MANUFACTURER+":"+Build.MODEL;
            prefs.edit().putString("sdevicename", device_name).apply();
        }
        String device_id = prefs.getString("sdeviceid", "");
        if(device_id.equals(""))
        {
            try
            {
                device_id = MiimaiUtil.plainTextToMD5(System.currentTimeMillis() + device_name);
                prefs.edit().putString("sdeviceid", device_id).apply();
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The feature page is fetched only when a connection is available; FeatureService receives the
     * fragment instance that is already in the array.
     */
    private void updateFeaturePage()
    {
        if (MiimaiUtil.internetIsConnect(this))
        {
            new FeatureService(this, fragments[Miimai.FEATURE_PAGE]).execute();
        }
    }

    /**
     * isFirstTime only matters on the CheckUpdateTask path; the empty-database and offline
     * branches ignore it.
     */
    private void updateDbFromWebService(boolean isFirstTime) {
        if (MiimaiUtil.internetIsConnect(this))
        {
            // With no recorded book update time, the user is told a full download is needed, and
            // pressing OK starts UpdateServiceDialog with the same arguments forceUpdate uses.
            if (databaseIsEmpty())
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getResources().getString(R.string.first_update_title))
                           .setMessage(getResources().getString(R.string.first_update_ask))
                           .setCancelable(false)
                           .setNegativeButton("OK", (dialog, which) -> {
                               dialog.cancel();
                               new UpdateServiceDialog(mDb, this, 1, 1, true).execute();
                           });
                AlertDialog dialog = alertDialog.create();
                dialog.show();
            }
            else
            {   //update utilities data
                (new GetUserInfoService(this)).execute();
                // asks the server whether books, barcodes or recents changed, then fetches new purchases
                class CheckUpdateTask extends AsyncTask<String, Void, Void>
                {
                    /**
                     * Filled by doInBackground and read by onPostExecute on the UI thread: the
                     * book and barcode change counts, the recent flag, any new purchases, and
                     * whether the check failed.
                     */
                    private boolean recentUpdate = false;
                    private boolean updateError = false;
                    private int bookNum = 0;
                    private int barcodeNum = 0;
                    private JSONArray buyBooks;
                    private ProgressDialog progress;
                    private boolean startApp = true;

                    public CheckUpdateTask(boolean isStartApp)
                    {
                        startApp = isStartApp;
                    }

                    @Override
                    protected void onPreExecute() {
                        // Shown before the background work starts and dismissed in onPostExecute
                        // after the purchases are imported.
                        progress = ProgressDialog.show(MiimaiNaviActivity.this, "Checking for update", "Please wait", true);
                    }

                    @Override
                    protected Void doInBackground(String... param) {
                        try {
                            // A missing preference falls back to a fixed old timestamp, so a value
                            // that was never stored is sent as an early date.
                            String bookLastUpdate = prefs.getString("booklastupdate", "2009-09-09 09:09:09");
                            String barcodeLastUpdate = prefs.getString("barcodelastupdate", "2009-09-09 09:09:09");

                            // use the later of the book and barcode update dates
                            String lastupdate = (bookLastUpdate.compareTo(barcodeLastUpdate) <= 0 ? barcodeLastUpdate : bookLastUpdate);
                            String strRecentLastUpdate = prefs.getString("recentlastupdate", "2009-09-09 09:09:09");
                            Log.d("MAIN_ACTIVITY", "recent update is " + strRecentLastUpdate);
                            // The local book and barcode row counts are sent to the server
                            // together with the timestamps.
                            String book_number = String.valueOf(mDb.getAllBookNumber());
                            String barcode_number = String.valueOf(mDb.getAllBarcodeNumber());

                            // Sends a blocking form-encoded POST with service=has_update; blocking
                            // is acceptable here because doInBackground runs off the UI thread.
                            String requestUrl = Miimai.SERVICE_URL;
                            List<Pair<String,String>> postParams = new ArrayList<>();
                            postParams.add(new Pair<>("service", "has_update"));
                            postParams.add(new Pair<>("lastupdate", lastupdate));
                            postParams.add(new Pair<>("recent_lastupdate", strRecentLastUpdate));
                            postParams.add(new Pair<>("book_number", book_number));
                            postParams.add(new Pair<>("barcode_number", barcode_number));
                            OkHttpClient client = new OkHttpClient();
                            FormEncodingBuilder postBody = new FormEncodingBuilder();
                            for(Pair<String,String> entry : postParams)
                                postBody.add(entry.first, entry.second);

                            RequestBody formBody = postBody.build();
                            Request request = new Request.Builder()
                                    .url(requestUrl)
                                    .post(formBody)
                                    .build();
                            Response response = client.newCall(request).execute();
                            // If result is not "success", the counts stay 0 and recentUpdate stays
                            // false, but the purchase fetch below still runs.
                            JSONObject jo = new JSONObject(response.body().string());

                            //--- อ่าน JSON ที่ส่งกลับมา ---
                            if (jo.optString("result").equals("success"))
                            {
                                // optString returns an empty string for a missing field, and
                                // parseInt then throws; the catch sets updateError, and
                                // updateBuyData is skipped for that run.
                                bookNum = Integer.parseInt(jo.optString("book_num"));
                                barcodeNum = Integer.parseInt(jo.optString("barcode_num"));
                                if(jo.optBoolean("update_recent"))
                                    recentUpdate = true;
                            }
                            updateBuyData();
                        }
                        catch (Exception e)
                        {
                            // Network, JSON and number errors all end here and only set
                            // updateError; counts that were already parsed are kept.
                            Log.d("ACTIVITY",MiimaiUtil.exceptionStack(e));
                            updateError = true;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void param)
                    {
                        // Purchases are imported on the UI thread before the progress dialog
                        // closes; the returned count feeds the "new purchases" message.
                        Integer bookUpdateNum = 0;
                        if(buyBooks != null && buyBooks.length() > 0)
                            bookUpdateNum = mDb.importBuyBook(buyBooks);
                        progress.dismiss();
                        // When the server reports no book, barcode or recent changes: with no
                        // purchases, a check started by the user shows "up to date", while a check
                        // at app start shows an error only if the request failed. With purchases,
                        // their count is shown instead.
                        if(bookNum <= 0 && barcodeNum <= 0 && !recentUpdate)
                        {
                            if (buyBooks == null || buyBooks.length() <= 0)
                            {   //ไม่มี buy ไม่มี recent -> เพราะมีการอัพเดท อัพเดทล่าสุดแล้ว
                                if(!startApp)
                                {   //ไม่ใช่ตอนเปิดแอป update by user
                                    AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(MiimaiNaviActivity.this);
                                    alertDialog2.setTitle(getResources().getString(R.string.db_uptodate))
                                            .setMessage(getResources().getString(R.string.no_new_update))
                                            .setCancelable(false)
                                            .setNegativeButton("OK", (dialog, which) -> {
                                                dialog.cancel();
                                            });
                                    AlertDialog dialog2 = alertDialog2.create();
                                    dialog2.show();
                                }
                                else if(updateError)
                                {   //ตอนแอบเปิดไม่นต่อเน็ท manual update
                                    AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(MiimaiNaviActivity.this);
                                    alertDialog2.setTitle(getResources().getString(R.string.db_updateerror))
                                            .setMessage(getResources().getString(R.string.update_again))
                                            .setCancelable(false)
                                            .setNegativeButton("OK", (dialog, which) -> {
                                                dialog.cancel();
                                            });
                                    AlertDialog dialog2 = alertDialog2.create();
                                    dialog2.show();
                                }
                            }
                            else
                            {   //ไม่มี book card ไม่มีของquestion mark แต่มี buy book

                                AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(MiimaiNaviActivity.this);
                                alertDialog2.setTitle(getResources().getString(R.string.new_buy_book))
                                        .setMessage("ทั้งหมด " + bookUpdateNum + " เล่ม")
                                        .setCancelable(false)
                                        .setNegativeButton("OK", (dialog, which) -> {
                                            dialog.cancel();
                                        });
                                AlertDialog dialog2 = alertDialog2.create();
                                dialog2.show();
                            }


                        }
                        else
                        {
                            // Any reported change starts UpdateServiceDialog with the server's
                            // counts; purchases have already been imported above, and no purchase
                            // dialog is shown in this case.
                            Log.d("MAIN_ACTIVITY", "BOOK : " + bookNum + " BARCODE : " + barcodeNum + " RECENTS : " + recentUpdate);
                            new UpdateServiceDialog(mDb, MiimaiNaviActivity.this, bookNum, barcodeNum, recentUpdate).execute();
                        }
                    }

                    /**
                     * Returns early when no user id is stored. getJSONArray throws when "buys" is
                     * missing, and the exception goes up to doInBackground's catch.
                     */
                    private void updateBuyData() throws IOException, JSONException {
                        String userId = prefs.getString("userid",null);
                        String lastUpdate = prefs.getString("buylastupdate", "2009-09-09 09:09:09");
                        String urlString = Miimai.SERVICE_URL;
                        if(userId == null)
                            return;

                        // prepare the Request
                        List<Pair<String,String>> postParams = new ArrayList<>();
                        postParams.add(new Pair<>("service", "get_update_buy"));
                        postParams.add(new Pair<>("lastupdate", lastUpdate));
                        postParams.add(new Pair<>("user_id", userId));
                        OkHttpClient client = new OkHttpClient();
                        FormEncodingBuilder postBody = new FormEncodingBuilder();
                        for(Pair<String,String> entry : postParams)
                            postBody.add(entry.first, entry.second);

                        RequestBody formBody = postBody.build();
                        Request request = new Request.Builder()
                                .url(urlString)
                                .post(formBody)
                                .build();
                        Response response = client.newCall(request).execute();
                        JSONObject jo = new JSONObject(response.body().string());

                        if(jo.optString("result").equals("success"))
                        {
                            buyBooks = jo.getJSONArray("buys");
                            String thisLastUpdate = jo.optString("lastupdate");
                            // The purchase timestamp moves forward only when purchases actually
                            // arrived, so an empty reply leaves the next request starting from the
                            // same point.
                            if(buyBooks != null && buyBooks.length() > 0)
                                prefs.edit().putString("buylastupdate", thisLastUpdate).apply();
                        }
                    }
                }
                CheckUpdateTask t = new CheckUpdateTask(isFirstTime);
                t.execute(Miimai.SERVICE_URL);
            }
        }
        else
        {  // not connect internet
            // When offline with data already stored, nothing is shown; the error dialog appears
            // only when there is no data to work with.
            if (databaseIsEmpty()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(getResources().getString(R.string.internet_error_title))
                           .setMessage(getResources().getString(R.string.cannot_init_db))
                           .setCancelable(false)
                           .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int whichButton) {
                                   dialog.cancel();
                               }
                           });
                AlertDialog dialog = alertDialog.create();
                dialog.show();
            }
        }
    }

    /**
     * The database counts as empty only while booklastupdate has never been written; forceUpdate
     * writes the default timestamp, so after a forced update this returns false.
     */
    private boolean databaseIsEmpty() {
        return prefs.getString("booklastupdate", null) == null ? true : false;
    }

      //-------------------------FILTER DIALOG-------------------------//
    public void showFilterDialog() {
        AlertDialog filterDialog = new FilterDialog(this).create();
        // The buttons exist only once the dialog is shown.
        filterDialog.show();

        // getButton gives a result only after show, which is why the positive button is recoloured
        // here and checked for null first.
        Button b = filterDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (b != null) {
            b.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.peterriver, null));
            b.invalidate();
        }
    }

    //-------------------------SCAN BARCODE START-------------------------//
    private void showScanBarcode() {
        // When the camera permission is missing, the code asks for it and stops;
        // onRequestPermissionsResult opens the scanner once access is granted, and a refusal
        // leaves nothing to do.
        int permission = checkSelfPermission(Manifest.permission.CAMERA);
        if(permission != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[] {Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSIONS_CODE);
            return;
        }
        Intent intent = new Intent(this, ScanBarcodeActivity.class);
        // onActivityResult does not check this request code; it tells results apart by the
        // "activity" extra.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode)
        {
            case REQUEST_CAMERA_PERMISSIONS_CODE:
                // An empty grantResults array means the request was interrupted, so the scanner
                // opens only on an explicit grant.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Intent intent = new Intent(this, ScanBarcodeActivity.class);
                    startActivityForResult(intent, 0);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void finishScanBarcode(String book_name, int book_id)
    {
        // With continuous scanning on, the scanner reopens after every result; otherwise the app
        // jumps to the book, except when the id is 0, which marks a barcode that was not found.
        if(Miimai.scanBarcodeContinue)
            showScanBarcode();
        else
        {
            if(book_id != 0)
                autoSearchBook(book_name, book_id);
        }
    }

    /**
     * Expands the search box, puts the book name in it without submitting, and limits the All list
     * to that one book. showOnly comes after setQuery because setting the text can fire the query
     * listener, which refreshes the whole list.
     */
    private void autoSearchBook(String book_name, int book_id)
    {   // เลือกหน้าหนังสือ
        if(isSelectAllTab())
        {
            searchView.setIconified(false);
            searchView.setQuery(book_name, false);
            ((BookFragment) fragments[Miimai.ALL_PAGE]).showOnly(book_id);

        }
        else
        {
            // When another page is showing, the id is stored in Miimai.SearchId and the All page
            // is loaded first, which refreshes that list and makes the search item visible before
            // the query is set.
            Miimai.SearchId = book_id;
            loadFragment(R.id.nav_all, Miimai.ALL_PAGE);
            searchView.setIconified(false);
            searchView.setQuery(book_name, false);
            ((BookFragment) fragments[Miimai.ALL_PAGE]).showOnly(book_id);
        }
    }
    //--------------------SCAN BARCODE STOP-------------------------------//

    //-------------------------FORCE UPDATE-------------------------------//
    public void forceUpdate()
    {
        // After confirmation, the book and barcode timestamps are reset with synchronous commits
        // and a full update starts; the recent and purchase timestamps are left as they are.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.force_update_confirm_title))
                .setMessage(getResources().getString(R.string.force_update_confirm_desp))
                .setCancelable(false)
                .setNegativeButton("OK", (dialog, which) -> {
                    dialog.cancel();
                    prefs.edit().putString("booklastupdate", "2009-09-09 09:09:09").commit();
                    prefs.edit().putString("barcodelastupdate", "2009-09-09 09:09:09").commit();
                    new UpdateServiceDialog(mDb, MiimaiNaviActivity.this, 1, 1, true).execute();
                });
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }
    //--------------------FORCE UPDATE-------------------------------//

    public void closeSearchView()
    {
        // Each step checks for null, so calling this before the menu exists does nothing instead
        // of failing.
        if(searchView != null)
        {
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.setIconified(true);
        }
        if(searchMenuItem != null)
            searchMenuItem.collapseActionView();
    }

    public void showFilterMenu()
    {
        if(filterMenuItem != null)
            filterMenuItem.setVisible(true);
    }

    public void hideFilterMenu()
    {
        if(filterMenuItem != null)
            filterMenuItem.setVisible(false);
    }

    public void showSearchMenu()
    {
        if(searchMenuItem != null)
            searchMenuItem.setVisible(true);
    }

    public void hideSearchMenu()
    {
        // Hiding search also clears and collapses the query box through closeSearchView.
        if(searchMenuItem != null) searchMenuItem.setVisible(false);
        closeSearchView();
    }

    public void refreshTitle(int fragment_id)
    {
        // fragment_id must be ALL_PAGE or COLLECTION_PAGE, the only slots that hold a
        // BookFragment.
        BookFragment bf = (BookFragment)fragments[fragment_id];
        toolbar.setTitle("miimai (" + bf.getBookNum() + ")");
    }

    public void refreshSettingTab()
    {
        ((SettingFragment) fragments[Miimai.SETTING_PAGE]).refreshView();
    }

    /**
     * Both list pages use the BookFragment class, so the page constant tells refreshBookList which
     * list to rebuild.
     */
    public void refreshAllBookList()
    {
        ((BookFragment) fragments[Miimai.ALL_PAGE]).refreshBookList(Miimai.ALL_PAGE);
    }

    public void refreshMyColBookList()
    {
        ((BookFragment) fragments[Miimai.COLLECTION_PAGE]).refreshBookList(Miimai.COLLECTION_PAGE);
    }

    public void refreshWishBookList()
    {
        ((WishlistFragment) fragments[Miimai.WISHLIST_PAGE]).refreshBookList();
    }

    public void refreshRecentList()
    {
        ((RecentFragment) fragments[Miimai.RECENTS_PAGE]).refreshRecentList();
    }

    /**
     * Only the All and Collection branches of loadActionBar call this, and those always pass a
     * BookFragment slot.
     */
    private Integer getBookNumberFromFragment(Fragment fragment)
    {
        BookFragment bf = (BookFragment) fragment;
        return bf.getBookNum();
    }
}
