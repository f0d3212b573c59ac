/*
 * Builds a title-less dialog whose WebView shows a header followed by an HTML asset whose file
 * name comes from a string resource. Every "%version%" in that text is replaced with the app's
 * versionName. The page's script can reach InnerJS as the JavaScript object "callback" to open a
 * URI in another app. All the work happens in the constructor, which uses getFileName and
 * getApplicationVersion. InnerJS uses the context the constructor stores.
 */
package com.galtania.healthdiary;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class aboutdialog extends Dialog {

    private static String tag = "gui aboutdialog";
    Context _context;

    public enum Type {
        ABOUT, BT, WIFI, INIT_P, CLEAR_FAIL
    }

    ;

    private String getFileName(){
                return getContext().getString(R.string.about_file);
    }

    /***
     * Constructor sets content
     * @param context
     * @param head - header prepended to the about text
     */
    @SuppressLint("JavascriptInterface")
    public aboutdialog(final Context context, String head) {
        super(context);
        // Kept so that InnerJS.goMarket can still start activities after construction, when page
        // script calls it.
        _context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.aboutdialog);

        WebView wv = (WebView) findViewById(R.id.aboutdialog_webview);
        WebSettings wvset = wv.getSettings();
        wvset.setJavaScriptEnabled(true);
        // Alpha is zero, so the WebView is fully transparent and the dialog's own background shows
        // through.
        wv.setBackgroundColor(0x00000000);
        // Page script can call callback.goMarket(uri); this depends on JavaScript being enabled
        // just above.
        wv.addJavascriptInterface(new InnerJS(), "callback");

        // The header always comes first; if the asset cannot be read, only the header and this
        // newline are shown.
        String text = head + "\n";
        try {
            InputStream is = context.getAssets().open( getFileName() );
            int sz = is.available();
            byte[] bs = new byte[sz];
            is.read(bs);
            is.close();
            text +=  new String(bs);
        } catch (IOException ex) {
            Log.e(tag, "Ups, about dialog, not found : " + getFileName(), ex);
        }
        // set version
        text = text.replace("%version%", getApplicationVersion() );
        wv.loadData(text, "text/html; charset=utf-8", "UTF-8");

        Button okBtn = (Button) findViewById(R.id.aboutdialog_ok);
        // The null check lets the dialog work with a layout that has no OK button.
        if (okBtn != null) okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                aboutdialog.this.dismiss();
            }
        });
    }

    /**
     * Returns the versionName of this app's own package, or "" when PackageManager throws
     * NameNotFoundException.
     */
    private String getApplicationVersion() {
        String version = "";
        try {
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(
                    getContext().getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(tag, "Ups, getApplicationVersion, NameNotFoundException: " + getContext().getPackageName(), ex);
        }
        return version;
    }

    public class InnerJS {
        /**
         * Opens the given URI with an ACTION_VIEW intent; any failure, such as no app able to
         * handle it, is logged and ignored.
         */
        @JavascriptInterface
        public void goMarket(String marketURI) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(marketURI));
                _context.startActivity(i);
            } catch (Exception ex) {
                Log.e(tag, "Ups, goMarket(url)" + marketURI, ex);
            }
        }
    }

}
