/*
 * Configures the shared WebView activity for this app: the start URL, the ad unit IDs, the hosts
 * handled by onScheme and the back button. The page fetches its stored face data with host
 * getfacedata and stores it with savefacedata; both go through AppDataDB, which is opened and
 * closed around each call. Other hosts are ignored. A back press confirms exit, passes the event
 * to the page's script or steps back in WebView history, depending on the current URL.
 */
package jp.co.albetro.makebabies;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import jp.co.albetro.faceapp.common.BaseMainActivity;

public class MainActivity extends BaseMainActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected String base_url() {
        return "https://webapp.example/";
    }

    @Override
    protected String admob_banner_unit_id() {
        return "YOUR_ADMOB_BANNER_UNIT_ID";
    }

    @Override
    protected String admob_interstitial_unit_id() {
        return "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
    }

    @Override
    protected void onScheme(String host, final String action, final String param1, final String param2, final Uri url_obj) {
        switch( host ){
            case "getfacedata":
                AppDataDB db = new AppDataDB();
                db.open();
                // The stored string is inserted as raw script, so it has to be a valid JavaScript
                // expression such as JSON; an empty store produces WebViewGetFaceData(); with no
                // argument.
                evaluateJavascript("javascript:WebViewGetFaceData(" + db.getData() + ");");
                db.close();
                break;
            case "savefacedata":
                AppDataDB db_save = new AppDataDB();
                db_save.open();
                // Only the first face_data value is stored, already URL-decoded: for
                // ?face_data=a&face_data=b only a is kept.
                db_save.setData(url_obj.getQueryParameters("face_data").get(0));
                db_save.close();

                break;
        }
    }

    /**
     * Backボタン押下時の処理
     */
    @Override
    public void onBackPressed() {
        WebView web_view = getWebView();
        // Before any page has loaded the WebView has no URL.
        String url = web_view.getUrl() != null ? web_view.getUrl() : "";

        // On the top page back means leaving the app, so exit is confirmed first. On the father
        // and result pages the page's script decides what back does. Anywhere else the WebView
        // steps back in its history.
        if (url.contains("/top")) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("")
                    .setMessage("アプリを終了します。\r\nよろしいですか？")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // OK button pressed
                            MainActivity.super.finish();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } else if (url.contains("/father") || url.contains("/result")) {
            evaluateJavascript("javascript:WebViewBackEvent();");
        } else {
            web_view.goBack();
        }
    }


}
