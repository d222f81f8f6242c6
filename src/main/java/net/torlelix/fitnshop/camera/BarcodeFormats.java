/*
 * Holds fixed groups of ZXing barcode formats that the decoder merges into its hint set. The
 * static block folds the product formats into the one-dimensional group.
 */
package net.torlelix.fitnshop.camera;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;

final class BarcodeFormats {

    static final Collection<BarcodeFormat> QR_CODE_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);

    static final Collection<BarcodeFormat> DATA_MATRIX_FORMATS = EnumSet.of(BarcodeFormat.DATA_MATRIX);

    static final Collection<BarcodeFormat> PRODUCT_FORMATS = EnumSet.of(BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E,
            BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8,
            BarcodeFormat.RSS_14);

    static final Collection<BarcodeFormat> ONE_D_FORMATS = EnumSet.of(BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128,
            BarcodeFormat.ITF);

    static {
        // Runs after the field initializers above, so PRODUCT_FORMATS already exists. This leaves
        // ONE_D_FORMATS with all nine linear formats.
        ONE_D_FORMATS.addAll(PRODUCT_FORMATS);
    }

}
