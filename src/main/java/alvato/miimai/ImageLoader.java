/*
 * Loads cover images into ImageViews through a single shared instance backed by a disk cache keyed
 * by the SHA-1 of each image URL. loadTo shows a cached bitmap at once. On a miss it starts a
 * DownloadImageTask, which fetches and decodes the image off the main thread, then, back on the UI
 * thread, stores it in the cache and passes it to setBmp.
 */
package alvato.miimai;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageLoader {

    private static ImageLoader loader = null;
    private static DiskLruImageCache diskImgCache;

    /**
     * doInBackground ignores its params and uses the URL given to the constructor. A failed fetch
     * or decode leaves bmp null, so nothing is cached and the view keeps its current image.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Void> {
        private String imgUrl;
        private ImageView imgView;
        private Boolean fit;
        private Bitmap bmp;

        public DownloadImageTask(String imgUrl, ImageView imgView, Boolean fit) {
            this.imgUrl = imgUrl;
            this.imgView = imgView;
            this.fit = fit;
        }

        protected void onPreExecute(){
        }

        protected Void doInBackground(String... params) {
            try {
                URL url = new URL(this.imgUrl);
                URLConnection con = url.openConnection();
                InputStream is = con.getInputStream();
                bmp = BitmapFactory.decodeStream(is);
                is.close();
            } catch (Exception e) {
                Log.e("DOWNLOAD_COVER", "ERR : " + e);
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void param) {
            if(bmp == null) return;
            String urlHash = urlHash(this.imgUrl);
            diskImgCache.put(urlHash, bmp);
            setBmp(this.imgView, this.bmp, this.fit);
        }

    }

    private ImageLoader() {}

    /**
     * The cache is created on the first call with that call's context and reused afterwards; later
     * contexts are ignored.
     */
    public static ImageLoader getInstance(Context context) {
        if(diskImgCache == null) {
            diskImgCache = new DiskLruImageCache(context, "miimai_cover_cache_2");
        }

        if(loader == null) {
            loader = new ImageLoader();
        }
        return loader;
    }

    public void loadTo(ImageView imgView, String url) {
        loadTo(imgView, url, false);
    }

    public void loadTo(ImageView imgView, String url, Boolean fit) {
        Bitmap bmp;

        String urlHash = urlHash(url);
        if(diskImgCache.containsKey(urlHash)) {
            bmp = diskImgCache.getBitmap(urlHash);
            setBmp(imgView, bmp, fit);
            imgView.setImageBitmap(bmp);
        } else {
            new DownloadImageTask(url, imgView, fit).execute();
        }
    }

    /**
     * With fit set, wide images are cropped to fill the view and all others are shown whole.
     * 600x300 gives aspect 2.0, which lies in 1.4–4.0, so CENTER_CROP; 300x450 (0.67) and 1000x200
     * (5.0) both get CENTER_INSIDE. Without fit the scale type is left unchanged.
     */
    private void setBmp(ImageView imgView, Bitmap bmp, Boolean fit) {
        imgView.setImageBitmap(bmp);
        if (fit == false) return;
        Log.d("IMAGE", "SIZE(" + bmp.getWidth() + "," + bmp.getHeight() + ")");
        float wid = bmp.getWidth();
        float hei = bmp.getHeight();
        double aspect = wid / hei;
        if(aspect < 1.4 || aspect > 4.0) {
            imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            return;
        }

        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);

    }

    /**
     * Hex SHA-1 of the URL's UTF-8 bytes, giving a fixed-length cache key.
     */
    private String urlHash(String url) {
        return Hashing.sha1().hashString(url, Charsets.UTF_8).toString();
    }

}
