/*
 * Stores serializable objects on disk under string keys through a DiskLruCache capped at 5 * 1024
 * * 1024 = 5,242,880 bytes. The constructor picks a directory and opens the cache. put writes an
 * object with Java serialization, get reads it back, and containsKey only checks whether an entry
 * exists. Each entry holds exactly one value, at index 0.
 */
package alvato.miimai;

import android.content.Context;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DiskLruObjectCache {
    private DiskLruCache mDiskCache;
    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;

    public DiskLruObjectCache(Context context, String uniqueName) {
        try {
            mDiskCache = DiskLruCache.open(getDiskCacheDir(context, uniqueName), APP_VERSION, VALUE_COUNT, 5 * 1024 * 1024);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath;

        // Takes the path from MiimaiUtil.getExternalCacheDir when external storage is mounted or
        // reported non-removable, and otherwise the context's internal cache dir; uniqueName
        // becomes a subdirectory of that path.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !MiimaiUtil.isExternalStorageRemovable()) {
            cachePath = MiimaiUtil.getExternalCacheDir(context).getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }

        return new File(cachePath + File.separator + uniqueName);
    }


    // Create a method to write our objects to the DiskLruCache
    public void put(String key, Object object) {
        DiskLruCache.Editor editor = null;
        try {
            editor = mDiskCache.edit(key);
            // DiskLruCache returns null while another edit of the same key is still open, so this
            // write is skipped silently.
            if (editor == null) {
                return;
            }

            ObjectOutputStream out = new ObjectOutputStream(editor.newOutputStream(0));
            out.writeObject(object);

            out.close();

            editor.commit();

        } catch (IOException e) {
            // Aborting releases the entry's edit lock and discards the partial write, so a later
            // put for the same key can proceed.
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException ignored) {}
            }
        }
    }

    // Same for our reading function
    public Object get(String key) {
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = mDiskCache.get(key);
            if (snapshot == null) {
                return null;
            }

            ObjectInputStream in = new ObjectInputStream(snapshot.getInputStream(0));
            // Any read or class error falls through to return null, just like a missing key; the
            // finally block closes the snapshot on every path.
            return in.readObject();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }finally {
            if(snapshot != null)
                snapshot.close();
        }
        return null;
    }


    public boolean containsKey(String key) {
        boolean contained = false;
        DiskLruCache.Snapshot snapshot = null;
        try {
            // Opens a full snapshot only to test whether the key is present, and closes it
            // afterwards.
            snapshot = mDiskCache.get(key);
            contained = snapshot != null;
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(snapshot != null)
                snapshot.close();
        }

        return  contained;
    }
}
