package net.torlelix.fittingmodenative;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes a Bitmap as an uncompressed 24-bit BMP. Each pixel row is padded with 0xFF bytes up to a
 * multiple of 4 bytes.
 */
public class BmpWriter {
	private static final String TAG = BmpWriter.class.getSimpleName();
	private final int alignment = 4;
	private final int bytesPerPixel = 3;
	
    public BmpWriter() {
	}
    
    /**
     * True when size is not a multiple of alignment. For example, 15 gives true and 12 gives
     * false.
     */
    private boolean needsPadding( int size ) { return ((size % alignment) > 0); }
    
    /**
     * Must compute the same size as saveBitmap, which allocates exactly this many bytes. Returns 0
     * for a null bitmap. Width*3*height plus 54 must fit in an int.
     */
    public int calculateFileSize(Bitmap bitmap) {
    	int fileSize = 0;
    	
    	if (bitmap != null) {
			final int bWidth = bitmap.getWidth();
			final int bHeight = bitmap.getHeight();
			
	    	boolean hasPadding = false;
	    	
	        int paddingSize = 0;
	        byte[] paddingData = null;
	        
	        // The total number of bytes of a row in the bitmap
	        // This value needs be dword aligned
	        final int bytesPerRow = bWidth * bytesPerPixel;
	        
	        // Check if we need padding
	        hasPadding = needsPadding(bytesPerRow);
	        
	        // Create a BMP that uses 3 bytes per pixel
	        if (hasPadding) {
	        	//If padding is required, we calculate the padding size
	        	paddingSize = alignment - (bytesPerRow % alignment);
	        	
	        	//set the padding data
	        	paddingData = new byte[paddingSize];
	        	//fill the padding with 0xFF
	        	for( int p=0; p<paddingSize; ++p ) { paddingData[p] = (byte)0xFF; }
	        }
	        
	        final int fileHdrSize = 14; // Size of file header, which must be 14 bytes
	        final int bmpInfoHdrSize = 40; // Size of bitmap info header, which must be 40 bytes
	        
	        int paletteDataSize = 0;

	        if (hasPadding) { // If the image has padding, we need to use the padding size
	        	// Example: width 5 gives 15 bytes per row and 1 padding byte, so each row takes 16
	        	// bytes. With height 2 this is 32 bytes, giving a file size of 86.
	        	paletteDataSize = (bytesPerRow + paddingSize) * bHeight;
	        } else { // No padding takes raw size
	        	paletteDataSize = bytesPerRow * bHeight;
	        }
	        
	        // Total file size = fileHeader size + bitmapInfoHeader size + paletteData size
	        fileSize = fileHdrSize + bmpInfoHdrSize + paletteDataSize;
    	} else {
    		Log.e(TAG, "bitmap is null");
    	}
    	
        return fileSize;
    }
    
    /**
     * Saves the bitmap to the BMP file
     * @param bitmap to create the BMP
     * @param filename to save the bitmap
     * @return true if success
     */
    public boolean saveBitmap( Bitmap bitmap, String filename ) {
        boolean ret = true;

        // A null bitmap or filename returns false without touching the file.
        if (bitmap != null && filename != null) {
        	final int bWidth = bitmap.getWidth();
		    final int bHeight = bitmap.getHeight();
		    
		    boolean hasPadding = false;

            /** Define the size of bmp file header, which must be 14 bytes */
	        final int fileHdrSize = 14;
	        /** Define the size of bmp info header, which must be 40 bytes */
	        final int bmpInfoHdrSize = 40;
	        
	        /** Padding for the bitmap, if necessary */
	        int paddingSize = 0;
	        /** Padding data if it is necessary */
	        byte[] paddingData = null;
	        
	        // The total number of bytes of a row in the bitmap
	        // This value needs be dword aligned
	        final int bytesPerRow = bWidth * bytesPerPixel;
	        
	        // Check if we need padding
	        hasPadding = needsPadding(bytesPerRow);
	        
	        // Create a BMP that uses 3 bytes per pixel
	        if (hasPadding) {
	        	//If padding is required, we calculate the padding size
	        	paddingSize = alignment - (bytesPerRow % alignment);
	        	
	        	//set the padding data
	        	paddingData = new byte[paddingSize];
	        	//fill the padding with 0xFF
	        	for( int p=0; p<paddingSize; ++p ) {
	        		paddingData[p] = (byte)0xFF;
	        	}
	        }
	        
	        int paletteDataSize = 0;
	        
	        if (hasPadding) { // If the image has padding, we need to use the padding size
	        	paletteDataSize = (bytesPerRow + paddingSize) * bHeight;
	        } else { // No padding takes raw size
	        	paletteDataSize = bytesPerRow * bHeight;
	        }
	        
	        // Total file size = fileHeader size + bitmapInfoHeader size + paletteData size
	        int fileSize = fileHdrSize + bmpInfoHdrSize + paletteDataSize;
	        
	        // Temporarily save all the pixel data in this image buffer
	        int[] rawPixels = new int[bWidth*bHeight];
	        
	        // Store the raw pixels of the bitmap into the image buffer
	        bitmap.getPixels(rawPixels, 0, bWidth, 0, 0, bWidth, bHeight);
	        
	        // Buffer holding the whole file which will be saved to the disk
	        ByteBuffer bmpBuffer = ByteBuffer.allocate(fileSize);
	        // Header (54 bytes) plus every padded row fills the buffer to exactly fileSize.
	        // Writing any extra byte throws BufferOverflowException, which is unchecked and is not
	        // caught here.
	        try {
	        	// Bitmap file header
	        	bmpBuffer.put((byte) 0x42); //'B'
	        	bmpBuffer.put((byte) 0x4D); //'M'
	        	bmpBuffer.put(intToBytes(fileSize));
	        	bmpBuffer.put(shortToBytes((short) 0)); // we reserve 2 bytes for the future file header information
	        	bmpBuffer.put(shortToBytes((short) 0)); // we reserve 2 bytes for the future file header information
	        	// Pixel data starts right after the two headers, because 24-bit BMPs have no
	        	// colour table.
	        	bmpBuffer.put(intToBytes(fileHdrSize+bmpInfoHdrSize)); // offset to start of pixel data
	        	
	        	// BitmapInfo header
	        	bmpBuffer.put(intToBytes(bmpInfoHdrSize)); // our header size
	        	bmpBuffer.put(intToBytes(bWidth)); // width of the bmp
	        	bmpBuffer.put(intToBytes(bHeight)); // height of the bmp
	        	bmpBuffer.put(shortToBytes((short) 1)); // 1 color plane
	        	bmpBuffer.put(shortToBytes((short) (8 * bytesPerPixel))); // e.g. 24 bit, 3 bytes
	        	bmpBuffer.put(intToBytes(0)); // Compression
	        	// Size of the pixel array, with row padding included.
	        	bmpBuffer.put(intToBytes(paletteDataSize)); // The image size, including paddings
	        	bmpBuffer.put(intToBytes(0)); // horizontal resolution
	        	bmpBuffer.put(intToBytes(0)); // vertical resolution
	        	bmpBuffer.put(intToBytes(0)); // number of colors
	        	bmpBuffer.put(intToBytes(0)); // number of important colors
	        	
	        	//Start from lower left corner
		        // Iterate from the bottom row until we reached the first line
		        int topStart = bHeight*bWidth;
		        // BMP rows with a positive height are stored bottom-up, so writing starts at the
		        // last row of rawPixels. With height 0 no row is written and the file is 54 bytes.
		        int bottomStart = (bHeight-1)*bWidth;
		        
		        // Iterate over every row
		        for (int row = bHeight; row > 0; --row) {
		        	// Save raw pixel data into the palette data
		        	// We store every 3 bytes of data as a pixel
		        	for (int colorIndex = bottomStart; colorIndex < topStart; ++colorIndex) {
		        		// Since we only have to store 3 bytes, the alpha value will be stripped here
		        		bmpBuffer.put((byte) (rawPixels[colorIndex] & 0x000000FF));
		        		bmpBuffer.put((byte) ((rawPixels[colorIndex] & 0x0000FF00) >> 8));
		        		bmpBuffer.put((byte) ((rawPixels[colorIndex] & 0x00FF0000) >> 16));
		        	}
		        	
		        	// We need to check if we need alignment
		        	if (hasPadding) {
		        		bmpBuffer.put( paddingData );
		        	}
		        	
		            // Iterate towards the lower row start
		            topStart = bottomStart;
		            // After the top row has been written, bottomStart goes negative, but the loop
		            // ends there.
		            bottomStart -= bWidth;
		        }

		        
	        	
		        // Convert byte buffer into a Byte array and start saving it to disk now
		        byte[] bmpData = bmpBuffer.array();
		        FileOutputStream bmpOut = new FileOutputStream(filename);
		        try {
		        	bmpOut.write( bmpData );
		        } finally {
		        	bmpOut.close();
		        }
	        } catch( IOException ex ) {
	        	ex.printStackTrace();
	        	ret = false;
	        }
        } else {
        	ret = false;
        }
        
        return ret;
    }
    
    /**
     * Convert the value into bytes in little-endian order
     * @param value that needs to be converted 
     * @return array of bytes in little-endian order
     */
    private byte[] intToBytes( int value ) { // useful for filesize or width or height
        // Example: 0x12345678 becomes the bytes 78 56 34 12. The arithmetic shift on the top byte
        // sign-extends, but the byte cast keeps only the low 8 bits.
        byte outVal[] = new byte[4];
        outVal[0] = (byte) (value & 0xFF);
        outVal[1] = (byte) ((value & 0xFF00) >> 8);
        outVal[2] = (byte) ((value & 0xFF0000) >> 16);
        outVal[3] = (byte) ((value & 0xFF000000) >> 24);
        return outVal;
    }
    
    /**
     * Convert the value into bytes in little-endian order
     * @param value that needs to be converted 
     * @return array of bytes in little-endian order
     */
    private static byte[] shortToBytes( short value ) { // useful for 16 bit data
        byte outVal[] = new byte[2];
        outVal[0] = (byte) (value & 0xFF);
        outVal[1] = (byte) ((value & 0xFF00) >> 8);
        return outVal;
    }
}
