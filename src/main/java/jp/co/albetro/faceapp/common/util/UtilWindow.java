/*
 * Returns the size of the default display in pixels, read through the WindowManager system
 * service.
 */
package jp.co.albetro.faceapp.common.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class UtilWindow {

	// =========================================================================================================
	// 画面サイズ取得 (px)
	// =========================================================================================================
	public static Point getWindowSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		// getSize writes into the Point passed to it, so each caller gets a fresh Point.
		windowManager.getDefaultDisplay().getSize(size);
		return size;
	}
}
