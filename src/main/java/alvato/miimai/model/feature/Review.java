/*
 * Reads one review teaser from a JSONObject: the book and reviewer ids and names, the press name
 * looked up by code in Miimai.PressFullNameMap, a cover URL, and a short review cut down for
 * display.
 */
package alvato.miimai.model.feature;

import alvato.miimai.Miimai;

import org.json.JSONException;
import org.json.JSONObject;

public class Review implements JSONObjectInitializable {
    private Integer bookId;
    private String bookTitle;
    private Integer reviewerId;
    private String reviewTitle;
    private String shortReview;
    private String imgUrl;
    private String publisher;
    private String reviewerName;

    public void initFromJson(JSONObject jsonObject) throws JSONException {
        this.bookId = jsonObject.getInt("book_id");
        this.bookTitle = jsonObject.getString("book_title");
        this.reviewTitle = jsonObject.getString("review_title");
        this.publisher = Miimai.PressFullNameMap.get(jsonObject.getInt("press"));
        this.reviewerId = jsonObject.getInt("user_id");
        this.reviewerName = jsonObject.getString("user_name");
        this.shortReview = jsonObject.getString("short_review");
        String img = jsonObject.getString("img");
        // An empty img becomes "na.png" before Miimai.COVER_URL is prefixed.
        img = (img.equals("")) ? "na.png" : img;
        this.imgUrl = Miimai.COVER_URL + img;
        int MAX_CHAR = 150;
        // truncate long reviews, and cut at the first paragraph break
        if (this.shortReview.length() > MAX_CHAR) {
            // Reviews of up to 150 characters are kept whole, breaks included. A longer one first
            // keeps 150 characters plus "...", and the search for "\n\n" then runs on that
            // shortened text, so only a break within the first 150 characters cuts it further. A
            // 300-character review with a break at index 40 ends up as its first 40 characters
            // plus "...".
            this.shortReview = this.shortReview.substring(0, MAX_CHAR) + "...";
            int ix = this.shortReview.indexOf("\n\n");
            if (ix != -1)
                this.shortReview = this.shortReview.substring(0, ix) + "...";
        }
    }

    public Integer getBookId() {
        return bookId;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getPublisher() {
        return publisher;
    }

    public Integer getReviewerId() {
        return reviewerId;
    }

    public String getReviewerName() {
        return reviewerName;
    }

    public String getReviewTitle() {
        return reviewTitle;
    }

    public String getShortReview() {
        return shortReview;
    }

}
