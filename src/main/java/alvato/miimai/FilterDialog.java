/*
 * Builds the filter dialog shown over the book lists, and keeps the saved filters in
 * SharedPreferences. The constructor copies the current tab's filter (all books, collection or
 * wish list) from Miimai's static fields into the tmp* fields. The init*Grid methods then draw
 * check boxes and radio buttons from those copies and edit the copies as the user clicks. Only
 * Apply writes the copies back into Miimai, refreshes the activity's list and saves that tab's
 * filter; Cancel drops them. The static methods load all three tabs' filters, remove the stored
 * keys, or save one tab, all using the same preference keys.
 */
package alvato.miimai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.RadioButton;

import androidx.core.content.res.ResourcesCompat;

import alvato.miimai.Miimai.BookType;
import alvato.miimai.Miimai.PatternType;
import alvato.miimai.Miimai.StatusType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Being an AlertDialog.Builder, nothing appears until create() or show() is called on it; every
 * control and both buttons are wired in the constructor.
 */
public class FilterDialog extends AlertDialog.Builder {

    /**
     * The constructor's context after its cast; used to create the dynamic check boxes and to
     * refresh lists and title after Apply.
     */
    private MiimaiNaviActivity mActivity;

    /**
     * Working copies of the filter under edit. An empty set stands for the All choice, and
     * choosing every item is turned back into an empty set rather than kept as a full one.
     */
    private Set<Integer> tmpSearchBookPress = new HashSet<>();
    private Set<BookType> tmpSearchBookType = new HashSet<>();
    private PatternType tmpSearchBookPattern;
    private StatusType tmpSearchBookStatus;
    private Set<String> tmpSearchBookGenre = new HashSet<>();

    private CheckBox allTypeCheck;
    private CheckBox mangaTypeCheck;
    private CheckBox lightNovelTypeCheck;
    /**
     * Kept so that choosing All, or choosing every entry, can uncheck each dynamically created
     * box.
     */
    private List<CheckBox> pressCheckList = new ArrayList<CheckBox>();
    private List<CheckBox> genreCheckList = new ArrayList<CheckBox>();
    /**
     * A field because the per-press listeners created inside the loop turn it on and off.
     */
    private CheckBox allPressCheck;

    /**
     * The context must be a MiimaiNaviActivity or the cast throws ClassCastException. The tmp
     * copies are filled before the init*Grid calls because those calls set the starting check
     * states from them.
     */
    public FilterDialog(Context context) {
        super(context);

        setTitle("Filter");

        final LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.filter_dialog, null);
        setView(view);

        // データコピー
        mActivity = (MiimaiNaviActivity) context;

        // The tab selected now decides which stored filter is copied. Sets are copied with addAll,
        // so edits in the dialog change nothing in Miimai before Apply.
        if (MiimaiNaviActivity.isSelectAllTab()) {
            tmpSearchBookPress.addAll(Miimai.SearchBookPress);
            tmpSearchBookType.addAll(Miimai.SearchBookType);
            tmpSearchBookStatus = Miimai.SearchBookStatus;
            tmpSearchBookPattern = Miimai.SearchBookPattern;
            tmpSearchBookGenre.addAll(Miimai.SearchBookGenre);

            // The all-books tab has no pattern choice: its controls are hidden, initPatternGrid is
            // not called, and Apply stores PatternType.ALL for it.
            view.findViewById(R.id.patternText).setVisibility(View.GONE);
            view.findViewById(R.id.patternChoice).setVisibility(View.GONE);
        } else if (MiimaiNaviActivity.isSelectCollectionTab()) {
            tmpSearchBookPress.addAll(Miimai.SearchMyColPress);
            tmpSearchBookType.addAll(Miimai.SearchMyColType);
            tmpSearchBookStatus = Miimai.SearchMyColStatus;
            tmpSearchBookPattern = Miimai.SearchMyColPattern;
            tmpSearchBookGenre.addAll(Miimai.SearchMyColGenre);
            initPatternGrid(view);
        } else {
            // Wish-list tab, copied the same way from the SearchWish* fields.
            tmpSearchBookPress.addAll(Miimai.SearchWishPress);
            tmpSearchBookType.addAll(Miimai.SearchWishType);
            tmpSearchBookStatus = Miimai.SearchWishStatus;
            tmpSearchBookPattern = Miimai.SearchWishPattern;
            tmpSearchBookGenre.addAll(Miimai.SearchWishGenre);
            view.findViewById(R.id.patternText).setVisibility(View.GONE);
            view.findViewById(R.id.patternChoice).setVisibility(View.GONE);
            initPatternGrid(view);
        }

        initStatusGrid(view);
        initPressGrid(view);
        initTypeGrid(view);
        initGenreGrid(view);


        // The tab is checked again at click time, and the working values are copied into that
        // tab's globals. Sets are cleared and refilled in place, so any holder of a Miimai set
        // object sees the new contents.
        setPositiveButton("Apply", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (MiimaiNaviActivity.isSelectAllTab()) {
                    Miimai.SearchBookPress.clear();
                    Miimai.SearchBookPress.addAll(tmpSearchBookPress);
                    Miimai.SearchBookType.clear();
                    Miimai.SearchBookType.addAll(tmpSearchBookType);
                    Miimai.SearchBookGenre.clear();
                    Miimai.SearchBookGenre.addAll(tmpSearchBookGenre);
                    Miimai.SearchBookStatus = tmpSearchBookStatus;
                    // Whatever the working pattern holds, the all tab always stores
                    // PatternType.ALL.
                    Miimai.SearchBookPattern = PatternType.ALL;

                    // Refresh runs after the globals change so the list uses the new filter; the
                    // save reads the same globals, so it must come after the copy.
                    mActivity.refreshAllBookList();
                    mActivity.refreshTitle(Miimai.ALL_PAGE);
                    saveAllFilterToPreference();

                } else if (MiimaiNaviActivity.isSelectCollectionTab()) {
                    Miimai.SearchMyColPress.clear();
                    Miimai.SearchMyColPress.addAll(tmpSearchBookPress);
                    Miimai.SearchMyColType.clear();
                    Miimai.SearchMyColType.addAll(tmpSearchBookType);
                    Miimai.SearchMyColGenre.clear();
                    Miimai.SearchMyColGenre.addAll(tmpSearchBookGenre);
                    Miimai.SearchMyColStatus = tmpSearchBookStatus;
                    Miimai.SearchMyColPattern = tmpSearchBookPattern;

                    mActivity.refreshMyColBookList();
                    mActivity.refreshTitle(Miimai.COLLECTION_PAGE);
                    saveMyColFilterToPreference();

                } else {
                    Miimai.SearchWishPress.clear();
                    Miimai.SearchWishPress.addAll(tmpSearchBookPress);
                    Miimai.SearchWishType.clear();
                    Miimai.SearchWishType.addAll(tmpSearchBookType);
                    Miimai.SearchWishGenre.clear();
                    Miimai.SearchWishGenre.addAll(tmpSearchBookGenre);
                    Miimai.SearchWishStatus = tmpSearchBookStatus;
                    Miimai.SearchWishPattern = tmpSearchBookPattern;

                    // The wish list is refreshed without a title update.
                    mActivity.refreshWishBookList();
                    saveWishFilterToPreference();

                }
            }
        });
        // Leaves Miimai untouched; the working copies are simply discarded.
        setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
    }

    /**
     * Adds one check box per press to the grid and keeps allPressCheck in step with
     * tmpSearchBookPress. Starting states are set before any listener is attached, so drawing the
     * saved filter does not alter the set.
     */
    private void initPressGrid(View view) {
        GridLayout grid_main = (GridLayout) view.findViewById(R.id.filterPressGrid);
        allPressCheck = (CheckBox) view.findViewById(R.id.checkPressAll);

        if(tmpSearchBookPress.size() == 0) {
            allPressCheck.setChecked(true);
        }

        // 出版社リスト作成
        for(int i = 0; i < Miimai.PressIdList.size() ; i++) {
            int key = Miimai.PressIdList.get(i);
            String pressName = Miimai.PressList.get(i);
            CheckBox pressCheck = new CheckBox(mActivity);
            pressCheck.setText(pressName);
            pressCheck.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            Resources res = getContext().getResources();
            pressCheck.setTextColor(ResourcesCompat.getColor(res, R.color.miimai_primary_text, null));

            if(tmpSearchBookPress.contains(key)) {
                pressCheck.setChecked(true);
            }

            // Calling setChecked from code inside these listeners fires the listeners again, so
            // one click can run several listeners in turn.
            pressCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        tmpSearchBookPress.add(key);

                        // 全部選択になったら全解除
                        if (tmpSearchBookPress.size() == Miimai.PressIdList.size()) {
                            for (int j = 0; j < pressCheckList.size(); j++) {
                                pressCheckList.get(j).setChecked(false);
                                allPressCheck.setChecked(true);
                                tmpSearchBookPress.clear();
                            }
                        } else {
                            allPressCheck.setChecked(false);
                        }

                    } else {
                        tmpSearchBookPress.remove(key);

                        // 1つも選択されていない場合 再度AllPressチェックを押させる
                        if(tmpSearchBookPress.size() == 0) {
                            allPressCheck.setChecked(true);
                        }
                    }
                }
            });

            pressCheckList.add(pressCheck);
            grid_main.addView(pressCheck);
        }

        // 全Press選択リスナ
        allPressCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Allを選択した場合は他のPress選択を全て解除
            if (isChecked) {
                // The set is cleared first, so the per-press listeners fired by the loop only
                // remove keys that are already gone.
                tmpSearchBookPress.clear();
                for (int j = 0; j < pressCheckList.size(); j++) {
                    pressCheckList.get(j).setChecked(false);
                }
            } else {
                // All cannot be switched off on its own: with no press chosen it checks itself
                // again. It goes off only when a specific press is checked.
                if (tmpSearchBookPress.size() == 0) {
                    allPressCheck.setChecked(true);
                }
            }
        });
    }

    /**
     * Same rules as the press grid, for the two fixed types. Choosing both collapses to All with
     * an empty set, and the last chosen type cannot be unchecked.
     */
    private void initTypeGrid(View view) {
        allTypeCheck = (CheckBox) view.findViewById(R.id.checkTypeAll);
        // All starts checked and is switched off below if the saved set names a type.
        allTypeCheck.setChecked(true);
        allTypeCheck.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        if(tmpSearchBookType.size() == 0) {
            allTypeCheck.setChecked(true);
        }

        mangaTypeCheck = (CheckBox) view.findViewById(R.id.checkTypeManga);
        mangaTypeCheck.setChecked(false);
        if(tmpSearchBookType.contains(BookType.MANGA)) {
            mangaTypeCheck.setChecked(true);
            allTypeCheck.setChecked(false);
        }

        lightNovelTypeCheck = (CheckBox) view.findViewById(R.id.checkTypeLightNovel);
        lightNovelTypeCheck.setChecked(false);
        if(tmpSearchBookType.contains(BookType.LIGHT_NOVEL)) {
            lightNovelTypeCheck.setChecked(true);
            allTypeCheck.setChecked(false);
        }

        // Checking All empties the set and unchecks both types; unchecking All while no type is
        // chosen checks it again.
        allTypeCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                tmpSearchBookType.clear();
                mangaTypeCheck.setChecked(false);
                lightNovelTypeCheck.setChecked(false);
            } else {
                if (!mangaTypeCheck.isChecked() && !lightNovelTypeCheck.isChecked()) {
                    allTypeCheck.setChecked(true);
                }
            }
        });

        mangaTypeCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                tmpSearchBookType.add(BookType.MANGA);
                allTypeCheck.setChecked(false);

                // 全部選択になったら全解除
                if(tmpSearchBookType.size() == 2) {
                    mangaTypeCheck.setChecked(false);
                    lightNovelTypeCheck.setChecked(false);
                    allTypeCheck.setChecked(true);
                    tmpSearchBookType.clear();
                }
            } else {
                // 1つも選択されていない場合 再度MangaTypeチェックを押させる
                if(tmpSearchBookType.size() == 1) {
                    mangaTypeCheck.setChecked(true);
                } else{
                    tmpSearchBookType.remove(BookType.MANGA);
                }
            }
        });

        lightNovelTypeCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                tmpSearchBookType.add(BookType.LIGHT_NOVEL);
                allTypeCheck.setChecked(false);

                // 全部選択になったら全解除
                if(tmpSearchBookType.size() == 2) {
                    mangaTypeCheck.setChecked(false);
                    lightNovelTypeCheck.setChecked(false);
                    allTypeCheck.setChecked(true);
                    tmpSearchBookType.clear();
                }
            } else {
                // 1つも選択されていない場合 再度LightNovelTypeチェックを押させる
                if (tmpSearchBookType.size() == 1) {
                    lightNovelTypeCheck.setChecked(true);
                } else{
                    tmpSearchBookType.remove(BookType.LIGHT_NOVEL);
                }
            }
        });

    }

    /**
     * Only EXIST and INCOMPLETE have buttons, so any other working pattern starts with neither
     * checked. Listeners act only when a button becomes checked; an uncheck event leaves the value
     * as it is.
     */
    private void initPatternGrid(View view) {
        RadioButton radioExist = (RadioButton) view.findViewById(R.id.checkPatternExist);
        radioExist.setChecked(tmpSearchBookPattern == PatternType.EXIST ? true : false);

        RadioButton radioIncomplete = (RadioButton) view.findViewById(R.id.checkPatternIncomplete);
        radioIncomplete.setChecked(tmpSearchBookPattern == PatternType.INCOMPLETE ? true : false);

        radioExist.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if(isChecked) {
                tmpSearchBookPattern = PatternType.EXIST;
            }
        });
        radioIncomplete.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if(isChecked) {
                tmpSearchBookPattern = PatternType.INCOMPLETE;
            }
        });
    }

    /**
     * Same scheme for the three StatusType values: the button matching the working status starts
     * checked, and checking a button stores its value.
     */
    private void initStatusGrid(View view) {
        RadioButton radioAll = (RadioButton) view.findViewById(R.id.checkStatusAll);
        radioAll.setChecked(tmpSearchBookStatus == StatusType.ALL ? true : false);

        RadioButton radioComplete = (RadioButton) view.findViewById(R.id.checkStatusComplete);
        radioComplete.setChecked(tmpSearchBookStatus == StatusType.COMPLETE ? true : false);

        RadioButton radioIncomplete = (RadioButton) view.findViewById(R.id.checkStatusIncomplete);
        radioIncomplete.setChecked(tmpSearchBookStatus == StatusType.INCOMPLETE ? true : false);

        radioAll.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if(isChecked) {
                tmpSearchBookStatus = StatusType.ALL;
            }
        });
        radioComplete.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if(isChecked) {
                tmpSearchBookStatus = StatusType.COMPLETE;
            }
        });
        radioIncomplete.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if(isChecked) {
                tmpSearchBookStatus = StatusType.INCOMPLETE;
            }
        });
    }

    /**
     * Same scheme as the press grid, but the boxes come from GenreMap: each key goes into the set
     * and its value is the label shown. allGenreCheck is a local that the listeners capture.
     */
    private void initGenreGrid(View view) {
        GridLayout grid_main = (GridLayout) view.findViewById(R.id.filterGenreGrid);
        CheckBox allGenreCheck = (CheckBox) view.findViewById(R.id.checkGenreAll);

        if(tmpSearchBookGenre.size() == 0) {
            allGenreCheck.setChecked(true);
        }

        // ジャンルリスト作成
        // NOTE 不要なBox追加数を減らすために固定値とするべきか
        for(String key : Miimai.GenreMap.keySet()) {
            String genreName = Miimai.GenreMap.get(key);
            CheckBox genreCheck = new CheckBox(mActivity);
            genreCheck.setText(genreName);
            genreCheck.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            Resources res = getContext().getResources();
            genreCheck.setTextColor(ResourcesCompat.getColor(res, R.color.miimai_primary_text, null));

            if(tmpSearchBookGenre.contains(key)) {
                genreCheck.setChecked(true);
            }

            genreCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    tmpSearchBookGenre.add(key);

                    // 全部選択になったら全解除
                    if (tmpSearchBookGenre.size() == Miimai.GenreMap.size()) {
                        for (int i = 0; i < genreCheckList.size(); i++) {
                            genreCheckList.get(i).setChecked(false);
                            allGenreCheck.setChecked(true);
                            tmpSearchBookGenre.clear();
                        }
                    } else {
                        allGenreCheck.setChecked(false);
                    }

                } else {
                    tmpSearchBookGenre.remove(key);

                    // 1つも選択されていない場合 再度AllGenreチェックを押させる
                    if (tmpSearchBookGenre.size() == 0) {
                        allGenreCheck.setChecked(true);
                    }
                }
            });

            genreCheckList.add(genreCheck);
            grid_main.addView(genreCheck);
        }

        // 全Genre選択リスナ
        allGenreCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Allを選択した場合は他のGenre選択を全て解除
            if (isChecked) {
                // Cleared first so the per-genre listeners fired by the loop only remove keys that
                // are already absent.
                tmpSearchBookGenre.clear();
                for (int i = 0; i < genreCheckList.size(); i++) {
                    genreCheckList.get(i).setChecked(false);
                }
            } else {
                if (tmpSearchBookGenre.size() == 0) {
                    allGenreCheck.setChecked(true);
                }
            }
        });
    }

    /**
     * Loads all three tabs' filters only when the saveallfilter flag is true; otherwise Miimai
     * keeps its current values. Missing keys fall back to empty sets and 0, and these are handed
     * to the Init* helpers.
     */
    public static void initFilterPreference() {
        if(MiimaiNaviActivity.prefs.getBoolean("saveallfilter", false)) {
            Miimai.InitSearchBookPress(MiimaiNaviActivity.prefs.getStringSet("allpressfilter", new HashSet<>()));
            Miimai.InitSearchBookType(MiimaiNaviActivity.prefs.getStringSet("alltypefilter", new HashSet<>()));
            Miimai.InitSearchBookPattern(MiimaiNaviActivity.prefs.getInt("allpatternfilter", 0));
            Miimai.InitSearchBookStatus(MiimaiNaviActivity.prefs.getInt("allstatusfilter", 0));
            // SharedPreferences の Set は変更不可のためコピーする
            Miimai.SearchBookGenre = new HashSet<>(MiimaiNaviActivity.prefs.getStringSet("allgenrefilter", new HashSet<>()));

            Miimai.InitSearchMyColPress(MiimaiNaviActivity.prefs.getStringSet("mypressfilter", new HashSet<>()));
            Miimai.InitSearchMyColType(MiimaiNaviActivity.prefs.getStringSet("mytypefilter", new HashSet<>()));
            Miimai.InitSearchMyColPattern(MiimaiNaviActivity.prefs.getInt("mypatternfilter", 0));
            Miimai.InitSearchMyColStatus(MiimaiNaviActivity.prefs.getInt("mystatusfilter", 0));
            Miimai.SearchMyColGenre = new HashSet<>(MiimaiNaviActivity.prefs.getStringSet("mygenrefilter", new HashSet<>()));

            Miimai.InitSearchWishPress(MiimaiNaviActivity.prefs.getStringSet("wishpressfilter", new HashSet<>()));
            Miimai.InitSearchWishType(MiimaiNaviActivity.prefs.getStringSet("wishtypefilter", new HashSet<>()));
            Miimai.InitSearchWishPattern(MiimaiNaviActivity.prefs.getInt("wishpatternfilter", 0));
            Miimai.InitSearchWishStatus(MiimaiNaviActivity.prefs.getInt("wishstatusfilter", 0));
            Miimai.SearchWishGenre = new HashSet<>(MiimaiNaviActivity.prefs.getStringSet("wishgenrefilter", new HashSet<>()));
        }
    }

    /**
     * Removes the fifteen stored filter keys, five per tab; saveallfilter itself is kept. apply()
     * writes in the background, while commit() writes before returning.
     */
    public static void clearFilterPreference() {
        MiimaiNaviActivity.prefs.edit().remove("allpressfilter").apply();
        MiimaiNaviActivity.prefs.edit().remove("alltypefilter").apply();
        MiimaiNaviActivity.prefs.edit().remove("allstatusfilter").apply();
        MiimaiNaviActivity.prefs.edit().remove("allpatternfilter").apply();
        MiimaiNaviActivity.prefs.edit().remove("allgenrefilter").apply();
        MiimaiNaviActivity.prefs.edit().remove("mypressfilter").apply();
        MiimaiNaviActivity.prefs.edit().remove("mytypefilter").apply();
        MiimaiNaviActivity.prefs.edit().remove("mystatusfilter").commit();
        MiimaiNaviActivity.prefs.edit().remove("mypatternfilter").commit();
        MiimaiNaviActivity.prefs.edit().remove("mygenrefilter").commit();
        MiimaiNaviActivity.prefs.edit().remove("wishpressfilter").commit();
        MiimaiNaviActivity.prefs.edit().remove("wishtypefilter").commit();
        MiimaiNaviActivity.prefs.edit().remove("wishstatusfilter").commit();
        MiimaiNaviActivity.prefs.edit().remove("wishpatternfilter").commit();
        MiimaiNaviActivity.prefs.edit().remove("wishgenrefilter").commit();
    }

    /**
     * Saves from Miimai's globals, so it must run after Apply has copied the working values in.
     * Press and type go through String-set helpers and status and pattern through int helpers, and
     * the keys must match those read by initFilterPreference.
     */
    public static void saveAllFilterToPreference() {
        MiimaiNaviActivity.prefs.edit().putStringSet("allpressfilter", Miimai.SearchBookPressStringSet()).commit();
        MiimaiNaviActivity.prefs.edit().putStringSet("alltypefilter", Miimai.SearchBookTypeStringSet()).commit();
        MiimaiNaviActivity.prefs.edit().putInt("allstatusfilter", Miimai.SearchBookStatusInt()).commit();
        MiimaiNaviActivity.prefs.edit().putInt("allpatternfilter", Miimai.SearchBookPatternInt()).commit();
        MiimaiNaviActivity.prefs.edit().putStringSet("allgenrefilter", Miimai.SearchBookGenre).commit();
    }

    /**
     * Collection-tab counterpart, written under the my* keys.
     */
    public static void saveMyColFilterToPreference() {
        MiimaiNaviActivity.prefs.edit().putStringSet("mypressfilter", Miimai.SearchMyColPressStringSet()).commit();
        MiimaiNaviActivity.prefs.edit().putStringSet("mytypefilter", Miimai.SearchMyColTypeStringSet()).commit();
        MiimaiNaviActivity.prefs.edit().putInt("mystatusfilter", Miimai.SearchMyColStatusInt()).commit();
        MiimaiNaviActivity.prefs.edit().putInt("mypatternfilter", Miimai.SearchMyColPatternInt()).commit();
        MiimaiNaviActivity.prefs.edit().putStringSet("mygenrefilter", Miimai.SearchMyColGenre).commit();
    }

    /**
     * Wish-list counterpart, written under the wish* keys.
     */
    public static void saveWishFilterToPreference() {
        MiimaiNaviActivity.prefs.edit().putStringSet("wishpressfilter", Miimai.SearchWishPressStringSet()).commit();
        MiimaiNaviActivity.prefs.edit().putStringSet("wishtypefilter", Miimai.SearchWishTypeStringSet()).commit();
        MiimaiNaviActivity.prefs.edit().putInt("wishstatusfilter", Miimai.SearchWishStatusInt()).commit();
        MiimaiNaviActivity.prefs.edit().putInt("wishpatternfilter", Miimai.SearchWishPatternInt()).commit();
        MiimaiNaviActivity.prefs.edit().putStringSet("wishgenrefilter", Miimai.SearchWishGenre).commit();
    }

}
