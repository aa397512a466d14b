/*
 * Keeps a book catalog, its barcodes, a recent-books list and each series' owned and wished
 * volumes in a local SQLite database, and answers the app's searches, exports and imports against
 * it. The constructor opens one writable connection and keeps it in a field that every method
 * uses, so a transaction begun by beforeUpdate or an import method covers every statement sent
 * through it until it ends. onCreate builds the first tables and then runs each upgrade step, so a
 * new install gets the same columns as an upgraded one. Owned and wished volumes are stored in
 * each books row as comma separated text (existlist, favlist). They are parsed into a Book with
 * initExistList/initFavList and written back with getExistListStr/getFavListStr.
 */
package alvato.miimai;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import alvato.miimai.model.Barcode;
import alvato.miimai.model.Book;
import alvato.miimai.model.RecentBook;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android calls onCreate or onUpgrade from inside the first getWritableDatabase call whenever the
 * stored schema version differs from DATABASE_VERSION.
 */
public class SQLhelper extends SQLiteOpenHelper{

    /**
     * Raising this number makes onUpgrade run with the old number on existing installs; each new
     * step has to be added both to onUpgrade and to the end of onCreate, or the two paths end with
     * different schemas.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "BookDB";

    /**
     * Column names of the books table; existlist and favlist hold the owned and wished volume
     * numbers of a series as comma separated text such as "1,2,5".
     */
    private static final String TABLE_BOOKS = "books";
    private static final String KEY_ID = "id";
    private static final String KEY_THNAME = "thname";
    private static final String KEY_ENNAME = "enname";
    private static final String KEY_ALTNAME = "altname";
    private static final String KEY_AUTHOR = "author";
    private static final String KEY_VOLUME = "volume";
    private static final String KEY_PRESS = "press";
    private static final String KEY_COMPLETE = "complete";
    private static final String KEY_VOLUME_NUM = "volumenum";
    private static final String KEY_EXIST_VOLUME = "existlist";
    private static final String KEY_FAV_VOLUME = "favlist";
    private static final String KEY_TYPE = "type";
    private static final String KEY_TAG = "tag";
    private static final String KEY_DESC = "desc";
    private static final String KEY_IMG = "img";

    /**
     * Column names of the recents table; order_id is its primary key and decides the order in
     * which getRecentBooks returns rows.
     */
    private static final String TABLE_RECENTS = "recents";
    private static final String KEY_ORDER = "order_id";
    private static final String KEY_DATE = "date";
    private static final String KEY_BOOK_ID = "bookid";
    private static final String KEY_VOLUME_ID = "volumeid";
    /**
     * These hold the same text as KEY_THNAME and KEY_ENNAME, so either constant addresses the
     * thname/enname columns of both books and recents.
     */
    private static final String KEY_TH_NAME = "thname";
    private static final String KEY_EN_NAME = "enname";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_RATING = "rating";
    private static final String KEY_REVIEW_NUM = "review_num";
    private static final String KEY_PRERELEASE = "prerelease";
    private static final String KEY_PRERELEASE_NAME = "prerelease_name";

    /**
     * barcodes rows link one barcode text to a book id and a volume number; searchBarcode and
     * movetitleAndBarcode join or rewrite them through bookid.
     */
    private static final String TABLE_BARCODES = "barcodes";
    private static final String KEY_BARCODE = "barcode";

    private static final String TABLE_CHANGE_ACTIVITY = "changes";
    private static final String KEY_UNIXTIME = "unixtime";
    private static final String KEY_CHANGE_TYPE = "change_type";

    /**
     * Opened once in the constructor and shared by every method, including the transaction calls,
     * so all work goes through this single connection.
     */
    private SQLiteDatabase db;
    /**
     * Needed by onUpgrade for the default preferences and by the asset readers for the
     * AssetManager.
     */
    private Context mContext;

    /**
     * The constructor both opens the database and, if needed, creates or upgrades it before
     * returning.
     */
    public SQLhelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.d("DB_TAG", "DATABASE_VERSION : " + DATABASE_VERSION);

        mContext = context;
        // mContext is assigned on the line above this call because getWritableDatabase can run
        // onUpgrade right here, and onUpgrade reads preferences through mContext.
        db = this.getWritableDatabase();
    }

    /**
     * A new install first gets the version 1 tables, then every upgrade step in version order,
     * ending with the same columns as a device that went through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.d("DB_TAG", "Create books table");

        String CREATE_BOOKS_TABLE =

            "CREATE TABLE " + TABLE_BOOKS
                    + " ( "
                    + KEY_ID + " INTEGER PRIMARY KEY, "
                    + KEY_THNAME + " TEXT, "
                    + KEY_ENNAME + " TEXT, "
                    + KEY_AUTHOR + " TEXT, "
                    + KEY_VOLUME + " INTEGER, "
                    + KEY_PRESS + " INTEGER, "
                    + KEY_COMPLETE + " INTEGER, "
                    + KEY_EXIST_VOLUME + " TEXT "
                    + ")";

        String CREATE_BARCODES_TABLE =

            "CREATE TABLE " + TABLE_BARCODES
                    + " ( "
                    + KEY_ID + " INTEGER PRIMARY KEY, "
                    + KEY_BARCODE + " TEXT, "
                    + KEY_BOOK_ID + " INTEGER, "
                    + KEY_VOLUME_ID + " INTEGER "
        			+ ")";

        // books must exist before upgradeBooksTableV1toV2 alters it, and barcodes has no later
        // changes.
        db.execSQL(CREATE_BOOKS_TABLE);
        db.execSQL(CREATE_BARCODES_TABLE);

        // create v2
        createRecentsTable(db);
        // recents is created first because upgradeBooksTableV3toV4 and V4toV5 add columns to it;
        // running them before it exists would make execSQL throw.
        upgradeBooksTableV1toV2(db);
        upgradeBooksTableV2toV3(db);

        //create v4
        upgradeBooksTableV3toV4(db);

        //create v5
        upgradeBooksTableV4toV5(db);

    }

    /**
     * Each block runs when the stored version is below that step, so the steps stack: an install
     * at version 1 runs all four blocks in order, while one at version 3 runs only the blocks for
     * 4 and 5.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            createRecentsTable(db);
            upgradeBooksTableV1toV2(db);
            // Along with the version 2 schema, both last-update preferences are overwritten with a
            // fixed timestamp string; each edit is applied asynchronously.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            prefs.edit().putString("booklastupdate", "2009-09-09 09:09:09").apply();
            prefs.edit().putString("barcodelastupdate", "2009-09-09 09:09:09").apply();
        }

        if (oldVersion < 3) {
            upgradeBooksTableV2toV3(db);
        }

        if(oldVersion < 4){
            upgradeBooksTableV3toV4(db);
        }

        if(oldVersion < 5){
            upgradeBooksTableV4toV5(db);
        }

    }

    /**
     * The rating, review_num, prerelease and prerelease_name columns are absent here and only
     * appear once upgradeBooksTableV3toV4 and upgradeBooksTableV4toV5 have run.
     */
    private void createRecentsTable(SQLiteDatabase db)
    {

        Log.d("DB_TAG", "Create recents table");
        // Create recents table
        String CREATE_RECENTS_TABLE =
            "CREATE TABLE " + TABLE_RECENTS
                + " ( "
                + KEY_ORDER + " INTEGER PRIMARY KEY, "
                + KEY_DATE + " TEXT, "
                + KEY_BOOK_ID + " INTEGER, "
                + KEY_TH_NAME + " TEXT, "
                + KEY_EN_NAME + " TEXT, "
                + KEY_TYPE + " INTEGER, "
                + KEY_COMPLETE + " INTEGER, "
                + KEY_VOLUME_ID + " INTEGER, "
                + KEY_PRESS + " TEXT, "
                + KEY_IMAGE + " TEXT "
            + ")";

        db.execSQL(CREATE_RECENTS_TABLE);

    }


    /**
     * type defaults to 1, so rows that existed before this step read as type 1; getAllBooks maps
     * the MANGA filter to type 1 and every other book type to 2.
     */
    private void upgradeBooksTableV1toV2(SQLiteDatabase db)
    {
        // Alter books table
        db.execSQL("ALTER TABLE books ADD COLUMN type INTEGER DEFAULT 1");
        db.execSQL("ALTER TABLE books ADD COLUMN tag TEXT");
        db.execSQL("ALTER TABLE books ADD COLUMN altname TEXT");
        db.execSQL("ALTER TABLE books ADD COLUMN desc TEXT");
        db.execSQL("ALTER TABLE books ADD COLUMN img TEXT");
    }

    /**
     * Adds favlist, which starts as NULL on every row until an import or update writes it.
     */
    private void upgradeBooksTableV2toV3(SQLiteDatabase db)
    {
        // Alter books table
        db.execSQL("ALTER TABLE books ADD COLUMN " + KEY_FAV_VOLUME + " TEXT");
    }

    /**
     * This step alters the recents table rather than books, adding the rating and review columns
     * that updateRecentTable later fills.
     */
    private void upgradeBooksTableV3toV4(SQLiteDatabase db){

        db.execSQL("ALTER TABLE recents ADD COLUMN " + KEY_RATING + " TEXT");
        db.execSQL("ALTER TABLE recents ADD COLUMN " + KEY_REVIEW_NUM + " INTEGER");
        db.execSQL("ALTER TABLE recents ADD COLUMN " + KEY_PRERELEASE + " INTEGER");
    }

    private void upgradeBooksTableV4toV5(SQLiteDatabase db){


        db.execSQL("ALTER TABLE recents ADD COLUMN " + KEY_PRERELEASE_NAME + " TEXT");

    }

    /**
     * The first line of data/books.dat is a timestamp and every following line is one book. Rows
     * are written with INSERT OR REPLACE, so an asset row with an existing id replaces that row.
     * An IOException is printed and swallowed, and the reader is closed in the finally block
     * either way.
     */
    private void initBooksFromAssets(SQLiteDatabase db)
    {
        AssetManager am = mContext.getAssets();
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(am.open("data/books.dat"),"UTF-8"));

            // init lastupdate
            String firstLine = reader.readLine();

            String mLine;
            while ((mLine = reader.readLine()) != null)
            {
                // Fields are split on the backtick in the order id, thname, enname, author,
                // volume, press, type, tag, complete; for example "7`A`B`C`3`2`1`x`0" becomes
                // VALUES (7,"A","B","C",3,2,1,"x",0), with only the text fields wrapped in double
                // quotes.
                String col[] = mLine.split("`");
                db.execSQL("INSERT OR REPLACE INTO books (id, thname,enname,author,volume,press,type,tag,complete) VALUES ("
                    + col[0] + ",\"" + col[1] + "\",\"" + col[2] + "\",\"" + col[3] + "\"," + col[4] + "," + col[5] + "," + col[6] + ",\"" + col[7] + "\"," + col[8] + ")");
            }

            if (firstLine != null) {
                // The timestamp is stored only after every row has been inserted, so an
                // IOException part way through leaves booklastupdate unchanged; commit writes it
                // synchronously.
                MiimaiNaviActivity.prefs.edit().putString("booklastupdate", firstLine).commit();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same layout as initBooksFromAssets: a timestamp line, then one barcode per line with the
     * four fields id, barcode, bookid and volumeid separated by backticks.
     */
    private void initBarcodesFromAssets(SQLiteDatabase db)
    {
        AssetManager am = mContext.getAssets();
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(am.open("data/barcodes.dat"),"UTF-8"));

            // init lastupdate
            String firstLine = reader.readLine();

            String mLine;
            while ((mLine = reader.readLine()) != null)
            {
                String col[] = mLine.split("`");
                // For example "4`X`12`3" becomes VALUES (4,"X",12,3); INSERT OR REPLACE keyed on
                // id lets a later line with the same id overwrite an earlier one.
                db.execSQL("INSERT OR REPLACE INTO barcodes (id, barcode,bookid,volumeid) VALUES ("
                    + col[0] + ",\"" + col[1] + "\"," + col[2] + "," + col[3] + ")");
            }

            if (firstLine != null) {
                MiimaiNaviActivity.prefs.edit().putString("barcodelastupdate", firstLine).commit();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens a transaction on the shared connection; every write until afterUpdate joins it, and
     * afterUpdate has to follow or the transaction stays open.
     */
    public void beforeUpdate() {
        db.beginTransaction();
    }

    /**
     * Marks the transaction begun by beforeUpdate as successful and ends it, committing every
     * write made in between.
     */
    public void afterUpdate() {
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Each book is upserted in two steps: INSERT OR IGNORE creates a row holding only the id if
     * none exists, then UPDATE overwrites the catalog columns. existlist and favlist are never
     * touched, so a series keeps its owned and wished volumes; INSERT OR REPLACE would delete and
     * re-create the row and lose them.
     */
    public void addOrUpdateBook(List<Book> aList) {
        for (int i = 0; i < aList.size(); i++) {
            Book book = aList.get(i);
            db.execSQL("INSERT OR IGNORE INTO books (id) VALUES (" + String.valueOf(book.getId()) + ")");
            // Text values go through the four ? placeholders in the order thname, enname, author,
            // tag (the Book's genre), while the numeric values are concatenated straight into the
            // statement.
            db.execSQL("UPDATE books SET thname=?"
                + ", enname=?"
                + ", author=?"
                + ", volume=" + String.valueOf(book.getVolume())
                + ", press=" + String.valueOf(book.getPress())
                + ", type=" + String.valueOf(book.getType())
                + ", tag=?"
                + ", complete=" + String.valueOf(book.getComplete())
                + " WHERE id=" + String.valueOf(book.getId()),
                new Object[] { book.getThName(), book.getEnName(), book.getAuthor(), book.getGenre() });
        }
    }

    /**
     * Builds a Book from each JSON object and upserts it the same way as the List overload. id
     * goes through Integer.parseInt, so a missing or non-numeric id throws NumberFormatException.
     * Missing numeric fields read as 0 through optInt, and missing text fields as empty strings
     * through optString.
     */
    public void addOrUpdateBook(JSONArray aList) throws IOException, JSONException{
        for (int i = 0; i < aList.length(); i++) {
            JSONObject line = aList.getJSONObject(i);
            Book book = new Book();
            book.setId(Integer.parseInt(line.optString("id")));
            book.setThName(line.optString("thname"));
            book.setEnName(line.optString("enname"));
            book.setAuthor(line.optString("author"));
            book.setVolume(line.optInt("volume"));
            book.setPress(line.optInt("press"));
            book.setType(line.optInt("type"));
            book.setGenre(line.optString("genre"));
            book.setComplete(line.optInt("complete"));
            db.execSQL("INSERT OR IGNORE INTO books (id) VALUES (" + String.valueOf(book.getId()) + ")");
            db.execSQL("UPDATE books SET thname=?"
                    + ", enname=?"
                    + ", author=?"
                    + ", volume=" + String.valueOf(book.getVolume())
                    + ", press=" + String.valueOf(book.getPress())
                    + ", type=" + String.valueOf(book.getType())
                    + ", tag=?"
                    + ", complete=" + String.valueOf(book.getComplete())
                    + " WHERE id=" + String.valueOf(book.getId()),
                    new Object[] { book.getThName(), book.getEnName(), book.getAuthor(), book.getGenre() });
        }
    }

    /**
     * A series counts as favorited when its favlist is exactly "0" or starts with "0,". For
     * example "0,3,5" matches, but "10,3" and "3,0" do not, because the LIKE pattern requires the
     * first two characters to be "0,". The result is sorted by id.
     */
    public SortedSet<Integer> getFavoriteSeriesIds() {
        SortedSet<Integer> favoritedSeries = new TreeSet<Integer>();
        String selectQuery = "SELECT * FROM " + TABLE_BOOKS + " WHERE favlist LIKE \"0,%\" OR favlist=\"0\"";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            int id = cursor.getColumnIndex(KEY_ID);

            do {
                favoritedSeries.add(Integer.parseInt(cursor.getString(id)));
            } while(cursor.moveToNext());
        }
        cursor.close();

        return favoritedSeries;
    }

    /**
     * The favorited set is read once, before any barcode is written. Every incoming barcode whose
     * book is in that set records its (book, volume) pair. After all barcodes are stored, each
     * pair adds its volume to that book's favlist and writes both volume lists back.
     */
    public void addOrUpdateBarcode(List<Barcode> aList) {
        SortedSet<Integer> favoritedSeries = getFavoriteSeriesIds();
        List<Pair<Integer, Integer>> favAddedBarcode = new ArrayList<Pair<Integer, Integer>>();

        for (int i = 0; i < aList.size(); i++) {
            Barcode barcode = aList.get(i);
            if (favoritedSeries.contains(barcode.getBookid())) {
                favAddedBarcode.add(new Pair(barcode.getBookid(), barcode.getVolumeid()));
            }
            // INSERT OR REPLACE keyed on the barcode id replaces the whole row, so a barcode can
            // move to a different book or volume; only the barcode text is bound.
            db.execSQL("INSERT OR REPLACE INTO barcodes (id,barcode,bookid,volumeid) VALUES (" + String.valueOf(barcode.getId()) + ",?," + String.valueOf(barcode.getBookid()) + "," + String.valueOf(barcode.getVolumeid()) + ")",
                    new Object[] { barcode.getBarcode() });
        }

        // Each pair reloads the book from the database before adding its volume, so several pairs
        // for the same series build on each other's writes instead of overwriting them.
        for (Pair<Integer, Integer> favBook : favAddedBarcode) {
            int bookid = favBook.first;
            int favVol = favBook.second;
            Book book = getBook(bookid);
            book.addFavVolume(favVol);
            updateExistFavoriteVolume(book);
        }
    }

    /**
     * Same flow as the List overload. id, bookid and volumeid are read as strings and parsed, so
     * any of them missing or non-numeric throws NumberFormatException, while a missing barcode
     * text becomes an empty string.
     */
    public void addOrUpdateBarcode(JSONArray aList) throws IOException, JSONException {
        SortedSet<Integer> favoritedSeries = getFavoriteSeriesIds();
        List<Pair<Integer, Integer>> favAddedBarcode = new ArrayList<Pair<Integer, Integer>>();

        for (int i = 0; i < aList.length(); i++) {
            JSONObject line = aList.getJSONObject(i);
            Barcode barcode = new Barcode();
            barcode.setId(Integer.parseInt(line.optString("id")));
            barcode.setBarcode(line.optString("barcode"));
            int bookid = Integer.parseInt(line.optString("bookid"));
            int volumeid = Integer.parseInt(line.optString("volumeid"));
            barcode.setBookid(bookid);
            barcode.setVolumeid(volumeid);
            if (favoritedSeries.contains(bookid)) {
                favAddedBarcode.add(new Pair(bookid, volumeid));
            }
            db.execSQL("INSERT OR REPLACE INTO barcodes (id,barcode,bookid,volumeid) VALUES (" + String.valueOf(barcode.getId()) + ",?," + String.valueOf(barcode.getBookid()) + "," + String.valueOf(barcode.getVolumeid()) + ")",
                    new Object[] { barcode.getBarcode() });
        }

        for (Pair<Integer, Integer> favBook : favAddedBarcode) {
            int bookid = favBook.first;
            int favVol = favBook.second;
            Book book = getBook(bookid);
            book.addFavVolume(favVol);
            updateExistFavoriteVolume(book);
        }
    }

    /**
     * Replaces the recents table as a whole: every old row is deleted, then one row is inserted
     * per list entry using its own order value as the key. Two entries with the same order make
     * the plain INSERT fail. The method opens no transaction itself.
     */
    public void updateRecentTable(List<RecentBook> recentBooks) {
        db.execSQL("DELETE FROM recents");
        for (RecentBook recent : recentBooks) {

            // The eight ? placeholders must match the array below in order: date, thname, enname,
            // press, image, rating, review_num (bound as text) and prerelease_name; type,
            // complete, volumeid and prerelease are concatenated as numbers.
            String query = "INSERT INTO recents (order_id,date,bookid,thname,enname,type,complete,volumeid,press,image,rating,review_num,prerelease,prerelease_name) VALUES (" +
                    String.valueOf(recent.getOrder()) + ",?," + String.valueOf(recent.getBookId()) + ",?," +
                    "?," + String.valueOf(recent.getType()) + "," + String.valueOf(recent.getComplete()) + "," +
                    String.valueOf(recent.getVolumeId()) + ",?,?,?" +
                    ",?," + String.valueOf(recent.getPrerelease()) + ",?)";
            db.execSQL(query, new Object[] {
                    recent.getDate(), recent.getThName(), recent.getEnName(),
                    recent.getPress(), recent.getImage(), recent.getRating(),
                    String.valueOf(recent.getReviewNum()), recent.getPrereleaseName() });
        }
    }

    /**
     * Rows come back sorted by order_id ascending, so the list keeps the order given to
     * updateRecentTable.
     */
    public List<RecentBook> getRecentBooks() {
        List<RecentBook> recentBooks = new ArrayList<RecentBook>();
        String selectQuery = "SELECT * FROM " + TABLE_RECENTS + " ORDER BY " + KEY_ORDER + " ASC";

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {

            // Column positions are looked up once, on the first row, and reused for every row.
            int date = cursor.getColumnIndex(KEY_DATE);
            int bookid = cursor.getColumnIndex(KEY_BOOK_ID);
            int thname = cursor.getColumnIndex(KEY_TH_NAME);
            int enname = cursor.getColumnIndex(KEY_EN_NAME);
            int type = cursor.getColumnIndex(KEY_TYPE);
            int complete = cursor.getColumnIndex(KEY_COMPLETE);
            int volumeid = cursor.getColumnIndex(KEY_VOLUME_ID);
            int press = cursor.getColumnIndex(KEY_PRESS);
            int image = cursor.getColumnIndex(KEY_IMAGE);
            int rating = cursor.getColumnIndex(KEY_RATING);
            int review_num = cursor.getColumnIndex(KEY_REVIEW_NUM);
            int prerelease = cursor.getColumnIndex(KEY_PRERELEASE);
            int prerelease_name = cursor.getColumnIndex(KEY_PRERELEASE_NAME);

            do {
                RecentBook recent = new RecentBook();
                recent.setDate(cursor.getString(date));
                // bookid, type, complete and volumeid go through Integer.parseInt on the text
                // value, so these columns must hold numbers; updateRecentTable always writes them.
                recent.setBookId(Integer.parseInt(cursor.getString(bookid)));
                recent.setThName(cursor.getString(thname));
                recent.setEnName(cursor.getString(enname));
                recent.setType(Integer.parseInt(cursor.getString(type)));
                recent.setComplete(Integer.parseInt(cursor.getString(complete)));
                recent.setVolumeId(Integer.parseInt(cursor.getString(volumeid)));
                recent.setPress(cursor.getString(press));
                recent.setImage(cursor.getString(image));
                recent.setRating(cursor.getString(rating));
                recent.setReviewNum(cursor.getInt(review_num));
                recent.setPrerelease(cursor.getInt(prerelease));
                recent.setPrereleaseName(cursor.getString(prerelease_name));

                recentBooks.add(recent);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return recentBooks;
    }

    /**
     * Builds a WHERE clause from the filter state of the current tab, which lives in static fields
     * of Miimai and MiimaiNaviActivity. It then reads every matching books row into a Book. Each
     * condition group joins the clause with " AND " only when something is already there. Values
     * inside a group are ORed in parentheses, so empty filters give a plain SELECT of all books.
     */
    public List<Book> getAllBooks(){
        List<Book> bookList = new ArrayList<Book>();
        Set<Miimai.BookType> selectedType;
        Set<Integer> selectedPress;
        Miimai.PatternType selectedPattern;
        Miimai.StatusType selectedStatus;
        Set<String> selectedGenre;

        String searchAdditionalQuery = "";

        Log.d("BOOK", "Select tab before query " + MiimaiNaviActivity.selectedTab);

        // Three filter sets are used: the all tab uses the SearchBook fields with its pattern
        // forced to ALL; any tab that is neither all nor collection uses the SearchWish fields;
        // the collection tab uses the SearchMyCol fields.
        if (MiimaiNaviActivity.isSelectAllTab()){
            selectedType = Miimai.SearchBookType;
            selectedPress = Miimai.SearchBookPress;
            selectedPattern = Miimai.PatternType.ALL;
            selectedStatus = Miimai.SearchBookStatus;
            selectedGenre = Miimai.SearchBookGenre;
        }
        else if (!MiimaiNaviActivity.isSelectCollectionTab()) {
            selectedType = Miimai.SearchWishType;
            selectedPress = Miimai.SearchWishPress;
            selectedPattern = Miimai.SearchWishPattern;
            selectedStatus = Miimai.SearchWishStatus;
            selectedGenre = Miimai.SearchWishGenre;
            // On the wish tab only series with a favlist that is neither empty nor exactly "0" are
            // listed; "0,3" still passes. NULL favlist also fails both comparisons, so never-set
            // rows drop out.
            searchAdditionalQuery += KEY_FAV_VOLUME + " != \"\" AND " + KEY_FAV_VOLUME + " != \"0\"";
        }
        else {
            selectedType = Miimai.SearchMyColType;
            selectedPress = Miimai.SearchMyColPress;
            selectedPattern = Miimai.SearchMyColPattern;
            selectedStatus = Miimai.SearchMyColStatus;
            selectedGenre = Miimai.SearchMyColGenre;
        }

        // EXIST keeps series with a non-empty owned list; INCOMPLETE additionally drops those
        // whose owned count equals the series volume count.
        if (selectedPattern == Miimai.PatternType.EXIST){
            if (!searchAdditionalQuery.equals(""))
                searchAdditionalQuery += " AND ";
            searchAdditionalQuery += KEY_EXIST_VOLUME + " != \"\" ";
        }
        else if (selectedPattern == Miimai.PatternType.INCOMPLETE){
            // For example existlist "1,2,4" has length 5, or 3 with its commas removed, so 2
            // commas give 3 owned volumes; a series with volume 5 is kept, one with volume 3 is
            // not.
            if (!searchAdditionalQuery.equals(""))
                searchAdditionalQuery += " AND ";
            // owned volume count (commas + 1) differs from the series' volume count
            searchAdditionalQuery += KEY_EXIST_VOLUME + " != \"\" AND (LENGTH(`" + KEY_EXIST_VOLUME + "`) - LENGTH(REPLACE(`" + KEY_EXIST_VOLUME + "`,\",\",\"\")) + 1 != `" + KEY_VOLUME + "`)";
        }

        // A press set of {1, 3} adds "(press=1 OR press=3)"; the iterator check keeps a trailing "
        // OR " from being written after the last value.
        if (selectedPress.size() > 0) {
            if (!searchAdditionalQuery.equals(""))
                searchAdditionalQuery += " AND ";
            searchAdditionalQuery += "(";
            for (Iterator<Integer> iterator = selectedPress.iterator(); iterator.hasNext();) {
                int press = iterator.next();
                searchAdditionalQuery += KEY_PRESS + "=" + String.valueOf(press);

                if (iterator.hasNext())
                    searchAdditionalQuery += " OR ";
            }
            searchAdditionalQuery += ")";
        }

        if (selectedType.size() > 0) {
            if (!searchAdditionalQuery.equals(""))
                searchAdditionalQuery += " AND ";
            searchAdditionalQuery += "(";
            for (Iterator<Miimai.BookType> iterator = selectedType.iterator(); iterator.hasNext();) {
                Miimai.BookType type = iterator.next();
                // MANGA filters on type 1 and every other book type on 2, matching the type
                // default added in upgradeBooksTableV1toV2.
                searchAdditionalQuery += KEY_TYPE + "=" + String.valueOf((type == Miimai.BookType.MANGA ? 1 : 2));
                if (iterator.hasNext())
                    searchAdditionalQuery += " OR ";
            }
            searchAdditionalQuery += ")";
        }

        if (selectedGenre.size() > 0){
            if (!searchAdditionalQuery.equals(""))
                searchAdditionalQuery += " AND ";
            searchAdditionalQuery += "(";
            for (Iterator<String> iterator = selectedGenre.iterator(); iterator.hasNext();) {
                String genre = iterator.next();
                // sqlEscapeString quotes the pattern and doubles any single quote; the %...%
                // pattern matches the genre anywhere in tag, so a genre that is part of a longer
                // tag word also matches.
                searchAdditionalQuery += KEY_TAG + " LIKE " + DatabaseUtils.sqlEscapeString("%" + genre + "%");
                if (iterator.hasNext())
                    searchAdditionalQuery += " OR ";
            }
            searchAdditionalQuery += ")";
        }

        // The search text is matched as a substring against both thname and enname; an empty query
        // adds no condition.
        if(!Miimai.SearchQuery.equals("")){
            if (!searchAdditionalQuery.equals(""))
                searchAdditionalQuery += " AND ";
            String searchPattern = DatabaseUtils.sqlEscapeString("%" + Miimai.SearchQuery + "%");
            searchAdditionalQuery += "( " + KEY_THNAME + " LIKE " + searchPattern + " OR " + KEY_ENNAME + " LIKE " + searchPattern + " )";
        }

        // Only COMPLETE and INCOMPLETE add a condition; any other status value leaves the complete
        // column unfiltered.
        if (selectedStatus == Miimai.StatusType.COMPLETE){
            if (!searchAdditionalQuery.equals(""))
                searchAdditionalQuery += " AND ";
            searchAdditionalQuery += "(" + KEY_COMPLETE + "=1)";
        }
        else if ((selectedStatus == Miimai.StatusType.INCOMPLETE)){
            if (!searchAdditionalQuery.equals(""))
                searchAdditionalQuery += " AND ";
            searchAdditionalQuery += "(" + KEY_COMPLETE + "=0)";
        }

        // The wish tab sorts by press and then thname, every other tab by thname only; this check
        // asks MiimaiNaviActivity again instead of reusing the branch chosen above.
        String selectQuery = "SELECT * FROM " + TABLE_BOOKS + (searchAdditionalQuery.equals("")?"":" WHERE " + searchAdditionalQuery + " ") +
                (MiimaiNaviActivity.isSelectWishlistTab() ? " ORDER BY press ASC, thname ASC" : " ORDER BY " + KEY_THNAME + " ASC");

        Log.d("SQL", "SEARCH QUERY : " + selectQuery);

        Cursor cursor = db.rawQuery(selectQuery, null);
        // id, volume, press, complete and type go through Integer.parseInt, so each of these
        // columns must hold a number in every matching row.
        if (cursor.moveToFirst()){
            int id = cursor.getColumnIndex(KEY_ID);
            int thname = cursor.getColumnIndex(KEY_THNAME);
            int enname = cursor.getColumnIndex(KEY_ENNAME);
            int author = cursor.getColumnIndex(KEY_AUTHOR);
            int volume = cursor.getColumnIndex(KEY_VOLUME);
            int press = cursor.getColumnIndex(KEY_PRESS);
            int complete = cursor.getColumnIndex(KEY_COMPLETE);
            int existlist = cursor.getColumnIndex(KEY_EXIST_VOLUME);
            int favlist = cursor.getColumnIndex(KEY_FAV_VOLUME);
            int type = cursor.getColumnIndex(KEY_TYPE);

            do {
                Book book = new Book();

                book.setId(Integer.parseInt(cursor.getString(id)));
                book.setThName(cursor.getString(thname));
                book.setEnName(cursor.getString(enname));
                book.setAuthor(cursor.getString(author));
                book.setVolume(Integer.parseInt(cursor.getString(volume)));
                book.setPress(Integer.parseInt(cursor.getString(press)));
                book.setComplete(Integer.parseInt(cursor.getString(complete)));
                book.setType(Integer.parseInt(cursor.getString(type)));

                // existlist and favlist are passed as read, which includes NULL for rows where
                // they were never written.
                book.initExistList(cursor.getString(existlist));
                book.initFavList(cursor.getString(favlist));

                bookList.add(book);
            } while(cursor.moveToNext());
        }
        cursor.close();

        return bookList;
    }

    /**
     * Never returns null: when no row has this id the Book comes back as newly constructed with
     * none of the setters called, and callers such as importBuyBook and importStoreAdd go on to
     * use it.
     */
    public Book getBook(int bookid){
        String selectQuery = "SELECT * FROM " + TABLE_BOOKS + " WHERE id=" + bookid;
        Book book = new Book();

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()){
            int id = cursor.getColumnIndex(KEY_ID);
            int thname = cursor.getColumnIndex(KEY_THNAME);
            int enname = cursor.getColumnIndex(KEY_ENNAME);
            int author = cursor.getColumnIndex(KEY_AUTHOR);
            int volume = cursor.getColumnIndex(KEY_VOLUME);
            int press = cursor.getColumnIndex(KEY_PRESS);
            int complete = cursor.getColumnIndex(KEY_COMPLETE);
            int existlist = cursor.getColumnIndex(KEY_EXIST_VOLUME);
            int favlist = cursor.getColumnIndex(KEY_FAV_VOLUME);
            int type = cursor.getColumnIndex(KEY_TYPE);

            book.setId(Integer.parseInt(cursor.getString(id)));
            book.setThName(cursor.getString(thname));
            book.setEnName(cursor.getString(enname));
            book.setAuthor(cursor.getString(author));
            book.setVolume(Integer.parseInt(cursor.getString(volume)));
            book.setPress(Integer.parseInt(cursor.getString(press)));
            book.setComplete(Integer.parseInt(cursor.getString(complete)));
            book.setType(Integer.parseInt(cursor.getString(type)));

            book.initExistList(cursor.getString(existlist));
            book.initFavList(cursor.getString(favlist));
        }
        cursor.close();

        return book;
    }

    /**
     * Builds the text by hand from each owned list. A row with id 12 and existlist "1,2,5" gives
     * {12:[1,2,5]}, and two rows give "[{12:[1,2,5]},{30:[4]}]". isLast keeps a comma from
     * following the final entry. Rows with NULL existlist fail the != "" test and are left out.
     */
    public String exportBackupData(){
        String selectQuery = "SELECT " + KEY_ID + "," + KEY_EXIST_VOLUME + " FROM " + TABLE_BOOKS + " WHERE " + KEY_EXIST_VOLUME +
            " != \"\"" + " ORDER BY " + KEY_ID + " ASC";
        String json = "[";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()){
            int SeriesId = cursor.getColumnIndex(KEY_ID);
            int volumeListStr = cursor.getColumnIndex(KEY_EXIST_VOLUME);
            do{
                json += "{" + cursor.getString(SeriesId) + ":[" + cursor.getString(volumeListStr) + "]}";

                if (!cursor.isLast()) json += ",";
            }while(cursor.moveToNext());

        }

        json += "]";
        cursor.close();

        return json;
    }

    /**
     * Same output shape as exportBackupData but built from favlist, for example {12:[0,3]}; rows
     * with an empty or NULL favlist are left out.
     */
    public String exportWishlistData(){
        String selectQuery = "SELECT " + KEY_ID + "," + KEY_FAV_VOLUME + " FROM " + TABLE_BOOKS + " WHERE " + KEY_FAV_VOLUME +
                " != \"\"" + " ORDER BY " + KEY_ID + " ASC";
        String json = "[";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()){
            int SeriesId = cursor.getColumnIndex(KEY_ID);
            int volumeListStr = cursor.getColumnIndex(KEY_FAV_VOLUME);
            do{
                json += "{" + cursor.getString(SeriesId) + ":[" + cursor.getString(volumeListStr) + "]}";

                if (!cursor.isLast()) json += ",";
            }while(cursor.moveToNext());

        }

        json += "]";
        cursor.close();

        return json;
    }

    /**
     * Each entry {bid, vol:[...]} loads the series, adds every listed volume to its owned list and
     * writes existlist back. The returned count grows once per listed volume, including volumes
     * already owned. A JSONException stops the loop, yet the transaction is still committed, so
     * entries processed before it stay written.
     */
    public Integer importBuyBook(JSONArray json_list){
        Integer update_book_count = 0;
        db.beginTransaction();
        try {
            for (int counter = 0; counter < json_list.length(); counter++) {
                JSONObject json_data = json_list.getJSONObject(counter);
                Book book = getBook(json_data.optInt("bid"));
                JSONArray vol_list = json_data.getJSONArray("vol");
                for (int i = 0; i < vol_list.length(); i++){
                    book.addVolume(vol_list.getInt(i));
                    update_book_count++;
                }
                // The owned list is written inside double quotes as a text value, the same format
                // the other methods read back with initExistList.
                String query = "UPDATE " + TABLE_BOOKS + " SET " + KEY_EXIST_VOLUME + " = " + "\"" + book.getExistListStr() +
                        "\" WHERE " + KEY_ID + "=" + book.getId();
                db.execSQL(query);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        return update_book_count;
    }

    /**
     * Both lists of every book are blanked first, then favlist is set from the favList entries and
     * existlist from json_list. Each entry starts from a new Book, so imported lists replace the
     * old ones rather than merging with them. An entry for an id with no row changes nothing.
     */
    public void importBackupData(JSONArray json_list, JSONArray favList) throws JSONException {
        db.beginTransaction();
        //truncate old list then replace with new list
        db.execSQL("UPDATE " + TABLE_BOOKS + " SET " + KEY_EXIST_VOLUME + "=\"\"," +KEY_FAV_VOLUME+"=\"\"");
        try {
            for (int counter = 0; counter < favList.length(); counter++) {
                Book book = new Book();
                JSONObject json_data = favList.getJSONObject(counter);
                JSONArray vol_list = json_data.getJSONArray("vol");
                int bid = json_data.optInt("bid");
                book.setId(bid);
                for(int i=0;i<vol_list.length();i++){
                    book.addFavVolume(vol_list.getInt(i));
                }
                String query = "UPDATE " + TABLE_BOOKS + " SET " + KEY_FAV_VOLUME + " = " + "\"" + book.getFavListStr() + "\" WHERE " + KEY_ID + "=" + book.getId();
                db.execSQL(query);
        }
            for (int counter = 0; counter < json_list.length(); counter++) {
                Book book = new Book();
                JSONObject json_data = json_list.getJSONObject(counter);

                JSONArray vol_list = json_data.getJSONArray("vol");
                int bid = json_data.optInt("bid");
                book.setId(bid);

                for(int i=0;i<vol_list.length();i++){
                    book.addVolume(vol_list.getInt(i));
                }

                String query = "UPDATE " + TABLE_BOOKS + " SET " + KEY_EXIST_VOLUME + " = " + "\"" + book.getExistListStr() + "\" WHERE " + KEY_ID + "=" + book.getId();
                db.execSQL(query);
        }
        // Reached only when every entry was read, so a JSONException rolls the blanking back and
        // reaches the caller.
        db.setTransactionSuccessful();
    } finally {
        db.endTransaction();
    }
    }

    /**
     * Each pair holds a book id and a volume number as text, parsed with Integer.parseInt. Each
     * volume is added to that series' owned list, and both lists are written back inside one
     * transaction. Because the book is reloaded for every pair, several volumes of one series all
     * end up stored.
     */
    public void importStoreAdd(List<Pair<String, String>> barcodes){
        db.beginTransaction();
        for (Pair<String, String> barcode : barcodes) {
            int bookId = Integer.parseInt(barcode.first);
            int volumeId = Integer.parseInt(barcode.second);
            Book book = getBook(bookId);
            book.addVolume(volumeId);

            updateExistFavoriteVolume(book);

        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * True as soon as one series has a non-empty owned list; LIMIT 1 stops the scan there, and
     * rows with NULL existlist do not count.
     */
    public boolean myCollectionHasBook() {
        String query = "SELECT * FROM " + TABLE_BOOKS + " WHERE " + KEY_EXIST_VOLUME + " != \"\" LIMIT 1";
        Cursor cursor = db.rawQuery(query, null);
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    /**
     * Joins barcodes to books on bookid and returns the matching series (id, names, owned list,
     * type) paired with the barcode's volume number. It returns null when the barcode is unknown
     * or its bookid has no books row. When several rows match, only the first is used.
     */
    public Pair<Book, Integer> searchBarcode(String barcode)
    {
        String selectQuery = "SELECT books." + KEY_THNAME + " AS " + KEY_THNAME + "," +
            "books." + KEY_ENNAME + " AS " + KEY_ENNAME + "," +
            "barcodes." + KEY_VOLUME_ID + " AS " + KEY_VOLUME_ID + "," +
            "barcodes." + KEY_BOOK_ID + " AS " + KEY_BOOK_ID + "," +
            "books." + KEY_EXIST_VOLUME + " AS " + KEY_EXIST_VOLUME + "," +
            "books." + KEY_TYPE + " AS " + KEY_TYPE +
            " FROM " + TABLE_BARCODES + "," + TABLE_BOOKS +
            " WHERE " + KEY_BARCODE + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(barcode)) +
            " AND books." + KEY_ID + " = barcodes." + KEY_BOOK_ID;

        Book book = new Book();
        Pair<Book, Integer> result = null;

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            int thname = cursor.getColumnIndex(KEY_THNAME);
            int enname = cursor.getColumnIndex(KEY_ENNAME);
            int existlist = cursor.getColumnIndex(KEY_EXIST_VOLUME);
            int bookid = cursor.getColumnIndex(KEY_BOOK_ID);
            int volumeid = cursor.getColumnIndex(KEY_VOLUME_ID);
            int type = cursor.getColumnIndex(KEY_TYPE);

            int vid = Integer.parseInt(cursor.getString(volumeid));

            book.setId(Integer.parseInt(cursor.getString(bookid)));
            book.setEnName(cursor.getString(enname));
            book.setThName(cursor.getString(thname));
            book.initExistList(cursor.getString(existlist));
            book.setType(Integer.parseInt(cursor.getString(type)));

            result = new Pair<Book, Integer>(book, vid);
        }

        cursor.close();

        return result;
    }

    /**
     * Marks one volume as owned and takes it off the wish list, writing both columns in a single
     * update. The returned set is the owned set after the change; when no row has bookId, nothing
     * is written and the set of a new Book is returned.
     */
    public Set<Integer> updateExistFavoriteVolume(int bookId, int curVolume)
    {
        String selectQuery = "SELECT " +
            KEY_EXIST_VOLUME + "," +
            KEY_FAV_VOLUME +
            " FROM " + TABLE_BOOKS +
            " WHERE books." + KEY_ID + " = " + bookId;

        Book book = new Book();

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            int existlist = cursor.getColumnIndex(KEY_EXIST_VOLUME);
            int favlist = cursor.getColumnIndex(KEY_FAV_VOLUME);

            book.setId(bookId);
            book.initExistList(cursor.getString(existlist));
            book.initFavList(cursor.getString(favlist));

            book.addVolume(curVolume);
            book.removeFavVolume(curVolume, false);

            ContentValues values = new ContentValues();
            values.put(KEY_EXIST_VOLUME, book.getExistListStr());
            values.put(KEY_FAV_VOLUME, book.getFavListStr());

            // updating row
            db.update(TABLE_BOOKS, values, KEY_ID + " = ?",
                new String[] { String.valueOf(book.getId()) });
        }

        cursor.close();

        return book.getExistSet();
    }

    /**
     * Removes one volume from the owned list and writes only existlist back, leaving favlist as it
     * was; with no matching row it writes nothing.
     */
    public Set<Integer> removeExistVolume(int bookId, int remVolume)
    {
        String selectQuery = "SELECT books." + KEY_EXIST_VOLUME + " AS " + KEY_EXIST_VOLUME +
            " FROM " + TABLE_BOOKS +
            " WHERE books." + KEY_ID + " = " + bookId;

        Book book = new Book();

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            int existlist = cursor.getColumnIndex(KEY_EXIST_VOLUME);

            book.setId(bookId);
            book.initExistList(cursor.getString(existlist));

            book.removeVolume(remVolume);

            ContentValues values = new ContentValues();
            values.put(KEY_EXIST_VOLUME, book.getExistListStr());

            // updating row
            db.update(TABLE_BOOKS, values, KEY_ID + " = ?",
                new String[] { String.valueOf(book.getId()) });
        }

        cursor.close();

        return book.getExistSet();
    }

    /**
     * Writes both lists of the in-memory Book over the stored ones. The return value is the number
     * of rows changed: 1 when a row has that id, since id is the primary key, and 0 otherwise.
     */
    public int updateExistFavoriteVolume(Book book)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_FAV_VOLUME, book.getFavListStr());
        values.put(KEY_EXIST_VOLUME, book.getExistListStr());

        // updating row
        return db.update(TABLE_BOOKS, values, KEY_ID + " = ?",
            new String[] { String.valueOf(book.getId()) });

    }

    /**
     * For the given ids returns a map from book id to its owned volume numbers, e.g. existlist
     * "1,4" gives {1, 4}. Books with a NULL or empty owned list get no entry, so a missing key
     * means nothing is owned.
     */
    public SparseArray<Set<Integer>> getRecentExist(Set<Integer> books)
    {
        SparseArray<Set<Integer>> result = new SparseArray<Set<Integer>>();
        // Set.toString() without its brackets gives a comma separated id list (ex. 1, 2, 3)
        String selectQuery =
                "SELECT " +
                        KEY_ID + "," +
                        KEY_EXIST_VOLUME +
                        " FROM " + TABLE_BOOKS +
                        " WHERE " + KEY_ID + " IN (" + books.toString().substring(1, books.toString().length()-1) + ")";

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            int id = cursor.getColumnIndex(KEY_ID);
            int existlist = cursor.getColumnIndex(KEY_EXIST_VOLUME);

            do {
                String existListStr = cursor.getString(existlist);
                if (existListStr != null && existListStr.length() > 0) {
                    int bookid = cursor.getInt(id);
                    // Each element goes through Integer.parseInt, so the stored list must hold
                    // only numbers joined by bare commas.
                    String[] elements = existListStr.split(",");
                    Set<Integer> exists = new HashSet<Integer>();
                    for (int i = 0; i < elements.length; i++) {
                        exists.add(Integer.parseInt(elements[i]));
                    }
                    result.put(bookid, exists);
                }
            } while(cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    /**
     * Same as getRecentExist but reads favlist; a book whose wish list is NULL or empty has no
     * entry in the returned map.
     */
    public SparseArray<Set<Integer>> getRecentFav(Set<Integer> books)
    {
        SparseArray<Set<Integer>> result = new SparseArray<Set<Integer>>();
        // Set.toString() without its brackets gives a comma separated id list (ex. 1, 2, 3)
        String selectQuery =
                "SELECT " +
                        KEY_ID + "," +
                        KEY_FAV_VOLUME +
                        " FROM " + TABLE_BOOKS +
                        " WHERE " + KEY_ID + " IN (" + books.toString().substring(1, books.toString().length()-1) + ")";

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            int id = cursor.getColumnIndex(KEY_ID);
            int favlist = cursor.getColumnIndex(KEY_FAV_VOLUME);

            do {
                String favListStr = cursor.getString(favlist);
                if (favListStr != null && favListStr.length() > 0) {
                    int bookid = cursor.getInt(id);
                    String[] elements = favListStr.split(",");
                    Set<Integer> favs = new HashSet<Integer>();
                    for (int i = 0; i < elements.length; i++) {
                        favs.add(Integer.parseInt(elements[i]));
                    }
                    result.put(bookid, favs);
                }
            } while(cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    /**
     * queryNumEntries counts every row of the table and its long result is cast to int.
     */
    public int getAllBookNumber(){return (int)DatabaseUtils.queryNumEntries(db, TABLE_BOOKS);}
    public int getAllBarcodeNumber(){return (int)DatabaseUtils.queryNumEntries(db, TABLE_BARCODES);}

    /**
     * Applies a move list. Each titles entry {f, t} points f's barcodes at t, combines the owned
     * lists of f and t into t, then deletes book f. Each barcodes entry {f} deletes the barcode
     * row with that id. The method opens no transaction, so a JSONException part way through
     * leaves the earlier statements applied.
     */
    public String movetitleAndBarcode(JSONObject json_move) {

        String result = "";
        try {

            JSONArray jArray = json_move.getJSONArray("titles");

            for (int i = 0; i < jArray.length(); i++) {

                JSONObject movetitle = (JSONObject) jArray.get(i);

                int from = movetitle.getInt("f");
                int to = movetitle.getInt("t");

                //update barcode to new book id
                db.execSQL("UPDATE barcodes SET " + KEY_BOOK_ID + "=" + to + " WHERE " + KEY_BOOK_ID + "=" + from);

                // load the existlist of book "from", then of book "to", into one book
                Book book = new Book();
                // Book f is read first and book t second, both into the same Book, before the
                // owned list is written to t; a missing row is skipped.
                String query_1 = "SELECT * FROM books WHERE id=" + from;
                Cursor cursor = db.rawQuery(query_1, null);
                if (cursor.moveToFirst()) {
                    book.initExistList(cursor.getString(cursor.getColumnIndex(KEY_EXIST_VOLUME)));
                }
                cursor.close();
                String query_2 = "SELECT * FROM books WHERE id=" + to;
                Cursor cursor_2 = db.rawQuery(query_2, null);
                if(cursor_2.moveToFirst() ) {
                    book.initExistList(cursor_2.getString(cursor_2.getColumnIndex(KEY_EXIST_VOLUME)));
                }
                cursor_2.close();

                //update TO's existlist
                db.execSQL("UPDATE books SET " + KEY_EXIST_VOLUME + "=\"" + book.getExistListStr() + "\" WHERE " + KEY_ID + "=" + to);

                //remove book by "from"
                db.execSQL("DELETE FROM books WHERE id=" + from);

            }

            // Titles are fully applied before this array is read, so a missing "barcodes" key
            // raises JSONException after every title move has been made.
            JSONArray jBarcodeArray = json_move.getJSONArray("barcodes");

            for(int i=0; i<jBarcodeArray.length();i++){

                JSONObject movebarcode = (JSONObject) jBarcodeArray.get(i);
                int from = movebarcode.getInt("f");

                db.execSQL("DELETE FROM " + TABLE_BARCODES + " WHERE " + KEY_ID + "=" + from);

            }

            // The returned value is the lastupdate string from the payload; a missing key also
            // lands in the catch block.
            result = json_move.getString("lastupdate");

        } catch (JSONException e) {
            e.printStackTrace();
            // On any JSONException the stored movelastupdate preference is returned, or a fixed
            // timestamp when it was never saved.
            result = MiimaiNaviActivity.prefs.getString("movelastupdate", "2009-09-09 09:09:09");
        }


        return result;
    }

    /**
     * Returns {mangaTitle, mangaVolume, lnTitle, lnVolume}: the series count and owned-volume
     * count for type 1, then the same two for type 2. Any other type is ignored, as are series
     * with an empty existlist.
     */
    public int[] getDeviceBackupInfo(){
        // NULL existlist fails the != "" test, so only series with a non-empty owned list are
        // counted.
        String selectQuery = "SELECT * FROM " + TABLE_BOOKS + " WHERE " + KEY_EXIST_VOLUME + " != \"\"";

        int mangaTitle = 0;
        int mangaVolume = 0;
        int lnTitle = 0;
        int lnVolume = 0;

        Set<Integer> recorded = new HashSet<Integer>();

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            int id = cursor.getColumnIndex(KEY_ID);
            int type = cursor.getColumnIndex(KEY_TYPE);
            int existlist = cursor.getColumnIndex(KEY_EXIST_VOLUME);

            do {
                int bookid = cursor.getInt(id);
                int book_type = cursor.getInt(type);
                Book book = new Book();
                book.initExistList(cursor.getString(existlist));

                // For example, two type 1 rows whose owned lists hold 2 and 1 volumes give
                // mangaTitle 2 and mangaVolume 3; the recorded set lets each id add to the title
                // count at most once.
                if (!recorded.contains(bookid)) {
                    switch (book_type) {
                        case 1:
                            mangaTitle++;
                            break;
                        case 2:
                            lnTitle++;
                            break;
                        default: break;
                    }
                    recorded.add(bookid);
                }

                // Volumes are added for every row, while the title count above depends on the
                // recorded set; types other than 1 and 2 add to neither.
                switch (book_type) {
                    case 1:
                        mangaVolume += book.getExistListSize();
                        break;
                    case 2:
                        lnVolume += book.getExistListSize();
                        break;
                    default: break;
                }

            } while(cursor.moveToNext());
        }
        cursor.close();

        return new int[]{mangaTitle, mangaVolume, lnTitle, lnVolume};
    }

}
