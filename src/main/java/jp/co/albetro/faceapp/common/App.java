/*
 * Keeps the running Application in a static field set in onCreate, so any code can reach it, and
 * the two image paths it holds, without a Context.
 */
package jp.co.albetro.faceapp.common;

import android.app.Application;
import android.content.Context;

public class App extends Application {

    private static App instance;

    // ギャラリーで選択した画像のPath
    public String onSelectedGalleryImagePath = "";
    // サーバーへ送る画像のPath
    public String onSendImagePath = "";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Fails with a NullPointerException if called before onCreate has stored the instance.
        return instance.getApplicationContext();
    }
}
