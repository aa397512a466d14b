package alvato.miimai.model;

/*
 * {"result": "(text)", "error_code": (integer), "error_message": "(text)", "barcode": "(text)"}
 */
public class ApiUserBarcodeResponseStatus extends ApiResponseStatus {
    /**
     * Adds the barcode to the shared result and error fields.
     */
    String barcode;

    public String getBarcode() {
        return barcode;
    }

}
