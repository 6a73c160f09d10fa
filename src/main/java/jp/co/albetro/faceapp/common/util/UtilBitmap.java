/*
 * Static helpers that load, convert, scale and encode Android bitmaps. Loading from a resource,
 * file path or URL goes through BitmapFactory with options, and several loaders retry with a
 * growing inSampleSize after a failed decode, giving up resolution to fit memory. The file loaders
 * first open a FileInputStream, read it once and close it. They decode by path if the stream could
 * not be opened or a retry is needed. Resizing funnels into the scale-factor overload, which draws
 * through a Matrix with the Paint from getPaintAntiAlias; the path-based variants recycle their
 * intermediate bitmap. The only static field is the PNG quality constant.
 */
package jp.co.albetro.faceapp.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UtilBitmap {
	// PNG圧縮設定
	private static int COMPRESS_QUALITY = 100;

	// =========================================================================================================
	// BitmapDrawable -> Bitmap
	// =========================================================================================================
	public static Bitmap getDrawable2Bitmap(Drawable drawable) {
		// Returns null for a null drawable and for any drawable that is not a BitmapDrawable,
		// because the cast then throws ClassCastException, which is caught here.
		Bitmap bitmap = null;
		if (drawable != null) {
			try {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		return bitmap;
	}

	// =========================================================================================================
	// Resource -> Bitmap (縮小率を上げながら作成を試みる)
	// =========================================================================================================
	public static Bitmap getResources2Bitmap(Resources res, int id) {
		// Tries sample sizes 1 to 5 in turn and keeps the first bitmap that decodes; i=2 gives
		// half of each side, i=4 a quarter. If every step fails or yields null, null is returned.
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true; // 解放可能に設定

			for(int i=1; i <= 5 ; i++){
				// 繰り返し処理が終了するパターン
				// (a) サイズ5倍にしても作れない　(使用可能メモリが空いていない)
				// (b) 画像が作成できた
				try{
					options.inSampleSize = i;
					bitmap = BitmapFactory.decodeResource(res, id, options);
				}catch(Exception | OutOfMemoryError e){
					if(bitmap != null){
						bitmap.recycle();
						bitmap = null;
					}
				}
				if(bitmap != null){
					break;
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}

		return bitmap;
	}

	// =====================================
	public static Bitmap getResources2Bitmap(Resources res, int id, int inSampleSize, Bitmap.Config config) {
		// Makes a single attempt with the caller's sample size and pixel format. Unlike the
		// two-argument overload there is no retry and no catch, so decode errors reach the caller.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize; // 画像の縦横を1/inSampleSizeにする
		options.inPurgeable = true;          // 解放可能に設定
		options.inPreferredConfig = config;

		// Bitmap作成
		return BitmapFactory.decodeResource(res, id, options);
	}


	// =========================================================================================================
	// Bitmap -> BitmapDrawable
	// =========================================================================================================
	public static Drawable getBitmap2Drawable(Resources resources, Bitmap bitmap) {
		BitmapDrawable bitmapDrawable = null;
		try {

			bitmapDrawable = new BitmapDrawable(resources, bitmap);

		} catch (Exception e) {
			e.getStackTrace();
		}

		return bitmapDrawable;
	}

	// =========================================================================================================
	// Bitmapを変更可能にする
	// =========================================================================================================
	public static Bitmap getBitmapMutable(Bitmap bitmap, Boolean isARGB8888) {
		// A null bitmap makes isMutable throw; the catch then returns null. An already mutable
		// bitmap is returned as is, in its own format. Otherwise a mutable copy is made in
		// ARGB_8888, or in ARGB_4444 when isARGB8888 is false. If copying throws, the original
		// immutable bitmap is returned.
		try{
			if (! bitmap.isMutable()) {
				bitmap = bitmap.copy(isARGB8888 ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.ARGB_4444, true);
			}
		}catch(Exception e){
			e.getStackTrace();
		}
		return bitmap;
	}

	public static Drawable getResource2Drawable(Context context, int resId) {
		// The getDrawable overload taking a Theme exists from Lollipop on, so older devices use
		// the single-argument form.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return context.getResources().getDrawable(resId);
		} else {
			return context.getResources().getDrawable(resId, context.getTheme());
		}
	}

	// =========================================================================================================
	// Bitmap -> byte[]
	// =========================================================================================================
	public static byte[] getBitmap2Byte(Bitmap bitmap) {
		// Encodes to PNG in memory with COMPRESS_QUALITY. PNG is lossless, so the quality value
		// does not change which pixels are kept.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, COMPRESS_QUALITY, baos);
		return baos.toByteArray();
	}

	public static byte[] getBitmap2Byte(Bitmap bitmap, int ratio) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The ratio is passed as the compression quality; with PNG it does not reduce image
		// detail.
		bitmap.compress(Bitmap.CompressFormat.PNG, ratio, baos);
		return baos.toByteArray();
	}

	// =========================================================================================================
	// byte[] -> Bitmap
	// =========================================================================================================
	public static Bitmap getByte2Bitmap(byte[] data) {
		// Null input gives null. Bytes that do not form a decodable image also give null from
		// BitmapFactory.
		if (data == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	// =========================================================================================================
	// URL -> Bitmap
	// =========================================================================================================
	public static Bitmap getBitmapFromURL(String url, Bitmap.Config  config) {
		// Blocks the calling thread while it reads the URL, then decodes in one pass with no
		// sample size. Any failure, OutOfMemoryError included, is printed and null is returned.
		// The finally block closes the stream on every path.
		Bitmap bitmap = null;

		InputStream in = null;
		try {
			// InputStream取得
			in = new URL(url).openStream();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inPreferredConfig = config;

			// Bitmap作成
			bitmap = BitmapFactory.decodeStream(in, null, options);
		}  catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// InputStream破棄
			if(in != null) { try { in.close(); } catch (IOException e) {} }
		}

		return bitmap;
	}

	// =========================================================================================================
	// Path(Absolute or Relative) -> Bitmap
	// =========================================================================================================
	public static Bitmap getBitmapFromPath(String path) {
		return getBitmapFromPath(path, Bitmap.Config.ARGB_8888);
	}

	public static Bitmap getBitmapFromPath(String path, Bitmap.Config config) {
		// A missing file leaves in null, and the loop then decodes by path, which also yields
		// null.
		String targetPath = getPath(path);

		// InputStream取得
		InputStream in = null;
		try {
			in = new FileInputStream(new File(targetPath));
		} catch (FileNotFoundException e) {
			e.getStackTrace();
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true; // 解放可能に設定
		options.inPreferredConfig = config;

		Bitmap bitmap = null;
		// The first pass reads the stream at full size. Because the stream is closed afterwards,
		// passes 2 to 5 decode the file again by path with a larger sample size.
		for(int i=1; i <= 5 ; i++){
			// 繰り返し処理が終了するパターン
			// (a) サイズ5倍にしても作れない　(使用可能メモリが空いていない)
			// (b) 画像が作成できた
			try{
				options.inSampleSize = i;
				if(in != null){
					bitmap = BitmapFactory.decodeStream(in, null, options);
				}else{
					bitmap = BitmapFactory.decodeFile(targetPath, options);
				}
			}catch(Exception | OutOfMemoryError e){
				if(bitmap != null){
					bitmap.recycle();
					bitmap = null;
				}
			}finally{
				// The stream is read once: it is closed, and a retry decodes the file by its path.
				if(in != null){ try { in.close(); } catch (IOException e) {} }
				in = null;
			}
			if(bitmap != null) {
				break;
			}
		}

		return bitmap;
	}

	// =================================================================
	// Path -> Bitmap (縮小率指定)
	// =================================================================
	public static Bitmap getBitmapFromPath(String path, int size, Bitmap.Config config) {
		// Decodes once with the given sample size. There is no retry, so an OutOfMemoryError
		// reaches the caller.
		String targetPath = getPath(path);

		// InputStream取得
		InputStream in = null;
		try {
			in = new FileInputStream(new File(targetPath));
		} catch (FileNotFoundException e) {
			e.getStackTrace();
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = size; // 画像の縦横を1/sizeにする
		options.inPurgeable = true; // 解放可能に設定
		options.inPreferredConfig = config;

		// Bitmap作成
		if (in != null) {
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				try { in.close(); } catch (IOException e) {}
			}
		}
		return BitmapFactory.decodeFile(targetPath, options);
	}

	// Path -> Bitmap (要求サイズから縮小率を算出)
	public static Bitmap getBitmapFromPath(String path, int reqWidth, int reqHeight, Bitmap.Config config) {
		String targetPath = getPath(path);

		// InputStream取得
		InputStream in = null;
		try {
			in = new FileInputStream(new File(targetPath));
		} catch (FileNotFoundException e) {
			e.getStackTrace();
		}

		BitmapFactory.Options options = new BitmapFactory.Options();

		// With inJustDecodeBounds set, this call reads only the header, fills outWidth and
		// outHeight and returns no pixels. For a file that cannot be read, both are -1, so
		// inSampleSize stays 1.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(targetPath, options);

		// Calculate inSampleSize
		int height = options.outHeight;
		int width = options.outWidth;

		int inSampleSize = 1;
		// The ratio comes from the shorter side. For a 4000x3000 image and a 1000x1000 request,
		// width is larger, so the height ratio is used: round(3000/1000)=3. A ratio below 0.5
		// rounds to 0, which the decoder treats like 1.
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}

		// サイズを指定して作成
		options.inSampleSize = inSampleSize;
		// 画像本体をデコードする
		options.inJustDecodeBounds = false;
		options.inPurgeable = true; // 解放可能に設定
		options.inPreferredConfig = config;

		Bitmap bitmap = null;
		if (in != null) {
			try {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			} catch (OutOfMemoryError e) {
				// bitmap stays null, so the retry below runs
			} finally {
				// The stream is read once: it is closed, and a retry below decodes the file by its path.
				try { in.close(); } catch (IOException e) {}
				in = null;
			}
		} else {
			bitmap = BitmapFactory.decodeFile(targetPath, options);
		}

		// Runs only when the first decode gave null. It decodes by path from the computed sample
		// size up to 10 and stops at the first bitmap. If the file cannot be decoded at all, every
		// pass up to 10 runs and null is returned.
		if (bitmap == null) {

			for(int i=inSampleSize; i <= 10 ; i++){

				// 繰り返し処理が終了するパターン
				// (a) サイズ10倍にしても作れない　(使用可能メモリが空いていない)
				// (b) 画像が作成できた
				try {
					options.inSampleSize = i;
					bitmap = BitmapFactory.decodeFile(targetPath, options);
				} catch (Exception | OutOfMemoryError e) {
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}

				}

				if (bitmap != null) {
					break;
				}
			}
		}
		return bitmap;

	}




	/********************************************************* <Bitmap>編集系 **************************************************************/
	// ======================================================================
	// Bitmap Resize (サイズ指定)
	// ======================================================================
	public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height, Bitmap.Config config) {
		// Each scale factor is the target size over the current size; for example, 200 wide to 50
		// gives 0.25. The float overload then multiplies back and truncates.
		float scaleWidth = ((float) width) / bitmap.getWidth();
		float scaleHeight = ((float) height) / bitmap.getHeight();
		return  getResizedBitmap(bitmap, scaleWidth, scaleHeight, config);
	}

	// ======================================================================
	// Path画像 Resize (サイズ指定)
	// ======================================================================
	public static Bitmap getResizedBitmap(String path, int width, int height, Bitmap.Config config) {

		// The scale comes from the size UtilImage reports for the file and is applied to the
		// bitmap decoded by getBitmapFromPath. The decoded source is then recycled, so only the
		// resized copy remains.
		Point size = UtilImage.getImageSizeFromPath(path);
		float scaleWidth = ((float) width) / size.x;
		float scaleHeight = ((float) height) / size.y;

		Bitmap bitmap = UtilBitmap.getBitmapFromPath(path, config);

		Bitmap resizeBitmap = getResizedBitmap(bitmap, scaleWidth, scaleHeight, config);
		bitmap.recycle();

		return  resizeBitmap;
	}

	// ======================================================================
	// Bitmap Resize (倍率指定) - 共通メソッド
	// ======================================================================
	public static Bitmap getResizedBitmap(Bitmap bitmap, float scaleWidth, float scaleHeight, Bitmap.Config config) {
		// The target size is truncated toward zero: a 100x75 bitmap at 0.333 gives 33x24, since
		// 75*0.333=24.975. A result of 0 in either dimension makes createBitmap throw.
		int newWidth = (int) (bitmap.getWidth() * scaleWidth);
		int newHeight = (int) (bitmap.getHeight() * scaleHeight);
		Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, config);
		Canvas canvas = new Canvas(newBitmap);
		Matrix matrix = new Matrix();
		// Scaling happens while drawing onto the fresh canvas; the filtering in the Paint smooths
		// the scaled pixels.
		matrix.postScale(scaleWidth, scaleHeight);
		canvas.drawBitmap(bitmap, matrix, UtilBitmap.getPaintAntiAlias());
		return newBitmap;
	}

	// ======================================================================
	// Path画像 Resize (倍率指定)
	// ======================================================================
	public static Bitmap getResizedBitmap(String path, float scaleWidth, float scaleHeight, Bitmap.Config config) {

		// Decodes through the retrying path loader, scales the result, then recycles the decoded
		// source.
		Bitmap bitmap = UtilBitmap.getBitmapFromPath(path, config);

		Bitmap resizeBitmap = getResizedBitmap(bitmap, scaleWidth, scaleHeight, config);
		bitmap.recycle();

		return  resizeBitmap;
	}
	// ======================================================================
	// 倍率を指定してBitmap作成
	// ======================================================================
	public static Bitmap createBitmapFromScale(Bitmap bitmap, float scaleX, float scaleY) {
		// Leaves it to Bitmap.createBitmap to size the output from the matrix, with filtering on;
		// no pixel format is chosen here.
		Matrix bitmapMatrix=new Matrix();
		bitmapMatrix.postScale(scaleX, scaleY);
		return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),bitmapMatrix,true);
	}

	// ======================================================================
	// 左上から指定サイズを切り出してBitmap作成
	// ======================================================================
	public static Bitmap createBitmapFromSize(Bitmap bitmap, int width, int height) {
		// Crops from (0,0). Width and height must not exceed the source size, or createBitmap
		// throws IllegalArgumentException. The null matrix means no transform.
		return Bitmap.createBitmap(bitmap,0,0,width,height,null,true);
	}

	// ======================================================================
	// Gallery   Thumbnail画像取得
	// ======================================================================
	public static Bitmap getThumbnail(ContentResolver resolver, long imageId) {
		// MICRO_KIND asks MediaStore for its smallest thumbnail of the image with this id. Any
		// exception yields null.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPurgeable = true; // 解放可能に設定
		try {
			return MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, MediaStore.Images.Thumbnails.MICRO_KIND, options);
		} catch (Exception e) {
			return null;
		}
	}

	// ======================================================================
	// Gallery   Thumbnail画像作成
	// ======================================================================
	public static Bitmap getThumbnail(ContentResolver resolver, long originalId, int targetWidth, int targetHeight) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// With inDensity equal to inTargetDensity the density scale factor is 1, so inScaled does
		// not resize; only inSampleSize shrinks the thumbnail.
		options.inTargetDensity = DisplayMetrics.DENSITY_XHIGH;
		options.inDensity = DisplayMetrics.DENSITY_XHIGH;
		options.inScaled = true;
		options.inPurgeable = true; // 解放可能に設定

		try {
			// 512 and 384 are passed in the image width and height positions, and the target size
			// goes in the window positions. For a 256x192 target, 512 is wider than 384, so the
			// result is round(384/192)=2.
			options.inSampleSize = calculateInSampleSize(targetWidth, targetHeight, 512, 384);   // 縮小率設定
			return MediaStore.Images.Thumbnails.getThumbnail(resolver, originalId, MediaStore.Images.Thumbnails.MINI_KIND, options);
		} catch (Exception e) {
			return null;
		}
	}

	// ======================================================================
	// 画像縮小率計算 (画面サイズ基準)
	// ======================================================================
	public static int calculateInSampleSize(Context context, BitmapFactory.Options options) {
		// Pairs the window size from UtilWindow with the bounds in options. Those options must
		// come from a decode that filled outWidth and outHeight, such as one with
		// inJustDecodeBounds.
		Point windowSize = UtilWindow.getWindowSize(context);
		int windowWidth = windowSize.x;
		int windowHeight = windowSize.y;
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;

		return calculateInSampleSize(windowWidth, windowHeight, imageWidth, imageHeight);
	}

	// ======================================================================
	// 画像縮小率計算
	// ======================================================================
	public static int calculateInSampleSize(int windowWidth, int windowHeight, int imageWidth, int imageHeight) {

		// Divides the shorter image side by the matching window side, and only when either image
		// side exceeds the window. A 4000x3000 image on a 1080x1920 window uses
		// round(3000/1920)=2; a 3000x4000 portrait uses round(3000/1080)=3. Ratios under 0.5 round
		// to 0, which BitmapFactory treats as 1.
		int inSampleSize = 1;
		if (imageHeight > windowHeight || imageWidth > windowWidth) {
			if (imageWidth > imageHeight) {
				inSampleSize = Math.round((float) imageHeight / (float) windowHeight);
			} else {
				inSampleSize = Math.round((float) imageWidth / (float) windowWidth);
			}
		}

		return inSampleSize;
	}

	// =========================================================================================================
	// 絶対パス取得 (失敗時は正規パス、それも失敗すれば元のパス)
	// =========================================================================================================
	private static String getPath(String path) {
		// getAbsolutePath resolves a relative path against the working directory. The canonical
		// path is tried only if that throws, and the input comes back unchanged if both throw.
		String targetPath = path;
		try {
			File file =  new File(path);
			targetPath = file.getAbsolutePath();
		} catch (Exception e) {
			try {
				File file =  new File(path);
				targetPath = file.getCanonicalPath();
			} catch (Exception e2) {

			}
		}
		return  targetPath;
	}


	// =========================================================================================================
	// アンチエイリアス付きPaint作成
	// =========================================================================================================
	public static Paint getPaintAntiAlias() {
		// Anti-aliasing smooths edges, and bitmap filtering smooths pixels when a bitmap is scaled
		// or transformed.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		return paint;
	}


	// =========================================================================================================
	// Encode / Decode
	// =========================================================================================================
	// Bitmap -> base64 String
	public static String encodeBase64(Bitmap bitmap) {
		// BitmapをByteに変換
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Unlike getBitmap2Byte, this uses JPEG at quality 100, so transparency is not kept.
		// NO_WRAP puts the Base64 text on a single line.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] img = baos.toByteArray();
		// ByteをStringに変換
		String imgString = Base64.encodeToString(img, Base64.NO_WRAP);

		return imgString;
	}

	// String(base64) -> Bitmap
	public static Bitmap decodeBase64(String input) {
		// DEFAULT decoding accepts text with or without line breaks, so output from encodeBase64
		// decodes here. Malformed Base64 makes decode throw IllegalArgumentException. The copy
		// gives a mutable ARGB_8888 bitmap.
		byte[] bitmapData = Base64.decode(input, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
		Bitmap argb8888 = bitmap.copy(Bitmap.Config.ARGB_8888, true);

		return argb8888;
	}

	// =========================================================================================================
	// View -> Bitmap
	// =========================================================================================================
	public static Bitmap getViewBitmap(View view) {

		// The drawing cache is turned on only for the capture. OutOfMemoryError and any other
		// exception give null.
		try {

			//キャッシュを許可する
			view.setDrawingCacheEnabled(true);

			//ビューのキャッシュを取得する
			Bitmap cache = view.getDrawingCache();
			if(cache == null){
				return null;
			}
			//ビューのキャッシュをビットマップにコピー
			Bitmap bmp = Bitmap.createBitmap(cache);

			//キャッシュを禁止する
			view.setDrawingCacheEnabled(false);

			return bmp;

		} catch (OutOfMemoryError e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	// =========================================================================================================
	// 写真　画像を768 などにシンプルにリサイズする
	// =========================================================================================================
	public static Bitmap getResizedBitmap768(String path) {
		// Decodes the file at full size and shrinks it to 768 wide when both sides exceed 768. It
		// then applies the EXIF orientation by drawing through a matrix onto a new ARGB_8888
		// canvas.
		String targetPath = getPath(path);

		// InputStream取得
		InputStream in = null;
		try {
			in = new FileInputStream(new File(targetPath));
		} catch (FileNotFoundException e) {
			e.getStackTrace();
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;

		Bitmap bmp;
		// Reads the stream once and closes it. If the file could not be opened, the file is
		// decoded by path instead.
		if (in != null) {
			try {
				bmp = BitmapFactory.decodeStream(in, null, options);
			} finally {
				try { in.close(); } catch (IOException e) {}
			}
		} else {
			bmp = BitmapFactory.decodeFile(targetPath, options);
		}
		// A missing or undecodable file gives null.
		if (bmp == null) {
			return null;
		}

		int srcWidth = bmp.getWidth();
		int srcHeight = bmp.getHeight();
		float imgAspect = (float)srcWidth / srcHeight;

		final int resizeMaxSize = 768;
		// Width is fixed at 768 and height keeps the aspect ratio: 3000x2000 gives 768x512, and a
		// 2000x3000 portrait gives 768x1152. An image with either side at or below 768 keeps its
		// size.
		int newWidth = resizeMaxSize, newHeight = Math.round(newWidth / imgAspect);

		if (srcWidth > resizeMaxSize && srcHeight > resizeMaxSize)
		{
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
			bmp.recycle();
			bmp = scaledBitmap;
		}
		// The canvas and translations below use the size of the bitmap actually decoded (or scaled).
		newWidth = bmp.getWidth();
		newHeight = bmp.getHeight();


		// JPGのExif向き情報に合わせて回転・反転する
		ExifInterface exifInterface = null;
		try {
			// If the EXIF data cannot be read, the scaled but unrotated bitmap is returned.
			exifInterface = new ExifInterface(targetPath);
		} catch (IOException e) {
			e.printStackTrace();
			return bmp;
		}

		Matrix matrix = null;
		// Each case that turns the image swaps newWidth and newHeight so the canvas fits the
		// result. A missing or normal tag leaves matrix null, and bmp is returned as is.
		int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90 :
				matrix = new Matrix();
				matrix.postRotate(90);
				// Rotating by 90 maps (x,y) to (-y,x); shifting by the old height h gives (h-y,
				// x), which lies inside a canvas h wide.
				matrix.postTranslate(newHeight, 0);
				int tempWidth = newHeight;
				newHeight = newWidth;
				newWidth = tempWidth;
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE :
				matrix = new Matrix();
				matrix.postRotate(90);
				// (x,y) -> (-y,x) -> (y,x): mirrored across the top-left/bottom-right diagonal.
				matrix.postScale(-1, 1);
				tempWidth = newHeight;
				newHeight = newWidth;
				newWidth = tempWidth;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180 :
				matrix = new Matrix();
				// Rotating about the centre keeps the image on a canvas of the same size, so no
				// swap is needed.
				matrix.postRotate(180, newWidth/2, newHeight/2);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL :
				matrix = new Matrix();
				// Mirrored about the centre, so the image stays on the canvas.
				matrix.postScale(1, -1, newWidth / 2f, newHeight / 2f);
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL :
				matrix = new Matrix();
				matrix.postScale(-1, 1, newWidth / 2f, newHeight / 2f);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270 :
				matrix = new Matrix();
				matrix.postRotate(-90);
				// Rotating by -90 maps (x,y) to (y,-x); shifting by the old width w gives (y,
				// w-x).
				matrix.postTranslate(0, newWidth);
				tempWidth = newHeight;
				newHeight = newWidth;
				newWidth = tempWidth;
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE :
				matrix = new Matrix();
				matrix.postRotate(-90);
				// (x,y) -> (y,-x) -> (-y,-x), shifted onto the swapped canvas: (h-y, w-x), mirrored
				// across the top-right/bottom-left diagonal.
				matrix.postScale(-1, 1);
				matrix.postTranslate(newHeight, newWidth);
				tempWidth = newHeight;
				newHeight = newWidth;
				newWidth = tempWidth;
				break;
		}
		if (matrix != null) {
			// Draws with a plain Paint, without filtering, onto the new canvas. The source is
			// recycled, so only the turned bitmap is returned.
			Bitmap resizedBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(resizedBitmap);
			Paint paint = new Paint();
			canvas.drawBitmap(bmp, matrix, paint);
			bmp.recycle();
			return resizedBitmap;
		}

		return bmp;
	}
}
