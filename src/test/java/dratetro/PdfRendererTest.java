/*
 * Builds small PDFs in memory with PDFBox, converts them to .docx and checks the Word XML for what
 * the converter recovered from each page: run styles, paragraphs, tables, underlines, leader tabs,
 * columns, page orientation, page ranges, passwords and annotation text boxes. Each test draws
 * into pages from page(), which creates the shared PDDocument on first use, closes every content
 * stream, and only then converts. Docs.convert is used for the in-memory document, while the
 * page-range and password tests save to disk and call WordDocument directly.
 */
package dratetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.File;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.util.Matrix;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * What PdfRenderer reads from a page, as the converted .docx shows it.
 */
public class PdfRendererTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final PDFont HELVETICA = PDType1Font.HELVETICA;

	private PDDocument pdf;

	/**
	 * Adds a new A4 page and returns a stream that draws on it.
	 */
	private PDPageContentStream page() throws Exception {
		return page(new PDPage(PDRectangle.A4));
	}

	/**
	 * JUnit makes a fresh instance for each test, so the document starts out null once per test
	 * and later calls add further pages to it. The stream must be closed before the document is
	 * converted.
	 */
	private PDPageContentStream page(PDPage page) throws Exception {
		if (pdf == null) {
			pdf = new PDDocument();
		}
		pdf.addPage(page);
		return new PDPageContentStream(pdf, page);
	}

	/** The run's font, size, colour and b/i marks, as "font size colour b i". */
	private static String style(Element run) {
		// A missing property yields "null" in its slot, as the expected strings below rely on; b
		// and i show as "-" when absent.
		String style = "";
		for (String[] property : new String[][] { { "rFonts", "ascii" }, { "sz", "val" }, { "color", "val" } }) {
			style += Docs.attr(Docs.first(run, Docs.W, property[0]), Docs.W, property[1]) + " ";
		}
		return style + (Docs.first(run, Docs.W, "b") != null ? "b" : "-") + (Docs.first(run, Docs.W, "i") != null ? "i" : "-");
	}

	@Test
	public void runsKeepFontSizeColourBoldAndItalicAndLinesJoinIntoAParagraph() throws Exception {
		// A TrueType font from a bare dictionary with no embedded program, so only its PostScript
		// name tells the converter which face it is.
		COSDictionary dict = new COSDictionary();
		dict.setItem(COSName.TYPE, COSName.FONT);
		dict.setItem(COSName.SUBTYPE, COSName.TRUE_TYPE);
		dict.setName(COSName.BASE_FONT, "TimesNewRomanPSMT");
		dict.setItem(COSName.ENCODING, COSName.WIN_ANSI_ENCODING);
		PDFont times = new PDTrueTypeFont(dict);
		String first = "The first line of one paragraph runs on across the page, so that";
		String second = "the second line of the same paragraph ends it with a full stop.";
		try (PDPageContentStream cs = page()) {
			Docs.text(cs, times, 12, 72, 760, first);
			Docs.text(cs, times, 12, 72, 746, second);
			cs.setNonStrokingColor(Color.RED);
			Docs.text(cs, PDType1Font.HELVETICA_BOLD, 16, 72, 680, "Bold red heading");
			cs.setNonStrokingColor(Color.BLUE);
			Docs.text(cs, PDType1Font.TIMES_ITALIC, 10, 72, 640, "Italic blue words");
		}
		File docx = Docs.convert(pdf, folder.getRoot());

		// The two Times lines are 14 points apart at size 12 and are expected as one paragraph;
		// the coloured lines, 66 and 40 points lower, each stay separate.
		assertEquals("[" + first + second + ", Bold red heading, Italic blue words]", Docs.paragraphs(docx).toString());
		// Sizes are in half-points, so 12 pt gives 24, 16 gives 32 and 10 gives 20; the default
		// black leaves no colour element.
		assertEquals("Times New Roman 24 null --", style(Docs.run(docx, first + second)));
		assertEquals("Helvetica-Bold 32 ff0000 b-", style(Docs.run(docx, "Bold red heading")));
		assertEquals("Times-Italic 20 0000ff -i", style(Docs.run(docx, "Italic blue words")));
	}

	@Test
	public void textDrawnFilledAndStrokedIsBold() throws Exception {
		try (PDPageContentStream cs = page()) {
			cs.beginText();
			// Fill-and-stroke thickens the glyphs, and that is the only cue for bold here because
			// Helvetica itself is a regular face.
			cs.setRenderingMode(org.apache.pdfbox.pdmodel.graphics.state.RenderingMode.FILL_STROKE);
			cs.setFont(HELVETICA, 12);
			cs.newLineAtOffset(72, 700);
			cs.showText("Heavy words");
			cs.endText();
		}
		assertNotNull(Docs.first(Docs.run(Docs.convert(pdf, folder.getRoot()), "Heavy words"), Docs.W, "b"));
	}

	@Test
	public void aRuledGridBecomesATableWithTheFilledCellShaded() throws Exception {
		try (PDPageContentStream cs = page()) {
			Docs.text(cs, HELVETICA, 12, 72, 780, "A table follows.");
			// The yellow fill covers x 172 to 272 and y 700 to 730, which is the middle cell of
			// the lower row. It is drawn before the rules so they sit on top of it.
			cs.setNonStrokingColor(new Color(255, 255, 0));
			cs.addRect(172, 700, 100, 30);
			cs.fill();
			// Horizontal rules at y 760, 730 and 700 and vertical ones at x 72, 172, 272 and 372
			// make a grid of two rows by three columns, each cell 100 by 30.
			for (int i = 0; i <= 2; i++) {
				cs.moveTo(72, 760 - 30 * i);
				cs.lineTo(372, 760 - 30 * i);
			}
			for (int i = 0; i <= 3; i++) {
				cs.moveTo(72 + 100 * i, 760);
				cs.lineTo(72 + 100 * i, 700);
			}
			cs.stroke();
			cs.setNonStrokingColor(Color.BLACK);
			String[] words = { "one", "two", "three", "four", "five", "six" };
			for (int i = 0; i < 6; i++) {
				// Word i goes 8 points inside its cell, for example i = 4 at x 180, y 710, which
				// lands "five" in the shaded cell.
				Docs.text(cs, HELVETICA, 12, 80 + 100 * (i % 3), 740 - 30 * (i / 3), words[i]);
			}
		}
		Document xml = Docs.body(Docs.convert(pdf, folder.getRoot()));

		List<Element> tables = Docs.all(xml, Docs.W, "tbl");
		assertEquals(1, tables.size());
		List<Element> rows = Docs.all(tables.get(0), Docs.W, "tr");
		assertEquals(2, rows.size());
		String[][] expected = { { "one", "two", "three" }, { "four", "five", "six" } };
		for (int r = 0; r < 2; r++) {
			List<Element> cells = Docs.all(rows.get(r), Docs.W, "tc");
			assertEquals(3, cells.size());
			for (int c = 0; c < 3; c++) {
				assertEquals(expected[r][c], Docs.text(cells.get(c)));
				Element shading = Docs.first(cells.get(c), Docs.W, "shd");
				// Only row 1, column 1 is expected to carry a fill; every other cell must have
				// none.
				assertEquals(r == 1 && c == 1 ? "ffff00" : null, Docs.attr(shading, Docs.W, "fill"));
			}
		}
	}

	@Test
	public void aLineUnderAWordUnderlinesItAndADottedRunBecomesALeaderTab() throws Exception {
		try (PDPageContentStream cs = page()) {
			// The line's last word is underlined up to its last letter.
			Docs.text(cs, HELVETICA, 12, 72, 774, "It ends on one word");
			// getStringWidth is in thousandths of an em, so dividing by 1000 and multiplying by
			// the size 12 gives points. The rule starts after "It ends on one " and sits 2 points
			// below the baseline.
			cs.moveTo(72 + HELVETICA.getStringWidth("It ends on one ") / 1000 * 12, 772);
			cs.lineTo(72 + HELVETICA.getStringWidth("It ends on one word") / 1000 * 12, 772);
			cs.stroke();
			Docs.text(cs, HELVETICA, 12, 72, 760, "Here is an important word in a line of text.");
			// x0 and x1 bound "important" alone, so the underline must split the line into runs at
			// those points.
			float x0 = 72 + HELVETICA.getStringWidth("Here is an ") / 1000 * 12;
			float x1 = x0 + HELVETICA.getStringWidth("important") / 1000 * 12;
			cs.moveTo(x0, 758);
			cs.lineTo(x1, 758);
			cs.stroke();
			Docs.text(cs, HELVETICA, 12, 72, 700, "Contents....................5");
		}
		File docx = Docs.convert(pdf, folder.getRoot());

		assertNotNull(Docs.first(Docs.run(docx, "important"), Docs.W, "u"));
		assertNotNull(Docs.first(Docs.run(docx, "word"), Docs.W, "u"));
		// The underline must not spread to the text before the word.
		assertNull(Docs.first(Docs.run(docx, "Here is an "), Docs.W, "u"));
		Element leader = null;
		// The loop keeps the last tab that has a leader; a tab stop with no leader gives an empty
		// attribute.
		for (Element tab : Docs.all(Docs.body(docx), Docs.W, "tab")) {
			if (!tab.getAttributeNS(Docs.W, "leader").isEmpty()) {
				leader = tab;
			}
		}
		assertEquals("dot", Docs.attr(leader, Docs.W, "leader"));
		// Climbs from the tab stop through its tabs and paragraph-properties elements to the
		// paragraph, and drops spaces so that only the text on either side of the dots is
		// compared.
		assertEquals("Contents5", Docs.text(leader.getParentNode().getParentNode().getParentNode()).replace(" ", ""));
	}

	@Test
	public void aRuleBesideATableLeavesTheTablesBandedHeaderRowInIt() throws Exception {
		try (PDPageContentStream cs = page()) {
			// A lone vertical rule at x 50, left of the table, that belongs to no cell.
			cs.moveTo(50, 700);
			cs.lineTo(50, 610);
			// The rectangle frames a header band from y 670 to 700 with no inner divider, while
			// the loop below draws a 2 by 2 grid under it with lines at y 670, 640 and 610 and at
			// x 300, 400 and 500.
			cs.addRect(300, 670, 200, 30);
			for (int i = 0; i < 3; i++) {
				cs.moveTo(300, 670 - 30 * i);
				cs.lineTo(500, 670 - 30 * i);
				cs.moveTo(300 + 100 * i, 670);
				cs.lineTo(300 + 100 * i, 610);
			}
			cs.stroke();
			Docs.text(cs, HELVETICA, 12, 310, 680, "Header");
			for (int i = 0; i < 4; i++) {
				Docs.text(cs, HELVETICA, 12, 310 + 100 * (i % 2), 650 - 30 * (i / 2), "cell" + i);
			}
		}
		List<Element> rows = Docs.all(Docs.body(Docs.convert(pdf, folder.getRoot())), Docs.W, "tr");

		assertEquals(3, rows.size());
		assertEquals("Header", Docs.text(rows.get(0)));
		assertEquals("cell0cell1", Docs.text(rows.get(1)));
		// The header's text is spaced down from its own row's top, so it shows inside the row.
		Element spacing = Docs.first(rows.get(0), Docs.W, "spacing");
		// 30 points is 600 twips at 20 twips per point, the height of one row.
		assertTrue(Integer.parseInt(spacing.getAttributeNS(Docs.W, "before")) < 30 * 20);
	}

	@Test
	public void twoColumnsSideBySideBecomeATwoColumnSection() throws Exception {
		try (PDPageContentStream cs = page()) {
			Docs.text(cs, HELVETICA, 12, 72, 780, "A heading over both columns of this page");
			// The left lines start at x 72 and the right ones at x 320, both at y 740 down to 642
			// in steps of 14, so the two blocks share their vertical positions.
			for (int i = 0; i < 8; i++) {
				Docs.text(cs, HELVETICA, 10, 72, 740 - 14 * i, "Left column line number " + (i + 1) + " goes here ok");
			}
			for (int i = 0; i < 8; i++) {
				Docs.text(cs, HELVETICA, 10, 320, 740 - 14 * i, "Right column line number " + (i + 1) + " is here ok");
			}
		}
		File docx = Docs.convert(pdf, folder.getRoot());

		Element cols = null;
		for (Element c : Docs.all(Docs.body(docx), Docs.W, "cols")) {
			if ("2".equals(c.getAttributeNS(Docs.W, "num"))) {
				cols = c;
			}
		}
		assertNotNull(cols);
		String text = String.join("|", Docs.paragraphs(docx));
		int left = text.indexOf("Left column line number 1");
		int right = text.indexOf("Right column line number 1");
		assertTrue(left >= 0 && right > left);
		for (int i = 1; i < 8; i++) {
			assertTrue(text.indexOf("Left column line number " + i) < text.indexOf("Left column line number " + (i + 1)));
			assertTrue(text.indexOf("Right column line number " + i) < text.indexOf("Right column line number " + (i + 1)));
		}
		assertTrue(text.indexOf("Left column line number 8") < right);
	}

	@Test
	public void aPageTurnedNinetyDegreesIsLandscape() throws Exception {
		PDPage turned = new PDPage(PDRectangle.A4);
		turned.setRotation(90);
		try (PDPageContentStream cs = page(turned)) {
			// The matrix turns the text 90 degrees to match the page rotation, so it reads level
			// in the landscape view.
			Docs.text(cs, HELVETICA, 12, new Matrix(0, 1, -1, 0, 520, 72), "Landscape text");
		}
		File docx = Docs.convert(pdf, folder.getRoot());

		List<Element> sizes = Docs.all(Docs.body(docx), Docs.W, "pgSz");
		// The last page size is checked. A4 is about 595 by 842 points, so at 20 twips per point
		// the width and height come out swapped, long side first.
		Element size = sizes.get(sizes.size() - 1);
		assertEquals("16840", size.getAttributeNS(Docs.W, "w"));
		assertEquals("11900", size.getAttributeNS(Docs.W, "h"));
		assertEquals("[Landscape text]", Docs.paragraphs(docx).toString());
	}

	@Test
	public void aPageRangeConvertsOnlyThosePages() throws Exception {
		for (int i = 1; i <= 3; i++) {
			try (PDPageContentStream cs = page()) {
				Docs.text(cs, HELVETICA, 12, 72, 760, "Text of page " + i);
			}
		}
		File in = folder.newFile("three.pdf");
		pdf.save(in);
		pdf.close();
		File one = new File(folder.getRoot(), "one.docx");
		// A single index is zero-based, so 1 selects the second page.
		new WordDocument().convert(in, one, 1);
		assertEquals("[Text of page 2]", Docs.paragraphs(one).toString());

		File two = new File(folder.getRoot(), "two.docx");
		// The range runs from 0 up to but not including 2, so it yields pages 1 and 2.
		new WordDocument().convert(in, two, 0, 2, null);
		assertEquals("[Text of page 1, Text of page 2]", Docs.paragraphs(two).toString());
	}

	@Test
	public void anEncryptedPdfConvertsWithItsPasswordOnly() throws Exception {
		try (PDPageContentStream cs = page()) {
			Docs.text(cs, HELVETICA, 12, 72, 760, "Secret text");
		}
		// "user" opens the file for reading and "owner" holds the permissions; the conversion
		// below must accept the user password.
		pdf.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
		File in = folder.newFile("locked.pdf");
		pdf.save(in);
		pdf.close();

		File docx = new File(folder.getRoot(), "open.docx");
		new WordDocument().convert(in, docx, "user");
		assertEquals("[Secret text]", Docs.paragraphs(docx).toString());

		File wrong = new File(folder.getRoot(), "wrong.docx");
		try {
			new WordDocument().convert(in, wrong, "guess");
			fail("a wrong password converted");
		} catch (org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException expected) {
		}
		// A failed password must leave no output file behind.
		assertFalse(wrong.exists());
	}

	@Test
	public void aShownAnnotationsTextBecomesATextBoxOfItsOwnAndAHiddenOneIsLeftOut() throws Exception {
		PDPage page = new PDPage(PDRectangle.A4);
		// This creates the shared document through page() and then drops its blank page, so the
		// annotated page is the only one.
		page().close();
		pdf.removePage(0);
		pdf.addPage(page);
		page.getAnnotations().add(stamp(page, "Stamped note", 100, 600, false));
		page.getAnnotations().add(stamp(page, "Hidden note", 100, 400, true));
		File docx = Docs.convert(pdf, folder.getRoot());

		assertEquals(1, Docs.anchors(docx, "Stamped note").size());
		assertTrue(Docs.anchors(docx, "Hidden note").isEmpty());
		// The stamp's text must appear only inside its text box and never as a body paragraph.
		assertTrue(Docs.paragraphs(docx).isEmpty());
	}

	/**
	 * Builds a 200 by 40 rubber stamp at x, y whose normal appearance draws the text, and whose
	 * hidden flag decides if it should show at all.
	 */
	private PDAnnotation stamp(PDPage page, String text, float x, float y, boolean hidden) throws Exception {
		PDAnnotationRubberStamp stamp = new PDAnnotationRubberStamp();
		stamp.setRectangle(new PDRectangle(x, y, 200, 40));
		stamp.setAnnotationName(text);
		stamp.setHidden(hidden);
		PDAppearanceStream appearance = new PDAppearanceStream(pdf);
		// The bounding box matches the stamp's rectangle, and the empty resources give the
		// appearance stream a place to register the font drawn into it.
		appearance.setBBox(new PDRectangle(200, 40));
		appearance.setResources(new org.apache.pdfbox.pdmodel.PDResources());
		try (PDPageContentStream cs = new PDPageContentStream(pdf, appearance)) {
			Docs.text(cs, HELVETICA, 12, 10, 15, text);
		}
		PDAppearanceDictionary dictionary = new PDAppearanceDictionary();
		dictionary.setNormalAppearance(appearance);
		stamp.setAppearance(dictionary);
		return stamp;
	}
}
