/*
 * Merges recent-book rows with per-book sets of existing and favorite volume ids from SQLhelper,
 * and caches the existing-volume sets in a static map. setDatabase must run before any query.
 * getRecentBooks must run before addNewBook, removeBook or isCollect, since mapCache is only
 * created there.
 */
package alvato.miimai;

import android.util.SparseArray;

import alvato.miimai.model.RecentBook;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExistedBookCollection {
    private ExistedBookCollection() {}

    private static SparseArray<Set<Integer>> mapCache;
    private static SQLhelper dbinstance;

    public static void setDatabase(SQLhelper instance){
        dbinstance = instance;
    }

    public static void initExistMap(){

    }


    public static List<RecentBook> getRecentBooks(){
        List<RecentBook> recent = dbinstance.getRecentBooks();

        // Uses a set so that a book listed with several volumes is queried only once.
        Set<Integer> keys = new HashSet<>();

        for (RecentBook item: recent){
            keys.add(item.getBookId());
        }

        SparseArray<Set<Integer>> arr = dbinstance.getRecentExist(keys);
        SparseArray<Set<Integer>> arrFav = dbinstance.getRecentFav(keys);

        for (RecentBook item: recent){
            // Example: book 7 has existing volumes {1, 3}. Its volume-3 item is marked as
            // collected and existing, while its volume-2 item is only marked as collected.
            Set<Integer> s = arr.get(item.getBookId(), null);
            if (s != null) {
                item.setCollect(true);
                if (s.contains(item.getVolumeId()))
                    item.setExist(true);
            }

            Set<Integer> sf = arrFav.get(item.getBookId(), null);
            if (sf != null) {
                if (sf.contains(item.getVolumeId())) item.setFavorite(true);
            }
        }


        mapCache = arr;
        return  recent;
    }

    public static void addNewBook(int bookId, int volumeId){
        Set<Integer> updated = dbinstance.updateExistFavoriteVolume(bookId, volumeId);
        // Replaces the cached set with the one the database returns after the update, so the cache
        // stays in step with storage.
        mapCache.put(bookId, updated);
    }

    public static void removeBook(int bookId, int volumeId){
        Set<Integer> updated = dbinstance.removeExistVolume(bookId, volumeId);
        mapCache.put(bookId, updated);
    }

    public static boolean isCollect(int bookId){
        Set<Integer> set = mapCache.get(bookId, null);
        if (set == null)
            return false;

        // An empty set counts as not collected, the same as having no entry.
        return set.size() > 0;
    }
}
