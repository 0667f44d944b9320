package dratetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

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
import org.w3c.dom.Element;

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
		File docx = Docs.convert(pdf, folder.getRoot());

		WordprocessingMLPackage pkg = WordprocessingMLPackage.load(docx);
		String xml = XmlUtils.marshaltoString(pkg.getMainDocumentPart().getJaxbElement());
		assertTrue(xml.contains("First line here."));
		assertTrue(xml.contains("Second line there."));
		assertNotNull(pkg.getParts().get(new PartName("/word/theme/theme1.xml")));
		assertEquals("Office", Docs.first(Docs.xml(docx, "word/theme/theme1.xml"), Docs.A, "clrScheme").getAttribute("name"));
	}

	@Test
	public void aLonePageNumberFloatsInATextBoxWhoseLineIsNotClippedAway() throws Exception {
		PDDocument pdf = new PDDocument();
		PDPage page = new PDPage();
		pdf.addPage(page);
		try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
			Docs.text(cs, PDType1Font.HELVETICA, 12, 72, 700, "A paragraph at the top of the page.");
			Docs.text(cs, PDType1Font.HELVETICA, 10, 300, 40, "7");
		}
		File docx = Docs.convert(pdf, folder.getRoot());

		List<Element> boxes = Docs.anchors(docx, "7");
		assertEquals(1, boxes.size());
		Element spacing = Docs.first(Docs.first(boxes.get(0), Docs.W, "txbxContent"), Docs.W, "spacing");
		assertEquals("exact", spacing.getAttributeNS(Docs.W, "lineRule"));
		assertTrue(Integer.parseInt(spacing.getAttributeNS(Docs.W, "line")) > 0);
	}

	@Test(expected = java.io.FileNotFoundException.class)
	public void aMissingPdfThrowsAndWritesNothing() throws Exception {
		File docx = new File(folder.getRoot(), "none.docx");
		try {
			new WordDocument().convert(new File(folder.getRoot(), "none.pdf"), docx);
		} finally {
			assertTrue(!docx.exists());
		}
	}
}
