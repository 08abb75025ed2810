/*
 * Static helpers for the app with no shared state. They cover wiping local data (clearAppData
 * walks the data directory through deleteRecursively), and decoding, cropping, scaling, rotating
 * and saving bitmaps. They also turn drawables and content URIs into bitmaps, turn HTML into
 * linkified text, check strings and JSON values that may be null, compare days, and show snackbars
 * and toasts. The two file decoders each read the image twice, first for its bounds and then for
 * its pixels, and saveBitmap hands off to saveJpeg. Many failures are swallowed and show up as
 * null, an empty string or nothing on screen.
 */
package app.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.text.HtmlCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.mkonferencja.kikeevents.R;

public final class AppUtils {

    // Clears every non-Google shared preference file, then deletes the data directory except native libs.
    public static void clearAppData(Context context, boolean restore) {
        // shared_prefs sits directly under the app's data directory; listFiles returns null when
        // it is absent or unreadable, hence the check.
        File prefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        File[] files = prefsDir.listFiles();
        if (files != null) {
            for (File preference : files) {
                String preferenceName = preference.getName();
                if (!preferenceName.contains("com.google")) {
                    // Each file is cleared through its editor rather than deleted, so an instance
                    // already loaded in memory is emptied too; the name is cut at its last dot,
                    // e.g. settings.xml opens preferences named settings, and apply writes in the
                    // background.
                    context.getSharedPreferences(preferenceName.substring(0, preferenceName.lastIndexOf(".")), Context.MODE_PRIVATE).edit().clear().apply();
                }
            }
        }

        File cacheDir = context.getCacheDir();
        // The parent of the cache directory is taken as the app's data directory; every entry in
        // it except lib goes to deleteRecursively with the same restore flag.
        File dataDir = new File(cacheDir.getParent());
        if (dataDir.exists()) {
            for (String child : dataDir.list()) {
                if (!child.equals("lib")) {
                    deleteRecursively(new File(dataDir, child), restore);
                }
            }
        }
    }

    // Log and group databases are only deleted when restore is set.
    public static boolean deleteRecursively(File file, boolean restore) {
        // Children are removed first because File.delete only removes empty directories; the first
        // child that fails makes this call return false at once, so its later siblings are left in
        // place.
        if (file.isDirectory()) {
            for (String child : file.list()) {
                if (!deleteRecursively(new File(file, child), restore)) {
                    return false;
                }
            }
        }
        // With restore false, a name containing logs.sqlite or groups.sqlite (including e.g.
        // logs.sqlite-journal) is kept and counts as success; its directory then stays non-empty,
        // so deleting that directory returns false.
        if (restore || (!file.getName().contains("logs.sqlite") && !file.getName().contains("groups.sqlite"))) {
            return file.delete();
        }
        return true;
    }

    public static void copyFile(File fromFile, File toFile) throws IOException {
        // try-with-resources closes both streams even when a read or write throws; the IOException
        // still reaches the caller, and an existing toFile is overwritten.
        try (InputStream in = new FileInputStream(fromFile);
             OutputStream out = new FileOutputStream(toFile)) {
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop; each pass copies up
            // to 1024 bytes.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }

    public static int dpToPx(Context context, int dp) {
        // The product is truncated, not rounded: at density 2.0, 16 dp gives 32 px; at 1.5, 3 dp
        // gives 4.5, cut to 4.
        return (int) (((float) dp) * context.getResources().getDisplayMetrics().density);
    }

    public static Bitmap overlayBitmap(Bitmap bg, Bitmap fg, int x, int y) {
        // The result takes the background's size and config, so any part of fg placed past its
        // edges is clipped.
        Bitmap resultBitmap = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), bg.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(bg, 0.0f, 0.0f, null);
        int fw = fg.getWidth();
        int fh = fg.getHeight();
        // Source and destination rectangles have the same size, so fg is drawn unscaled with its
        // top-left corner at (x, y).
        canvas.drawBitmap(fg, new Rect(0, 0, fg.getWidth(), fg.getHeight()), new Rect(x, y, x + fw, y + fh), null);
        return resultBitmap;
    }

    public static Bitmap drawableResourceToBitmap(Context context, int resource) {
        // If no drawable is returned, drawableToBitmap reaches its unsupported branch and returns
        // null.
        return drawableToBitmap(AppCompatResources.getDrawable(context, resource));
    }

    // Returns null for unsupported drawables or when the bitmap cannot be created.
    public static Bitmap drawableToBitmap(Drawable drawable) {
        try {
            Bitmap bitmap;
            if (drawable instanceof BitmapDrawable) {
                // A BitmapDrawable already holds pixels, so its bitmap is returned without any
                // drawing.
                return ((BitmapDrawable) drawable).getBitmap();
            }
            if (drawable instanceof VectorDrawableCompat) {
                VectorDrawableCompat vectorDrawable = (VectorDrawableCompat) drawable;
                // The bitmap takes the vector's intrinsic size; a vector with no positive
                // intrinsic size makes createBitmap throw, and the catch turns that into null.
                bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Bounds covering the whole canvas make the vector fill the bitmap.
                vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                vectorDrawable.draw(canvas);
                return bitmap;
            } else if (drawable instanceof VectorDrawable) {
                VectorDrawable vectorDrawable2 = (VectorDrawable) drawable;
                bitmap = Bitmap.createBitmap(vectorDrawable2.getIntrinsicWidth(), vectorDrawable2.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas2 = new Canvas(bitmap);
                vectorDrawable2.setBounds(0, 0, canvas2.getWidth(), canvas2.getHeight());
                vectorDrawable2.draw(canvas2);
                return bitmap;
            } else {
                // Thrown only to reach the catch below, so the caller sees null.
                throw new IllegalArgumentException("Unsupported drawable type");
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap uriToBitmap(Context context, Uri uri) {
        Bitmap bitmap = null;
        // A null context or uri skips the read, and null is returned.
        if (!(context == null || uri == null)) {
            try {
                ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                if (parcelFileDescriptor != null) {
                    // decodeFileDescriptor returns null for data it cannot decode, and that null
                    // is returned.
                    bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, null);
                    parcelFileDescriptor.close();
                }
            } catch (Exception e) {
                // Failures such as a missing file or a refused permission are printed, and null is
                // returned.
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static Bitmap circleCrop(Context context, Bitmap bitmap, int size) {
        // The output has the input's size and starts fully transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        size = dpToPx(context, size);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        // The circle is centred with a radius of half the width, so a square input gets its
        // largest inscribed circle; only its coverage matters, because the next step replaces its
        // colour with the bitmap's pixels.
        canvas.drawCircle(((float) bitmap.getWidth()) / 2.0f, ((float) bitmap.getHeight()) / 2.0f, ((float) bitmap.getWidth()) / 2.0f, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was drawn, leaving the corners
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        // size was converted from dp above, so 40 at density 2.0 gives an 80 by 80 result; a
        // non-square input is stretched to the square.
        return Bitmap.createScaledBitmap(output, size, size, false);
    }

    public static File createTempFile(Context context, String path) {
        if (context == null) {
            return null;
        }
        // Temp files live in a temp folder under the internal files directory, which is created on
        // first use.
        File cachePath = new File(context.getFilesDir(), "temp");
        if (!cachePath.exists()) {
            cachePath.mkdirs();
        }
        // Only the File object is built and nothing is created on disk; subfolders written inside
        // path are not created either.
        return new File(cachePath.getPath() + File.separator + path);
    }

    public static boolean isEmpty(CharSequence s) {
        // equals is called on s, so only a String whose text is exactly null counts as empty; a
        // StringBuilder holding that text does not.
        return s == null || s.length() == 0 || s.equals("null");
    }

    public static boolean isEmpty(JSONArray jsonArray) {
        return jsonArray == null || jsonArray.length() == 0;
    }

    public static boolean isSameDay(long timeStamp1, long timeStamp2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTimeInMillis(timeStamp1);
        cal2.setTimeInMillis(timeStamp2);
        // Fields 1, 2 and 6 are YEAR, MONTH and DAY_OF_YEAR in the default time zone, so 23:59 and
        // 00:01 of the next day do not match.
        return cal1.get(1) == cal2.get(1) && cal1.get(2) == cal2.get(2) && cal1.get(6) == cal2.get(6);
    }

    /**
     * True once now has reached the calendar day of day (in the default time zone): any time on
     * that day or later.
     */
    public static boolean isDayReached(java.util.Date day, java.util.Date now) {
        Calendar start = Calendar.getInstance();
        start.setTime(day);
        // Truncating to midnight makes the test date-only: with day at 15:00 on the 10th and now
        // at 08:00 on the 10th, start is 00:00 on the 10th, so the result is true.
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return !now.before(start.getTime());
    }

    /**
     * Turns off the overscroll glow of the pager's inner list, so swiping past the first or last
     * page shows nothing. A null pager is ignored.
     */
    public static void adjustViewPager(androidx.viewpager2.widget.ViewPager2 pager) {
        if (pager == null) return;
        // ViewPager2 keeps its pages in an inner RecyclerView as its first child; the instanceof
        // check leaves any other child untouched.
        View inner = pager.getChildAt(0);
        if (inner instanceof androidx.recyclerview.widget.RecyclerView) {
            inner.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    public static Spannable htmlToSpannable(String html) {
        String expression = html;
        // Null and empty input return an empty SpannableString without parsing.
        if (TextUtils.isEmpty(expression)) {
            return new SpannableString(expression == null ? "" : expression);
        }
        // A single paragraph is unwrapped so no extra spacing is added around it.
        String[] paragraphs = expression.split("<p>");
        // Splitting counts the opening tags: <p>a</p> splits into an empty string and a</p>,
        // length 2, so exactly one <p> was found and both tags are stripped.
        if (paragraphs.length - 1 == 1) {
            expression = expression.replace("<p>", "");
            expression = expression.replace("</p>", "");
        }
        // An inline colour style becomes the color attribute that HtmlCompat reads, e.g. <font
        // style="color:#ff0000;"> becomes <font color="#ff0000">; the next replace removes ;"
        // before > anywhere in the markup.
        String expression2 = expression.replace("<font style=\"color:", "<font color=\"");
        expression2 = expression2.replace(";\">", "\">");
        // Flag 0 is the legacy parsing mode; trim drops surrounding whitespace first.
        Spanned parsedHtml = HtmlCompat.fromHtml(expression2.trim(), 0);
        // The anchor spans are read before Linkify runs so they can be set again afterwards.
        URLSpan[] urlSpans = parsedHtml.getSpans(0, parsedHtml.length(), URLSpan.class);
        Spannable spannable = new SpannableString(parsedHtml);
        // Mask 3 combines web URLs and email addresses.
        Linkify.addLinks(spannable, 3);
        // Linkify drops the parsed links, so they are put back at their original positions.
        for (URLSpan span : urlSpans) {
            int end = parsedHtml.getSpanEnd(span);
            // Offsets from parsedHtml still apply because the spannable holds the same text.
            spannable.setSpan(span, parsedHtml.getSpanStart(span), end, 0);
        }
        return spannable;
    }

    public static String nullToEmpty(String text) {
        // Null, empty and the text null all become an empty string; anything else is returned
        // unchanged.
        return isEmpty((CharSequence) text) ? "" : text;
    }

    public static String optString(JSONObject json, String name) {
        String string = null;
        try {
            // getString throws for a missing key; the exception is swallowed and string stays
            // null, which the check below turns into an empty string, as it does a value whose
            // text is null.
            string = json.getString(name);
        } catch (Exception e) {
        }
        if (isEmpty(string)) {
            return "";
        }
        return string;
    }

    public static Bitmap decodeRotatedBitmap(String path, int mainSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass only fills outWidth and outHeight; no pixels are allocated.
        BitmapFactory.decodeFile(path, options);
        int outWidth = options.outWidth;
        int outHeight;
        // Fallback dimensions when the bounds cannot be read.
        if (options.outHeight <= 0 || options.outWidth <= 0) {
            outWidth = 4160;
            outHeight = 2340;
        } else {
            outHeight = options.outHeight;
        }
        // Integer division by 1280 sets the sample size: 4000 by 3000 gives max(2, 3) = 3, as does
        // the 4160 by 2340 fallback; both sides under 1280 give 0, which BitmapFactory treats like
        // 1, full resolution.
        int size = Math.max(outHeight / 1280, outWidth / 1280);
        options.inJustDecodeBounds = false;
        options.inSampleSize = size;
        // The second pass decodes pixels at that sample size; a file that still cannot be decoded
        // gives null.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        try {
            ExifInterface exif = new ExifInterface(path);
            // EXIF orientations 6, 3 and 8 become 90, 180 and 270 degree turns; any other value,
            // or unreadable EXIF (printed), leaves the matrix unrotated.
            int orientation = exif.getAttributeInt("Orientation", 1);
            if (orientation == 6) {
                matrix.postRotate(90.0f);
            } else if (orientation == 3) {
                matrix.postRotate(180.0f);
            } else if (orientation == 8) {
                matrix.postRotate(270.0f);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Both branches leave xtimes and ytimes equal to the smaller ratio, so the aspect is kept
        // and the image fits a mainSize square: 1000 by 500 with mainSize 500 gives 0.5 for both,
        // a 500 by 250 result.
        float xtimes = ((float) mainSize) / ((float) bitmap.getWidth());
        float ytimes = ((float) mainSize) / ((float) bitmap.getHeight());
        if (xtimes > ytimes) {
            xtimes = ytimes;
            ytimes = xtimes;
        } else {
            ytimes = xtimes;
            xtimes = ((float) mainSize) / ((float) bitmap.getWidth());
        }
        matrix.postScale(xtimes, ytimes);
        // The matrix is built rotation first, then scale, and both are applied in one filtered
        // copy.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap decodeScaledBitmap(String path, int width) {
        int width2 = width;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int outWidth = options.outWidth;
        int outHeight;
        // Fallback dimensions when the bounds cannot be read.
        if (options.outHeight <= 0 || options.outWidth <= 0) {
            outWidth = 4160;
            outHeight = 2340;
        } else {
            outHeight = options.outHeight;
        }
        int size = Math.max(outHeight / 1280, outWidth / 1280);
        options.inJustDecodeBounds = false;
        options.inSampleSize = size;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // A width of zero or less returns the sampled bitmap with no resizing or rotation.
        if (width2 <= 0) {
            return bitmap;
        }
        int heightTemp;
        size = bitmap.getWidth();
        heightTemp = bitmap.getHeight();
        float ratio = ((float) size) / ((float) heightTemp);
        // The longer side is scaled to the requested size.
        if (ratio < 1.0f) {
            heightTemp = width2;
            // For 600 by 800 and width 300, ratio 0.75 gives 225 by 300; for 800 by 600, ratio
            // 1.33 gives 300 by 225.
            width2 = (int) (((float) width2) * ratio);
        } else {
            heightTemp = (int) (((float) width2) / ratio);
        }
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width2, heightTemp, true);
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Without readable EXIF the orientation is 0, which matches no case below, so no turn is
        // applied.
        int orientation = exif != null ? exif.getAttributeInt("Orientation", 1) : 0;
        Matrix matrix = new Matrix();
        // Rotation comes after resizing, so a 90 or 270 degree turn swaps the final width and
        // height.
        matrix.postRotate(0.0f);
        if (orientation == 6) {
            matrix.postRotate(90.0f);
        } else if (orientation == 3) {
            matrix.postRotate(180.0f);
        } else if (orientation == 8) {
            matrix.postRotate(270.0f);
        }
        return Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);
    }

    public static void saveBitmap(Bitmap bitmap, File file) {
        if (file != null) {
            // A null file is ignored; otherwise the bitmap is written as JPEG to its path.
            saveJpeg(bitmap, file.getPath());
        }
    }

    public static void saveJpeg(Bitmap bitmap, String path) {
        File file = new File(path);
        try (OutputStream stream = new FileOutputStream(file)) {
            // Quality 90; any failure to open or write the file is swallowed, so the caller gets
            // no signal.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.flush();
            stream.close();
            long length = file.length() / 1024;
        } catch (Exception e) {
        }
    }

    public static void savePng(Bitmap bitmap, String path) {
        File file = new File(path);
        try (OutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value does not change the output; errors are
            // swallowed as in saveJpeg.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();
            long length = file.length() / 1024;
        } catch (Exception e) {
        }
    }

    public static void showSnackbar(View view, String text, int bgColor, int duration) {
        try {
            // Snackbar.make throws when view has no suitable parent; that and any later error are
            // swallowed, and nothing is shown.
            Snackbar snackbar = Snackbar.make(view, text, duration);
            View sbView = snackbar.getView();
            // A bgColor of 0 keeps the default background.
            if (bgColor != 0) {
                sbView.setBackgroundColor(bgColor);
            }
            TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
            // The text may wrap to three lines and is drawn in -1, which is opaque white
            // (0xFFFFFFFF).
            textView.setMaxLines(3);
            textView.setTextColor(-1);
            snackbar.show();
        } catch (Exception e) {
        }
    }

    public static void showToast(Context context, int id) {
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(context.getApplicationContext(), id, 1).show();
    }

    public static void showToast(Context context, String text) {
        // Same long duration as the resource-id overload.
        Toast.makeText(context.getApplicationContext(), (CharSequence) text, 1).show();
    }

    public static void requireValidPaths(String filePathImage, String filePathVideo) {
        // Throws, naming the parameter, if either path is null; otherwise nothing happens.
        Intrinsics.checkNotNullParameter(filePathImage, "filePathImage");
        Intrinsics.checkNotNullParameter(filePathVideo, "filePathVideo");
    }

    public static AppRequestManager getAppComponent(Context context) {
        // The cast throws ClassCastException unless the RequestManager returned for this context
        // is an AppRequestManager.
        return (AppRequestManager) Glide.with(context);
    }
}
