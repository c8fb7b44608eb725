/*
 * Shows one advertisement in a web view, chosen by the integer "id" extra of the starting intent
 * and loaded from the URL that AdHelper.getAdUrl builds; without a non-zero id the activity closes
 * at once. When a page finishes loading, the progress overlay is hidden and the id is stored in
 * LocalSettings as the last displayed advertisement. Links whose URL contains utm_campaign go to
 * another app through an ACTION_VIEW intent instead of loading inline. Closing goes through a
 * yes/no dialog, and the no answer also turns advertisement display off in the settings.
 */
package it.resis.elios4you.activities.ad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.environment.LocalSettings;

public class ActivityWebAd extends BaseActivity {

    private int id = 0;
    private FrameLayout progressView;
    private WebView webView;
    private LocalSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_ad);

        // getIntExtra returns the default 0 when the extra is absent, so 0 also stands for "no id
        // given".
        id = getIntent().getIntExtra("id", 0);
        if (id == 0) {
            finish();
            return;
        }
        settings = new LocalSettings(this);

        this.progressView = (FrameLayout) findViewById(R.id.progressView);
        this.webView = (WebView) findViewById(R.id.webView);

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressView.setVisibility(View.INVISIBLE);
                settings.setLastDisplayedAdvId(id);
            }
        });
        this.webView.getSettings().setJavaScriptEnabled(true);

        // Links carrying a utm_campaign parameter open outside the web view
        WebViewClient myWebViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The match runs on the lower-cased URL, so UTM_CAMPAIGN or Utm_Campaign also send
                // the link outside.
                String urlLowerCase = url.toLowerCase();

                if (urlLowerCase.contains("utm_campaign")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    // Returning true tells the web view the load is handled, so the view stays on
                    // the current ad page.
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressView.setVisibility(View.INVISIBLE);
                settings.setLastDisplayedAdvId(id);
            }
        };

        // This client repeats the onPageFinished work of the one set above, so the overlay and the
        // stored id still update once it is in place.
        this.webView.setWebViewClient(myWebViewClient);
        this.webView.loadUrl(AdHelper.getAdUrl(id));
    }

    public void clickClose(View v) {
        new AlertDialog.Builder(this)
            .setCancelable(true)
            .setMessage(getText(R.string.web_adv_show_again))
            .setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative answer to the show-again question switches display off before
                    // closing, while the positive one only closes.
                    settings.setAdvDisplayActive(false);
                    finish();
                }
            })
            .show();
    }
}
