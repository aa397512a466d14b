/*
 * Reads one news item from a JSONObject: its title, link, image, source name and source link.
 */
package alvato.miimai.model.feature;

import org.json.JSONException;
import org.json.JSONObject;

public class News implements JSONObjectInitializable {
    private String title;
    private String url;
    private String imgUrl;
    private String source;
    private String sourceUrl;

    /**
     * Each value is stored as given, with no default; getString throws JSONException if any of the
     * five keys is missing.
     */
    public void initFromJson(JSONObject jsonObject) throws JSONException {
        this.title = jsonObject.getString("title");
        this.url = jsonObject.getString("url");
        this.imgUrl = jsonObject.getString("img");
        this.source = jsonObject.getString("src");
        this.sourceUrl = jsonObject.getString("src_url");
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getSource() {
        return source;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
