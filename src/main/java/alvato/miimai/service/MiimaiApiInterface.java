/*
 * Declares a Retrofit call that posts the service name, user id and cookie as form fields and
 * parses the reply into ApiUserBarcodeResponseStatus.
 */
package alvato.miimai.service;

import alvato.miimai.model.ApiUserBarcodeResponseStatus;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface MiimaiApiInterface {

  @FormUrlEncoded
  @POST("/miimai/service3.php")
  Call<ApiUserBarcodeResponseStatus> getUserBarcode(@Field("service") String service, @Field("user_id") String user_id, @Field("cookie") String cookie);

}
