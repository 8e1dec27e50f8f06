/*
 * Builds a small HTML page holding one img tag sized to the screen width, and loads it into a
 * WebView with built-in zoom and caching turned off.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.util.Random;

/**
 * Shows one image full-width in a WebView, taken from the "path" extra, or from ocr.jpg in
 * MainActivity.storageDirectory when the activity has no extras.
 */
public class SingleImage extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocrsingleimg);
        Bundle extras = getIntent().getExtras();


        File localFile = new File(MainActivity.storageDirectory + "ocr.jpg");
        File file;

        // Having any extras at all switches to the path extra; ocr.jpg is used only when the
        // intent carries no extras.
        if (extras != null) {
            file = new File(extras.getString("path"));

        } else {
            file = localFile;
        }
        WebView webview = (WebView) findViewById(R.id.webView1);
        WebSettings web = webview.getSettings();
        web.setAllowFileAccess(true);
        web.setJavaScriptEnabled(true);
        web.setLoadWithOverviewMode(true);
        web.setBuiltInZoomControls(true);
        web.setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Screen width in pixels, set as the img width so the image spans the display.
        int width = display.getWidth();


        // The random cache key forces the WebView to reload the image
        String imageName = file.getPath().replaceAll(" ", "%20");
        // Appends a number from 1000000 to 7999999; spaces were replaced with %20 above so the
        // file URL stays a single token.
        imageName += "?cachekey=" + (new Random().nextInt(7000000) + 1000000);
        // htmlEncode escapes quotes and ampersands in the path so the src attribute stays well
        // formed; the alt text shows when the file cannot be loaded.
        String htmlText = "<html>" + "" + "<meta name='viewport' content='target-densitydpi=device-dpi,initial-scale=1,minimum-scale=1,user-scalable=yes'/>" + "<table>" + "<tr>" + "<td>" + "<img src=\"" + TextUtils.htmlEncode("file://" + imageName) + "\"" + " width=\"" + width + "px\"" + " alt=\"File Not Found\"></td>" + "</tr> " + "</table>" + "</html>";
        webview.loadDataWithBaseURL("", htmlText, "text/html", "utf-8", "");

    }

}
