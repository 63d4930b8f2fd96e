/*
 * Activity that shows the help page. It reads the raw help resource as UTF-8 text in 512-character
 * chunks into a StringBuilder, then loads that text as HTML into the layout's WebView.
 */
package com.welvotro.cchess.commonui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Help extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.help);
        WebView webView = (WebView) findViewById(ResourceIds.id.help_webview);

        StringBuilder html = new StringBuilder();
        char[] buf = new char[512];
        int len;
        try {
            Resources resources = getResources();
            InputStream is = resources.openRawResource(ResourceIds.raw.help);
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            // read returns -1 at end of stream, which ends the loop.
            while ((len = isr.read(buf)) > 0)
                html.append(buf, 0, len);
            isr.close();
        } catch (IOException e) {
            // A read failure becomes a RuntimeException, so no partial page is shown.
            throw new RuntimeException(e);
        }

        // Loads the text directly, with no base URL and about:blank as the history URL.
        webView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", "about:blank");
    }
}
