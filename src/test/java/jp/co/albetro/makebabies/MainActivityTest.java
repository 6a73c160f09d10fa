package jp.co.albetro.makebabies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.albetro.faceapp.common.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the manifest's launcher activity, as the phone's launcher does. */
    static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void startShowsTheWebAppAndTheBanner() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        MainActivity activity = launch().get();
        WebView webView = activity.getWebView();

        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(activity.base_url(), shadowOf(webView).getLastLoadedUrl());
        ViewGroup banner = activity.findViewById(R.id.banner_container);
        AdView adView = (AdView) banner.getChildAt(0);
        assertEquals(activity.admob_banner_unit_id(), adView.getAdUnitId());
        assertTrue(adView.isShown());
    }
}
