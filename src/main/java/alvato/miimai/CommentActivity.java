/*
 * Screen listing the comments for one title. It reads the title id and an optional cover bitmap
 * from the intent, starts GetCommentService for that id, and fills the header names from the
 * database Book. setComments takes a JSON array of comments and rebuilds the list of
 * CommentItemView rows from it.
 */
package alvato.miimai;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import alvato.miimai.model.Book;
import alvato.miimai.service.GetCommentService;
import alvato.miimai.ui.CommentItemView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentActivity extends AppCompatActivity {

    private Integer titleId;
    private Bitmap mainBmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        this.titleId = intent.getIntExtra("itemid", 0);
        this.mainBmp =  intent.getParcelableExtra("cover");

        // The service is started before the layout is set. setComments looks up views by id, so it
        // needs the content view that onCreate sets.
        GetCommentService getCommentService = new GetCommentService(this, this.titleId);
        getCommentService.execute();

        Book book = MiimaiNaviActivity.mDb.getBook(this.titleId);

        setContentView(R.layout.activity_comment);

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle("\u0e04\u0e27\u0e32\u0e21\u0e04\u0e34\u0e14\u0e40\u0e2b\u0e47\u0e19\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14");

        setSupportActionBar(toolbar);

        final TextView thnameH = (TextView)findViewById(R.id.thname);
        thnameH.setText(book.getThName());

        final TextView ennameH = (TextView)findViewById(R.id.enname);
        ennameH.setText(book.getEnName());

        ImageView cover = (ImageView)findViewById(R.id.review_main_cover);
        // Falls back to a bundled placeholder image when the intent carried no cover.
        if (mainBmp == null){
            cover.setImageResource(R.drawable.na);
        }else{
            cover.setImageBitmap(mainBmp);
        }

        double width = cover.getDrawable().getIntrinsicWidth();
        double height = cover.getDrawable().getIntrinsicHeight();
        Point screenSize = MiimaiUtil.getScreenResolution(this);
        double ratio = height/width;


        // The cover width is 22% of the screen width minus 10 px, and the height keeps the
        // drawable's aspect ratio. On a 1080 px wide screen with a 2:3 cover, the width is 227 and
        // the height 340.
        cover.getLayoutParams().width = (int)((screenSize.x*0.22) - 10);
        cover.getLayoutParams().height = (int)(cover.getLayoutParams().width*ratio);
        cover.requestLayout();


    }

    public void setComments(JSONArray comments){
        LinearLayout commentLayout = findViewById(R.id.comments);

        // Clearing first makes repeated calls replace the list instead of appending to it.
        commentLayout.removeAllViews();

        for (int i = 0; i < comments.length(); i++) {
            // Each entry has its own try, so a bad entry is skipped and the rest still show.
            // Missing fields become 0 or empty strings through optInt and optString.
            try {
                JSONObject commentArr = comments.getJSONObject(i);
                Integer uid = commentArr.optInt("user_id");
                String user = commentArr.optString("user");
                String comment = commentArr.optString("comment");
                String date = MiimaiUtil.sqlDateToShortDateStr(commentArr.optString("comment_time"));

                CommentItemView itemViews = new CommentItemView(this);
                itemViews.setUsername(user);
                itemViews.setComment(comment);
                itemViews.setDate(date);

                commentLayout.addView(itemViews);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        commentLayout.invalidate();
    }



}
