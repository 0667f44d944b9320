/*
 * Converts one fixed PDF from PathConfig.inputDir into a same-named ".v2.docx" file in
 * PathConfig.outputDir.
 */
package dratetro;

import java.io.File;

public class Word2T
{
    public static void main(String[] args) throws Exception {
        File file = new File(PathConfig.inputDir, "092727_鱼骨图模板.pdf");
        
        File docx = new File(PathConfig.outputDir, file.getName() + ".v2.docx");
        WordDocument converter = new WordDocument();
        converter.convert(file, docx);
    }

}
