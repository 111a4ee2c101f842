/*
 * Stand-in for Google's mobile vision library, which the registries here do not serve: only the
 * members the scanner calls. It opens the device camera and decodes barcodes with ZXing.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes a barcode of the formats set (all when none are) from the luminance of each frame.
 */
public class BarcodeDetector extends Detector<Barcode> {
    /** ZXing's formats in the order of the format bits, CODE_128 (1) to PDF417 (2048). */
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.PDF_417};

    private final MultiFormatReader mReader = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        List<BarcodeFormat> possible = new ArrayList<>();
        for (int bit = 0; bit < FORMATS.length; bit++) {
            if (formats == Barcode.ALL_FORMATS || (formats & (1 << bit)) != 0) {
                possible.add(FORMATS[bit]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        mReader.setHints(hints);
    }

    /**
     * The barcode found is keyed by its format and text, so the same barcode keeps its id from
     * frame to frame.
     */
    @Override
    public synchronized SparseArray<Barcode> detect(byte[] nv21, int width, int height) {
        // At most one barcode per frame here; the library's detector returns every barcode it
        // finds.
        SparseArray<Barcode> barcodes = new SparseArray<>();
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false))));
            int format = 1 << Arrays.asList(FORMATS).indexOf(result.getBarcodeFormat());
            Barcode barcode = new Barcode(result.getText(), format, valueFormat(result));
            barcodes.put((format + ":" + barcode.rawValue).hashCode(), barcode);
        } catch (ReaderException e) {
            // No barcode of the formats set in this frame.
        } finally {
            mReader.reset();
        }
        return barcodes;
    }

    private static int valueFormat(Result result) {
        switch (ResultParser.parseResult(result).getType()) {
            case ADDRESSBOOK:
                return Barcode.CONTACT_INFO;
            case EMAIL_ADDRESS:
                return Barcode.EMAIL;
            case ISBN:
                return Barcode.ISBN;
            case TEL:
                return Barcode.PHONE;
            case PRODUCT:
                return Barcode.PRODUCT;
            case SMS:
                return Barcode.SMS;
            case URI:
                return Barcode.URL;
            case WIFI:
                return Barcode.WIFI;
            case GEO:
                return Barcode.GEO;
            case CALENDAR:
                return Barcode.CALENDAR_EVENT;
            default:
                return Barcode.TEXT;
        }
    }

    public static class Builder {
        private int mFormats = Barcode.ALL_FORMATS;

        /**
         * The context is ignored in this stub, unlike the library's builder.
         */
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            mFormats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(mFormats);
        }
    }
}
