/*
 * Holds one entry of a dated, ordered book list, with title, press, cover, rating and prerelease
 * data plus the user's exist, collect and favorite flags. The Parcel annotation lets Parceler pack
 * it into an Android Parcel. The setters keep exist and favorite from both being true.
 */
package alvato.miimai.model;

import org.parceler.Parcel;

@Parcel
public class RecentBook {
    private String date;
    private int order;

    private int book_id;
    private int volume_id;
    private int complete;
    private int type;
    private int prerelease;
    private int review_num;
    private String en_name;
    private String th_name;
    private String press;
    private String image;
    private String rating;
    private String prerelease_name;

    private boolean exist = false;
    private boolean collect = false;
    private boolean favorite = false;

    /**
     * Sets the display defaults: rating "0.00", zero reviews, not prerelease, and every flag
     * false.
     */
    public RecentBook() {
        exist = false;
        collect = false;
        favorite = false;
        rating = "0.00";
        review_num = 0;
        prerelease = 0;
    }

    public RecentBook(final int itemOrder, final String itemDate) {
        // Runs the no-argument constructor first, so those defaults apply before order and date
        // are set.
        this();
        this.order = itemOrder;
        this.date = itemDate;
    }

    public void setOrder(int anOrder) {
        order = anOrder;
    }

    public int getOrder() {
        return order;
    }

    public void setDate(String aDate) {
        date = aDate;
    }

    public String getDate() {
        return date;
    }

    public void setBookId(int anId) {
        book_id = anId;
    }

    public int getBookId() {
        return book_id;
    }

    public void setVolumeId(int anId) {
        volume_id = anId;
    }

    public int getVolumeId() {
        return volume_id;
    }

    public void setEnName(String aName) {
        en_name = aName;
    }

    public String getEnName() {
        return en_name;
    }

    public void setThName(String aName) {
        th_name = aName;
    }

    public String getThName() {
        return th_name;
    }

    public void setType(int anInt) {
        type = anInt;
    }

    public int getType() {
        return type;
    }

    public void setComplete(int anInt) {
        complete = anInt;
    }

    public int getComplete() {
        return complete;
    }

    public void setPress(String aPress) {
        press = aPress;
    }

    public String getPress() {
        return press;
    }

    public void setImage(String aUrl) {
        image = aUrl;
    }

    public String getImage() {
        return image;
    }

    public void setRating(String aString) {
        // A null rating falls back to "0.00", the constructor's default, so this setter never
        // stores null.
        if (aString == null) {
            aString = "0.00";
        }
        rating = aString;
    }

    public String getRating() {
        return rating;
    }

    public void setReviewNum(int aNum) {
        review_num = aNum;
    }

    public int getReviewNum() {
        return review_num;
    }

    public void setPrerelease(int anInt) {
        prerelease = anInt;
    }

    public int getPrerelease() {
        return prerelease;
    }

    public void setPrereleaseName(String aStr) {
        prerelease_name = aStr;
    }

    public String getPrereleaseName() {
        return prerelease_name;
    }

    /**
     * Setting exist to true clears favorite through setFavorite(false), which does not call back
     * because its value is false; false leaves favorite alone. With favorite true, setExist(true)
     * leaves exist true and favorite false.
     */
    public void setExist(boolean aBool) {
        exist = aBool;
        if (exist) {
            setFavorite(false);
        }
    }

    public boolean getExist() {
        return exist;
    }

    public void setCollect(boolean aBool) {
        collect = aBool;
    }

    public boolean getCollect() {
        return collect;
    }

    /**
     * Mirrors setExist: true clears exist, false changes only this flag.
     */
    public void setFavorite(boolean aBool) {
        favorite = aBool;
        if (favorite) {
            setExist(false);
        }
    }

    public boolean getFavorite() {
        return favorite;
    }
}
