package dratetro;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.util.Matrix;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Makes test PDFs with PDFBox, converts them with WordDocument and reads the .docx's XML.
 */
final class Docs {
	static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	static final String WP = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";
	static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";

	static void text(PDPageContentStream cs, PDFont font, float size, Matrix at, String s) throws Exception {
		cs.beginText();
		cs.setFont(font, size);
		cs.setTextMatrix(at);
		cs.showText(s);
		cs.endText();
	}

	static void text(PDPageContentStream cs, PDFont font, float size, float x, float y, String s) throws Exception {
		text(cs, font, size, Matrix.getTranslateInstance(x, y), s);
	}

	/** Saves the PDF into the folder, converts it and returns the .docx. */
	static File convert(PDDocument pdf, File folder) throws Exception {
		return convert(pdf, folder, new File(folder, "out.docx"));
	}

	/** Saves the PDF into the folder and converts it into the given .docx. */
	static File convert(PDDocument pdf, File folder, File out) throws Exception {
		File in = new File(folder, "in.pdf");
		pdf.save(in);
		pdf.close();
		new WordDocument().convert(in, out);
		return out;
	}

	static Document xml(File docx, String part) throws Exception {
		try (ZipFile zip = new ZipFile(docx)) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(zip.getInputStream(zip.getEntry(part)));
		}
	}

	static Document body(File docx) throws Exception {
		return xml(docx, "word/document.xml");
	}

	static List<Element> all(Node node, String ns, String name) {
		NodeList list = node instanceof Document ? ((Document) node).getElementsByTagNameNS(ns, name)
				: ((Element) node).getElementsByTagNameNS(ns, name);
		List<Element> elements = new ArrayList<Element>();
		for (int i = 0; i < list.getLength(); i++) {
			elements.add((Element) list.item(i));
		}
		return elements;
	}

	static Element first(Node node, String ns, String name) {
		List<Element> found = all(node, ns, name);
		return found.isEmpty() ? null : found.get(0);
	}

	static String text(Node node) {
		StringBuilder text = new StringBuilder();
		for (Element t : all(node, W, "t")) {
			text.append(t.getTextContent());
		}
		return text.toString();
	}

	/** The texts of the body's own paragraphs, leaving out empty ones and drawings' text. */
	static List<String> paragraphs(File docx) throws Exception {
		List<String> texts = new ArrayList<String>();
		Element body = first(body(docx), W, "body");
		for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "p".equals(n.getLocalName())) {
				StringBuilder text = new StringBuilder();
				for (Element r : all(n, W, "r")) {
					if (r.getParentNode() == n && first(r, W, "drawing") == null) {
						text.append(text(r));
					}
				}
				if (text.length() > 0) {
					texts.add(text.toString());
				}
			}
		}
		return texts;
	}

	/** The w:r whose text is the given text, in the body's paragraphs. */
	static Element run(File docx, String text) throws Exception {
		for (Element r : all(body(docx), W, "r")) {
			if (text.equals(text(r)) && first(r, W, "drawing") == null) {
				return r;
			}
		}
		return null;
	}

	static String attr(Element e, String ns, String name) {
		return e == null ? null : e.getAttributeNS(ns, name);
	}

	/** The wp:anchor drawings of the document that hold the given text, or all with null. */
	static List<Element> anchors(File docx, String text) throws Exception {
		List<Element> found = new ArrayList<Element>();
		for (Element anchor : all(body(docx), WP, "anchor")) {
			if (text == null || text(anchor).equals(text)) {
				found.add(anchor);
			}
		}
		return found;
	}

	/** x, y, width and height of an anchor, in points. */
	static int[] box(Element anchor) {
		Element ext = first(anchor, WP, "extent");
		return new int[] { (int) (Long.parseLong(first(first(anchor, WP, "positionH"), WP, "posOffset").getTextContent()) / 12700),
				(int) (Long.parseLong(first(first(anchor, WP, "positionV"), WP, "posOffset").getTextContent()) / 12700),
				(int) (Long.parseLong(ext.getAttribute("cx")) / 12700), (int) (Long.parseLong(ext.getAttribute("cy")) / 12700) };
	}

	static int rotation(Element anchor) {
		String rot = first(anchor, A, "xfrm").getAttribute("rot");
		return rot.isEmpty() ? 0 : Integer.parseInt(rot) / 60000;
	}
}
