/*
 * Shows an OTP URL as a QR code image. The constructor renders a square bitmap 20 pixels narrower
 * than the given size and sets it on the image view, and the close button dismisses. If rendering
 * is skipped or fails, the image view is given a null bitmap.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.auth.Logger;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lightwan.R;

import java.util.Hashtable;

public class OtpQrCodeDialog extends Dialog {

    public OtpQrCodeDialog(final Context context, String otpUrl, int size) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_otp);
        final ImageView imageView = findViewById(R.id.qrcode);

        // 20 pixels are taken off the side length. For example, size 300 renders a 280x280 code,
        // and any size below 20 gives a negative side, which createQrCode answers with null.
        int codeSize = size - 20;
        Bitmap bitmap = createQrCode(otpUrl, codeSize);
        imageView.setImageBitmap(bitmap);
        final ImageButton button = findViewById(R.id.image_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

    }

    private Bitmap createQrCode(String code, int size) {
        if (null == code || code.isEmpty() || size < 0) {
            return null;
        }
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // The hints ask ZXing to encode the text as UTF-8 with level H error correction, the
            // highest of its four levels.
            hints.put(EncodeHintType.ERROR_CORRECTION, "H");
            if (size < 0) {
                return null;
            }
            BitMatrix bitMatrix = new QRCodeWriter().encode(
                    code, BarcodeFormat.QR_CODE, size, size, hints);

            // Each module becomes an opaque black (0xff000000) or opaque white (0xffffffff) ARGB
            // pixel, stored row by row at index y * size + x. With size 280, pixel (3, 2) lands at
            // 2 * 280 + 3 = 563.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * size + x] = 0xff000000;
                    } else {
                        pixels[y * size + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (WriterException e) {

            // Only WriterException is caught: its message is logged and the method falls through
            // to return null.
            Logger.error(new StringBuilder().append("Produce QRCode").append(e.getMessage()).toString());
        }
        return null;
    }
}
