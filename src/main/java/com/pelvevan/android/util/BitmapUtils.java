package com.pelvevan.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    /**
     * Side in pixels of a generated letter avatar.
     */
    public enum AvatarSize {
        SMALL(96),
        LARGE(256);

        private final int pixels;

        AvatarSize(int pixels) {
            this.pixels = pixels;
        }
    }

    private BitmapUtils() {
    }

    /**
     * A square PNG filled with bgColor showing the initials of name (first letters of the first
     * and last words, e.g. "Jane Doe" gives "JD") in textColor.
     */
    public static byte[] createLetterAvatar(String name, int bgColor, int textColor, AvatarSize size) {
        int side = size.pixels;
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);

        String letters = getInitials(name);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(side * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        paint.getTextBounds(letters, 0, letters.length(), bounds);
        canvas.drawText(letters, side / 2f, side / 2f + bounds.height() / 2f, paint);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    private static String getInitials(String name) {
        if (name == null) return "";
        String[] words = name.trim().split("\\s+");
        StringBuilder letters = new StringBuilder();
        if (words[0].length() > 0) {
            letters.append(words[0].charAt(0));
        }
        if (words.length > 1) {
            letters.append(words[words.length - 1].charAt(0));
        }
        return letters.toString().toUpperCase();
    }

    /**
     * PNG bytes of the bitmap as Base64 text.
     */
    public static String encodeToBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * The bitmap stored by encodeToBase64, or null when the text is no image.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] bytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Decodes the image file scaled down by a power of two so that it is no smaller than
     * reqWidth x reqHeight. Null when the file is no image.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The image file decoded as in decodeSampledBitmap and compressed to JPEG bytes.
     */
    public static byte[] decodeSampledJpegBytes(String path, int reqWidth, int reqHeight) {
        Bitmap bitmap = decodeSampledBitmap(path, reqWidth, reqHeight);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
