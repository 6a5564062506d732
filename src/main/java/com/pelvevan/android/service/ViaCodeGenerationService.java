/*
 * Builds a QR code image of the logged-in user's reference code and keeps it in preferences as a
 * Base64 string under "user_qr_code". The service starts a background `QrCodeTask` and keeps it in
 * `qrTask` so that a second request does not start a second task. The task encodes the code off
 * the main thread, then draws the user's name and email above it on the main thread. It stores the
 * result and sends local "GenerateViaCodeStart" and "GenerateViaCodeComplete" broadcasts around
 * the work, then stops the service. User data comes each time from the login response JSON stored
 * in preferences.
 */
package com.pelvevan.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelvevan.android.R;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.util.BitmapUtils;
import com.pelvevan.android.util.PrefsManager;

public class ViaCodeGenerationService extends Service {
    private static final String TAG = ViaCodeGenerationService.class.getSimpleName();
    /**
     * Holds the most recent task so that `startQrGeneration` can tell whether one is still
     * running.
     */
    private AsyncTask qrTask;

    /**
     * The extras bundle is optional; only the "GenerateViaCode" action leads to any work in
     * `onStartCommand`.
     */
    public static void startAction(Context context, String action, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(context, ViaCodeGenerationService.class);
        intent.setAction(action);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Parses the saved "LoginResponse" JSON on each call. It gives null when nothing is stored
     * under that key.
     */
    public LoginResponse getLoginResponse() {
        PrefsManager prefsManager = PrefsManager.getInstance(this);
        Gson gson = new Gson();
        return gson.fromJson(prefsManager.getString("LoginResponse"), LoginResponse.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent stops the service. A non-null intent with any action other than
        // "GenerateViaCode" leaves it running without doing work.
        if (intent != null && intent.getAction().equals("GenerateViaCode")) {
            startQrGeneration();
        } else if (intent == null) {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startQrGeneration() {
        // While a task is running, only the start broadcast is repeated, so new listeners learn
        // that work is under way. The running task still delivers the single complete broadcast.
        if (qrTask != null && qrTask.getStatus() == AsyncTask.Status.RUNNING) {
            broadcastAction("GenerateViaCodeStart");
        } else {
            qrTask = new QrCodeTask().execute();
        }
    }

    public void broadcastAction(String action) {
        broadcastAction(action, null);
    }

    /**
     * Broadcasts go through `LocalBroadcastManager`, so only receivers registered in this app get
     * them.
     */
    public void broadcastAction(String action, Bundle bundle) {
        Intent intent = new Intent();
        intent.setAction(action);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns a new, taller bitmap with the QR code at the bottom and the name and email centred
     * above it. Text sizes and the margin scale with the code's width. For a 512-pixel code the
     * name is 36 pixels (512/14), the email 32 pixels (512/16) and the margin 51 pixels (512/10),
     * all by integer division.
     */
    private Bitmap drawTextOnBitmap(Bitmap bitmap) {
        LoginResponse response = getLoginResponse();
        Typeface FontFamily = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        int black = ContextCompat.getColor(this, android.R.color.black);
        int color_gray = ContextCompat.getColor(this, R.color.color_gray);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(bitmap.getWidth() / 14);
        textPaint.setColor(black);
        textPaint.setTextAlign(Paint.Align.CENTER);

        if (FontFamily != null) {
            textPaint.setTypeface(FontFamily);
        }

        String name = response.getData().getFirstName() + " " + response.getData().getLastName();

        // Get the size of the text
        Rect nameRect = new Rect();
        textPaint.getTextBounds(name, 0, name.length(), nameRect);

        Paint textPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint1.setTextSize(bitmap.getWidth() / 16);
        textPaint1.setColor(color_gray);
        textPaint1.setTextAlign(Paint.Align.CENTER);

        String email = response.getData().getEmail();

        // Get the size of the text
        Rect emailRect = new Rect();
        textPaint1.getTextBounds(email, 0, email.length(), emailRect);

        int width = bitmap.getWidth();
        int margin = bitmap.getWidth() / 10;
        // Height is the code's height plus half the measured name height plus the margin. With a
        // 512-pixel code and a name 26 pixels tall, that is 512 + 13 + 51 = 576.
        Bitmap canvasBitmap = Bitmap.createBitmap(width, bitmap.getHeight() + nameRect.height() / 2 + margin, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(canvasBitmap);
        // -1 is opaque white as an ARGB int, so areas not covered by the code or text are white.
        canvas.drawColor(-1);
        // The code is shifted down by half the name height plus the margin to make room for the
        // text. The canvas is that much taller than the code, so the whole code shows.
        canvas.drawBitmap(bitmap, 0, nameRect.height() / 2 + margin, null);
        // Centre alignment makes x the middle of the text; y is the text's baseline, so the name
        // sits on the margin line.
        canvas.drawText(name, width/2, margin, textPaint);
        // The email baseline is placed lower than the name's by the name height plus half the
        // email height.
        canvas.drawText(email, width/2, nameRect.height() + emailRect.height()/2 + margin, textPaint1);
        return canvasBitmap;
    }

    public class QrCodeTask extends AsyncTask<Void, Void, Bitmap> {
        private String qrContent;

        /**
         * The reference code is read once, when the task is built; it stays null if no login data
         * is stored.
         */
        public QrCodeTask() {
            LoginResponse loginResponse = getLoginResponse();
            if (loginResponse != null && loginResponse.getData() != null) {
                qrContent = loginResponse.getData().getRefCode();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            broadcastAction("GenerateViaCodeStart");
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            QRCodeWriter writer = new QRCodeWriter();
            Bitmap bitmap = null;
            // Without content, no encoding is attempted and the null bitmap leads `saveQrCode` to
            // skip saving.
            if (TextUtils.isEmpty(qrContent)) return bitmap;
            try {
                // The requested size is 512 by 512, and the loop below uses the matrix's own
                // dimensions.
                BitMatrix bitMatrix = writer.encode(qrContent, BarcodeFormat.QR_CODE, 512, 512);
                int width = bitMatrix.getWidth();
                int height = bitMatrix.getHeight();
                int[] pixels = new int[width * height];

                // Pixels are laid out row by row, so the pixel at (x, y) is at index y * width +
                // x. Set modules become black and all others white.
                for (int y = 0; y < height; y++) {
                    int offset = y * width;
                    for (int x = 0; x < width; x++) {
                        pixels[offset + x] = bitMatrix.get(x, y) ? android.graphics.Color.BLACK : android.graphics.Color.WHITE;
                    }
                }
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            saveQrCode(result);
        }

        /**
         * Runs on the main thread after encoding. The complete broadcast and `stopSelf` happen
         * even when the result is null, so listeners are told the work has ended whether or not a
         * new code was saved.
         */
        protected void saveQrCode(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                Bitmap qrBitmap = drawTextOnBitmap(result);
                String encodedString = BitmapUtils.encodeToBase64(qrBitmap);
                PrefsManager mPrefsManager = PrefsManager.getInstance(ViaCodeGenerationService.this);
                mPrefsManager.putString("user_qr_code", encodedString);
            }
            // Sent after the Base64 string is put into preferences, so a receiver reading
            // "user_qr_code" on this broadcast sees the new value whenever one was made.
            broadcastAction("GenerateViaCodeComplete");
            ViaCodeGenerationService.this.stopSelf();
        }
    }
}
