/*
 * Reads one featured book from a JSONObject: id, title, volume, a press name looked up in
 * Miimai.PressFullNameMap by its numeric code, and a cover URL.
 */
package alvato.miimai.model.feature;

import alvato.miimai.Miimai;

import org.json.JSONException;
import org.json.JSONObject;

public class Book implements JSONObjectInitializable {
    private Integer bookId;
    private String thname;
    private String imgUrl;
    private String publisher;
    private Integer volume;

    /**
     * getInt and getString throw JSONException when a key is missing or its value cannot be
     * converted.
     */
    public void initFromJson(JSONObject jsonObject) throws JSONException {
        this.bookId = jsonObject.getInt("book_id");
        this.thname = jsonObject.getString("book_title");
        this.volume = jsonObject.getInt("volume");
        this.publisher = Miimai.PressFullNameMap.get(jsonObject.getInt("press"));
        String img = jsonObject.getString("img");
        // An empty img falls back to "na.png" before Miimai.COVER_URL is prefixed.
        img = (img.equals("")) ? "na.png" : img;
        this.imgUrl = Miimai.COVER_URL + img;
    }

    public Integer getBookId() {
        return bookId;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getPublisher() {
        return publisher;
    }

    public Integer getVolume() {
        return volume;
    }

    public String getThName() {
        return thname;
    }
}
