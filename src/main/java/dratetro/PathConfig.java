package dratetro;

public final class PathConfig
{
    /**
     * Both fields are public and non-final, so callers can reassign them.
     */
    public static String inputDir = "F:/workspace.java/dratetro/dratetro/input/pdf";
    public static String outputDir = "F:/workspace.java/p2w/output/";
}
