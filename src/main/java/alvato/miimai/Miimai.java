/*
 * Holds process-wide state as static members: service URLs built from the host, page positions,
 * setting key strings, press and genre lookup tables, and three independent search filters for all
 * books, my collection and the wish list. The static initializer fills the lookup tables when the
 * class loads. Filters move to and from stored form as strings and integer codes. The Init methods
 * rebuild a filter from that stored form, and the StringSet and Int methods turn the current
 * filter back into it. The per-group wrappers only choose which fields the shared helpers act on.
 */
package alvato.miimai;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Miimai {

    /**
     * Stored as codes 1 and 2 through castBookTypeToInt, unlike PatternType and StatusType, whose
     * codes start at 0.
     */
    public enum BookType {
        MANGA, LIGHT_NOVEL
    }

    /**
     * The stored codes 0, 1 and 2 follow declaration order, and any other code reads back as ALL.
     */
    public enum PatternType {
        ALL, EXIST, INCOMPLETE
    }

    public enum StatusType {
        ALL, COMPLETE, INCOMPLETE
    }

    // The web service's host; the system property miimai.host points the app at another one.
    public static final String HOST = System.getProperty("miimai.host", "https://app.example");
    /**
     * Both URLs are fixed when the class loads, so setting the host property after that does not
     * change them.
     */
    public static final String SERVICE_URL = HOST + "/miimai/service3.php";
    public static final String COVER_URL = HOST + "/img/c/";
    public static String VersionName = "";

    /**
     * Positions 0 to 5 each pick one page, and PAGE_NUMBER is their count, so adding a page needs
     * a new position and a larger count.
     */
    static final int RECENTS_PAGE = 0;     /* Position of recent books page. */
    static final int COLLECTION_PAGE = 1;  /* Position of smart box page. */
    static final int ALL_PAGE = 2;         /* Position of all collection page. */
    static final int WISHLIST_PAGE = 3;    /* Position of wish list page. */
    static final int SETTING_PAGE = 4;     /* Position of setting page. */
    static final int FEATURE_PAGE = 5;     /* Position of feature page */
    static final int PAGE_NUMBER = 6;      /* Total page. */

    /**
     * Key strings for stored settings; if one of these strings changes, any value already stored
     * under the old key is no longer found.
     */
    public static final String PREF_USERNAME = "username";
    public static final String PREF_USER_ID = "userid";
    public static final String PREF_USER_COOKIE = "usercookie";
    public static final String PREF_USER_IMG_NAME = "userimgname";
    public static final String PREF_BOOK_LAST_UPDATE = "booklastupdate";
    public static final String PREF_CLOUD_LAST_UPDATE = "cloudlastupdate";
    public static final String PREF_LAST_BACKUP_TIME = "lastbackup";
    public static final String PREF_ALL_TYPE_FILTER = "alltypefilter";
    public static final String PREF_ALL_GENRE_FILTER = "allgenrefilter";
    public static final String PREF_ALL_PRESS_FILTER = "allpressfilter";
    public static final String PREF_ALL_STATUS_FILTER = "allstatusfilter";
    public static final String PREF_ALL_PATTERN_FILTER = "allpatternfilter";
    public static final String PREF_MY_TYPE_FILTER = "mytypefilter";
    public static final String PREF_MY_GENRE_FILTER = "mygenrefilter";
    public static final String PREF_MY_PRESS_FILTER = "mypressfilter";
    public static final String PREF_MY_STATUS_FILTER = "mystatusfilter";
    public static final String PREF_MY_PATTERN_FILTER = "mypatternfilter";
    public static final String PREF_WISH_TYPE_FILTER = "wishtypefilter";
    public static final String PREF_WISH_GENRE_FILTER = "wishgenrefilter";
    public static final String PREF_WISH_PRESS_FILTER = "wishpressfilter";
    public static final String PREF_WISH_STATUS_FILTER = "wishstatusfilter";
    public static final String PREF_WISH_PATTERN_FILTER = "wishpatternfilter";
    public static final String PREF_BUY_LAST_UPDATE = "buylastupdate";
    public static final String PREF_MOVE_LAST_UPDATE = "movelastupdate";
    public static final String PREF_FCM_TOKEN = "fdmtoken";
    public static final String PREF_BARCODE_LAST_UPDATE = "barcodelastupdate";
    public static final String PREF_SCAN_CONTINUE = "scanmodecontinue";
    public static final String PREF_CLOUD_MANGA_TITLE = "cloudmangatitle";
    public static final String PREF_CLOUD_LN_TITLE = "cloudlntitle";
    public static final String PREF_CLOUD_MANGA_VOLUME = "cloudmangavolume";
    public static final String PREF_CLOUD_LN_VOLUME = "cloudlnvolume";
    public static final String PREF_DEVICE_ID = "sdeviceid";
    public static final String PREF_DEVICE_NAME = "sdevicename";
    public static final String PREF_SAVE_ALL_FILTER = "saveallfilter";
    public static final String PREF_USER_BARCODE = "userbarcode";
    public static final String PREF_USER_BIO = "userbio";
    public static final String PREF_USER_EMAIL = "useremail";

    public static boolean refreshAllBookList = true;
    public static boolean scanBarcodeContinue = true;

    /**
     * PressFullNameMap and PressMap are looked up by press id. PressList and PressIdList are
     * parallel lists in insertion order, so index i in one matches index i in the other.
     */
    public static SparseArray<String> PressFullNameMap;
    public static SparseArray<String> PressMap;
    public static ArrayList<String> PressList;
    public static ArrayList<Integer> PressIdList;
    public static Map<String, String> GenreMap;

    static {
        initPressMap();
        initGenreMap();
    }

    // search text parameters
    public static String SearchQuery = "";
    // all collection search parameters
    public static Set<BookType> SearchBookType = new HashSet<>();
    /**
     * Each filter group has a type set, a press id set, a genre string set, a status and a
     * pattern. The status and pattern start null until their Init method runs.
     */
    public static Set<Integer> SearchBookPress = new HashSet<>();
    public static Set<String> SearchBookGenre = new HashSet<>();
    public static StatusType SearchBookStatus;  // int 0=All, 1=complete, 2=incomplete
    public static PatternType SearchBookPattern; // int 0=all, 1=box, 2 = incomplete box
    // my collection search parameters

    public static Set<BookType> SearchMyColType = new HashSet<>();
    public static Set<Integer> SearchMyColPress = new HashSet<>();
    public static Set<String> SearchMyColGenre = new HashSet<>();
    public static StatusType SearchMyColStatus;
    public static PatternType SearchMyColPattern;

    // wish list search parameters
    public static Set<BookType> SearchWishType = new HashSet<>();
    public static Set<Integer> SearchWishPress = new HashSet<>();
    public static Set<String> SearchWishGenre = new HashSet<>();
    public static StatusType SearchWishStatus;
    public static PatternType SearchWishPattern;

    // general parameters
    public static int SearchId = -1;

    /**
     * Clears the target set and then parses each stored string, so "51" becomes 51. A non-numeric
     * entry throws NumberFormatException and leaves the set holding only the entries parsed before
     * it. Duplicates collapse because the target is a set.
     */
    public static void InitSearchPress(Set<Integer> pressSearchBook, Set<String> pressFilter) {
        pressSearchBook.clear();
        for (String press : pressFilter) {
            pressSearchBook.add(Integer.parseInt(press));
        }
    }
    public static void InitSearchBookPress(Set<String> pressFilter) { InitSearchPress(SearchBookPress, pressFilter); }
    public static void InitSearchMyColPress(Set<String> pressFilter) { InitSearchPress(SearchMyColPress, pressFilter); }
    public static void InitSearchWishPress(Set<String> pressFilter) { InitSearchPress(SearchWishPress, pressFilter); }
    /**
     * Builds a new set and leaves the filter untouched; it is the inverse of InitSearchPress, so
     * 51 goes back to "51".
     */
    public static Set<String> SearchPressStringSet(Set<Integer> seachPress) {
        Set<String> pressFilterString = new HashSet<>();
        for( Integer pressId: seachPress) {
            pressFilterString.add(String.valueOf(pressId));
        }
        return pressFilterString;
    }
    public static Set<String> SearchBookPressStringSet() { return SearchPressStringSet(SearchBookPress); }
    public static Set<String> SearchMyColPressStringSet() { return SearchPressStringSet(SearchMyColPress); }
    public static Set<String> SearchWishPressStringSet() { return SearchPressStringSet(SearchWishPress); }

    /**
     * Returns 1 for MANGA and 2 for LIGHT_NOVEL. A null type throws NullPointerException at the
     * switch.
     */
    private static int castBookTypeToInt(BookType type) {
        switch (type) {
            case MANGA: return 1;
            case LIGHT_NOVEL: return 2;
            default: return 1;
        }
    }
    /**
     * Any code other than 1 or 2 maps to MANGA. For example, code 7 becomes MANGA and is written
     * back by castBookTypeToInt as 1.
     */
    private static BookType castIntToBookType(int type) {
        switch (type) {
            case 1: return BookType.MANGA;
            case 2: return BookType.LIGHT_NOVEL;
            default: return BookType.MANGA;
        }
    }

    /**
     * Clears the target set and then parses each stored code with Integer.valueOf. A non-numeric
     * entry throws NumberFormatException, and an unknown number becomes MANGA. So {"1", "5"}
     * collapses to the single element MANGA.
     */
    public static void InitSearchType(Set<BookType> searchTypeSet, Set<String> typeFilter) {
        searchTypeSet.clear();
        for(String type: typeFilter) {
            searchTypeSet.add(castIntToBookType(Integer.valueOf(type)));
        }
    }
    public static void InitSearchBookType(Set<String> typeFilter) { InitSearchType(SearchBookType, typeFilter); }
    public static void InitSearchMyColType(Set<String> typeFilter) { InitSearchType(SearchMyColType, typeFilter); }
    public static void InitSearchWishType(Set<String> typeFilter) { InitSearchType(SearchWishType, typeFilter); }

    /**
     * Returns a new set of stored codes, for example {MANGA, LIGHT_NOVEL} becomes {"1", "2"}.
     */
    public static Set<String> SearchTypeStringSet(Set<BookType> searchType) {
        Set<String> str = new HashSet<>();
        for(BookType type: searchType) {
            str.add(String.valueOf(castBookTypeToInt(type)));
        }
        return str;
    }
    public static Set<String> SearchBookTypeStringSet() { return SearchTypeStringSet(SearchBookType); }
    public static Set<String> SearchMyColTypeStringSet() { return SearchTypeStringSet(SearchMyColType); }
    public static Set<String> SearchWishTypeStringSet() { return SearchTypeStringSet(SearchWishType); }

    /**
     * Maps ALL, EXIST and INCOMPLETE to 0, 1 and 2. A null pattern throws NullPointerException at
     * the switch.
     */
    private static int castPatternTypeToInt (PatternType pattern) {
        switch (pattern) {
            case ALL: return 0;
            case EXIST: return 1;
            case INCOMPLETE: return 2;
            default: return 0;
        }
    }
    /**
     * Codes outside 0 to 2 fall back to ALL, so a stored 9 reads as ALL and is written back as 0.
     */
    private static PatternType castIntToPatternType(int pattern) {
        switch (pattern) {
            case 0: return PatternType.ALL;
            case 1: return PatternType.EXIST;
            case 2: return PatternType.INCOMPLETE;
            default: return PatternType.ALL;
        }
    }
    /**
     * The Integer argument is unboxed, so null throws NullPointerException before any field is
     * set.
     */
    public static void InitSearchBookPattern(Integer pattern) { SearchBookPattern = castIntToPatternType(pattern); }
    public static void InitSearchMyColPattern(Integer pattern) { SearchMyColPattern = castIntToPatternType(pattern); }
    public static void InitSearchWishPattern(Integer pattern) { SearchWishPattern = castIntToPatternType(pattern); }
    /**
     * These getters switch on the pattern fields, so each one throws NullPointerException until
     * the matching Init method has set its field.
     */
    public static int SearchBookPatternInt() { return castPatternTypeToInt(SearchBookPattern); }
    public static int SearchMyColPatternInt() { return castPatternTypeToInt(SearchMyColPattern); }
    public static int SearchWishPatternInt() { return castPatternTypeToInt(SearchWishPattern); }

    /**
     * Maps ALL, COMPLETE and INCOMPLETE to 0, 1 and 2. The status getters below throw
     * NullPointerException while their field is still null.
     */
    private static int castStatusTypeToInt (StatusType status) {
        switch (status) {
            case ALL: return 0;
            case COMPLETE: return 1;
            case INCOMPLETE: return 2;
            default: return 0;
        }
    }
    /**
     * Codes outside 0 to 2 fall back to ALL, just as castIntToPatternType does for patterns.
     */
    private static StatusType castIntToStatusType (int status) {
        switch (status) {
            case 0: return StatusType.ALL;
            case 1: return StatusType.COMPLETE;
            case 2: return StatusType.INCOMPLETE;
            default: return StatusType.ALL;
        }
    }
    /**
     * As with the pattern Init methods, a null Integer throws NullPointerException when it is
     * unboxed.
     */
    public static void InitSearchBookStatus(Integer status) { SearchBookStatus = castIntToStatusType(status); }
    public static void InitSearchMyColStatus(Integer status) { SearchMyColStatus = castIntToStatusType(status); }
    public static void InitSearchWishStatus(Integer status) { SearchWishStatus = castIntToStatusType(status); }
    public static int SearchBookStatusInt() { return castStatusTypeToInt(SearchBookStatus); }
    public static int SearchMyColStatusInt() { return castStatusTypeToInt(SearchMyColStatus); }
    public static int SearchWishStatusInt() { return castStatusTypeToInt(SearchWishStatus); }

    /**
     * Writes one press into all four tables. Reusing an id replaces both map entries but appends a
     * second entry to each list, so the lists would then list that press twice.
     */
    private static void addNewPress(int id, String pressName, String pressFullName) {
        PressFullNameMap.put(id, pressFullName);
        PressMap.put(id, pressName);
        PressList.add(pressName);
        PressIdList.add(id);
    }

    /**
     * Creates fresh tables and then adds every press. List order is the order of these calls, not
     * id order; for example, index 0 holds id 51 and index 1 holds id 86. Short and full names
     * differ only where the two arguments differ.
     */
    private static void initPressMap() {
        PressFullNameMap = new SparseArray<String>();
        PressMap = new SparseArray<String>();
        PressList = new ArrayList<String>();
        PressIdList = new ArrayList<Integer>();
        addNewPress(51, "Animag", "Animag");
        addNewPress(86, "Animate", "Animate");
        addNewPress(66, "A-Plus", "A-Plus");
        addNewPress(92, "BeLOVED+", "BeLOVED+");
        addNewPress(81, "Beyond", "Beyond Manga");
        addNewPress(91, "BiTOMO", "BiTOMO");
        addNewPress(52, "BLY", "BLY");
        addNewPress(53, "Bongkoch", "Bongkoch");
        addNewPress(54, "Boomtown", "Boomtown");
        addNewPress(62, "Burapat", "Burapat");
        addNewPress(77, "CX", "CX");
        addNewPress(85, "Dango", "Dango Manga");
        addNewPress(55, "DEXpress", "DEXpress");
        addNewPress(73, "ELN", "Enter Light Novel");
        addNewPress(74, "Enter", "Enter Books");
        addNewPress(68, "FP", "First Page Pro");
        addNewPress(89, "FL", "First Love");
        addNewPress(76, "Gift", "Gift Book");
        addNewPress(67, "G-Plus", "G-Plus");
        addNewPress(75, "Hachi", "Hachi Comics");
        addNewPress(69, "Jbook", "Bliss");
        addNewPress(70, "JLN", "Jamsai Light Novel");
        addNewPress(72, "King", "King Comics");
        addNewPress(87, "Levon", "Levon");
        addNewPress(88, "Lily House", "Lily House");
        addNewPress(56, "LuckPim", "Luckpim");
        addNewPress(80, "MH", "Manga House");
        addNewPress(57, "NED", "NED");
        addNewPress(64, "Negibose", "Negibose");
        addNewPress(65, "Nida", "Nida");
        addNewPress(79, "Palo", "Palo Novel");
        addNewPress(83, "Pento", "Pento");
        addNewPress(84, "Phoenix", "Phoenix Next");
        addNewPress(71, "Punica", "Punica");
        addNewPress(78, "Seed", "Seed Comic");
        addNewPress(58, "SIC", "Siam Inter Comics");
        addNewPress(82, "Talent1", "Talent1");
        addNewPress(90, "Tama", "Tama Studio");
        addNewPress(59, "TKO", "TKO");
        addNewPress(63, "TMCX", "ToMorrow ComiX");
        addNewPress(60, "Vibulkij", "Vibulkij");
        addNewPress(61, "Zenshu", "Zenshu");
    }

    /**
     * Maps each single-letter genre code to its display label. Only these nine letters have an
     * entry, so looking up any other letter returns null.
     */
    private static void initGenreMap() {
        GenreMap = new HashMap<>();
        GenreMap.put("D", "ดราม่า");
        GenreMap.put("R", "โรแมนติก");
        GenreMap.put("C", "ตลก");
        GenreMap.put("B", "ผจญภัย");
        GenreMap.put("I", "วิทยาศาสตร์");
        GenreMap.put("A", "แอคชั่น");
        GenreMap.put("S", "กีฬา");
        GenreMap.put("F", "อาหาร");
        GenreMap.put("M", "ลึกลับ");
    }
}
