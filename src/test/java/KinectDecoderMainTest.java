/*
 * Tests for KinectDecoderMain that write a recording into an in-memory stream, save it as a
 * temporary file and run main on it with a data type and an output folder. The PNG files are then
 * read back and their samples compared. A recording is a header followed by frames, and each frame
 * is an 8-byte timestamp and then a PNG or an LZ4 block stream. The tests expect every output file
 * to be named from a prefix for the format and type, followed by the frame's timestamp. Everything
 * printed is captured so that error messages can be checked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.PngReaderInt;
import ar.com.hjg.pngj.PngWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import net.jpountz.lz4.LZ4BlockOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test writes a small recording, starts the program through KinectDecoderMain.main as a user
 * does, and reads back the PNGs it writes.
 */
public class KinectDecoderMainTest {
    private static final int WIDTH = 3;
    private static final int HEIGHT = 2;
    /**
     * Width 3 with RGBA gives 12 samples per row. Depth is 16-bit grayscale without alpha, so it
     * has 3 samples per row.
     */
    private static final ImageInfo COLOR = new ImageInfo(WIDTH, HEIGHT, 8, true);
    private static final ImageInfo DEPTH = new ImageInfo(WIDTH, HEIGHT, 16, false, true, false);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every helper writes to the same buffer through out, so the order of the calls is the order
     * of the bytes in the file.
     */
    private final ByteArrayOutputStream recording = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(recording);
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private PrintStream systemErr;

    @Before
    public void capturePrinted() {
        systemOut = System.out;
        systemErr = System.err;
        // Autoflush makes the text reach printed before the assertions read it. Both streams go to
        // one buffer.
        PrintStream capture = new PrintStream(printed, true);
        System.setOut(capture);
        System.setErr(capture);
    }

    /**
     * Restoring the streams keeps the capture from leaking into later tests.
     */
    @After
    public void restorePrinted() {
        System.setOut(systemOut);
        System.setErr(systemErr);
    }

    private void header(String format, String colorFormat) throws IOException {
        // Each character takes two bytes, so "PNG" becomes 6 bytes. The color format is written
        // only when it is given, and it is followed by two big-endian ints.
        out.write(format.getBytes(StandardCharsets.UTF_16BE));
        if (colorFormat != null) {
            out.write(colorFormat.getBytes(StandardCharsets.UTF_16BE));
        }
        out.writeInt(WIDTH);
        out.writeInt(HEIGHT);
    }

    private void pngFrame(long time, ImageInfo info, int[] samples) throws IOException {
        out.writeLong(time);
        PngWriter writer = new PngWriter(out, info);
        // Without this, ending the writer could close the shared stream before the next frame is
        // written.
        writer.setShouldCloseStream(false);
        int perRow = info.samplesPerRow;
        for (int row = 0; row < HEIGHT; row++) {
            writer.writeRowInt(Arrays.copyOfRange(samples, row * perRow, (row + 1) * perRow));
        }
        writer.end();
    }

    private void lz4Frame(long time, byte[] data) throws IOException {
        out.writeLong(time);
        // The uncompressed length comes before the block stream. Calling finish() rather than
        // close() leaves out open.
        out.writeInt(data.length);
        LZ4BlockOutputStream lz4 = new LZ4BlockOutputStream(out);
        lz4.write(data);
        lz4.finish();
    }

    /** Samples 0..max that differ from pixel to pixel and from frame to frame. */
    private static int[] pattern(ImageInfo info, int frame, int max) {
        int[] samples = new int[info.samplesPerRow * HEIGHT];
        for (int i = 0; i < samples.length; i++) {
            // For color, max/13 is 19, so frame 1 at index 2 gives (101+38)%256 = 139. For depth,
            // max/13 is 5041, so frame 0 at index 5 gives 25205.
            samples[i] = (frame * 101 + i * (max / 13)) % (max + 1);
        }
        return samples;
    }

    private File decode(String type) throws IOException {
        // newFile fails if the file already exists, so this can run only once per test.
        File in = folder.newFile("recording.bin");
        Files.write(in.toPath(), recording.toByteArray());
        // The folder is not created here. Any PNG found in it was written by main.
        File frames = new File(folder.getRoot(), "frames");
        KinectDecoderMain.main(new String[] {type, in.getPath(), frames.getPath()});
        return frames;
    }

    private static int[] samples(File frames, String name) {
        PngReaderInt reader = new PngReaderInt(new File(frames, name));
        int perRow = reader.imgInfo.samplesPerRow;
        int[] samples = new int[perRow * reader.imgInfo.rows];
        for (int row = 0; row < reader.imgInfo.rows; row++) {
            // The rows are stacked in the same order that pattern lays them out, so the two arrays
            // can be compared directly.
            System.arraycopy(reader.readRowInt().getScanline(), 0, samples, row * perRow, perRow);
        }
        reader.end();
        return samples;
    }

    /** Writes a PNG recording of two frames, decodes it and checks the samples of both. */
    private void decodesEveryPngFrame(String type, ImageInfo info, int max, String name) throws IOException {
        header("PNG", null);
        pngFrame(1000, info, pattern(info, 0, max));
        pngFrame(1001, info, pattern(info, 1, max));

        File frames = decode(type);

        assertArrayEquals(pattern(info, 0, max), samples(frames, name + "1000.png"));
        assertArrayEquals(pattern(info, 1, max), samples(frames, name + "1001.png"));
    }

    @Test
    public void colorPngRecordingWritesEveryFrame() throws IOException {
        decodesEveryPngFrame("color", COLOR, 255, "pngColorImage");
    }

    @Test
    public void depthPngRecordingWritesEveryFrame() throws IOException {
        decodesEveryPngFrame("depth", DEPTH, 65535, "pngDepthImage");
    }

    @Test
    public void colorLz4RecordingTurnsBgraIntoOpaqueRgba() throws IOException {
        header("LZ4", "BGR");
        int[][] expected = new int[2][];
        for (int frame = 0; frame < 2; frame++) {
            byte[] bgra = new byte[WIDTH * HEIGHT * 4];
            expected[frame] = new int[bgra.length];
            for (int i = 0; i < bgra.length; i += 4) {
                // The alpha byte is left at 0. At i=4 in frame 1, the bytes are B=41, G=54 and
                // R=196, so the expected RGBA values are 196, 54, 41, 255. The largest value, 201,
                // fits in an unsigned byte.
                bgra[i] = (byte) (10 * i + frame);
                bgra[i + 1] = (byte) (i + 50);
                bgra[i + 2] = (byte) (200 - i);
                expected[frame][i] = 200 - i;
                expected[frame][i + 1] = i + 50;
                expected[frame][i + 2] = 10 * i + frame;
                expected[frame][i + 3] = 255;
            }
            lz4Frame(3000 + frame, bgra);
        }

        File frames = decode("color");

        assertArrayEquals(expected[0], samples(frames, "lz4ColorImage3000.png"));
        assertArrayEquals(expected[1], samples(frames, "lz4ColorImage3001.png"));
    }

    @Test
    public void depthLz4RecordingReadsLittleEndianSamples() throws IOException {
        header("LZ4", null);
        int[][] expected = new int[2][WIDTH * HEIGHT];
        for (int frame = 0; frame < 2; frame++) {
            byte[] data = new byte[WIDTH * HEIGHT * 2];
            for (int i = 0; i < WIDTH * HEIGHT; i++) {
                // Bytes 34 12 give 4660; the second frame sets the top bit of both bytes.
                data[2 * i] = (byte) (0x34 + i + 0x80 * frame);
                data[2 * i + 1] = (byte) (0x12 + 0x80 * frame);
                // In frame 1 at i=0, the bytes B4 92 give 0x92B4, which is 37556, or 4660+32896.
                expected[frame][i] = 4660 + i + 0x8080 * frame;
            }
            lz4Frame(4000 + frame, data);
        }

        File frames = decode("depth");

        assertArrayEquals(expected[0], samples(frames, "lz4DepthImage4000.png"));
        assertArrayEquals(expected[1], samples(frames, "lz4DepthImage4001.png"));
    }

    @Test
    public void unsupportedHeaderFormatWritesNoFrame() throws IOException {
        header("RAW", "BGR");
        // The frame is written raw, with no length and no compression, because the header's format
        // should stop decoding before any frame is read.
        out.writeLong(5000);
        out.write(new byte[WIDTH * HEIGHT * 4]);

        File frames = decode("color");

        // An empty array matches only a folder that exists but holds no file. A null result from
        // list() would fail.
        assertArrayEquals(new String[0], frames.list());
        assertTrue(printed.toString().contains("Unsupported format: RAW"));
    }

    @Test
    public void truncatedPngFrameKeepsEarlierFrames() throws IOException {
        header("PNG", null);
        pngFrame(6000, COLOR, pattern(COLOR, 0, 255));
        int frameEnd = recording.size();
        pngFrame(6001, COLOR, pattern(COLOR, 1, 255));
        byte[] whole = recording.toByteArray();
        recording.reset();
        // The cut keeps the whole first frame and half the bytes of the second.
        recording.write(whole, 0, frameEnd + (whole.length - frameEnd) / 2);

        File frames = decode("color");

        assertArrayEquals(pattern(COLOR, 0, 255), samples(frames, "pngColorImage6000.png"));
        assertTrue(printed.toString().contains("Incomplete image data encountered."));
    }

    @Test
    public void wrongStartsAndMissingFileAreAnswered() {
        File missing = new File(folder.getRoot(), "missing.bin");

        // The calls cover too few arguments, an unknown data type and a path with no file. Their
        // answers are checked together.
        KinectDecoderMain.main(new String[] {"color"});
        KinectDecoderMain.main(new String[] {"infrared", "a", "b"});
        KinectDecoderMain.main(new String[] {"depth", missing.getPath(), folder.getRoot().getPath()});

        String answers = printed.toString();
        assertTrue(answers.contains("Format: java KinectDecoderMain [color | depth]"));
        assertTrue(answers.contains("Unrecognized data type."));
        assertTrue(answers.contains("java.io.FileNotFoundException: " + missing.getPath()));
    }
}
