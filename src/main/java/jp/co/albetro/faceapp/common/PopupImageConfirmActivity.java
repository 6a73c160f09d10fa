/*
 * Shows the gallery image whose path is in App.getInstance().onSelectedGalleryImagePath, full
 * screen and cut down by UtilBitmap.getResizedBitmap768, and makes the user confirm or cancel it.
 * onCreate clears onSendImagePath first, so it holds a path only after OK copies the selected path
 * into it. Cancel clears both paths. The back key is ignored, so only the two buttons close the
 * screen.
 */
package jp.co.albetro.faceapp.common;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.albetro.faceapp.common.util.UtilBitmap;
import jp.co.albetro.faceapp.common.util.UtilImage;

/********** 画像選択後 確認画面 用 Activity *************/
public class PopupImageConfirmActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // requestWindowFeature has to run before setContentView, or Android rejects the
            // no-title request.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.popup_image_confirm);

            // サーバーへ送る画像Path
            App.getInstance().onSendImagePath = "";

            ImageView iv = findViewById(R.id.image_conf);
            // Decoding runs on the UI thread; any exception is only printed, and the screen stays
            // open with an empty image.
            iv.setImageBitmap(UtilBitmap.getResizedBitmap768(App.getInstance().onSelectedGalleryImagePath));


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        ImageView iv = findViewById(R.id.image_conf);
        UtilImage.recycleBitmap(iv);

        super.onDestroy();
    }

    // 選択画像を送信対象に決定
    public void onClick_AtenaConfirmOK(View v) {
        App.getInstance().onSendImagePath = App.getInstance().onSelectedGalleryImagePath;
        finish();
    }

    // データ取り込みキャンセル
    public void onClick_AtenaConfirmCancel(View v) {
        // Both paths are cleared, so code reading them after this screen finishes finds no
        // selected image and nothing to send.
        App.getInstance().onSendImagePath = "";
        App.getInstance().onSelectedGalleryImagePath = "";
        finish();
    }

    @Override
    public void onBackPressed() {
        // 戻るキー操作を無効にする
    }

}
