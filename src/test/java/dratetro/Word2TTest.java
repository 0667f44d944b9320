/*
 * Runs the command-line entry point on a bundled sample. Word2T.main takes its input and output
 * folders from the inputDir and outputDir system properties and names each result after its source
 * plus ".v2.docx".
 */
package dratetro;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Word2TTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startConvertsTheSampleFromAndIntoTheFoldersGiven() throws Exception {
		String name = "092727_鱼骨图模板.pdf";
		File in = folder.newFolder("in");
		File out = new File(folder.getRoot(), "out");
		Files.copy(new File("samples", name).toPath(), new File(in, name).toPath());
		// These properties stay set for the rest of the JVM run.
		System.setProperty("inputDir", in.getPath());
		System.setProperty("outputDir", out.getPath());

		Word2T.main(new String[0]);

		File docx = new File(out, name + ".v2.docx");
		assertTrue(docx.exists());
		assertTrue(Docs.paragraphs(docx).contains("Fishbone Diagram: Late Deliveries"));
	}
}
