/*
 * Uses Robolectric to open About from the home screen's menu. It checks that the dialog's web page
 * shows the version text with its placeholder filled in, that the page's "callback" JavaScript
 * interface starts a view intent for a store link, and that the OK button closes the dialog.
 */
package com.galtania.healthdiary;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {

    @Test
    public void aboutShowsTheVersionedPageWhoseLinkOpensTheStore() {
        healthdiary home = Robolectric.buildActivity(healthdiary.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_about);

        Dialog about = ShadowDialog.getLatestDialog();
        ShadowWebView page = shadowOf((WebView) about.findViewById(R.id.aboutdialog_webview));
        String html = page.getLastLoadData().data;
        // The page HTML is the failure message, so a failed check prints the whole page.
        assertTrue(html, html.contains("Health diary 1.8"));
        assertFalse(html.contains("%version%"));

        ((aboutdialog.InnerJS) page.getJavascriptInterface("callback")).goMarket("market://details?id=x");
        // The activity's shadow records the intent that goMarket starts instead of launching it,
        // so the action and data can be checked.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=x"), store.getData());

        about.findViewById(R.id.aboutdialog_ok).performClick();
        assertFalse(about.isShowing());
    }
}
