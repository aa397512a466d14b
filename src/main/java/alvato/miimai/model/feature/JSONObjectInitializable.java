/*
 * Lets model types fill their fields from a single org.json JSONObject.
 */
package alvato.miimai.model.feature;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONObjectInitializable {
    void initFromJson(JSONObject jsonObject) throws JSONException;
}
