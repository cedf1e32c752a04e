/**
 * Command-line entry: takes a data type (color or depth), an input file and an output directory
 * and makes one decoder call; with fewer than three arguments it prints the usage line, and any
 * other type prints an error.
 */
public class KinectDecoderMain {
    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("Format: java KinectDecoderMain [color | depth] <binary-file-path> <output-directory>");
            return;
        }
        
        String type = args[0];
        String path = args[1];
        String outDirectory = args[2];
        
        KinectDecoder decoder = new KinectDecoder();
        
        if (type.equals("color")) {
            decoder.decodeColorDataFromFile(path, outDirectory);
        } else if (type.equals("depth")) {
            decoder.decodeDepthDataFromFile(path, outDirectory);
        } else {
            System.err.println("Unrecognized data type.");
        }
    }
}
