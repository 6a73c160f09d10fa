package jp.co.albetro.faceapp.common;

import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/********** WebView でWebアプリを表示する Main Activity の基底 *************/
public abstract class BaseMainActivity extends AppCompatActivity {

    private WebView webView;
    private InterstitialAd interstitialAd;

    // WebアプリのURL
    protected abstract String base_url();

    protected abstract String admob_banner_unit_id();

    protected abstract String admob_interstitial_unit_id();

    // アプリ独自スキームのURLを受けた時の処理
    protected abstract void onScheme(String host, String action, String param1, String param2, Uri url_obj);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(base_url());

        // バナー広告
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(admob_banner_unit_id());
        ((ViewGroup) findViewById(R.id.banner_container)).addView(adView);
        adView.loadAd(new AdRequest.Builder().build());

        loadInterstitial();
    }

    // インタースティシャル広告の読み込み
    private void loadInterstitial() {
        InterstitialAd.load(this, admob_interstitial_unit_id(), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    // ページ内でJavaScriptを実行する
    public void evaluateJavascript(String script) {
        webView.evaluateJavascript(script, null);
    }
}
