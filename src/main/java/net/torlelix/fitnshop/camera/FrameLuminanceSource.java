package net.torlelix.fitnshop.camera;

import com.google.zxing.LuminanceSource;

/**
 * A luminance source over a row-major array with one byte per pixel. left and top are always 0, so
 * the visible area equals the whole array.
 */
public final class FrameLuminanceSource extends LuminanceSource {

    /**
     * byte[]은 카메라를 통해 인식된 값으로 1byte 형태로 깨졌던 이미지를 가지고 있다.
     */
    private final byte[] data;
    private final int dataWidth;
    private final int dataHeight;
    private final int left;
    private final int top;

    /**
     * The array is kept without copying, so it must hold at least width*height bytes and stay
     * unchanged while being read.
     */
    public FrameLuminanceSource(byte[] yuvData, int width, int height) {
        super(width, height);
         this.data = yuvData;
         this.dataWidth = width;
         this.dataHeight = height;
         this.left = 0;
         this.top = 0;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }
        int width = getWidth();
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        // For example, y = 2 with dataWidth 480 starts at offset 960.
        int offset = (y + top) * dataWidth + left;
        System.arraycopy(data, offset, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        int width = getWidth();
        int height = getHeight();

        // If the caller asks for the entire underlying image, save the copy and give them the
        // original data.
        if (width == dataWidth && height == dataHeight) {
            // With the constructor shown, this branch is always taken and hands out the backing
            // array itself, so callers must not modify it.
            return data;
        }

        int area = width * height;
        byte[] matrix = new byte[area];
        int inputOffset = top * dataWidth + left;

        // If the width matches the full width of the underlying data, perform a single copy.
        if (width == dataWidth) {
            System.arraycopy(data, inputOffset, matrix, 0, area);
            return matrix;
        }

        // Otherwise copy one cropped row at a time.
        byte[] yuv = data;
        for (int y = 0; y < height; y++) {
            int outputOffset = y * width;
            System.arraycopy(yuv, inputOffset, matrix, outputOffset, width);
            inputOffset += dataWidth;
        }
        return matrix;
    }
}
