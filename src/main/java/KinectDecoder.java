/*
 * Converts a recorded stream of color or depth frames into one PNG file per frame in an output
 * directory. A decode method opens the input and reads a header that sets the shared format and
 * size fields. It then loops frame by frame until the stream has no bytes available. Each frame
 * starts with a big-endian millisecond timestamp that goes into the output file name, followed
 * either by an embedded PNG that is copied row by row or by LZ4-compressed raw pixels that are
 * converted and written as uncompressed PNG rows. The header must be read before any frame, since
 * the frame methods rely on the width, height and directory it leaves in the fields.
 */
import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineByte;
import ar.com.hjg.pngj.PngReaderByte;
import ar.com.hjg.pngj.PngReaderInt;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.PngjInputException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import net.jpountz.lz4.LZ4BlockInputStream;

public class KinectDecoder {
   // TODO: Things are probably actually unsigned - check?
   private FileInputStream fileReader;
   /**
    * Prefix, ending in a slash, that every output file name is built on; each decode call
    * overwrites it.
    */
   private String outDirectory;
   private String colorFormat;
   /**
    * Set from the header; PNG or LZ4 chooses which frame loop runs, and any other value writes
    * nothing.
    */
   private String imageFormat;
   /**
    * Frame size from the header; it sets the ImageInfo of every output PNG and so the bytes per
    * row for LZ4 frames.
    */
   private int imageWidth;
   private int imageHeight;

   
   /**
    * Defaults used until a header is read; every decode call reads a header, which replaces
    * format, width and height.
    */
   public KinectDecoder() {
      outDirectory = "./output/";
      colorFormat = "RGB";
      imageFormat = "PNG";
      imageWidth = 640;
      imageHeight = 480;
   }
   
    /**
     * Decodes every color frame of inPath into PNG files under outPath. Any caught exception ends
     * the decode with a printed message, so frames already written stay on disk and later ones are
     * skipped, while the finally block closes the input in every case.
     */
    public void decodeColorDataFromFile(String inPath, String outPath) {
        try {
            fileReader = new FileInputStream(inPath);
            try {
            
                extractColorHeader(fileReader);
            
                outDirectory = outPath + "/";
                // mkdir creates only the last directory level and returns false when it exists or
                // cannot be made; in both cases decoding goes on.
                boolean success = (new File(outDirectory)).mkdir();
                if (!success) {
                    System.out.println("Directory already exists");
                }
                // An unknown format prints a message after the header has already been consumed.
                if (imageFormat.equals("PNG")) {
                    extractPngColorData(fileReader);
                } else if (imageFormat.equals("LZ4")) {
                    extractLz4ColorData(fileReader);
                } else {
                    System.out.println("Unsupported format: " + imageFormat);
                }
            } finally {
                fileReader.close();
            }
            
        } catch (IOException exc) {
            System.err.println(exc);
        } catch (IndexOutOfBoundsException exc) {
            System.err.println(exc);
        } catch (NullPointerException exc) {
            System.err.println(exc);
        } catch (PngjInputException exc) {
            System.out.println("Incomplete image data encountered.");
        }
    }

   
   /**
    * Same flow as the color decode, but it uses the depth header, which has no color-format field,
    * and the depth frame methods.
    */
   public void decodeDepthDataFromFile(String inPath, String outPath) {
      try {
         fileReader = new FileInputStream(inPath);
         try {
         
            extractDepthHeader(fileReader);
         
            outDirectory = outPath + "/";
            boolean success = (new File(outDirectory)).mkdir();
            if (!success) {
                System.out.println("Directory already exists");
            }
            if (imageFormat.equals("PNG")) {
                extractPngDepthData(fileReader);
            } else if (imageFormat.equals("LZ4")) {
                extractLz4DepthData(fileReader);
            } else {
                System.out.println("Unsupported format: " + imageFormat);
            }
         } finally {
            fileReader.close();
         }
         
      } catch (IOException exc) {
         System.err.println(exc);
      } catch (IndexOutOfBoundsException exc) {
         System.err.println(exc);
      } catch (NullPointerException exc) {
         System.err.println(exc);
      } catch (PngjInputException exc) {
          System.out.println("Incomplete image data encountered.");
      }
   }
   
    // TODO: Don't hardcode character divisions of the header, fix
   private void extractColorHeader(FileInputStream stream) throws IOException, IndexOutOfBoundsException, NullPointerException {
       // First 6 bytes: Image format (PNG, LZ4 or RAW) as UTF-16
       byte [] charBytes = new byte[6];
       stream.read(charBytes);
       // Six bytes decode to three characters under Java's UTF-16 charset (big-endian unless a
       // byte-order mark says otherwise), so the result can equal PNG, LZ4 or RAW exactly.
       imageFormat = new String(charBytes, "UTF-16");
       
       // If LZ4 or Raw, next 6 bytes designate the color format.
       if (imageFormat.equals("LZ4") || imageFormat.equals("RAW")) {
           // Reuses the six-byte buffer; the color format is stored in its field and plays no part
           // in choosing the frame method.
           stream.read(charBytes);
           colorFormat = new String(charBytes, "UTF-16");
       }
       // Next 4 bytes: Image width
       byte [] dimensionBytes = new byte[4];
       stream.read(dimensionBytes);
       ByteBuffer buf = ByteBuffer.wrap(dimensionBytes);
       // ByteBuffer is big-endian by default, so the bytes 00 00 02 80 give a width of 640.
       imageWidth = buf.getInt();
       // [And next 4 bytes, image height.]
       stream.read(dimensionBytes);
       buf = ByteBuffer.wrap(dimensionBytes);
       imageHeight = buf.getInt();
   }
   
    /**
     * Like the color header but without the color-format field: 6 format bytes, then big-endian
     * width and height, 14 bytes in all.
     */
    private void extractDepthHeader(FileInputStream stream) throws IOException, IndexOutOfBoundsException, NullPointerException {
       // First 6 bytes: Image format (PNG, LZ4 or RAW) as UTF-16
       byte [] charBytes = new byte[6];
       stream.read(charBytes);
       imageFormat = new String(charBytes, "UTF-16");
       
       // Next 4 bytes: Image width
       byte [] dimensionBytes = new byte[4];
       stream.read(dimensionBytes);
       ByteBuffer buf = ByteBuffer.wrap(dimensionBytes);
       imageWidth = buf.getInt();
       // [And next 4 bytes, image height.]
       stream.read(dimensionBytes);
       buf = ByteBuffer.wrap(dimensionBytes);
       imageHeight = buf.getInt();
    }
    
    private void extractPngColorData(FileInputStream stream) throws IOException, IndexOutOfBoundsException, NullPointerException, PngjInputException {
        int i = 0;
        // Each call must consume exactly one whole frame so the next iteration starts on a
        // timestamp; the loop ends once available() reports no bytes left, and i counts frames
        // from zero for the progress message.
        while (fileReader.available() > 0) {
            extractPngColorFrame(fileReader);
            System.out.println("PNG Color frame processed: " + i);
            i += 1;
        }
    }
    
    private void extractLz4ColorData(FileInputStream stream) throws IOException, IndexOutOfBoundsException, NullPointerException, PngjInputException {
        int i = 0;
        while (fileReader.available() > 0) {
            extractLz4ColorFrame(fileReader);
            System.out.println("LZ4 Color frame processed: " + i);
            i += 1;
        }
    }
   
   private void extractPngDepthData(FileInputStream stream) throws IOException, IndexOutOfBoundsException, NullPointerException, PngjInputException {
       int i = 0;
       // Same contract as the color loops: one whole frame per call until available() reaches
       // zero.
       while (fileReader.available() > 0) {
           extractPngDepthFrame(fileReader);
           System.out.println("PNG Depth frame processed: " + i);
           i += 1;
       }
   }
   
   private void extractLz4DepthData(FileInputStream stream) throws IOException, IndexOutOfBoundsException, NullPointerException, PngjInputException {
       int i = 0;
       while (fileReader.available() > 0) {
           extractLz4DepthFrame(fileReader);
           System.out.println("LZ4 Depth frame processed: " + i);
           i += 1;
       }
   }
    
    private void extractPngColorFrame(FileInputStream stream) throws IOException, IndexOutOfBoundsException, NullPointerException, PngjInputException {
        // First 8 bytes: Time stamp in milliseconds
        byte [] timeStamp = new byte[8];
        stream.read(timeStamp);
        ByteBuffer buf = ByteBuffer.wrap(timeStamp);
        // The timestamp goes into the file name, so two frames with the same timestamp write to
        // the same path and the later replaces the earlier.
        long time = buf.getLong();

        String outFileName = outDirectory + "pngColorImage" + time + ".png";

        FileOutputStream pngOutputStream = new FileOutputStream(outFileName);
        // 8-bit RGBA, not grayscale, not indexed: four bytes per pixel, 2560 bytes per row at a
        // width of 640.
        ImageInfo imageInfo = new ImageInfo (imageWidth, imageHeight, 8, true, false, false);

        PngWriter pngWriter = new PngWriter(pngOutputStream, imageInfo);
        // To not apply compression
        pngWriter.setCompLevel(0);
        // The writer leaves the output stream open, which is why it is closed explicitly after
        // end().
        pngWriter.setShouldCloseStream(false);


        int row = 0;
        byte[] bytes;
        // Position of the embedded PNG's first byte, taken before the reader is created, so the
        // frame's end can be found from the byte count of the chunks the reader parsed.
        long frameStart = stream.getChannel().position();
        PngReaderByte pngReader = new PngReaderByte(stream);
        // Keeps the shared input open for the frames that follow.
        pngReader.setShouldCloseStream(false);

        // Rows are read one ahead: after each write, the next row is read only if the count has
        // not yet reached imageInfo.rows, so no read goes past the last row.
        bytes = pngReader.readRowByte().getScanlineByte();

        do {
            pngWriter.writeRow(new ImageLineByte(imageInfo, bytes));
            ++row;
            // The row count comes from the header size, so the header height and the embedded
            // PNG's height must agree for the copy to stop at that PNG's last row.
            if(row == imageInfo.rows) {
                // Finish this PNG and put the shared stream at its end, past the reader's read-ahead.
                pngReader.end();
                stream.getChannel().position(frameStart + pngReader.getChunkseq().getBytesCount());
                pngWriter.end();
                pngOutputStream.close();
                return;
            }
            bytes = pngReader.readRowByte().getScanlineByte();
        } while(true);
    }
   
   private void extractPngDepthFrame(FileInputStream stream) throws IOException, IndexOutOfBoundsException, NullPointerException, PngjInputException {
       // First 8 bytes: Time stamp in milliseconds
       byte [] timeStamp = new byte[8];
       stream.read(timeStamp);
       ByteBuffer buf = ByteBuffer.wrap(timeStamp);
       long time = buf.getLong();
       
       String outFileName = outDirectory + "pngDepthImage" + time + ".png";
       
       FileOutputStream pngOutputStream = new FileOutputStream(outFileName);
       // 16-bit grayscale without alpha: one sample per pixel, 1280 bytes per row at a width of
       // 640, handled as ints.
       ImageInfo imageInfo = new ImageInfo (imageWidth, imageHeight, 16, false, true, false);
       
       PngWriter pngWriter = new PngWriter(pngOutputStream, imageInfo);
       // TODO: To make compressed or not?
       pngWriter.setCompLevel(0);
       pngWriter.setShouldCloseStream(false);
       
       int row = 0;
       int[] ints;
       // Same repositioning scheme as the color PNG frame, so the next timestamp is read right
       // after this PNG.
       long frameStart = stream.getChannel().position();
       PngReaderInt pngReader = new PngReaderInt(stream);
       pngReader.setShouldCloseStream(false);
       
       ints = pngReader.readRowInt().getScanline();
       
       do {
           // Samples pass through unchanged from the embedded PNG.
           pngWriter.writeRowInt(ints);
           ++row;
           if(row == imageInfo.rows) {
               pngReader.end();
               stream.getChannel().position(frameStart + pngReader.getChunkseq().getBytesCount());
               pngWriter.end();
               pngOutputStream.close();
               return;
           }
           ints = pngReader.readRowInt().getScanline();
       } while(true);       
   }
    
    private void extractLz4ColorFrame(FileInputStream stream) throws IOException, IndexOutOfBoundsException, NullPointerException {
        // First 8 bytes: Time stamp in milliseconds
        byte [] timeStamp = new byte[8];
        stream.read(timeStamp);
        ByteBuffer buf = ByteBuffer.wrap(timeStamp);
        long time = buf.getLong();
        // Next 4 bytes: Size of LZ4 data in the frame (unused)
        byte [] origSize = new byte[4];
        stream.read(origSize);
        ByteBuffer newBuf = ByteBuffer.wrap(origSize);
        // The size is read only to step past its four bytes; its value is discarded.
        newBuf.getInt();

        String outFileName = outDirectory + "lz4ColorImage" + time + ".png";
        
        FileOutputStream pngOutputStream = new FileOutputStream(outFileName);
        ImageInfo imageInfo = new ImageInfo (imageWidth, imageHeight, 8, true, false, false);
        PngWriter pngWriter = new PngWriter(pngOutputStream, imageInfo);
        // To not apply compression
        pngWriter.setCompLevel(0);

        // The LZ4 block reader wraps the shared input, and rows are pulled from it until it
        // reports end of stream with -1.
        LZ4BlockInputStream lz4Stream = new LZ4BlockInputStream(stream);
        int bytesPerRow = imageInfo.bytesPerRow;
        byte[] bytes = new byte[bytesPerRow];

        // read may return fewer bytes than asked, so offset tracks how much of the current row is
        // filled; for 2560-byte rows, reads of 1000 and then 1560 complete one row.
        int bytesRead = lz4Stream.read(bytes, 0, bytesPerRow);
        int offset = 0;
        while (bytesRead != -1) {
            // A row is written only once it is full, so a partial row left when -1 arrives is not
            // written.
            if (bytesRead + offset == bytesPerRow) {
                // Swap the first and third byte of each pixel and make it fully opaque
                for (int i = 0; i < bytesPerRow; i += 4) {
                    // For input bytes 10, 20, 30, 0 the pixel becomes 30, 20, 10, 255.
                    byte tmp = bytes[i];
                    bytes[i] = bytes[i + 2];
                    bytes[i + 2] = tmp;
                    bytes[i + 3] = (byte)255;
                }
                
                pngWriter.writeRow(new ImageLineByte(imageInfo, bytes));
                // The buffer is reused, so each row is written before the next read overwrites it.
                offset = 0;
                bytesRead = lz4Stream.read(bytes, 0, bytesPerRow);
            } else {
                offset += bytesRead;
                bytesRead = lz4Stream.read(bytes, offset, bytesPerRow - offset);
            }
        }
        
        pngWriter.end();
        pngOutputStream.close();
    }
   
   private void extractLz4DepthFrame(FileInputStream stream) throws IOException, IndexOutOfBoundsException, NullPointerException {
       
       // First 8 bytes: Time stamp in milliseconds
       byte [] timeStamp = new byte[8];
       stream.read(timeStamp);
       ByteBuffer buf = ByteBuffer.wrap(timeStamp);
       long time = buf.getLong();
       
       // Next 4 bytes: Size of LZ4 data in the frame (unused)
       byte [] origSize = new byte[4];
       stream.read(origSize);
       ByteBuffer newBuf = ByteBuffer.wrap(origSize);
       newBuf.getInt();
       
       String outFileName = outDirectory + "lz4DepthImage" + time + ".png";
       
       FileOutputStream pngOutputStream = new FileOutputStream(outFileName);
       // Same 16-bit grayscale layout as the PNG depth frame: 1280 bytes per row at a width of
       // 640.
       ImageInfo imageInfo = new ImageInfo (imageWidth, imageHeight, 16, false, true, false);
       PngWriter pngWriter = new PngWriter(pngOutputStream, imageInfo);
       // To not apply compression
       pngWriter.setCompLevel(0);
       
       LZ4BlockInputStream lz4Stream = new LZ4BlockInputStream(stream);
       int bytesPerRow = imageInfo.bytesPerRow;
       byte[] bytes = new byte[bytesPerRow];
       // One int per pixel, half the row's byte count: 640 samples for 1280 bytes.
       int[] bytesMask = new int[bytesPerRow / 2];
            
       int bytesRead = lz4Stream.read(bytes, 0, bytesPerRow);
       int offset = 0;
       while (bytesRead != -1) {
            if (bytesRead + offset == bytesPerRow) {
                // Combine little-endian byte pairs into 16-bit depth values
                for (int i = 0; i < bytes.length; i += 2) {
                    int highByte = bytes[i + 1] & 0xff;
                    int lowByte = bytes[i] & 0xff;
                    // For bytes 0x34 then 0x12 the sample is 0x34 + 256 × 0x12 = 4660, which is
                    // 0x1234; masking with 0xff keeps bytes above 127 from going negative.
                    bytesMask[i / 2] = lowByte + 256 * highByte;
                }
                pngWriter.writeRowInt(bytesMask);
                offset = 0;
                bytesRead = lz4Stream.read(bytes, 0, bytesPerRow);
            } else {
                offset += bytesRead;
                // Fills the rest of the same row, with the same rule as the color frame that only
                // a full row is written.
                bytesRead = lz4Stream.read(bytes, offset, bytesPerRow - offset);
            }
       }
       
       pngWriter.end();
       pngOutputStream.close();
    }
}
