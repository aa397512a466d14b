/*
 * Builds its screen in code: a vertical LinearLayout with a Toolbar on top and a WebView below.
 * The toolbar is titled from the "title" intent extra and the page in the "url" extra is loaded.
 */
package alvato.miimai;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows a web page: a toolbar titled with the "title" extra over a WebView that loads the "url"
 * extra.
 */
public class WebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary, null));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white, null));
        root.addView(toolbar);
        WebView webView = new WebView(this);
        // MATCH_PARENT both ways lets the WebView fill all the space under the toolbar. BackupTest
        // finds it as child 1 of this root, after the toolbar at child 0.
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        toolbar.setTitle(getIntent().getStringExtra("title"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow shown above only closes this activity, through this listener.
        toolbar.setNavigationOnClickListener(v -> finish());

        // Setting a plain WebViewClient keeps links that are followed inside this WebView instead
        // of handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
