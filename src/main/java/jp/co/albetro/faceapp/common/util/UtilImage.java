/*
 * Static helpers for image files and pixels: reading dimensions from a file or resource without
 * decoding pixels, freeing an ImageView's bitmap, writing a Bitmap as JPEG or PNG with an optional
 * media scan, re-encoding a file as JPEG, checking a file's format, converting between RGB and HSV
 * integers, and copying selected EXIF tags between files. No state is kept between calls. The
 * saveBitmapJpeg and saveBitmapPng variants all funnel into saveBitmap. The two public EXIF
 * copiers funnel into a private one that sets the tags and saves them.
 */
package jp.co.albetro.faceapp.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class UtilImage {

	/**
	 * 画像サイズを取得
	 * @param path	ファイルパス
	 * @return	サイズ
	 */
	static public Point getImageSizeFromPath(String path){
		return getImageSizeFromPath(path, 1);
	}
	/**
	 * inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without allocating
	 * pixels; when the file cannot be decoded the platform sets them to -1, so the result is (-1,
	 * -1).
	 */
	static public Point getImageSizeFromPath(String path, int in_sample_size){
		Point ret = new Point();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = in_sample_size;

		BitmapFactory.decodeFile(path, options);

		ret.set(options.outWidth, options.outHeight);

		return ret;
	}
	/**
	 * Reads the resource's bounds the same way and, when is_dp is true, divides by the screen
	 * density to turn pixels into dp, truncating: 300 px at density 3.0 gives 100, and 301 px also
	 * gives 100.
	 */
	static public Point getImageSizeFromResId(Resources resources, int resId, boolean is_dp){
		Point ret = new Point();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeResource(resources, resId, options);

		float scale_factor = 1;
		if( is_dp == true ){
			DisplayMetrics disp_metrics = resources.getDisplayMetrics();
			scale_factor = disp_metrics.density;
		}

		ret.set((int)(options.outWidth / scale_factor),(int)(options.outHeight / scale_factor));

		return ret;
	}
	/**
	 * Imageviewが持つBitmapをrecycle
	 */
	static public void recycleBitmap(ImageView iv){
		recycleBitmap(iv, true);
	}
	/**
	 * A null drawable or one that is not a BitmapDrawable throws at the cast; the exception is
	 * swallowed, so such views are left as they are.
	 */
	static public void recycleBitmap(ImageView iv, boolean is_unload_vm_heap){
		if( iv != null ) {
			try{
				BitmapDrawable dra = (BitmapDrawable) iv.getDrawable();
				Bitmap b = dra.getBitmap();
				if( b != null && !b.isRecycled() ){
					b.recycle();
				}
			}catch(Exception e){
			}

			// A separate try lets the view drop its bitmap even when recycling failed; a view
			// still holding a recycled bitmap would fail when it next draws.
			try{
				BitmapDrawable dra = (BitmapDrawable) iv.getDrawable();
				if( dra.getBitmap() != null ){
					iv.setImageBitmap(null);

				}
				// System.gc() only asks the VM to collect; the one-argument overload always asks.
				if( is_unload_vm_heap ) {
					System.gc();
				}
			}catch(Exception e){
			}
		}
	}

	/**
	 * Overloads taking a Context request a media scan after writing; the ones without pass a null
	 * context and turn the scan off, since the scan needs a context.
	 */
	static public boolean saveBitmapJpeg(Context context, Bitmap bitmap, String path){
		return saveBitmap(context, bitmap, path, Bitmap.CompressFormat.JPEG, true);
	}
	static public boolean saveBitmapJpeg(Bitmap bitmap, String path){
		return saveBitmap(null, bitmap, path, Bitmap.CompressFormat.JPEG, false);
	}
	static public boolean saveBitmapPng(Context context, Bitmap bitmap, String path){
		return saveBitmap(context, bitmap, path, Bitmap.CompressFormat.PNG, true);
	}
	static public boolean saveBitmapPng(Bitmap bitmap, String path){
		return saveBitmap(null, bitmap, path, Bitmap.CompressFormat.PNG, false);
	}
	/**
	 * @return	false when the file could not be written
	 */
	static public boolean saveBitmap(final Context context, Bitmap bitmap, final String path, final Bitmap.CompressFormat format, boolean is_media_scan){
		// Returns what compress reports, or false if opening the file or anything else throws.
		// Quality 100 is the highest JPEG setting; PNG is lossless and ignores it.
		FileOutputStream out = null;
		try {

			int quality = 100;

			out = new FileOutputStream( new File(path) );
			boolean is_saved = bitmap.compress(format, quality, out);

			if( is_media_scan ) {
				// The scan runs on its own single-thread executor 10 ms later, so the calling
				// thread does not wait for MediaScannerConnection; every format other than PNG is
				// reported as image/jpeg.
				ScheduledExecutorService schedule = Executors.newSingleThreadScheduledExecutor();
				schedule.schedule(new Runnable() {
					@Override
					public void run() {

						MediaScannerConnection.scanFile(context, new String[] { path }, new String[] { format == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg" }, new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								Log.d("MediaScannerConnection", "Scanned " + path + ":");
								Log.d("MediaScannerConnection", "-> uri=" + uri);
							}
						});
					}
				}, 10, TimeUnit.MILLISECONDS);
				// The scheduled scan still runs; the thread ends after it.
				schedule.shutdown();

			}
			// Closing here before returning flushes the encoded bytes to the file; the finally
			// block repeats the close for paths where an exception skipped this line.
			out.close();
			return is_saved;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if( out != null ){ try { out.close(); } catch (IOException e) {} }
		}
	}

	/**
	 * Decodes src_path through UtilBitmap as ARGB_8888, encodes it as JPEG at quality 90 into
	 * memory, creates missing parent directories and writes the bytes to save_path. The inner
	 * blocks rethrow I/O errors, and the outer catch turns any exception into false. True means
	 * the bytes were written.
	 */
	static public boolean resaveImageToJpeg(String src_path, String save_path) {
		ByteArrayOutputStream baos = null;
		FileOutputStream fos = null;
		try {
			try {
				baos = new ByteArrayOutputStream();
				Bitmap bitmap = UtilBitmap.getBitmapFromPath(src_path, Bitmap.Config.ARGB_8888);

				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
				baos.flush();
				File file = new File(save_path);
				// getParentFile is null for a bare file name; the call then throws and the method
				// returns false.
				file.getParentFile().mkdirs();
				fos = new FileOutputStream(file);
				fos.write(baos.toByteArray());

				return true;

			} catch (IOException e) {
				throw e;
			} finally {
				try {
					if (baos != null) {
						baos.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					throw e;
				}
			}
		} catch (Exception e) {
			return false;
		}
	}



	/**
	 * Format detection is left to ImageType; any exception there yields false, so the boxed result
	 * is never null.
	 */
	static public Boolean getIsJpgFile(File file){

		boolean is_ret = false;
		try{

			ImageType.Format format = ImageType.getFormat(file);
			is_ret = format.equals(ImageType.Format.JPEG);

		}catch(Exception e){
		}

		return is_ret;
	}

	/**
	 * Reads the first eight bytes and compares them with look_for in order, returning false at the
	 * first mismatch and true only when all eight match. An empty file leaves the buffer zeroed,
	 * so the first comparison fails. An unreadable file throws and yields false. The stream is
	 * closed in finally either way.
	 */
	static public Boolean getIsPngFile(File path){

		boolean is_ret = false;

		FileInputStream fio_in = null;
		try{
			fio_in = new FileInputStream(path);

			byte[] look_for = new byte[] { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
			byte[] file = new byte[look_for.length];

			fio_in.read(file, 0, file.length);

			for (int i = 0; i < look_for.length; i++) {
				if (file[i] != look_for[i]) {
					return false;
				}
				is_ret = true;
			}

		}catch(Exception e){
		}finally{
			try {
				if( fio_in != null ){
					fio_in.close();
				}
			} catch (Exception e) {
			}
		}

		return is_ret;
	}


	/**
	 * Converts integer RGB with channels in 0–255 to hue in degrees 0–359 and saturation and value
	 * in 0–255. Integer division truncates toward zero, so (0, 128, 255) gives max 255 from B, hue
	 * (60·-128)/255 + 240 = -30 + 240 = 210, saturation 255 and value 255.
	 */
	public static int[] RGBtoHSV(int R, int G, int B) {
		int[] ret = new int[3];
		int max = Math.max(R, Math.max(G, B));
		int min = Math.min(R, Math.min(G, B));
		// A gray pixel has no hue, so it gets 0; this also avoids dividing by max - min = 0.
		if (max == min) {
			ret[0] = 0;
		} else if (max == R) {
			// Adding 360 before the modulo keeps a negative result, which occurs when B exceeds G,
			// inside 0–359.
			ret[0] = ((60 * (G - B)) / (max - min) + 360) % 360;
		} else if (max == G) {
			ret[0] = (60 * (B - R)) / (max - min) + 120;
		} else if (max == B) {
			ret[0] = (60 * (R - G)) / (max - min) + 240;
		}

		// Black has max 0, so saturation is set to 0 to avoid dividing by zero.
		if (max == 0) {
			ret[1] = 0;
		} else {
			ret[1] = ((max - min) * 255) / max;
		}

		ret[2] = max;
		return ret;
	}


	/**
	 * Reverses RGBtoHSV for H in degrees and S, V in 0–255: the hue's sextant hi decides which
	 * channel gets V, p, q or t. For (210, 255, 255): h = 3.5, hi = 3, f = 0.5, p = 0 and q = t =
	 * round(127.5) = 128, so case 3 returns (0, 128, 255).
	 */
	public static int[] HSVtoRGB(int H, int S, int V) {
		int[] ret = new int[3];
		float h = H / 60.0f;
		// H = 360 gives hi 0, the same as H = 0; a negative H gives a negative hi, which falls to
		// default and leaves {0, 0, 0}.
		int hi = (int) Math.floor(h) % 6;
		float f = h - (float) Math.floor(h);
		float v = V;
		float s = S / 255.0f;

		int p = Math.round((1.0f - s) * v);
		int q = Math.round((1.0f - (s * f)) * v);
		int t = Math.round((1.0f - (s * (1.0f - f))) * v);

		switch (hi) {
		case 0:
			ret[0] = V;
			ret[1] = t;
			ret[2] = p;
			break;
		case 1:
			ret[0] = q;
			ret[1] = V;
			ret[2] = p;
			break;
		case 2:
			ret[0] = p;
			ret[1] = V;
			ret[2] = t;
			break;
		case 3:
			ret[0] = p;
			ret[1] = q;
			ret[2] = V;
			break;
		case 4:
			ret[0] = t;
			ret[1] = p;
			ret[2] = V;
			break;
		case 5:
			ret[0] = V;
			ret[1] = p;
			ret[2] = q;
			break;
		default:
			break;
		}
		return ret;
	}



	/**
	 * Opens the EXIF data of both files and copies the tags; an IOException while opening either
	 * one is printed and nothing is copied.
	 */
	static public void copyExifInterface(String src_path, String dst_path){
		try {

			ExifInterface exif_src = new ExifInterface(src_path);
			ExifInterface exif_dst = new ExifInterface(dst_path);

			copyExifInterface(exif_src, exif_dst);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds the tag list in ascending API-level stages and stops at the first stage the device
	 * lacks, copying only the tags gathered so far. That is 12 tags on API 4–7, 16 on 8, 18 on
	 * 9–10 and 21 from 11 on. Below API 4 nothing is copied. Exceptions are caught here, so
	 * callers never see a failure.
	 */
	static public void copyExifInterface(ExifInterface exif_src, ExifInterface exif_dst){
		try {

			ArrayList<String> tag_list = new ArrayList<String>();
			try {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT) {
					return;
				}
				//API Level 4

				//コピーするタグ設定
				tag_list.add(ExifInterface.TAG_DATETIME);
				tag_list.add(ExifInterface.TAG_FLASH);
				tag_list.add(ExifInterface.TAG_GPS_LATITUDE);
				tag_list.add(ExifInterface.TAG_GPS_LATITUDE_REF);
				tag_list.add(ExifInterface.TAG_GPS_LONGITUDE);
				tag_list.add(ExifInterface.TAG_GPS_LONGITUDE_REF);
				tag_list.add(ExifInterface.TAG_IMAGE_LENGTH);
				tag_list.add(ExifInterface.TAG_IMAGE_WIDTH);
				tag_list.add(ExifInterface.TAG_MAKE);

				tag_list.add(ExifInterface.TAG_MODEL);
				tag_list.add(ExifInterface.TAG_ORIENTATION);
				tag_list.add(ExifInterface.TAG_WHITE_BALANCE);

				//API Level 8
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
					copyExifInterface(exif_src, exif_dst, tag_list);
					return;
				}

				tag_list.add(ExifInterface.TAG_FOCAL_LENGTH);
				tag_list.add(ExifInterface.TAG_GPS_DATESTAMP);
				tag_list.add(ExifInterface.TAG_GPS_PROCESSING_METHOD);

				tag_list.add(ExifInterface.TAG_GPS_TIMESTAMP);

				//API Level 9
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
					copyExifInterface(exif_src, exif_dst, tag_list);
					return;
				}

				tag_list.add(ExifInterface.TAG_GPS_ALTITUDE);
				tag_list.add(ExifInterface.TAG_GPS_ALTITUDE_REF);



				//API Level 11
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					copyExifInterface(exif_src, exif_dst, tag_list);
					return;
				}


				tag_list.add(ExifInterface.TAG_F_NUMBER);
				tag_list.add(ExifInterface.TAG_EXPOSURE_TIME);
				tag_list.add(ExifInterface.TAG_ISO);



				copyExifInterface(exif_src, exif_dst, tag_list);

			} catch (Exception e) {
				e.getStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Copies each listed tag whose source value is non-empty, so tags missing from the source keep
     * whatever dst already holds. A failure inside the loop is printed, but saveAttributes still
     * runs and writes the tags set so far; its IOException goes to the caller.
     */
    static private void copyExifInterface(ExifInterface src, ExifInterface dst, ArrayList<String> tag_list)
            throws IOException {
        try {
            for (String tag : tag_list) {
                String value = src.getAttribute(tag);
                if (value != null && value.length() > 0) {
                    dst.setAttribute(tag, value);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        dst.saveAttributes();
    }

}
