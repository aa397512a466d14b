/*
 * Packs a book id into a Bundle under item_id; a null id throws on unboxing.
 */
package alvato.miimai.model;

import android.os.Bundle;

public class OpenDetailLogger {
    public static Bundle createLog(Integer bookId) {
        Bundle params = new Bundle();
        params.putInt("item_id", bookId);
        return params;
    }
}
