/*
 * Follows a photo from the page's file input through the gallery and the confirm screen back to
 * the page. Also checks that getResizedBitmap768 turns JPEGs upright for every EXIF orientation.
 * Test images are JPEGs split into four coloured quadrants, so the colour found at each quarter
 * point shows where that part of the image ended up. Activities are driven through Robolectric:
 * started intents are taken from the shadow and their results are fed back by hand.
 */
package jp.co.albetro.makebabies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.albetro.faceapp.common.PopupImageConfirmActivity;
import jp.co.albetro.faceapp.common.R;
import jp.co.albetro.faceapp.common.util.UtilBitmap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    // Quadrants of the test images: top-left, top-right, bottom-left, bottom-right.
    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};

    static File quadrantsJpeg(int width, int height, int orientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(COLOURS[i]);
            // i%2 picks the column and i/2 the row. For 1600x1000 and i=3, the white rectangle
            // spans x 800 to 1600 and y 500 to 1000.
            canvas.drawRect(i % 2 * width / 2, i / 2 * height / 2, (i % 2 + 1) * width / 2, (i / 2 + 1) * height / 2, paint);
        }
        // The file name carries the size and orientation, so each case writes its own file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), width + "x" + height + "_" + orientation + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Orientation is stored only as an EXIF tag; the pixels stay as drawn.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** The page's file input: the gallery it opens. */
    private static IntentForResult openGallery(MainActivity activity, List<Uri[]> received) {
        WebView webView = activity.getWebView();
        // Calls the chrome client as the page's file input would, with the list's add method as
        // the callback, and expects it to take the request.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received::add, null));
        IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        return gallery;
    }

    /** The page's file input, the gallery's answer and the confirm screen's button; what the page gets. */
    private static List<Uri[]> pickPhoto(MainActivity activity, File jpeg, int buttonId) {
        List<Uri[]> received = new ArrayList<>();
        IntentForResult gallery = openGallery(activity, received);
        // The gallery answers with a file Uri for the JPEG; the activity then copies it and starts
        // the confirm screen.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));

        IntentForResult confirm = shadowOf(activity).getNextStartedActivityForResult();
        PopupImageConfirmActivity popup = Robolectric.buildActivity(PopupImageConfirmActivity.class, confirm.intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.image_conf)).getDrawable()).getBitmap();
        // The confirm screen shows the 1600-wide photo scaled down to 768 wide.
        assertEquals(768, shown.getWidth());
        // Back is ignored on the confirm screen; only its buttons close it.
        popup.onBackPressed();
        assertFalse(popup.isFinishing());
        popup.findViewById(buttonId).performClick();
        assertTrue(popup.isFinishing());
        // The result carries no data; what reaches the page depends on the path the confirm screen
        // left in App.
        shadowOf(activity).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        return received;
    }

    @Test
    public void galleryPhotoIsConfirmedAndHandedToThePage() throws IOException {
        MainActivity activity = MainActivityTest.launch().get();
        File jpeg = quadrantsJpeg(1600, 1000, 1);

        List<Uri[]> received = pickPhoto(activity, jpeg, R.id.button_ok);
        assertEquals(1, received.size());
        File sent = new File(received.get(0)[0].getPath());
        // OK must send the picked file byte for byte.
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), Files.readAllBytes(sent.toPath()));

        received = pickPhoto(activity, jpeg, R.id.button_cancel);
        assertEquals(1, received.size());
        // Cancel must give the page null.
        assertNull(received.get(0));

        received = new ArrayList<>();
        IntentForResult gallery = openGallery(activity, received);
        // Cancelling the gallery must answer the page with null.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, received.size());
        assertNull(received.get(0));
    }

    /** Where the upright output's point (x, y), each from 0 to 1, comes from in the stored image. */
    private static float[] storedPoint(int orientation, float x, float y) {
        switch (orientation) {
            case 2: return new float[]{1 - x, y};
            case 3: return new float[]{1 - x, 1 - y};
            case 4: return new float[]{x, 1 - y};
            case 5: return new float[]{y, x};
            case 6: return new float[]{y, 1 - x};
            case 7: return new float[]{1 - y, 1 - x};
            case 8: return new float[]{1 - y, x};
            // Orientation 1, and any value not listed, leaves points where they are.
            default: return new float[]{x, y};
        }
    }

    @Test
    public void resized768IsUprightForEveryExifOrientation() throws IOException {
        // Each row holds the source width and height and the expected width and height. 1600x1000
        // shrinks by 0.48 to 768x480, while 400x200 is left as it is, so small images are not
        // enlarged.
        int[][] sizes = {{1600, 1000, 768, 480}, {400, 200, 400, 200}};
        for (int[] size : sizes) {
            for (int orientation = 1; orientation <= 8; orientation++) {
                Bitmap result = UtilBitmap.getResizedBitmap768(quadrantsJpeg(size[0], size[1], orientation).getPath());
                String what = size[0] + "x" + size[1] + " orientation " + orientation;
                // Orientations 5 to 8 include a quarter turn, so width and height swap.
                boolean swapped = orientation >= 5;
                assertEquals(what, swapped ? size[3] : size[2], result.getWidth());
                assertEquals(what, swapped ? size[2] : size[3], result.getHeight());
                // Samples the quarter points 0.25 and 0.75 on each axis, the centres of the four
                // quadrants.
                for (float y = 0.25f; y < 1; y += 0.5f) {
                    for (float x = 0.25f; x < 1; x += 0.5f) {
                        float[] stored = storedPoint(orientation, x, y);
                        // Builds the index as in COLOURS: +1 for the right half, +2 for the bottom
                        // half.
                        int expected = COLOURS[(stored[0] > 0.5f ? 1 : 0) + (stored[1] > 0.5f ? 2 : 0)];
                        int actual = result.getPixel((int) (x * result.getWidth()), (int) (y * result.getHeight()));
                        assertTrue(what + " at " + x + "," + y + ": " + Integer.toHexString(actual), near(expected, actual));
                    }
                }
            }
        }
    }

    private static boolean near(int expected, int actual) {
        // Unlike the similar helper in UtilLibraryTest, this one also requires full opacity, so
        // transparent areas left by a bad rotation fail.
        return Color.alpha(actual) == 255
                && Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }
}
