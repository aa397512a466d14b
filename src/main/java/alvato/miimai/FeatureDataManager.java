/*
 * Persists the feature list as JSON text in a private app file and reads it back. The manager is a
 * lazily created singleton, but every getInstance call replaces the shared static context. save
 * and load therefore use whichever context was passed last.
 */
package alvato.miimai;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureDataManager {
    private static final String filename = "FEATURE_FILE.txt";
    private static Context mContext;
    private static FeatureDataManager instance = null;

    private FeatureDataManager() {
    }

    public static FeatureDataManager getInstance(Context context) {
        mContext = context;

        if (instance == null) {
            instance = new FeatureDataManager();
        }

        return instance;
    }

    public void save(JSONObject data) throws JSONException {
        // Throws JSONException when "features" is missing, before the file is touched; only the
        // array is written, not the object that wraps it.
        JSONArray features = data.getJSONArray("features");

        // MODE_PRIVATE replaces any earlier content of the file.
        try (FileOutputStream fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE)) {
            fos.write(features.toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONArray load() throws JSONException {
        JSONArray jsonData;
        try {
            FileInputStream fis = mContext.openFileInput(filename);

            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are joined without separators, which keeps the JSON valid because newlines
                // between tokens are only whitespace.
                sb.append(line);
            }
            bufferedReader.close();
            jsonData = new JSONArray(sb.toString());

        } catch (Exception e) {

            e.printStackTrace();
            // A missing file, unreadable data and malformed JSON all return null, so callers must
            // check for it.
            return null;
        }

        return jsonData;
    }
}
