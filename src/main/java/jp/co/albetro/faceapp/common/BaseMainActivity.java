/*
 * Shows a web app in a WebView and connects it to the device. http and https links load in the
 * view, while every other scheme either shows an interstitial ad or goes to the subclass's
 * onScheme. A file input on the page opens the gallery. The picked image is copied to the cache
 * and its path is put in App for a confirm screen. Whatever path that screen leaves in
 * onSendImagePath is then handed back to the page. A banner ad sits under the view, and one
 * interstitial is kept loaded at a time.
 */
package jp.co.albetro.faceapp.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/********** WebView でWebアプリを表示する Main Activity の基底 *************/
public abstract class BaseMainActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Holds the next interstitial ready to show. It is null until a load finishes, and set back to
     * null as soon as one is shown.
     */
    private InterstitialAd interstitialAd;

    /**
     * The two request codes let onActivityResult tell the gallery's answer from the confirm
     * screen's.
     */
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_IMAGE_CONFIRM = 2;
    // ページのファイル選択へ返すコールバック
    private ValueCallback<Uri[]> filePathCallback;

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
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // http/https はWebViewで読み込む
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    return false;
                }
                if ("showinterstitial".equals(uri.getHost())) {
                    showInterstitial();
                } else {
                    onScheme(uri.getHost(), uri.getQueryParameter("action"), uri.getQueryParameter("param1"), uri.getQueryParameter("param2"), uri);
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // The callback is stored so that onActivityResult can answer it later through
                // sendFilePath.
                filePathCallback = callback;
                // ギャラリーで画像を選択
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_GALLERY);
                // Returning true tells the WebView that the app will answer the callback itself.
                return true;
            }
        });
        webView.loadUrl(base_url());

        // バナー広告
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(admob_banner_unit_id());
        ((ViewGroup) findViewById(R.id.banner_container)).addView(adView);
        adView.loadAd(new AdRequest.Builder().build());

        // Starts the first load early, so an ad may be ready by the time the page asks for one.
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

    // 読み込み済みのインタースティシャル広告を表示し、次を読み込む
    private void showInterstitial() {
        // If no ad has finished loading, the request does nothing and is not retried.
        if (interstitialAd != null) {
            interstitialAd.show(this);
            // The field is cleared before the reload so the same ad is not shown twice; the next
            // load's callback fills it again.
            interstitialAd = null;
            loadInterstitial();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GALLERY) {
            // A cancelled pick, a result with no data, or a failed copy all fall through to
            // sendFilePath(null), so the page is still answered.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                try {
                    // content Uri にはPathが無いので、キャッシュフォルダへコピーして確認画面へ
                    File file = new File(getCacheDir(), "gallery_image");
                    try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    // The confirm screen reads this path from the shared App instance.
                    App.getInstance().onSelectedGalleryImagePath = file.getPath();
                    startActivityForResult(new Intent(this, PopupImageConfirmActivity.class), REQUEST_IMAGE_CONFIRM);
                    // Returning here leaves the page's callback waiting until the confirm screen's
                    // result arrives.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sendFilePath(null);
        } else if (requestCode == REQUEST_IMAGE_CONFIRM) {
            // An empty path means there is nothing to send, so the page gets null; otherwise it
            // gets a file Uri to that path.
            String path = App.getInstance().onSendImagePath;
            sendFilePath(path.isEmpty() ? null : new Uri[]{Uri.fromFile(new File(path))});
        }
    }

    // ページのファイル選択へ結果を一度だけ返す
    private void sendFilePath(Uri[] uris) {
        // The null check ignores a result that arrives when no chooser is waiting.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(uris);
            filePathCallback = null;
        }
    }

    public WebView getWebView() {
        return webView;
    }

    // ページ内でJavaScriptを実行する
    public void evaluateJavascript(String script) {
        // No result callback is passed, so the script's return value is dropped.
        webView.evaluateJavascript(script, null);
    }
}
