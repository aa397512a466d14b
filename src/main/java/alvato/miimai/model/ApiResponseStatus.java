/*
 * Holds a server reply's result text, error code and message, filled by Gson, which maps the
 * snake_case keys through SerializedName; keys absent from the JSON leave their fields null.
 */
package alvato.miimai.model;

import com.google.gson.annotations.SerializedName;

/*
 * {"result": "(text)", "error_code": (integer), "error_message": "(text)"}
 */
public class ApiResponseStatus {
    @SerializedName("error_code")
    Integer errorCode;

    @SerializedName("error_message")
    String errorMessage;

    String result;

    public String getResult() {
        return result;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
