/*
 * Hosts a ZXing camera scanner under a top bar that shows and toggles the scan mode. The camera
 * runs between onResume and onPause. The first decoded barcode goes back to the caller as the
 * string extra SCAN_RESULT with RESULT_OK, and the activity then finishes. The mode lives in
 * Miimai.scanBarcodeContinue and is saved under the preference key scanmodecontinue, which
 * defaults to continuous. This activity only records the mode and returns after each single
 * result.
 */
package alvato.miimai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanBarcodeActivity extends Activity implements ZXingScannerView.ResultHandler {
    /**
     * Fixed in the constructor: flash off, autofocus on.
     */
    private final boolean mFlash;
    private final boolean mAutoFocus;
    private ZXingScannerView mScannerView;
    private LinearLayout topView;
    private TextView modeDesc;

    public ScanBarcodeActivity() {
        this.mFlash = false;
        this.mAutoFocus = true;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_custom_scan);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.main_view);
        mScannerView = new ZXingScannerView(this);
        mScannerView.setFlash(this.mFlash);
        mScannerView.setAutoFocus(this.mAutoFocus);
        createTopView();
        // Added after the scanner so the bar is drawn above the camera preview.
        rl.addView(mScannerView);
        rl.addView(topView);
    }

    private void createTopView() {
        topView = new LinearLayout(this);
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topView.setLayoutParams(layoutparams);
        topView.setPadding(dpToPx(18), dpToPx(18), dpToPx(18), dpToPx(18));
        topView.setGravity(Gravity.CENTER_HORIZONTAL);
        topView.setOrientation(LinearLayout.HORIZONTAL);

        topView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.scan_top_view, null));

        // Must exist before changeScanContinue or changeScanOne runs, since both set its text.
        modeDesc = new TextView(this);

        // Reloads the saved mode each time the bar is built and calls the matching method, which
        // writes the same value back and sets the label.
        Miimai.scanBarcodeContinue = MiimaiNaviActivity.prefs.getBoolean("scanmodecontinue", true);
        if (Miimai.scanBarcodeContinue)
            changeScanContinue();
        else
            changeScanOne();

        Button btnmode = new Button(this);
        btnmode.setText("เปลี่ยน");
        btnmode.setPadding(dpToPx(12), dpToPx(4), dpToPx(12), dpToPx(4));

        btnmode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the other mode and saves it at once, so the next launch starts in
                // that mode.
                if (Miimai.scanBarcodeContinue)
                    changeScanOne();
                else
                    changeScanContinue();
            }
        });

        topView.addView(modeDesc);
        topView.addView(btnmode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings and the result handler are applied again before startCamera on each resume,
        // because every pause stops the camera.
        mScannerView.setFlash(this.mFlash);
        mScannerView.setAutoFocus(this.mAutoFocus);
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        Log.v("SCAN_BARCODE", result.getText());
        Log.v("SCAN_BARCODE", result.getBarcodeFormat().toString());
        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("SCAN_RESULT", result.getText());
        returnIntent.putExtras(bundle);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Scales density-independent pixels by the screen density and rounds; 18 dp gives 36 px at
     * density 2.0 and 27 px at density 1.5.
     */
    private int dpToPx(int dps) {
        float scale = getResources().getDisplayMetrics().density;
        int pixels = Math.round(dps * scale);
        return pixels;
    }

    private void changeScanContinue() {
        Miimai.scanBarcodeContinue = true;
        // apply() writes in the background, so the static field, not the preference, holds the
        // current mode straight away.
        MiimaiNaviActivity.prefs.edit().putBoolean("scanmodecontinue", Miimai.scanBarcodeContinue).apply();
        modeDesc.setText("โหมดแสกนต่อเนื่อง");
    }

    private void changeScanOne() {
        Miimai.scanBarcodeContinue = false;
        MiimaiNaviActivity.prefs.edit().putBoolean("scanmodecontinue", Miimai.scanBarcodeContinue).apply();
        modeDesc.setText("โหมดแสกนทีละเล่ม");
    }
}
