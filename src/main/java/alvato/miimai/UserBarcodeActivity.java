/*
 * Shows the signed-in user's membership barcode as an EAN-13 image and its digits. onCreate first
 * checks the shared preferences for a cached barcode and renders it at once; only when none is
 * stored does it ask the server via Retrofit with the saved user id and cookie, cache the returned
 * code, then render. initBarcodeView turns the code into a bitmap through encodeAsBitmap, which
 * uses ZXing's MultiFormatWriter and paints the resulting bit matrix pixel by pixel.
 */
package alvato.miimai;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import alvato.miimai.model.ApiUserBarcodeResponseStatus;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserBarcodeActivity extends AppCompatActivity {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_barcode);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        // Missing preferences fall back to empty strings, so an empty barcode is how "not fetched
        // yet" is detected below.
        final String userid = MiimaiNaviActivity.prefs.getString("userid", "");
        final String usercookie = MiimaiNaviActivity.prefs.getString("usercookie", "");
        final String userbarcode = MiimaiNaviActivity.prefs.getString("userbarcode", "");

        // A cached barcode skips the network entirely; the return stops the request from being
        // sent as well.
        if (!userbarcode.equals("")) {
            initBarcodeView(userbarcode);
            return;
        }

        Call<ApiUserBarcodeResponseStatus> apiuTask = MiimaiNaviActivity.miimaiApi.getUserBarcode("get_user_barcode"
                , userid, usercookie);

        // The request is only logged here; enqueue below runs it asynchronously and the callbacks
        // arrive on the main thread, where touching views is allowed.
        Log.d("BARCODE", apiuTask.request().url().toString());

        apiuTask.enqueue(new Callback<ApiUserBarcodeResponseStatus>() {
            @Override
            public void onResponse(Call<ApiUserBarcodeResponseStatus> call, Response<ApiUserBarcodeResponseStatus> response) {
                Log.d("BARCODE", "RET CODE : " + response.code());
                Log.d("BARCODE", "ERROR : " + response.errorBody());

                ApiUserBarcodeResponseStatus ret = response.body();
                // A missing body (for example a non-2xx response) and any result other than
                // "success" both end in the same error dialog and leave the cache untouched.
                if (ret == null || !ret.getResult().equals("success")) {
                    MiimaiUtil.showErrorDialog(UserBarcodeActivity.this, "เกิดข้อผิดพลาด",
                            "ข้อมูลสมาชิกไม่ถูกต้อง กรุณาติดต่อผู้ดูแลระบบ");
                    return;
                }

                String barcode = ret.getBarcode();

                MiimaiNaviActivity.prefs.edit()
                        .putString("userbarcode", barcode)
                        .apply();

                initBarcodeView(barcode);
            }

            @Override
            public void onFailure(Call<ApiUserBarcodeResponseStatus> call, Throwable t) {
                MiimaiUtil.showErrorDialog(UserBarcodeActivity.this, "เกิดข้อผิดพลาด",
                        "การเชื่อมต่อผิดพลาด กรุณาต่ออินเตอร์เน็ตและทดลองใหม่อีกครั้ง");
            }
        });

    }

    /**
     * Any failure while encoding, including a WriterException for contents EAN-13 cannot hold, is
     * printed and leaves both views unchanged. A null bitmap from encodeAsBitmap is still set,
     * which clears the image.
     */
    private void initBarcodeView(String barcode) {
        try {
            Bitmap bitmap = encodeAsBitmap(barcode, BarcodeFormat.EAN_13,
                    500, 280);

            TextView barcodeView = (TextView) findViewById(R.id.barcode_number);
            barcodeView.setText(barcode);

            ImageView imgView = (ImageView) findViewById(R.id.barcode_img);
            imgView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for null contents or when ZXing rejects the format with
     * IllegalArgumentException; other encoding errors propagate to the caller.
     */
    private Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        if (contents == null) {
            return null;
        }

        // Hints stay null unless a character set is needed, so plain content is encoded with
        // ZXing's defaults.
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // Width and height are read back from the matrix rather than reusing img_width and
        // img_height, so the pixel buffer always matches what the writer produced.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row-major: with width 500, cell (3, 2) lands at index 2 * 500 + 3
            // = 1003.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns "UTF-8" as soon as any character is above 0xFF, i.e. outside the ISO-8859-1 range;
     * otherwise null, meaning no charset hint.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }

        return null;
    }

}
