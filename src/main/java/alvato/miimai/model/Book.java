/*
 * Keeps a series' volume count and two sorted sets of volume numbers, owned volumes and favorite
 * volumes, and converts them to and from comma-separated text. The init methods load the sets from
 * strings, the add and remove methods edit them, and the string getters write them back out.
 * Adding a volume to one set takes it out of the other, and favorite entry 0 is the value
 * showSeriesFavorite reports.
 */
package alvato.miimai.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class Book {
    /**
     * Sorted, so every string built from these sets comes out in ascending order; only the
     * no-argument constructor creates them.
     */
    private SortedSet<Integer> existSet;
    private SortedSet<Integer> favSet;

    private String author;
    private String enName;
    private String genre;
    private String thName;
    private boolean complete;
    private int id;
    private int press;
    private int type;
    private int volume;

    public Book() {
        existSet = new TreeSet<Integer>();
        favSet = new TreeSet<Integer>();
    }

    /**
     * Does not create existSet or favSet; volumeIsExist and volumeIsFavorite check for that and
     * return false.
     */
    public Book(int id, int press) {
        this.id = id;
        this.press = press;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public String getEnName() {
        return enName;
    }

    public void setThName(String thName) {
        this.thName = thName;
    }

    public String getThName() {
        return thName;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthor() {
        return author;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getVolume() {
        return volume;
    }

    public void setPress(int press) {
        this.press = press;
    }

    public int getPress() {
        return press;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getGenre() {
        return genre;
    }

    /**
     * Any nonzero value counts as complete, and getComplete maps it back to 1 or 0, so storing 5
     * reads back as 1.
     */
    public void setComplete(int anInt) {
        this.complete = anInt == 0 ? false : true;
    }

    public int getComplete() {
        return complete == true ? 1 : 0;
    }

    /**
     * Returns a new HashSet, so changes to it leave the book untouched, and its iteration order is
     * not sorted.
     */
    public Set<Integer> getExistSet() {
        Set<Integer> list = new HashSet<Integer>();
        for (Integer i : existSet) {
            list.add(i);
        }
        return list;
    }

    public Set<Integer> getFavSet() {
        Set<Integer> list = new HashSet<Integer>();
        for (Integer i : favSet) {
            list.add(i);
        }
        return list;
    }

    /**
     * Joins the volumes in ascending order, so {1,2,5} gives "1,2,5"; an empty set gives ""
     * because there is no trailing comma to trim.
     */
    public String getExistListStr() {
        String list = "";
        for (Integer i : existSet) {
            if (String.valueOf(i) != null) {
                list = list + i + ",";
            }
        }
        int temp = list.length();
        if (temp > 1) {
            list = list.substring(0, temp - 1);
        }
        return list;
    }

    public String getFavListStr() {
        String list = "";
        for (Integer i : favSet) {
            if (String.valueOf(i) != null) {
                list = list + i + ",";
            }
        }
        int temp = list.length();
        if (temp > 1) {
            list = list.substring(0, temp - 1);
        }
        return list;
    }

    /**
     * Lists favorites without entry 0 and merges consecutive runs: a lone number stands alone, a
     * run of two is written as both numbers, and three or more become first-last. For
     * {0,1,2,3,5,7,8} the loop emits "1-3, " when 5 breaks the run and "5, " when 7 does, then the
     * tail step adds "7, 8, ", giving "1-3, 5, 7, 8".
     */
    public String getFavListPrettyText() {
        List<Integer> favList = new ArrayList<Integer>();
        for (Integer i : favSet) {
            if (String.valueOf(i) != null && i != 0) {
                favList.add(i);
            }
        }

        if (favList.size() == 0) {
            return "";
        }

        String list = "";
        Integer start = 0;

        // A break is a jump of more than one; the run from start to i-1 is written out and start
        // moves to i.
        for (int i = 0; i < favList.size(); i++) {
            if (i > 0 && favList.get(i) > favList.get(i - 1) + 1) {
                if (start == i - 1) {
                    list = list + favList.get(start) + ", ";
                } else if (favList.get(start) + 1 == favList.get(i - 1)) {
                    list = list + favList.get(start) + ", " + favList.get(i - 1) + ", ";
                } else {
                    list = list + favList.get(start) + "-" + favList.get(i - 1) + ", ";
                }
                start = i;
            }
        }
        // The last run never meets a break inside the loop, so it is written here using the same
        // three cases.
        if (start == favList.size() - 1) {
            list = list + favList.get(start) + ", ";
        } else if (favList.get(start) + 1 == favList.get(favList.size() - 1)) {
            list = list + favList.get(start) + ", " + favList.get(favList.size() - 1) + ", ";
        } else {
            list = list + favList.get(start) + "-" + favList.get(favList.size() - 1) + ", ";
        }

        // remove last comma
        int temp = list.length();
        // Drops the final ", "; favList held at least one value, so there is always one to drop.
        if (temp > 2) {
            list = list.substring(0, temp - 2);
        }
        return list;
    }

    public int getExistListSize() {
        return existSet.size();
    }

    public int getFavListSize() {
        return favSet.size();
    }

    public boolean hasThisSeries() {
        return getExistListStr().length() > 0;
    }

    /**
     * Integer.parseInt throws NumberFormatException on any piece that is not a plain integer, such
     * as " 2" in "1, 2" or the empty piece in "1,,2". A trailing comma is harmless because split
     * drops trailing empty pieces, and parsed values are added to whatever the set already holds.
     */
    public void initExistList(String aString) {
        if (aString == null || aString.length() == 0) return;

        String[] s = aString.split(",");
        for (String x : s)
            existSet.add(Integer.parseInt(x));
    }

    public void initFavList(String aString) {
        if (aString == null || aString.length() == 0) return;

        String[] s = aString.split(",");
        for (String x : s)
            favSet.add(Integer.parseInt(x));
    }

    public boolean volumeIsExist(int volumeNo) {
        if (existSet == null) {
            return false;
        } else {
            return existSet.contains(volumeNo);
        }
    }

    public boolean volumeIsFavorite(int volumeNo) {
        if (favSet == null) {
            return false;
        } else {
            return favSet.contains(volumeNo);
        }
    }

    /**
     * Compares the number of owned entries with the volume count, so an entry outside 1..volume
     * also counts toward it.
     */
    public boolean hasAllVolume() {
        return (existSet.size() == getVolume());
    }

    public void addVolume(int volumeNo) {
        existSet.add(volumeNo);
        // Passing false keeps favorite entry 0 while this volume leaves the favorites.
        removeFavVolume(volumeNo, false);

    }

    /**
     * Marks volumes 1 through volume as owned and empties favorites, keeping entry 0 only if it
     * was present and the series is not complete.
     */
    public void addAllVolume() {
        Integer s = 0;
        // Read before favSet.clear() below, which would erase it.
        boolean contains = favSet.contains(s);
        existSet.clear();
        for (int i=1; i<=getVolume(); i++) {
            existSet.add(i);
        }
        favSet.clear();
        if (getComplete() == 0 && contains) {
            favSet.add(s);
        }
    }

    public void removeVolume(int volumeNo) {
        existSet.remove(volumeNo);
    }

    public void removeAllVolume() {
        existSet.clear();
    }

    public void addFavVolume(int volumeNo) {
        favSet.add(volumeNo);
        removeVolume(volumeNo);
    }

    /**
     * Rebuilds favorites as every number from 0 to volume that is not owned, so entry 0 is
     * included unless owned; with volume 3 and {2} owned, favorites become {0,1,3}.
     */
    public void addFavAllVolume() {
        favSet.clear();
        for (int i=0; i<=getVolume(); i++) {
            if (!existSet.contains(i)) {
                favSet.add(i);
            }
        }

    }

    public void removeFavVolume(int volumeNo, boolean removeSeries) {
        // removeSeries also drops entry 0, besides the given volume.
        if (removeSeries) {
            favSet.remove(0);
        }
        favSet.remove(volumeNo);
    }

    public void removeFavAllVolume() {
        favSet.clear();
    }

    public boolean showSeriesFavorite() {
        return favSet.contains(0);
    }

    /**
     * True while some volume is not owned or the series is not complete, so 10 of 10 owned but
     * incomplete still gives true.
     */
    public boolean canFavAll() {
        return getExistListSize() < getVolume() || getComplete() == 0;
    }
}
