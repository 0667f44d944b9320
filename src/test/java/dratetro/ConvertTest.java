/*
 * Runs whole conversions end to end: each test builds a PDF in memory with PDFBox, and
 * Docs.convert saves it as in.pdf in the temporary folder, closes it and hands it to
 * WordDocument.convert. The resulting .docx is then read back, either through docx4j or through
 * Docs' zip and XML helpers. The last test calls WordDocument directly on a PDF that does not
 * exist.
 */
package dratetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void twoLinesConvertIntoADocxWithItsTheme() throws Exception {
		PDDocument pdf = new PDDocument();
		PDPage page = new PDPage();
		pdf.addPage(page);
		try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
			Docs.text(cs, PDType1Font.HELVETICA, 12, 72, 700, "First line here.");
			Docs.text(cs, PDType1Font.HELVETICA, 12, 72, 600, "Second line there.");
		}
		// Docs.convert closes pdf after saving it, so pdf can't be used past this line; the result
		// is out.docx in the temporary folder.
		File docx = Docs.convert(pdf, folder.getRoot());

		WordprocessingMLPackage pkg = WordprocessingMLPackage.load(docx);
		String xml = XmlUtils.marshaltoString(pkg.getMainDocumentPart().getJaxbElement());
		assertTrue(xml.contains("First line here."));
		assertTrue(xml.contains("Second line there."));
		assertNotNull(pkg.getParts().get(new PartName("/word/theme/theme1.xml")));
		// Reads the theme part straight from the zip and checks that its first a:clrScheme is
		// named "Office".
		assertEquals("Office", Docs.first(Docs.xml(docx, "word/theme/theme1.xml"), Docs.A, "clrScheme").getAttribute("name"));
	}

	@Test
	public void aBareFileNameIsWrittenIntoTheWorkingDirectory() throws Exception {
		PDDocument pdf = new PDDocument();
		PDPage page = new PDPage();
		pdf.addPage(page);
		try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
			Docs.text(cs, PDType1Font.HELVETICA, 12, 72, 700, "Bare name.");
		}
		// A relative path resolves against the working directory rather than the temporary folder,
		// so the finally block deletes the file to keep runs from leaving it behind.
		File docx = new File("bare-name-test.docx");
		try {
			Docs.convert(pdf, folder.getRoot(), docx);
			assertTrue(docx.exists());
			assertTrue(Docs.text(Docs.body(docx)).contains("Bare name."));
		} finally {
			docx.delete();
		}
	}

	@Test(expected = java.io.FileNotFoundException.class)
	public void aMissingPdfThrowsAndWritesNothing() throws Exception {
		File docx = new File(folder.getRoot(), "none.docx");
		try {
			new WordDocument().convert(new File(folder.getRoot(), "none.pdf"), docx);
		} finally {
			// This runs while the expected exception is propagating; if the .docx existed, the
			// AssertionError would replace the FileNotFoundException and the test would fail.
			assertTrue(!docx.exists());
		}
	}
}
