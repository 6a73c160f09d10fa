/*
 * Drives the app's MainActivity under Robolectric the way the launcher and the page would. launch
 * goes through the manifest's launch intent, and open hands URLs straight to the WebViewClient the
 * activity installed. The tests cover the first screen, face data surviving a recreate, scheme
 * routing to onScheme, interstitial requests, and what the back key does on different pages.
 */
package jp.co.albetro.makebabies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import jp.co.albetro.faceapp.common.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the manifest's launcher activity, as the phone's launcher does. */
    static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails if the manifest's launcher activity is not MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void startShowsTheWebAppAndTheBanner() {
        // Checks that the manifest names App as the application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        MainActivity activity = launch().get();
        WebView webView = activity.getWebView();

        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(activity.base_url(), shadowOf(webView).getLastLoadedUrl());
        ViewGroup banner = activity.findViewById(R.id.banner_container);
        AdView adView = (AdView) banner.getChildAt(0);
        assertEquals(activity.admob_banner_unit_id(), adView.getAdUnitId());
        // isShown needs the view attached and visible all the way up its parents, which setup's
        // visible step provides.
        assertTrue(adView.isShown());
    }

    /** Plays the page: it opens the URL, and the WebView hands it to the app's WebViewClient. */
    static boolean open(MainActivity activity, String url) {
        WebViewClient client = shadowOf(activity.getWebView()).getWebViewClient();
        // Returns the client's answer: true when the app handled the URL, false when the WebView
        // should load it.
        return client.shouldOverrideUrlLoading(activity.getWebView(), url);
    }

    @Test
    public void faceDataIsSavedReplacedAndReadBackAfterARestart() {
        ActivityController<MainActivity> controller = launch();
        // face_data is URL-encoded JSON, {"a":1} here and {"a":2} next; the second save must
        // replace the first.
        assertTrue(open(controller.get(), "app://savefacedata?face_data=%7B%22a%22%3A1%7D"));
        open(controller.get(), "app://savefacedata?face_data=%7B%22a%22%3A2%7D");
        // recreate destroys and rebuilds the activity, so the value read back must come from
        // storage rather than from memory.
        controller.recreate();

        MainActivity activity = controller.get();
        open(activity, "app://getfacedata");
        // The saved JSON reaches the page as the argument of a WebViewGetFaceData call.
        assertEquals("javascript:WebViewGetFaceData({\"a\":2});", shadowOf(activity.getWebView()).getLastEvaluatedJavascript());
    }

    /** MainActivity as it is, but recording what reaches onScheme. */
    public static class RecordingActivity extends MainActivity {
        String[] received;

        @Override
        protected void onScheme(String host, String action, String param1, String param2, Uri url_obj) {
            // Keeps all five arguments so the test can compare them in order.
            received = new String[]{host, action, param1, param2, url_obj.toString()};
        }
    }

    @Test
    public void otherHostsReachOnSchemeAndHttpLoadsInTheWebView() {
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        String url = "app://share?action=post&param1=a%20b&param2=2";
        assertTrue(open(activity, url));
        // Query values arrive decoded, so a%20b becomes "a b"; the last entry is the whole URL.
        assertArrayEquals(new String[]{"share", "post", "a b", "2", url}, activity.received);

        activity.received = null;
        // http and https return false so the WebView loads them, and onScheme is not called.
        assertFalse(open(activity, "https://webapp.example/next"));
        assertFalse(open(activity, "http://webapp.example/next"));
        assertEquals(null, activity.received);
    }

    @Test
    public void showInterstitialShowsTheLoadedAdThenLoadsTheNext() {
        MainActivity activity = launch().get();
        // Clears earlier log entries so that only these two requests are counted.
        ShadowLog.clear();
        assertTrue(open(activity, "app://showinterstitial"));
        open(activity, "app://showinterstitial");
        // Two requests must leave two log entries under the InterstitialAd tag.
        assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void backKeyFollowsThePage() {
        MainActivity activity = launch().get();
        WebView webView = activity.getWebView();

        shadowOf(webView).pushEntryToHistory(activity.base_url());
        shadowOf(webView).pushEntryToHistory("https://webapp.example/page");
        // On an ordinary page, back steps through the WebView's history once.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).pushEntryToHistory("https://webapp.example/result");
        activity.onBackPressed();
        // On the result page, back calls the page's WebViewBackEvent instead of using history.
        assertEquals("javascript:WebViewBackEvent();", shadowOf(webView).getLastEvaluatedJavascript());

        shadowOf(webView).pushEntryToHistory("https://webapp.example/top");
        // On the top page, back opens a dialog: its negative button keeps the activity, and its
        // positive button finishes it.
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles the main looper so that work posted by the dialog runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The goBack count is still 1, so neither the result page nor the top page used history.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }
}
