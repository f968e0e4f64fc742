/*
 * Renders a string as a QR code Bitmap with ZXing. createQrCode passes fixed defaults to
 * createQrCodeWithOptions, which gathers encoder hints, encodes into a BitMatrix of the requested
 * pixel size, and copies every cell into an ARGB_8888 bitmap in the chosen colours. Empty content,
 * a negative size or a WriterException yields null.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QrCodeUtils {

    @Nullable
    public static Bitmap createQrCode(String content, int widthPix, int heightPix) {

        // The defaults are UTF-8, error correction level L, a zero margin, and black modules on
        // white.
        return createQrCodeWithOptions(content, widthPix, heightPix,
                "UTF-8",
                "L",
                "0", Color.BLACK, Color.WHITE);
    }

    @Nullable
    public static Bitmap createQrCodeWithOptions(String content, int widthPix, int heightPix, @Nullable String characterSet,
                                                 @Nullable String errorCorrection, @Nullable String margin,
                                                 @ColorInt int foreground, @ColorInt int background) {

        if (TextUtils.isEmpty(content)) {

            return null;
        }

        if (widthPix < 0 || heightPix < 0) {

            return null;
        }

        // A hint is added only when its string is non-empty, so null or "" leaves that setting at
        // the encoder's default.
        try {
            /** 1.设置二维码相关配置 */
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            // 字符转码格式设置
            if (!TextUtils.isEmpty(characterSet)) {
                hints.put(EncodeHintType.CHARACTER_SET, characterSet);
            }
            // 容错级别设置
            if (!TextUtils.isEmpty(errorCorrection)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
            }
            // 空白边距设置
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }
            /** 2.将配置参数传入到 QRCodeWriter 的encode方法生成 BitMatrix(位矩阵)对象 */
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
            /** 3.创建像素数组,并根据 BitMatrix(位矩阵)对象为数组元素赋颜色值 */
            int[] pixels = new int[widthPix * heightPix];
            // Pixels are stored row by row, so with widthPix 100 the cell at x 3, y 2 lands at
            // index 203. setPixels reads the array back with the same stride.
            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    //bitMatrix.get(x,y)方法返回true的时候是前景色块，false的时候是背景色块
                    if (matrix.get(x, y)) {
                        pixels[y * widthPix + x] = foreground;// 前景色块像素设置
                    } else {
                        pixels[y * widthPix + x] = background;
                    }
                }
            }

            /** 4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值,并返回Bitmap对象 */
            Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            // The stack trace is printed and null is returned, so callers must handle a missing
            // bitmap.
            return null;
        }
    }
}
