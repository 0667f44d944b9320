/*
 * Tests the floating wp:anchor drawings by drawing on a fresh 600 by 800 point page, converting
 * it, and inspecting the anchors through Docs. Docs.box turns EMU into points by dividing by
 * 12700, and its y is measured down from the page top, so a PDF box with bottom y and height h
 * gets y = 800 - (y + h). For example, the rectangle at 650 with height 60 gives 800 - 710 = 90.
 * Anchors are compared in the order they appear in document.xml.
 */
package dratetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * The floating drawings that DrawingFactory makes, as the converted .docx shows them. The page is
 * 600 by 800 points.
 */
public class DrawingFactoryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PDDocument pdf;

	private PDPageContentStream cs;

	/**
	 * JUnit runs this before each test, so every test gets its own document and an open content
	 * stream to draw into.
	 */
	@Before
	public void page() throws Exception {
		pdf = new PDDocument();
		PDPage page = new PDPage(new PDRectangle(600, 800));
		pdf.addPage(page);
		cs = new PDPageContentStream(pdf, page);
	}

	/**
	 * The content stream has to be closed before the document is saved, and Docs.convert then
	 * closes the document as well, so call this only once, after all drawing.
	 */
	private File convert() throws Exception {
		cs.close();
		return Docs.convert(pdf, folder.getRoot());
	}

	/**
	 * Returns the val of the first a:srgbClr under the element, or null when there is none.
	 */
	private static String color(Element parent) {
		return Docs.attr(Docs.first(parent, Docs.A, "srgbClr"), null, "val");
	}

	@Test
	public void textInsideAStrokedRectangleBecomesATextBoxWithTheBoxsLine() throws Exception {
		cs.setStrokingColor(new Color(0, 128, 0));
		cs.addRect(72, 650, 200, 60);
		cs.stroke();
		Docs.text(cs, PDType1Font.HELVETICA, 12, 80, 685, "Boxed text inside");
		File docx = convert();

		List<Element> boxes = Docs.anchors(docx, "Boxed text inside");
		assertEquals(1, boxes.size());
		Element box = boxes.get(0);
		// x 72 and size 200 by 60 carry over unchanged; top is 800 - (650 + 60) = 90.
		assertArrayEquals(new int[] { 72, 90, 200, 60 }, Docs.box(box));
		// Color(0, 128, 0) becomes hex 008000.
		assertEquals("008000", color(Docs.first(box, Docs.A, "ln")));
		assertEquals("false", box.getAttribute("behindDoc"));
		// The first line is spaced down from the box's top.
		int line = Integer.parseInt(Docs.first(box, Docs.W, "spacing").getAttributeNS(Docs.W, "line"));
		assertTrue(line > 0);
		// The VML fallback beside it holds the same text.
		Element fallback = Docs.first(box.getParentNode().getParentNode().getParentNode(),
				"http://schemas.openxmlformats.org/markup-compatibility/2006", "Fallback");
		assertNotNull(Docs.first(fallback, "urn:schemas-microsoft-com:vml", "rect"));
		assertEquals("Boxed text inside", Docs.text(fallback));
		// The text lives only inside the box, so the body has no non-empty paragraph of its own.
		assertTrue(Docs.paragraphs(docx).isEmpty());
	}

	@Test
	public void aBoxAroundAWordInsideALineStaysAShapeAndTheLineStaysWhole() throws Exception {
		// The left edge of "this": the width of the preceding text, in thousandths of an em, times
		// size 12. The rectangle adds 2 points on each side, and its 16 points from y 695 cover
		// the baseline at 700.
		float x = 72 + PDType1Font.HELVETICA.getStringWidth("Please tick ") / 1000 * 12;
		cs.addRect(x - 2, 695, PDType1Font.HELVETICA.getStringWidth("this") / 1000 * 12 + 4, 16);
		cs.stroke();
		Docs.text(cs, PDType1Font.HELVETICA, 12, 72, 700, "Please tick this box here now.");
		File docx = convert();

		assertEquals("[Please tick this box here now.]", Docs.paragraphs(docx).toString());
		// The rectangle stays as the one anchor holding no text, and the sentence is not split
		// around it.
		assertEquals(1, Docs.anchors(docx, "").size());
	}

	@Test
	public void aLonePageNumberFloatsInATextBoxWhoseLineIsNotClippedAway() throws Exception {
		Docs.text(cs, PDType1Font.HELVETICA, 12, 72, 700, "A paragraph at the top of the page.");
		Docs.text(cs, PDType1Font.HELVETICA, 10, 300, 40, "7");
		File docx = convert();

		List<Element> boxes = Docs.anchors(docx, "7");
		assertEquals(1, boxes.size());
		Element spacing = Docs.first(Docs.first(boxes.get(0), Docs.W, "txbxContent"), Docs.W, "spacing");
		assertEquals("exact", spacing.getAttributeNS(Docs.W, "lineRule"));
		assertTrue(Integer.parseInt(spacing.getAttributeNS(Docs.W, "line")) > 0);
	}

	@Test
	public void aFilledTriangleAndAStrokedCurveGetCustomGeometryBehindTheText() throws Exception {
		// 200 is hex c8, so the fill is checked as c80000.
		cs.setNonStrokingColor(new Color(200, 0, 0));
		cs.moveTo(350, 650);
		cs.lineTo(450, 650);
		cs.lineTo(400, 720);
		cs.closePath();
		cs.fill();
		cs.setStrokingColor(new Color(0, 0, 255));
		cs.moveTo(100, 500);
		cs.curveTo(150, 600, 250, 400, 300, 500);
		cs.stroke();
		List<Element> shapes = Docs.anchors(convert(), null);

		assertEquals(2, shapes.size());
		Element triangle = shapes.get(0), curve = shapes.get(1);
		// The points span x 350 to 450 and y 650 to 720, giving width 100, height 70 and top 800 -
		// 720 = 80.
		assertArrayEquals(new int[] { 350, 80, 100, 70 }, Docs.box(triangle));
		assertEquals("c80000", color(Docs.first(triangle, Docs.A, "solidFill")));
		assertNotNull(Docs.first(Docs.first(triangle, Docs.A, "ln"), Docs.A, "noFill"));
		// moveTo plus two lineTo calls give two a:lnTo, and closePath gives a:close.
		assertEquals(2, Docs.all(triangle, Docs.A, "lnTo").size());
		assertNotNull(Docs.first(triangle, Docs.A, "close"));

		assertEquals("0000ff", color(Docs.first(curve, Docs.A, "ln")));
		assertNotNull(Docs.first(curve, Docs.A, "cubicBezTo"));
		// The only a:solidFill is the one that colours the curve's line, so the open curve gets no
		// fill.
		assertEquals(1, Docs.all(curve, Docs.A, "solidFill").size());
		assertEquals("true", triangle.getAttribute("behindDoc"));
	}

	@Test
	public void turnedWordsBecomeTextBoxesTurnedByTheirAngles() throws Exception {
		Docs.text(cs, PDType1Font.HELVETICA, 12, Matrix.getRotateInstance(Math.toRadians(-90), 500, 500), "Down");
		Docs.text(cs, PDType1Font.HELVETICA, 12, Matrix.getRotateInstance(Math.toRadians(180), 450, 300), "Upside");
		Docs.text(cs, PDType1Font.HELVETICA, 12, Matrix.getRotateInstance(Math.toRadians(90), 550, 200), "Upward");
		Docs.text(cs, PDType1Font.HELVETICA, 12, Matrix.getRotateInstance(Math.toRadians(-30), 100, 300), "Thirty");
		File docx = convert();

		String[] words = { "Down", "Upside", "Upward", "Thirty" };
		// Word's clockwise turn is the negative of the PDF angle, taken modulo 360: -90 gives 90,
		// 90 gives 270, and -30 gives 30.
		int[] turns = { 90, 180, 270, 30 };
		for (int i = 0; i < words.length; i++) {
			List<Element> boxes = Docs.anchors(docx, words[i]);
			assertEquals(words[i], 1, boxes.size());
			assertEquals(words[i], turns[i], Docs.rotation(boxes.get(0)));
		}
		// "Down" runs down from (500, 300): its box is centred on its glyphs.
		int[] down = Docs.box(Docs.anchors(docx, "Down").get(0));
		// Turning by -90 points the glyphs' tops to the right of the baseline at x 500, so the
		// centre lies near 506. Downward from 800 - 500 = 300, the centre falls about half the
		// word's length lower, near 318.
		assertEquals(506, down[0] + down[2] / 2, 3);
		assertEquals(318, down[1] + down[3] / 2, 5);
	}

	@Test
	public void picturesArePlacedAtTheirSizeAndOnePictureDrawnTwiceHasOnePart() throws Exception {
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 20; y++) {
				// A 40 by 20 image, red on the left half and green on the right, encoded once as
				// PNG and once as JPEG.
				image.setRGB(x, y, x < 20 ? 0xff0000 : 0x00ff00);
			}
		}
		PDImageXObject png = LosslessFactory.createFromImage(pdf, image);
		cs.drawImage(png, 100, 600, 80, 40);
		cs.drawImage(JPEGFactory.createFromImage(pdf, image), 300, 600, 120, 60);
		cs.drawImage(png, 100, 400, 80, 40);
		File docx = convert();

		List<Element> pictures = Docs.anchors(docx, null);
		assertEquals(3, pictures.size());
		// The boxes use the size drawn on the page, not the pixel size: 80 by 40 at top 800 - 640
		// = 160, then 800 - 660 = 140 and 800 - 440 = 360.
		assertArrayEquals(new int[] { 100, 160, 80, 40 }, Docs.box(pictures.get(0)));
		assertArrayEquals(new int[] { 300, 140, 120, 60 }, Docs.box(pictures.get(1)));
		assertArrayEquals(new int[] { 100, 360, 80, 40 }, Docs.box(pictures.get(2)));
		String r = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
		String first = Docs.first(pictures.get(0), Docs.A, "blip").getAttributeNS(r, "embed");
		// Both drawings of the same PNG object point to the same relationship, so they share one
		// media part.
		assertEquals(first, Docs.first(pictures.get(2), Docs.A, "blip").getAttributeNS(r, "embed"));
		List<String> media = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(docx)) {
			for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
				if (entry.getName().startsWith("word/media/")) {
					// Keeps only the extension by removing everything up to the last dot; after
					// sorting, exactly one jpeg and one png must remain.
					media.add(entry.getName().replaceAll(".*\\.", ""));
				}
			}
		}
		java.util.Collections.sort(media);
		assertEquals("[jpeg, png]", media.toString());
	}

	@Test
	public void moreThan250CurvedShapesBecomeOnePagePicture() throws Exception {
		cs.setStrokingColor(Color.BLUE);
		for (int i = 0; i < 260; i++) {
			// 260 circles in a 20-column grid of 13 rows, each made of four Bezier quarters with
			// control distance 0.552 times the radius.
			float x = 50 + (i % 20) * 25, y = 700 - (i / 20) * 25, r = 8, k = 0.552f * r;
			cs.moveTo(x + r, y);
			cs.curveTo(x + r, y + k, x + k, y + r, x, y + r);
			cs.curveTo(x - k, y + r, x - r, y + k, x - r, y);
			cs.curveTo(x - r, y - k, x - k, y - r, x, y - r);
			cs.curveTo(x + k, y - r, x + r, y - k, x + r, y);
			cs.closePath();
			cs.stroke();
		}
		File docx = convert();

		List<Element> pictures = new ArrayList<Element>();
		for (Element anchor : Docs.anchors(docx, null)) {
			// No anchor may keep vector geometry: the curves are not emitted as shapes.
			assertNull(Docs.first(anchor, Docs.A, "custGeom"));
			if (Docs.first(anchor, Docs.A, "blip") != null) {
				pictures.add(anchor);
			}
		}
		assertEquals(1, pictures.size());
		// The single picture covers the whole page, from 0, 0 at 600 by 800 points.
		assertArrayEquals(new int[] { 0, 0, 600, 800 }, Docs.box(pictures.get(0)));
	}
}
