package jp.co.albetro.faceapp.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilLibraryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    /** A bitmap red on its left half, blue on its right. */
    private static Bitmap halves(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        // With width 40 the blue rectangle covers x 20 to 39, so pixel (5,5) is red and pixel
        // (35,5) is blue.
        canvas.drawRect(width / 2, 0, width, height, paint);
        return bitmap;
    }

    private File file(String name, Bitmap bitmap, Bitmap.CompressFormat format) throws IOException {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 matters only for lossy formats; PNG ignores it.
            bitmap.compress(format, 95, out);
        }
        return file;
    }

    private File textFile() throws IOException {
        File file = new File(context.getCacheDir(), "text.txt");
        Files.write(file.toPath(), "not an image".getBytes());
        return file;
    }

    /**
     * A difference under 40 per channel allows for lossy encoding and blurring near the colour
     * boundary; alpha is not compared.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    @Test
    public void conversions() {
        Bitmap bitmap = halves(40, 30);
        // Wrapping a bitmap in a drawable and unwrapping it must return the same object, while a
        // drawable with no bitmap, such as a ColorDrawable, gives null.
        assertSame(bitmap, UtilBitmap.getDrawable2Bitmap(UtilBitmap.getBitmap2Drawable(res, bitmap)));
        assertNull(UtilBitmap.getDrawable2Bitmap(new ColorDrawable(Color.RED)));

        // Both byte round trips must match pixel for pixel, even at quality 10, so the byte
        // encoding has to be lossless.
        Bitmap fromBytes = UtilBitmap.getByte2Bitmap(UtilBitmap.getBitmap2Byte(bitmap));
        assertTrue(bitmap.sameAs(fromBytes));
        assertTrue(bitmap.sameAs(UtilBitmap.getByte2Bitmap(UtilBitmap.getBitmap2Byte(bitmap, 10))));
        assertNull(UtilBitmap.getByte2Bitmap(null));

        // Base64 decoding is checked only loosely by colour, but its result must be mutable.
        Bitmap fromBase64 = UtilBitmap.decodeBase64(UtilBitmap.encodeBase64(bitmap));
        assertTrue(fromBase64.isMutable());
        assertTrue(near(Color.RED, fromBase64.getPixel(5, 5)) && near(Color.BLUE, fromBase64.getPixel(35, 5)));

        Bitmap immutable = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap mutable = UtilBitmap.getBitmapMutable(immutable, true);
        assertTrue(mutable.isMutable() && mutable.sameAs(bitmap));
        // With the flag false, a bitmap that is already mutable comes back as the very same
        // object.
        assertSame(mutable, UtilBitmap.getBitmapMutable(mutable, false));

        View view = new View(context);
        view.setBackgroundColor(Color.GREEN);
        // Before layout the view has zero size, so no bitmap can be drawn and null is expected.
        assertNull(UtilBitmap.getViewBitmap(view));
        view.layout(0, 0, 20, 10);
        Bitmap viewBitmap = UtilBitmap.getViewBitmap(view);
        assertEquals(20, viewBitmap.getWidth());
        assertEquals(Color.GREEN, viewBitmap.getPixel(10, 5));

        int id = android.R.drawable.ic_menu_camera;
        Bitmap resource = UtilBitmap.getResources2Bitmap(res, id);
        assertTrue(resource.getWidth() > 0);
        // A sample factor of 2 halves the decoded width, using integer division.
        assertEquals(resource.getWidth() / 2, UtilBitmap.getResources2Bitmap(res, id, 2, Bitmap.Config.ARGB_8888).getWidth());
        // The drawable's intrinsic width must match the width of the decoded bitmap.
        assertEquals(resource.getWidth(), UtilBitmap.getResource2Drawable(context, id).getIntrinsicWidth());
    }

    @Test
    public void decodingFromPathsAndUrlsAndSampleSizes() throws IOException {
        File png = file("decode.png", halves(200, 100), Bitmap.CompressFormat.PNG);
        // This path is never written, so it names a file that does not exist.
        String missing = new File(context.getCacheDir(), "missing.png").getPath();
        assertEquals(200, UtilBitmap.getBitmapFromPath(png.getPath()).getWidth());
        // For the 200x100 file, sample factor 2 gives width 100, and asking for 50x25 gives width
        // 50.
        assertEquals(100, UtilBitmap.getBitmapFromPath(png.getPath(), 2, Bitmap.Config.ARGB_8888).getWidth());
        assertEquals(50, UtilBitmap.getBitmapFromPath(png.getPath(), 50, 25, Bitmap.Config.ARGB_8888).getWidth());
        assertNull(UtilBitmap.getBitmapFromPath(missing));
        // getResizedBitmap768 also returns null for a missing file rather than throwing.
        assertNull(UtilBitmap.getResizedBitmap768(missing));

        // Each decode closes the file it opened.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++) {
            UtilBitmap.getBitmapFromPath(png.getPath());
            UtilBitmap.getBitmapFromPath(png.getPath(), 2, Bitmap.Config.ARGB_8888);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);

        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] bytes = Files.readAllBytes(png.toPath());
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/image.png");
            // A length of -1 means no response body, so the 404 reply sends headers only.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
            if (found) {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals(200, UtilBitmap.getBitmapFromURL(base + "/image.png", Bitmap.Config.ARGB_8888).getWidth());
            // A 404 must come back as null rather than as an exception.
            assertNull(UtilBitmap.getBitmapFromURL(base + "/none.png", Bitmap.Config.ARGB_8888));
        } finally {
            server.stop(0);
        }

        // Sample sizes are not limited to powers of two: 3000x4000 into 1080x1920 must give 3, and
        // an image already smaller than the target gives 1.
        assertEquals(3, UtilBitmap.calculateInSampleSize(1080, 1920, 3000, 4000));
        assertEquals(1, UtilBitmap.calculateInSampleSize(1080, 1920, 500, 800));
        Point window = UtilWindow.getWindowSize(context);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // An image four times the window in each direction must give a sample size of 4.
        options.outWidth = window.x * 4;
        options.outHeight = window.y * 4;
        assertEquals(4, UtilBitmap.calculateInSampleSize(context, options));
    }

    @Test
    public void resizingScalingAndCropping() throws IOException {
        Bitmap bitmap = halves(200, 100);
        // Resizing to an exact size stretches the image: 200x100 becomes 100x80, and the red and
        // blue halves stay on their sides, checked at x 20 and x 80.
        Bitmap resized = UtilBitmap.getResizedBitmap(bitmap, 100, 80, Bitmap.Config.ARGB_8888);
        assertEquals(100, resized.getWidth());
        assertEquals(80, resized.getHeight());
        assertTrue(near(Color.RED, resized.getPixel(20, 40)) && near(Color.BLUE, resized.getPixel(80, 40)));
        // The float overload scales the size: 200 times 0.25 is 50.
        assertEquals(50, UtilBitmap.getResizedBitmap(bitmap, 0.25f, 0.5f, Bitmap.Config.ARGB_8888).getWidth());

        String path = file("resize.png", bitmap, Bitmap.CompressFormat.PNG).getPath();
        // From a file, 60x40 gives a height of 40, and scale 1.5 turns width 200 into 300.
        assertEquals(40, UtilBitmap.getResizedBitmap(path, 60, 40, Bitmap.Config.ARGB_8888).getHeight());
        assertEquals(300, UtilBitmap.getResizedBitmap(path, 1.5f, 1f, Bitmap.Config.ARGB_8888).getWidth());

        // A scale of 0.5 on height 100 gives 50.
        assertEquals(50, UtilBitmap.createBitmapFromScale(bitmap, 0.5f, 0.5f).getHeight());
        // createBitmapFromSize crops from the top-left rather than scaling. A 90x30 crop keeps
        // only red, which covers x 0 to 99, so pixel (89,29) is exactly red.
        Bitmap crop = UtilBitmap.createBitmapFromSize(bitmap, 90, 30);
        assertEquals(90, crop.getWidth());
        assertEquals(Color.RED, crop.getPixel(89, 29));
    }

    /** Plays the phone's media store: answers a thumbnail request for image 7 at the size asked. */
    public static class MediaStoreProvider extends ContentProvider {
        final List<Point> askedSizes = new ArrayList<>();

        @Override
        public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
            // Only image 7 exists; any other URI behaves like a missing file.
            if (!uri.toString().equals("content://media/external/images/media/7")) {
                throw new FileNotFoundException(uri.toString());
            }
            // ContentResolver passes the wanted thumbnail size in EXTRA_SIZE.
            Point size = opts.getParcelable(ContentResolver.EXTRA_SIZE);
            askedSizes.add(size);
            File file = new File(getContext().getCacheDir(), "thumbnail.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                halves(size.x, size.y).compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // The IOException is converted because this method may only throw
                // FileNotFoundException.
                throw new FileNotFoundException(e.getMessage());
            }
            // UNKNOWN_LENGTH lets the reader take the file through to its end.
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void galleryThumbnails() {
        // Created with the authority media, so the resolver routes these requests to this
        // provider.
        MediaStoreProvider provider = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        ContentResolver resolver = context.getContentResolver();

        // The call without a size asks the provider for 96x96. The call with 256x192 asks for
        // 512x384, twice each given side, and pixel (500,10) falls in the blue right half of that
        // 512-wide image.
        Bitmap micro = UtilBitmap.getThumbnail(resolver, 7);
        Bitmap mini = UtilBitmap.getThumbnail(resolver, 7, 256, 192);
        assertEquals(96, micro.getWidth());
        assertEquals(384, mini.getHeight());
        assertTrue(near(Color.BLUE, mini.getPixel(500, 10)));
        assertEquals(List.of(new Point(96, 96), new Point(512, 384)), provider.askedSizes);
        // An id the provider does not know yields null rather than an exception.
        assertNull(UtilBitmap.getThumbnail(resolver, 8));
    }

    @Test
    public void imageSizesAndReleasingAnImageView() throws IOException {
        String path = file("size.png", halves(200, 100), Bitmap.CompressFormat.PNG).getPath();
        // The size is read for the full image; with sample 2 both sides are halved.
        assertEquals(new Point(200, 100), UtilImage.getImageSizeFromPath(path));
        assertEquals(new Point(100, 50), UtilImage.getImageSizeFromPath(path, 2));

        int id = android.R.drawable.ic_menu_camera;
        Point px = UtilImage.getImageSizeFromResId(res, id, false);
        assertEquals(UtilBitmap.getResources2Bitmap(res, id).getWidth(), px.x);
        float density = res.getDisplayMetrics().density;
        // With true the size is in dp: pixels divided by density, truncated to int.
        assertEquals((int) (px.y / density), UtilImage.getImageSizeFromResId(res, id, true).y);

        ImageView iv = new ImageView(context);
        Bitmap bitmap = halves(10, 10);
        iv.setImageBitmap(bitmap);
        // Recycling frees the bitmap and also detaches it from the drawable, so getBitmap returns
        // null afterwards.
        UtilImage.recycleBitmap(iv);
        assertTrue(bitmap.isRecycled());
        assertNull(((BitmapDrawable) iv.getDrawable()).getBitmap());
        iv.setImageDrawable(new ColorDrawable(Color.RED));
        // A drawable that holds no bitmap must be passed over without an exception.
        UtilImage.recycleBitmap(iv, false);
    }

    /**
     * Looks for any thread named the way the default thread factory of
     * java.util.concurrent.Executors names its threads.
     */
    private static boolean savingThreadAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().matches("pool-\\d+-thread-\\d+"));
    }

    @Test
    public void savingAndResaving() throws Exception {
        // Clears paths recorded by earlier tests so that only this test's scans are seen.
        ShadowMediaScannerConnection.reset();
        File jpeg = new File(context.getCacheDir(), "saved.jpg");
        File png = new File(context.getCacheDir(), "saved.png");
        // Only the JPEG save given a context reaches the media scanner, as the scanned-path set
        // below shows. A missing parent directory makes the save return false.
        assertTrue(UtilImage.saveBitmapJpeg(context, halves(40, 20), jpeg.getPath()));
        assertTrue(UtilImage.saveBitmapPng(halves(40, 20), png.getPath()));
        assertFalse(UtilImage.saveBitmapJpeg(halves(40, 20), new File(context.getCacheDir(), "none/saved.jpg").getPath()));
        assertEquals(40, BitmapFactory.decodeFile(jpeg.getPath()).getWidth());
        assertTrue(halves(40, 20).sameAs(BitmapFactory.decodeFile(png.getPath())));
        // The scan happens on another thread, so the test polls for up to 100 times 20 ms.
        for (int i = 0; i < 100 && ShadowMediaScannerConnection.getSavedPaths().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(java.util.Set.of(jpeg.getPath()), ShadowMediaScannerConnection.getSavedPaths());
        // The thread that handed the file to the media scanner ends once it has.
        for (int i = 0; i < 100 && savingThreadAlive(); i++) {
            Thread.sleep(20);
        }
        assertFalse(savingThreadAlive());

        File resaved = new File(context.getCacheDir(), "out/resaved.jpg");
        // The test never creates the out directory, yet re-saving a PNG as JPEG there must
        // succeed.
        assertTrue(UtilImage.resaveImageToJpeg(png.getPath(), resaved.getPath()));
        assertTrue(UtilImage.getIsJpgFile(resaved));
        // A text file cannot be decoded as an image, so re-saving it must report false.
        assertFalse(UtilImage.resaveImageToJpeg(textFile().getPath(), resaved.getPath() + "2"));
    }

    @Test
    public void tellingJpegAndPngFiles() throws IOException {
        File jpeg = file("type.jpg", halves(8, 8), Bitmap.CompressFormat.JPEG);
        File png = file("type.png", halves(8, 8), Bitmap.CompressFormat.PNG);
        File text = textFile();
        File missing = new File(context.getCacheDir(), "missing");

        assertEquals(ImageType.Format.JPEG, ImageType.getFormat(jpeg));
        // A PNG file's header differs, so it counts as UNKNOWN.
        assertEquals(ImageType.Format.UNKNOWN, ImageType.getFormat(png));
        assertEquals(ImageType.Format.UNKNOWN, ImageType.getFormat(text));
        // The UtilImage checks return false for a missing file, whereas ImageType.getFormat would
        // throw on one.
        assertArrayEquals(new Boolean[]{true, false, false, false},
                new Boolean[]{UtilImage.getIsJpgFile(jpeg), UtilImage.getIsJpgFile(png), UtilImage.getIsJpgFile(text), UtilImage.getIsJpgFile(missing)});
        assertArrayEquals(new Boolean[]{true, false, false, false},
                new Boolean[]{UtilImage.getIsPngFile(png), UtilImage.getIsPngFile(jpeg), UtilImage.getIsPngFile(text), UtilImage.getIsPngFile(missing)});
    }

    @Test
    public void rgbToHsvAndBack() {
        // Hue is in degrees, while saturation and value run 0 to 255: pure red is {0, 255, 255}
        // and pure blue is {240, 255, 255}.
        assertArrayEquals(new int[]{0, 255, 255}, UtilImage.RGBtoHSV(255, 0, 0));
        assertArrayEquals(new int[]{120, 255, 255}, UtilImage.RGBtoHSV(0, 255, 0));
        assertArrayEquals(new int[]{240, 255, 255}, UtilImage.RGBtoHSV(0, 0, 255));
        int[][] colours = {{255, 0, 0}, {0, 255, 0}, {0, 0, 255}, {255, 0, 128}, {200, 150, 100}, {128, 128, 128}, {0, 0, 0}};
        for (int[] rgb : colours) {
            int[] hsv = UtilImage.RGBtoHSV(rgb[0], rgb[1], rgb[2]);
            int[] back = UtilImage.HSVtoRGB(hsv[0], hsv[1], hsv[2]);
            for (int i = 0; i < 3; i++) {
                // Integer rounding may shift each channel by up to 2 over the round trip; grey and
                // black have no hue to keep.
                assertTrue(java.util.Arrays.toString(rgb) + " came back " + java.util.Arrays.toString(back), Math.abs(rgb[i] - back[i]) <= 2);
            }
        }
    }

    @Test
    public void copyingExifTags() throws IOException {
        // Two separate JPEGs, so the tags can be copied from one file into the other.
        File src = file("exif_src.jpg", halves(16, 8), Bitmap.CompressFormat.JPEG);
        File dst = file("exif_dst.jpg", halves(16, 8), Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(src.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Model 1");
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        // Writes the tags into the source file before copying them.
        exif.saveAttributes();

        UtilImage.copyExifInterface(src.getPath(), dst.getPath());
        ExifInterface copied = new ExifInterface(dst.getPath());
        assertEquals("Maker", copied.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("Model 1", copied.getAttribute(ExifInterface.TAG_MODEL));
        assertEquals(6, copied.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // A missing source file must not throw.
        UtilImage.copyExifInterface(new File(context.getCacheDir(), "missing.jpg").getPath(), dst.getPath());
    }
}
