package alvato.miimai;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Caches bitmaps on disk, one image per key: the Bitmap sibling of DiskLruObjectCache, which
 * keeps each image as its PNG bytes.
 */
public class DiskLruImageCache {
    private final DiskLruObjectCache cache;

    public DiskLruImageCache(Context context, String uniqueName) {
        cache = new DiskLruObjectCache(context, uniqueName);
    }

    public void put(String key, Bitmap data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (data.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            cache.put(key, out.toByteArray());
        }
    }

    /** Returns null for a missing key or an unreadable entry. */
    public Bitmap getBitmap(String key) {
        byte[] png = (byte[]) cache.get(key);
        return png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    public boolean containsKey(String key) {
        return cache.containsKey(key);
    }
}
