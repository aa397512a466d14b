/*
 * Static helpers shared by the app's screens: a max over an array, screen size and dp conversion,
 * a password length and case check, date-string reformatting, a login check and token store on
 * MiimaiNaviActivity.prefs, a network check, MD5 hex hashing, simple OK dialogs, a cache directory
 * lookup and a blocking form POST that registers a push token with Miimai.SERVICE_URL. Every
 * method is static and keeps no state of its own; the login check and token store read and write
 * the shared preferences object held by MiimaiNaviActivity.
 */
package alvato.miimai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MiimaiUtil {
    /**
     * Buffer size in bytes: 8 * 1024 = 8192.
     */
    static final int IO_BUFFER_SIZE = 8 * 1024;
    /**
     * Cache size in bytes: 20 * 1024 * 1024 = 20971520, i.e. 20 MiB.
     */
    final static int DISK_CACHE_SIZE = 1024 * 1024 * 20;

    public MiimaiUtil() {
    }

    /**
     * Linear scan that seeds the result with element 0 and then compares the rest; an empty array
     * throws ArrayIndexOutOfBoundsException, and a null element throws NullPointerException when
     * it is unboxed for the comparison.
     */
    public static Integer max(Integer[] input) {
        Integer max = input[0];
        for (int i = 1; i < input.length; i++) {
            if (input[i] > max)
                max = input[i];
        }
        return max;
    }

    /**
     * Returns the width and height in pixels that Display.getSize reports for the default display
     * of the given context's window manager.
     */
    public static Point getScreenResolution(Context mContext) {
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size;
    }

    /**
     * applyDimension multiplies dp by the display density, and the int cast then truncates, so
     * 10dp at density 1.5 gives 15 and 1.3dp at 1.5 gives 1.95, which becomes 1.
     */
    public static int convertDpToPixels(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    /**
     * @return result 0 is valid password, 1 is too short, 2 is too long, 3 is only lower case
     */
    public static int verifyPassword(String pass) {
        // Checks run in this order, so length wins over case: a 7-character password returns 1
        // even if it has capitals. Length counts UTF-16 chars, and 8 to 20 inclusive passes the
        // length checks.
        if (pass.length() < 8) {
            return 1;
        } else if (pass.length() > 20) {
            return 2;
        } else if (pass.toLowerCase().equals(pass)) {
            // A password equal to its own lower-cased form has no upper-case letter; "abcdefg1"
            // returns 3 here, while "Abcdefg1" returns 0.
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Renders the full stack trace, including causes, into a String by printing it through a
     * PrintWriter over a StringWriter.
     */
    public static String exceptionStack(Exception ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Expects a string laid out as yyyy-MM-dd with fixed offsets; a shorter string throws
     * StringIndexOutOfBoundsException and non-digit month characters throw NumberFormatException.
     */
    public static String dateStrToThaiDateStr(String dateStr) {
        // The year is taken from chars 0 to 3, the month from 5 to 6 and the day from 8 to 9; the
        // day keeps its leading zero, since only the month is parsed.
        int month = Integer.parseInt(dateStr.substring(5, 7));
        String year = dateStr.substring(0, 4);
        String day = dateStr.substring(8, 10);
        // A month outside 1 to 12 matches no case and leaves this empty, so the result then holds
        // two spaces between day and year.
        String monthStr = "";
        switch (month) {
            case 1:
                monthStr = "มกราคม";
                break;
            case 2:
                monthStr = "กุมภาพันธ์";
                break;
            case 3:
                monthStr = "มีนาคม";
                break;
            case 4:
                monthStr = "เมษายน";
                break;
            case 5:
                monthStr = "พฤษภาคม";
                break;
            case 6:
                monthStr = "มิถุนายน";
                break;
            case 7:
                monthStr = "กรกฎาคม";
                break;
            case 8:
                monthStr = "สิงหาคม";
                break;
            case 9:
                monthStr = "กันยายน";
                break;
            case 10:
                monthStr = "ตุลาคม";
                break;
            case 11:
                monthStr = "พฤศจิกายน";
                break;
            case 12:
                monthStr = "ธันวาคม";
                break;
        }
        // The output order is day, Thai month name, then year, unchanged from the input digits.
        return (day + " " + monthStr + " " + year);
    }

    /**
     * Reads the "useremail" key from the static preferences on MiimaiNaviActivity, which must
     * already be set; a missing key and an empty string both count as logged out.
     */
    public static boolean isUserLogin() {
        String email = MiimaiNaviActivity.prefs.getString("useremail", null);
        if (email != null && email.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Same fixed yyyy-MM-dd offsets as above, but day and month pass through parseInt, so leading
     * zeros drop: a day field of 07 and a month field of 03 come out as 7/3/ followed by the year.
     */
    public static String sqlDateToShortDateStr(String input) throws NumberFormatException {
        return Integer.parseInt(input.substring(8, 10)) + "/" + Integer.parseInt(input.substring(5, 7)) + "/" + input.substring(0, 4);
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, which yields false here
     * instead of a NullPointerException.
     */
    public static boolean internetIsConnect(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mgr.getActiveNetworkInfo();
        // All three must hold: there is an active network, it is connected, and it is available.
        if (info != null && info.isConnected() && info.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns the 16-byte digest as
     * lower-case hexadecimal text.
     */
    public static String plainTextToMD5(String plainText) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        String finalPassword;
        md5.reset();
        md5.update(plainText.getBytes());
        byte[] digest = md5.digest();
        // Signum 1 makes the digest read as a non-negative number, so toString(16) never starts
        // with a minus sign.
        BigInteger bigInt = new BigInteger(1, digest);
        finalPassword = bigInt.toString(16);
        // BigInteger drops leading zero digits, so a digest whose first byte is below 0x10 prints
        // fewer than 32 hex chars; padding restores the fixed 32-character width.
        while (finalPassword.length() < 32) {
            finalPassword = "0" + finalPassword;
        }
        return finalPassword;
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so only the OK button closes it;
     * the button's empty listener relies on the builder's default dismiss.
     */
    public static void showErrorDialog(Activity context, String title, String msgStr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(msgStr)
                .setCancelable(false)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Behaves the same as showErrorDialog: a non-cancellable dialog with a title, a message and
     * one OK button that just dismisses.
     */
    public static void showInfoDialog(Activity context, String title, String msgStr) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(msgStr)
                .setCancelable(false)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Inflates comment_review_report_view into a new dialog and shows it with no builder buttons,
     * so the layout's own views are all it offers.
     */
    public static void sendReviewReport(Activity activity) {

        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View detailView = li.inflate(R.layout.comment_review_report_view, null, false);
        dialog.setView(detailView);
        final EditText reason = (EditText) detailView.findViewById(R.id.reason);
        dialog.show();
    }

    /**
     * Seconds since the Unix epoch with a fractional part: 1500 milliseconds gives 1.5.
     */
    public static double getCurrentUnixTime() {
        return System.currentTimeMillis() / 1000.0;
    }

    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /**
     * When hasExternalCacheDir is true, the platform's app-specific external cache directory is
     * returned as is.
     */
    public static File getExternalCacheDir(Context context) {
        if (hasExternalCacheDir()) {
            return context.getExternalCacheDir();
        }

        // The alternative path is built by hand under the external storage root, as
        // /Android/data/<package>/cache/.
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    private static boolean hasExternalCacheDir() {
        return true;
    }

    /**
     * Posts the push token, device id and email as a form to Miimai.SERVICE_URL and returns true
     * only when the JSON reply's "result" field equals "success". The call is synchronous, so it
     * must run off the main thread, where Android throws NetworkOnMainThreadException.
     */
    public static boolean sendRegistrationToServer(String token, String device_id, String email) {
        try {

            // The "service" field picks the server action; the other pairs become form fields in
            // this order.
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<String, String>("service", "regis_gcm_noti"));
            params.add(new Pair<String, String>("device_id", device_id));
            params.add(new Pair<String, String>("regid", token));
            params.add(new Pair<String, String>("email", email));

            // A new client is created for each call, so no connection pool is shared between
            // calls.
            OkHttpClient client = new OkHttpClient();
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
            for (Pair<String, String> p : params) {
                formEncodingBuilder.add(p.first, p.second);
            }

            RequestBody body = formEncodingBuilder.build();

            Request request = new Request.Builder()
                    .url(Miimai.SERVICE_URL)
                    .post(body)
                    .build();
            JSONObject response_json;
            try {
                Log.d("MESSAGE", "TOKEN : <redacted>");
                // execute blocks until the whole response arrives; any failure there, or in
                // reading and parsing the body, is caught by the inner handler.
                Response response = client.newCall(request).execute();

                response_json = new JSONObject(response.body().string());
                // optString returns an empty string when "result" is absent, so a reply without
                // that field gives false instead of throwing.
                return response_json.optString("result").equals("success");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed call or a reply other than success tells the caller to try again.
        return false;
    }

    /**
     * Stores the token under the "fdmtoken" key in the same shared preferences; commit writes
     * synchronously before returning.
     */
    public static void saveToken(String token) {
        MiimaiNaviActivity.prefs.edit().putString("fdmtoken", token).commit();
    }

}
