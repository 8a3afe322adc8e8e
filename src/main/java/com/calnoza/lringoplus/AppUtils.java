/*
 * Collects stateless helpers on a class with no fields, so any instance can serve every call. The
 * image helpers take a Bitmap and build a new one through Matrix, Canvas, Paint and ColorMatrix;
 * some branches return the input unchanged. The date helpers share the text pattern yyyy-MM-dd
 * HH:mm:ss, read and written in UTC, take the current time from utcNow or offsetNow, and fall back
 * to now when parsing fails. The XML helpers parse a fragment, read the first text of a tag and
 * undo the marker escaping that escapeSpecialChars applies, while the token helpers mix a UTC
 * timestamp with UUID digits.
 */
package com.calnoza.lringoplus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import imaging.BlurRenderer;

public class AppUtils {

    /**
     * Only a bitmap wider than tall is rotated 90 degrees into a new bitmap; square and portrait
     * input comes back as the same object, so callers cannot count on a copy.
     */
    public Bitmap rotateToPortrait(Bitmap bp) {
        if (bp.getWidth() > bp.getHeight()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90, bp.getWidth() / 2f, bp.getHeight() / 2f);
            return Bitmap.createBitmap(bp, 0, 0, bp.getWidth(), bp.getHeight(), matrix, true);
        }
        return bp;
    }

    /**
     * The Date is the current instant; the UTC calendar does not shift it, since a Date holds
     * milliseconds since the epoch with no zone.
     */
    public Date utcNow() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return cal.getTime();
    }

    /**
     * Gives 36 characters, 32 hex digits and four dashes; generateToken strips the dashes.
     */
    public String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Parses mDate as UTC and phrases it relative to offsetNow(timeOffset), so the offset moves
     * "now" rather than the date; timeOffset is unboxed, so it must not be null.
     */
    public CharSequence getRelativeTime(String mDate, Long timeOffset) {
        SimpleDateFormat httpFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        httpFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            return DateUtils.getRelativeTimeSpanString(
                    httpFormat.parse(mDate).getTime(),
                    offsetNow(timeOffset).getTime(),
                    0);
        } catch (ParseException e) {
            // When mDate cannot be parsed, the real current time is compared with the offset time,
            // so the phrase reflects timeOffset alone; with an offset of 0 it describes no elapsed
            // time.
            return DateUtils.getRelativeTimeSpanString(
                    utcNow().getTime(),
                    offsetNow(timeOffset).getTime(),
                    0);
        }
    }


    /**
     * Hashes the string's bytes in the platform default charset.
     */
    public String sha256Hex(String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes());
            StringBuffer hexString = new StringBuffer();

            for (byte aHash : hash) {
                // Masking with 0xff maps a negative byte into 0..255, so -1 prints "ff"; a value
                // below 16 such as 10 prints "a" and is padded to "0a", giving 64 hex characters
                // in all.
                String hex = Integer.toHexString(0xff & aHash);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch (Exception ex) {
            // If SHA-256 cannot be obtained or any step throws, the input is returned unhashed.
            return base;
        }
    }

    /**
     * Whole hours from mDate to the offset-adjusted now, truncated toward zero: dates 150 minutes
     * apart differ by 9,000,000 ms and give 2. A date in the future gives a negative count, and an
     * unparseable date is taken as the real now.
     */
    public int hoursBetween(String mDate, Long timeOffset) {
        SimpleDateFormat httpFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        httpFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date past_date, current_date = offsetNow(timeOffset);
        long diff;

        try {
            past_date = httpFormat.parse(mDate);
        } catch (Exception ex) {
            past_date = utcNow();
        }

        diff = current_date.getTime() - past_date.getTime();
        return (int) (diff / (60 * 60 * 1000));
    }

    /**
     * Works like hoursBetween but counts whole minutes, so dates 90 seconds apart give 1.
     */
    public int minutesBetween(String mDate, Long timeOffset) {
        SimpleDateFormat httpFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        httpFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date past_date, current_date = offsetNow(timeOffset);
        long diff;

        try {
            past_date = httpFormat.parse(mDate);
        } catch (Exception ex) {
            past_date = utcNow();
        }

        diff = current_date.getTime() - past_date.getTime();
        return (int) ((diff / (60 * 1000)));
    }

    /**
     * Pairs the 14-digit UTC timestamp with the 32 hex digits of a fresh UUID by index, from the
     * last timestamp digit down to the first, which builds 28 characters.
     */
    public String generateToken() {
        String itoken = currentTimestamp();
        String token = randomUuid();

        String result = "", ichar, tchar;
        token = token.replace("-", "");

        for (int i = itoken.length() - 1; i >= 0; i--) {
            ichar = itoken.charAt(i) + "";
            tchar = token.charAt(i) + "";
            result += ichar + tchar;
        }

        // Dropping the first 15 characters leaves 13. They are the UUID digit at index 6, then
        // each timestamp digit from index 5 down to 0 (the month and year digits) followed by the
        // UUID digit of the same index.
        return result.toUpperCase().substring(15);
    }


    /**
     * Takes the first descendant element named tagName in document order; when there is none,
     * item(0) is null and the result is an empty string.
     */
    public String getTagText(Element parent, String tagName) {
        String result = "";
        result = getNodeText(parent.getElementsByTagName(tagName).item(0));
        return unescapeSpecialChars(result);
    }

    /**
     * Wraps the string in a root element and parses it as XML.
     *
     * @param s the string to convert
     * @return the root element, or null if parsing fails
     */
    public Element parseXml(String s) {
        try {
            // Wrapping the input lets a fragment with several top-level elements, or with bare
            // text, parse as one document; the element returned is this wrapper, not the first tag
            // of s.
            s = "<root>" + s + "</root>";
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(s));
            Document doc = builder.parse(is);
            return doc.getDocumentElement();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A pixel counts as dark when red, green and blue are all below 106, and as bright otherwise.
     * The loops stop one short of the width and the height, so the last column and row are not
     * read. A null bitmap counts as light.
     */
    public boolean isLightImage(Bitmap bitmap) {
        if (bitmap == null) return true;

        int bright = 0, dark = 0, x, y;
        boolean result = true;
        int pixel;

        for (x = 0; x < bitmap.getWidth() - 1; x++) {
            for (y = 0; y < bitmap.getHeight() - 1; y++) {
                pixel = bitmap.getPixel(x, y);

                if (Color.red(pixel) < 106 && Color.green(pixel) < 106 && Color.blue(pixel) < 106) {
                    if (Color.red(pixel) <= 105 || Color.green(pixel) <= 105 || Color.blue(pixel) <= 105) {
                        dark++;
                    }
                } else {
                    bright++;
                }
            }
        }

        // Returns false when no pixel is dark, or when the quotient bright/dark is above 1.5.
        // For example, 300 bright and 100 dark gives 3, so the result is false.
        if (dark == 0 || (bright == 0 ? false : (float) bright / dark > 1.5)) {
            result = false;
        }

        return result;
    }

    /**
     * Reads the hour in the device's default time zone; hours 0 through 6 give true and hours 7
     * through 23 give false.
     */
    public boolean isQuietHours() {
        try {
            Calendar cal = Calendar.getInstance();
            int hr = cal.get(Calendar.HOUR_OF_DAY);

            if (hr < 7 || hr > 23) {
                return true;
            }
        } catch (Exception ex) {
            return false;
        }

        return false;
    }

    public void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }


    /**
     * The output takes front's size. Front is drawn first and back second, so back covers front
     * wherever back is opaque, and back is clipped to front's bounds.
     */
    public Bitmap overlayBitmaps(Bitmap front, Bitmap back) {
        Bitmap bmOverlay = Bitmap.createBitmap(
                front.getWidth(), front.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(front, 0, 0, null);
        canvas.drawBitmap(back, 0, 0, null);
        return bmOverlay;
    }


    /**
     * SRC_ATOP paints color only over pixels the source already covers and keeps the source alpha,
     * so a shape keeps its outline and changes colour. A color of 0, fully transparent, becomes
     * white, and a drawable that is not a BitmapDrawable gives null.
     */
    public BitmapDrawable tintResource(Context context, int res_id, int color) {
        if (color == 0) color = Color.WHITE;
        Resources resources = context.getResources();
        Drawable res = resources.getDrawable(res_id);

        if (res instanceof BitmapDrawable) {
            Bitmap src = ((BitmapDrawable) res).getBitmap();
            int width = src.getWidth();
            int height = src.getHeight();

            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(src, 0, 0, null);
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawRect(0, 0, width, height, paint);

            return new BitmapDrawable(resources, result);
        }
        return null;
    }

    /**
     * Applies the same tinting as tintResource to a drawable the caller already holds.
     */
    public BitmapDrawable tintDrawable(Context context, Drawable res, int color) {
        if (color == 0) color = Color.WHITE;
        Resources resources = context.getResources();

        if (res instanceof BitmapDrawable) {
            Bitmap src = ((BitmapDrawable) res).getBitmap();
            int width = src.getWidth();
            int height = src.getHeight();

            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(src, 0, 0, null);
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawRect(0, 0, width, height, paint);

            return new BitmapDrawable(resources, result);
        }
        return null;
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "hELLO wORLD" becomes "Hello
     * world"; null and empty input both give "".
     */
    public String capitalize(String s) {
        if (s != null) {
            if (s.length() == 0) return "";

            String result = s.substring(0, 1);
            String remainder = s.substring(1, s.length());

            return result.toUpperCase() + remainder.toLowerCase();
        }

        return "";
    }

    /**
     * Aborts each request not yet aborted. A null list is ignored, and an exception from one abort
     * is swallowed so the remaining requests are still aborted.
     */
    public void abortRequests(List<HttpGet> requests) {
        if (requests != null) {
            for (HttpGet get : requests) {
                if (!get.isAborted()) {
                    try {
                        get.abort();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Cancels, with interruption allowed, every task whose status text is not FINISHED in any
     * letter case; the list must not be null.
     */
    public void cancelTasks(List<HttpGetTask> mDownloadTasks) {
        for (HttpGetTask downloadTask : mDownloadTasks) {
            if (!downloadTask.getStatus().toString().equalsIgnoreCase("FINISHED")) {
                downloadTask.cancel(true);
            }
        }
    }


    /**
     * Lowers radii above 25 to 25 before blurring; smaller values, zero and negatives included,
     * pass through unchanged.
     */
    public Bitmap blur(Bitmap src, int value) {

        BlurRenderer renderer = BlurRenderer.getInstance();
        value = (value > 25 ? 25 : value);

        return renderer.blur(src, value);
    }


    /**
     * Returns a new bitmap of the given size filled with one opaque light grey.
     */
    public Bitmap createPlaceholder(int width, int height) {
        Bitmap mBackground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mBackground.eraseColor(Color.parseColor("#e8e8e8"));
        return mBackground;
    }


    /**
     * Cuts a vertical strip centred across the width, with the target's aspect ratio at the full
     * source height, then scales it to the target. For an 800x600 source and a 100x100 target, the
     * strip is 600 wide and starts at x = 100.
     */
    public Bitmap cropCenterWidth(Bitmap src, int dstWidth, int dstHeight) {

        int new_width = Math.round(((float) dstWidth / (float) dstHeight) * src.getHeight());
        int empty_space = src.getWidth() / 2 - new_width / 2;
        // If the target's aspect is wider than the source's, the strip would overflow. A 400x600
        // source with a 200x100 target gives a width of 1200 and an offset of -400, so the offset
        // becomes 0, the width becomes 400, and the whole source is stretched to 200x100.
        empty_space = (empty_space < 0 ? 0 : src.getWidth() / 2 - new_width / 2);

        new_width = (new_width > src.getWidth() ? src.getWidth() : new_width);

        Bitmap result = Bitmap.createBitmap(src, empty_space, 0, new_width, src.getHeight());
        return Bitmap.createScaledBitmap(result, dstWidth, dstHeight, true);
    }

    /**
     * Centre-crops along the source's longer side to the target aspect, then scales to the target
     * size. A 600x800 portrait with a 100x100 target keeps a 600x600 band starting at y = 100; an
     * 800x600 landscape keeps one starting at x = 100.
     */
    public Bitmap cropCenter(Bitmap src, int dstWidth, int dstHeight) {

        Bitmap result;

        // height by width
        int new_height = Math.round(((float) dstWidth / (float) dstHeight) * src.getHeight());
        int empty_space;

        // new_height becomes the crop width in the landscape branch, so it is capped at the source
        // width.
        new_height = (new_height > src.getWidth() ? src.getWidth() : new_height);

        // width by height
        int new_width = Math.round(((float) dstHeight / (float) dstWidth) * src.getWidth());

        // new_width becomes the crop height in the portrait branch, so it is capped at the source
        // height.
        new_width = (new_width > src.getHeight() ? src.getHeight() : new_width);

        // if was a portrait
        if (src.getWidth() < src.getHeight()) {
            empty_space = src.getHeight() / 2 - new_width / 2;
            empty_space = (empty_space < 0 ? 0 : src.getHeight() / 2 - new_width / 2);
            result = Bitmap.createBitmap(src, 0, empty_space, src.getWidth(), new_width);
        } else {
            empty_space = src.getWidth() / 2 - new_height / 2;
            empty_space = (empty_space < 0 ? 0 : src.getWidth() / 2 - new_height / 2);
            result = Bitmap.createBitmap(src, empty_space, 0, new_height, src.getHeight());
        }

        result = Bitmap.createScaledBitmap(result, dstWidth, dstHeight, true);
        return result;
    }


    /**
     * Walks timestamp from its last character to its first, writing each character followed by the
     * token character at the same index: "12" and "ab" give "2b1a". token must be at least as long
     * as timestamp, or charAt throws.
     */
    public String interleave(String timestamp, String token) {
        String result = "", ichar, tchar;
        for (int i = timestamp.length() - 1; i >= 0; i--) {
            ichar = timestamp.charAt(i) + "";
            tchar = token.charAt(i) + "";
            result += ichar + tchar;
        }
        return result.toString();
    }


    /**
     * Formats fourteen digits from year down to second, in UTC; the fixed locale keeps the output
     * the same whatever the device language.
     */
    public String currentTimestamp() {
        SimpleDateFormat httpFormat = new SimpleDateFormat("yyyyMMddHHmmss", new Locale("en"));
        httpFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return httpFormat.format(utcNow());
    }

    /**
     * Rotates unconditionally by 90 degrees, so width and height swap in the returned bitmap.
     */
    public Bitmap rotate90(Bitmap src) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90, src.getWidth() / 2f, src.getHeight() / 2f);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Draws the image over a blurred, coloured shadow within the original's size. The image is
     * scaled down by shadowDx and shadowDy so that it and its offset copy both fit: a 100x100
     * image with offsets of 4 is drawn at 96x96, and the shadow is shifted 4 pixels right and
     * down.
     */
    public Bitmap createShadow(Bitmap originalBitmap, int shadowColor, int shadowRadius, float shadowDx, float shadowDy) {
        int shadowWidth = originalBitmap.getWidth();
        int shadowHeight = originalBitmap.getHeight();
        // ALPHA_8 stores coverage only, so the mask keeps the image's shape but none of its
        // colours.
        Bitmap shadowBitmap = Bitmap.createBitmap(shadowWidth, shadowHeight, Bitmap.Config.ALPHA_8);

        Matrix mat = new Matrix();
        mat.setRectToRect(new RectF(0, 0, shadowWidth, shadowHeight),
                new RectF(0, 0, shadowWidth - shadowDx, shadowHeight - shadowDy),
                Matrix.ScaleToFit.CENTER);
        Matrix mat2 = new Matrix(mat);
        mat2.postTranslate(shadowDx, shadowDy);

        Canvas canvas = new Canvas(shadowBitmap);
        Paint tmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawBitmap(originalBitmap, mat, tmpPaint);
        // With SRC_OUT, the part of the shifted copy that overlaps the first drawing is cleared,
        // and the rest of the shifted copy's area takes that copy's coverage.
        tmpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        canvas.drawBitmap(originalBitmap, mat2, tmpPaint);

        final BlurMaskFilter blurFilter = new BlurMaskFilter(
                shadowRadius, BlurMaskFilter.Blur.NORMAL);
        final Paint shadowPaint = new Paint();
        shadowPaint.reset();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(shadowColor);
        shadowPaint.setMaskFilter(blurFilter);
        shadowPaint.setFilterBitmap(true);
        final Bitmap retBitmap = Bitmap.createBitmap(shadowWidth, shadowHeight,
                Bitmap.Config.ARGB_8888);
        canvas = new Canvas(retBitmap);
        // Drawing an ALPHA_8 bitmap with a paint fills its coverage with the paint colour, here
        // shadowColor, softened by a blur of shadowRadius; the image is then drawn unshifted on
        // top.
        canvas.drawBitmap(shadowBitmap, 0, 0, shadowPaint);
        canvas.drawBitmap(originalBitmap, mat, null);
        // Releases the mask's pixel memory right away, since the mask is not used after this draw.
        shadowBitmap.recycle();
        return retBitmap;
    }


    /**
     * percent is color1's weight and 1 - percent is color2's: red channels of 200 and 100 at 0.25
     * give 50 + 75 = 125. The result is always fully opaque, because alpha is dropped.
     */
    public int blendColors(int color1, int color2, float percent) {
        float inversePercent = 1.0f - percent;
        return Color.rgb(
                (int) (Color.red(color1) * percent + Color.red(color2) * inversePercent),
                (int) (Color.green(color1) * percent + Color.green(color2) * inversePercent),
                (int) (Color.blue(color1) * percent + Color.blue(color2) * inversePercent));
    }

    /**
     * Each colour channel is multiplied by contrastValue, and brightValue, on the 0 to 255 scale,
     * is then added to it.
     */
    public Bitmap adjustColors(Bitmap src, float brightValue, float contrastValue, float saturationValue) {
        //contrast negative values switch over to inversion
        if (contrastValue <= 1) contrastValue = 1;
        // Contrast at or below 1 has already been raised to 1, so this matrix never lowers
        // contrast; alpha passes through unchanged.
        ColorMatrix cMatrix = new ColorMatrix(new float[]{
                contrastValue, 0, 0, 0, brightValue,
                0, contrastValue, 0, 0, brightValue,
                0, 0, contrastValue, 0, brightValue,
                0, 0, 0, 1, 0});

        ColorMatrix sMatrix = new ColorMatrix();
        sMatrix.setSaturation(saturationValue);
        // After setConcat, sMatrix applies the saturation first and then the contrast and
        // brightness; a saturation of 1 leaves colours as they are and 0 gives greyscale.
        sMatrix.setConcat(cMatrix, sMatrix);

        // The output copy keeps the source's size and config, and the source itself is left
        // unchanged.
        Bitmap ret = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        Canvas canvas = new Canvas(ret);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(sMatrix));

        canvas.drawBitmap(src, 0, 0, paint);
        return ret;
    }


    /**
     * Scales the red, green and blue channels by the given values divided by 128.
     */
    public Bitmap scaleColorChannels(Bitmap source, float redL, float greenL, float blueL) {
        // A value of 128 leaves a channel unchanged, 64 halves it and 256 doubles it, clamped at
        // 255; alpha is not touched.
        final ColorMatrix matrix = new ColorMatrix(new float[]{
                redL / 128f, 0, 0, 0, 0,
                0, greenL / 128f, 0, 0, 0,
                0, 0, blueL / 128f, 0, 0,
                0, 0, 0, 1, 0,});

        Bitmap ret = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        Canvas canvas = new Canvas(ret);

        //get and set the matrix
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));

        //finally draw the bitmap
        canvas.drawBitmap(source, 0, 0, paint);
        return ret;
    }

    /**
     * Returns only the value of the first direct text child, so <a><b>x</b>y</a> gives "y". Text
     * inside child elements is skipped, and a null node or one with no text child gives "".
     */
    public final String getNodeText(Node elem) {
        if (elem != null) {
            Node child = elem.hasChildNodes() ? elem.getFirstChild() : null;
            while (child != null) {
                if (child.getNodeType() == Node.TEXT_NODE) {
                    return child.getNodeValue();
                }
                child = child.getNextSibling();
            }
        }
        return "";
    }

    /**
     * Uses the same pattern and UTC zone as currentDateTime, so that method's output parses back;
     * anything unparseable yields the current time.
     */
    public Date parseDate(String mDate) {
        SimpleDateFormat httpFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        httpFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return httpFormat.parse(mDate);
        } catch (Exception ex) {
            return utcNow();
        }
    }

    /**
     * Writes a parseable date back in canonical form, so single-digit fields come back
     * zero-padded; an unparseable one is replaced by the current UTC time as text.
     */
    public String normalizeDate(String mDate) {
        SimpleDateFormat httpFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        httpFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date past_date = httpFormat.parse(mDate);
            return httpFormat.format(past_date);
        } catch (Exception ex) {
            return currentDateTime();
        }
    }

    /**
     * Returns true when the path already exists, whether as a directory or as a file, or when
     * mkdirs creates it along with any missing parents; it returns false only when creation fails.
     */
    public Boolean ensureDirectory(String path) {
        File directory = new File(path);
        if (!directory.exists() && !directory.isDirectory()) {
            if (directory.mkdirs()) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public String unescapeSpecialChars(String input) {
        if (input != null) {
            // The percent sign is restored after Uri.decode runs, so a restored "%41" stays as
            // it was escaped. Null input gives an empty string.
            return Uri.decode(input.replaceAll("xx2277yy", "&").replaceAll("xxlessyy", "<").
                    replaceAll("xxgreatyy", ">")).replaceAll("xxpercentyy", "%");
        } else {
            return "";
        }
    }

    /**
     * Replaces &, <, > and % with letter markers so the text holds none of them, and
     * unescapeSpecialChars reverses this; "a<b" becomes "axxlessyyb". replaceAll takes regular
     * expressions, but none of these four patterns has a special regex character.
     */
    public String escapeSpecialChars(String input) {
        if (input != null) {
            return input.replaceAll("&", "xx2277yy").replaceAll("<", "xxlessyy").
                    replaceAll(">", "xxgreatyy").replaceAll("%", "xxpercentyy");
        } else {
            return "";
        }
    }

    /**
     * Formats the same instant as offsetNow(offset) as UTC text; offset is unboxed, so null
     * throws.
     */
    public String formatOffsetTime(Long offset) {
        Date d = new Date(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis()
                + offset);

        SimpleDateFormat httpFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        httpFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return httpFormat.format(d);
    }

    /**
     * offset is in milliseconds: 3,600,000 gives a time one hour ahead, and a negative value gives
     * a time behind.
     */
    public Date offsetNow(Long offset) {
        return new Date(Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                .getTimeInMillis() + offset);
    }

    /**
     * The first decode, with inJustDecodeBounds set, returns no bitmap and only fills the options'
     * size fields. The second decodes at full size, since inSampleSize is 1, and a file that
     * cannot be decoded gives null.
     */
    public Bitmap loadBitmap(String path) {
        // Decode bounds
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes the text to bytes and then to a bitmap. Bytes that are not an image give null, while
     * malformed Base64 makes Base64.decode throw.
     */
    public Bitmap decodeBase64Image(String base64) {
        byte[] decodedByte = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    /**
     * value is the JPEG quality, from 0 to 100; any alpha is lost, because JPEG stores none.
     */
    public byte[] compressJpeg(Bitmap bitmap, int value) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, value, baos);
        return baos.toByteArray();
    }

    /**
     * Fills a circle with the bitmap's own pixels through a shader, using a radius of half the
     * shorter side at the centre, so a 200x100 bitmap yields radius 50 at (100, 50). The area
     * outside the circle keeps the new bitmap's initial pixels. If anything throws, the input is
     * returned unchanged.
     */
    public Bitmap toCircle(Bitmap bitmap) {
        try {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), bitmap.getConfig());
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR));
            int radius = 0;

            if (bitmap.getWidth() > bitmap.getHeight()) {
                radius = bitmap.getHeight() / 2;
            } else if (bitmap.getWidth() <= bitmap.getHeight()) {
                radius = bitmap.getWidth() / 2;
            }

            canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, radius, paint);
            return output;
        } catch (Exception ex) {
        }
        return bitmap;
    }

    /**
     * Returns the current time as UTC text in the form that parseDate reads and that normalizeDate
     * falls back to.
     */
    public String currentDateTime() {
        SimpleDateFormat httpFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        httpFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return httpFormat.format(utcNow());
    }


    /**
     * The colour negative: each of red, green and blue becomes 255 less its value; alpha stays.
     */
    public Bitmap invert(Bitmap source) {
        ColorMatrix matrix = new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0});
        Bitmap ret = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        Canvas canvas = new Canvas(ret);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(source, 0, 0, paint);
        return ret;
    }
}
