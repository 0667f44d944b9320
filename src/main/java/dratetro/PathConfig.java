package dratetro;

public final class PathConfig
{
    /**
     * Both fields are public and non-final, so callers can reassign them. The system properties
     * inputDir and outputDir set them at start; without them the defaults stay.
     */
    public static String inputDir = System.getProperty("inputDir", "F:/workspace.java/dratetro/dratetro/input/pdf");
    public static String outputDir = System.getProperty("outputDir", "F:/workspace.java/p2w/output/");
}
