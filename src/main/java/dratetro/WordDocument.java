/*
 * Turns a range of PDF pages into a WordprocessingML package. convert builds a new package with a
 * theme part, zero page margins and single line spacing. It then loads the PDF with PDFBox and
 * passes each page through PdfRenderer and PageLayoutAnalyzer. layoutPage, which receives the
 * filled page, assigns the page's shape groups to column sets or to floating shapes, then writes
 * paragraphs, tables, section breaks, anchored shapes and images into the main document part.
 * State for the conversion and for each page lives in instance fields (sectPr, sections,
 * currentPage, drawingId and the position counters), and is reset at the start of convert and of
 * each page. Positions are in points and become twips when multiplied by 20.
 */
package dratetro;

import java.awt.Rectangle;
import java.io.File;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.TextPosition;
import org.docx4j.Docx4J;
import org.docx4j.XmlUtils;
import org.docx4j.dml.Theme;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.jaxb.Context;
import org.docx4j.mce.AlternateContent;
import org.docx4j.model.structure.SectionWrapper;
import org.docx4j.openpackaging.contenttype.CTOverride;
import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTBackground;
import org.docx4j.wml.CTColumn;
import org.docx4j.wml.CTColumns;
import org.docx4j.wml.CTHeight;
import org.docx4j.wml.CTSettings;
import org.docx4j.wml.CTShd;
import org.docx4j.wml.CTTabStop;
import org.docx4j.wml.Document;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STBrType;
import org.docx4j.wml.STHeightRule;
import org.docx4j.wml.STLineSpacingRule;
import org.docx4j.wml.STShd;
import org.docx4j.wml.STTabJc;
import org.docx4j.wml.STTabTlc;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tabs;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcMar;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.TcPrInner;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;
import org.docx4j.wml.U;
import org.docx4j.wml.UnderlineEnumeration;

public class WordDocument {
	private static final Log log = LogFactory.getLog(WordDocument.class);

	/**
	 * Theme parsed once from the classpath resource docx/theme1.xml by the static initializer. If
	 * reading or parsing fails, the error is logged and the field stays null; convert installs
	 * whatever it holds as the package's theme part.
	 */
	private static Theme theme;

	/**
	 * WML object factory shared by every method that creates document elements, static helpers
	 * included.
	 */
	private static final ObjectFactory factory;

	/**
	 * One margin object, zero on all four sides, attached to every non-null table cell that
	 * writeSection writes, so the indents and spacing computed in fillCell are measured from the
	 * cell edge.
	 */
	private static TcMar tcMargins;

	static {
		// Set in the static initializer, so the Java2D colour management provider is chosen before
		// convert renders any page.
		System.setProperty("sun.java2d.cmm",
				"sun.java2d.cmm.kcms.KcmsServiceProvider");

		try {
			String s = DocxElements.readAll(WordDocument.class
					.getResourceAsStream("docx/theme1.xml"));
			theme = (Theme) XmlUtils.unmarshalString(s);
		} catch (Exception e) {
			log.error("", e);
		}
		factory = Context.getWmlObjectFactory();
		// A single TblWidth of zero dxa is shared by all four sides.
		tcMargins = new TcMar();
		TblWidth width = new TblWidth();
		width.setType("dxa");
		width.setW(BigInteger.ZERO);
		tcMargins.setBottom(width);
		tcMargins.setTop(width);
		tcMargins.setRight(width);
		tcMargins.setLeft(width);
	}

	/**
	 * Body-level section properties, taken from the package's first section in convert. Each
	 * layoutPage writes its page size here, and copySectPr clones it for every intermediate
	 * section break. On the last converted page, writeSection sets its type and its left and right
	 * margins, so it describes the document's final section.
	 */
	private SectPr sectPr;

	/**
	 * Page background colour, with -1 meaning none. convert resets it; renderPages adds a document
	 * background and turns on background display only when it holds another value.
	 */
	private int backgroundColor;

	/**
	 * Drawing id counter, reset to 1 by convert and advanced once for each image anchor that
	 * addImages creates.
	 */
	public int drawingId = 1;

	private WordprocessingMLPackage wordPackage;

	private MainDocumentPart mainPart;

	/**
	 * Page being laid out, set by renderPages. ensureAnchorParagraph gives it an anchor paragraph
	 * when no text paragraph was written for it.
	 */
	private TableDetector currentPage;

	/**
	 * Column sets of the page under layout. layoutPage sets this before any section is written, so
	 * writeSection can look at the section that follows the one it writes.
	 */
	private List<TextLayout.ColumnSet> sections;

	/**
	 * Reset to -10000 by renderPages at the start of every page, while columnX and lineX are reset
	 * to 0.
	 */
	public int textBoxOrder = -10000;

	public int columnX;

	public int lineX;

	public int scale = 1;

	public Map<String, Map<String, BinaryPartAbstractImage>> imageParts = new HashMap<String, Map<String, BinaryPartAbstractImage>>();

	/**
	 * Reused by writeRuns and writeShapes to collect the text of one run; each use clears it
	 * first.
	 */
	private StringBuilder textBuffer = new StringBuilder();

	/**
	 * Clones only the page size and the seven page margins. Type, columns and all other settings
	 * start empty, so each caller sets the type and the left and right margins on the copy itself.
	 */
	private static SectPr copySectPr(SectPr source) {
		SectPr copy = factory.createSectPr();
		SectPr.PgSz pgsz = factory.createSectPrPgSz();
		pgsz.setW(source.getPgSz().getW());
		pgsz.setH(source.getPgSz().getH());
		copy.setPgSz(pgsz);

		{
			SectPr.PgMar margin = source.getPgMar();
			SectPr.PgMar pgmar = factory.createSectPrPgMar();
			pgmar.setLeft(margin.getLeft());
			pgmar.setRight(margin.getRight());
			pgmar.setTop(margin.getTop());
			pgmar.setBottom(margin.getBottom());
			pgmar.setHeader(margin.getHeader());
			pgmar.setFooter(margin.getFooter());
			pgmar.setGutter(margin.getGutter());
			copy.setPgMar(pgmar);
		}
		
		return copy;
	}

	/**
	 * Converts the whole document; -1 as the end index is replaced by the page count.
	 */
	public void convert(File pdf, File docx, String password) throws Exception {
		convert(pdf, docx, 0, -1, password);
	}

	public void convert(File pdf, File docx) throws Exception {
		convert(pdf, docx, 0, -1, null);
	}

	/**
	 * Converts only the page at index pageNo; the end index pageNo + 1 is exclusive.
	 */
	public void convert(File pdf, File docx, int pageNo) throws Exception {
		convert(pdf, docx, pageNo, pageNo + 1, null);
	}

	public void convert(File pdf, File docx, int pageNo, String password)
			throws Exception {
		convert(pdf, docx, pageNo, pageNo + 1, password);
	
	}

	/**
	 * Builds the package, renders pages from start to end (exclusive) and saves the result. Any
	 * exception is logged and kept, the PDF is closed in the finally block, and the kept exception
	 * is rethrown afterwards, so the caller still sees the failure. A failure inside the close
	 * step is only logged, including the case where loading never produced a document.
	 */
	public void convert(File pdf, File docx, int startPageIndex,
			int endPageIndex, String password) throws Exception {
		log.error("CONVERT:" + pdf);

			Exception exception = null;
			PDDocument pddoc = null;

			try {
				wordPackage = WordprocessingMLPackage.createPackage();
				mainPart = wordPackage.getMainDocumentPart();

				{
					ContentTypeManager ctm = this.wordPackage
							.getContentTypeManager();

					{
						// Registers the content type override for /word/theme/theme1.xml, then
						// creates that part and fills it with the shared static theme.
						CTOverride override = new CTOverride();
						override.setPartName("/word/theme/theme1.xml");
						ctm.addOverrideContentType(
								new URI(override.getPartName()),
								"application/vnd.openxmlformats-officedocument.theme+xml");

						ThemePart part = (ThemePart) ctm
								.CreateThemePartObject("/word/theme/theme1.xml");
						part.setJaxbElement(theme);
						this.wordPackage.addTargetPart(part);

					}
				}

				// Counters are reset per conversion: drawingId restarts at 1 and the background is
				// cleared.
				drawingId = 1;
				backgroundColor = -1;
				{
					List<SectionWrapper> sections = wordPackage
							.getDocumentModel().getSections();
					// The first section of the new package supplies the body section properties,
					// and all four margins are zeroed. Copies made later for each page inherit
					// zero top and bottom margins, while their left and right margins are set from
					// the page's computed margins.
					SectionWrapper wrapper = sections.get(0);
					SectPr sectPr = wrapper.getSectPr();
					SectPr.PgMar pgMar = sectPr.getPgMar();
					pgMar.setLeft(BigInteger.ZERO);
					pgMar.setRight(BigInteger.ZERO);
					pgMar.setTop(BigInteger.ZERO);
					pgMar.setBottom(BigInteger.ZERO);
					this.sectPr = sectPr;
				}

				{
					// Document defaults are single line spacing (240 with the auto rule) and no
					// space before or after. Vertical gaps in the output therefore come only from
					// the blank paragraphs and exact spacing that writeSection and fillCell add.
					Styles s = (Styles) this.mainPart.getStyleDefinitionsPart()
							.getContents();
					PPr p = s.getDocDefaults().getPPrDefault().getPPr();
					PPrBase.Spacing spacing = p.getSpacing();
					spacing.setLine(BigInteger.valueOf(240));
					spacing.setLineRule(STLineSpacingRule.AUTO);
					spacing.setBefore(BigInteger.ZERO);
					spacing.setAfter(BigInteger.ZERO);
				}

				{ // pdfbox
					if (password != null) {
						pddoc = PDDocument.load(pdf, password);
					} else {
						pddoc = PDDocument.load(pdf);
					}

					// The end index is clamped to the page count. With 10 pages, -1 or 15 becomes
					// 10, while convert(pdf, docx, 3) keeps 3 to 4. The start index is used as
					// given.
					int end = pddoc.getNumberOfPages();
					int start = startPageIndex;
					if (endPageIndex < 0) {
						endPageIndex = end;
					}

					if (endPageIndex > end) {
						endPageIndex = end;
					}

					PdfRenderer renderer = new PdfRenderer(pddoc, this);
					renderPages(renderer, start, endPageIndex);
					{
						// Creates the parent directories of the output file before saving.
						docx.getAbsoluteFile().getParentFile().mkdirs();
						Docx4J.save(this.wordPackage, docx, 1);
					}
				}
			} catch (Exception e) {
				log.error("", e);
				exception = e;
			} finally {
				try {
					pddoc.close();
				} catch (Exception e) {
					log.error("", e);
				}
			}

			if (exception != null) {
				throw exception;
			}
	}

	/**
	 * Renders each page of the range in order with a fresh TableDetector, then lays it out.
	 * pageNumber counts from 0 within the range, so the section-break logic treats the first
	 * converted page, not PDF page 0, as the first page. isLastPage marks the final page of the
	 * range, so no page-ending section break is added after it.
	 */
	private void renderPages(PdfRenderer renderer, int startPageIndex,
			int endPageIndex) throws Exception {
		int pageNumber = 0;
		for (int pageNo = startPageIndex; pageNo < endPageIndex; pageNo++) {
			textBoxOrder = -10000;
			lineX = 0;
			columnX = 0;
			TableDetector page = currentPage = new TableDetector();
			page.pageNumber = pageNumber++;
			page.isLastPage = (pageNo == endPageIndex - 1);

			{
				renderer.renderPage(pageNo, page);
			}

			{
				PageLayoutAnalyzer.layoutPage(this, page);
			}
		}

		// The background is applied once for the whole document, after every page. The colour goes
		// on the document element, and the settings part is created if missing so
		// displayBackgroundShape can be turned on.
		renderer.finish();
		if (backgroundColor != -1) {
			CTBackground background = factory.createCTBackground();
			background.setColor(DocxElements.toHexColor(backgroundColor));
			Document doc = (Document) mainPart.getContents();
			doc.setBackground(background);

			DocumentSettingsPart part = mainPart
					.getDocumentSettingsPart(true);
			CTSettings s = (CTSettings) part.getContents();
			s.setDisplayBackgroundShape(WmlStyles.trueValue);

		}
	}

	/**
	 * Lays out one page after the renderer has filled it. Groups are first sorted into ColumnSets
	 * (sections of side-by-side columns) or into pageContent.pendingShapes as floating text
	 * shapes. Then underlines are attached, page margins computed, every section written in order,
	 * and shapes and images anchored. A page that is not the last ends with a paragraph carrying
	 * its section properties. The order matters: writeSection reads the margins that
	 * applyPageMargins sets and the sections field set here.
	 */
	public final void layoutPage(TableDetector page,
			List<TextLayout.ShapeGroup> groups,
			TextLayout.PageContent pageContent) {

		// On a rotated page, the width and height are swapped before anything reads them.
		if (page.rotated) {
			int k = page.pageHeight;
			page.pageHeight = page.pageWidth;
			page.pageWidth = k;
		}

		int pageWidth = page.pageWidth;
		int pageHeight = page.pageHeight;

		// The page size goes into the shared body section properties, so every copy made for this
		// page's breaks carries it. A 612 by 792 pt page becomes 12240 by 15840 twips.
		SectPr.PgSz pgsz = sectPr.getPgSz();
		pgsz.setW(BigInteger.valueOf(pageWidth * 20));
		pgsz.setH(BigInteger.valueOf(pageHeight * 20));

			List<TextLayout.ColumnSet> sections = new ArrayList<TextLayout.ColumnSet>();

			// Layout starts with one section holding one empty column; section and column are
			// moved on as groups are placed.
			TextLayout.ColumnSet section = new TextLayout.ColumnSet();
			sections.add(section);
			TextLayout.Column column = new TextLayout.Column();
			section.columns.add(column);

			// The labelled block lets the shapes-as-image case leave column assignment with one
			// break and still reach the writing steps below.
			layout: {
			// When the page's shapes were rendered as one image, if no group has more than 30 items,
			// every group becomes a floating shape and column layout is skipped.
			if (page.shapesAsImage) {
				boolean check = true;
				for (TextLayout.ShapeGroup group : groups) {
					if (group.items.size() > 30) {
						check = false;
					}
				}
				if (check) {
					for (TextLayout.ShapeGroup group : groups) {
						trimGroupTrailingSpaces(group);
						if (pageContent.pendingShapes == null) {
							pageContent.pendingShapes = new ArrayList<TextLayout.ShapeInfo>();
						}
						pageContent.pendingShapes.add(TableDetector.createGroupShape(
								this, group));
					}
					break layout;
				}
			}

			// Each group is tested in a fixed order, and the first matching rule decides its fate:
			// narrow groups float, right-edge groups are dropped, an empty column is seeded, tiny
			// single lines float, groups below the section are placed, and the rest go beside or
			// inside a column. Trailing spaces are trimmed from every text line first.
			for (TextLayout.ShapeGroup group : groups) {
				trimGroupTrailingSpaces(group);

				// A group narrower than 140 pt (7 × 20) with more than two items is kept out of
				// the columns and written as a floating shape.
				if (group.width < 7 * 20 && group.items.size() > 2) {
					if (pageContent.pendingShapes == null) {
						pageContent.pendingShapes = new ArrayList<TextLayout.ShapeInfo>();
					}
					pageContent.pendingShapes.add(TableDetector.createGroupShape(this,
							group));
					continue;
				}

				// A group whose left edge is within 45 pt of the right page edge, and whose top is
				// more than 50 pt above the bottom, is dropped altogether. On a 612 pt wide page
				// that means any such group with x above 567.
				boolean remove = group.y < page.pageHeight - 50
						&& group.x + 45 > page.pageWidth;
				if (remove) {
					continue;
				}

				// While the current column is empty, the group goes straight into it and the
				// section's layout is recomputed.
				if (column.group.items.size() <= 0) {
					column.addGroup(group);
					section.computeLayout();
					continue;
				}

				// A group made of one text line with fewer than three characters floats instead of
				// joining a column.
				if (group.items.size() < 2) {
					TextLayout.Sortable item = group.items.get(0);
					if (item instanceof TextLayout.TextLine) {
						TextLayout.TextLine line = (TextLayout.TextLine) item;
						if (line.chars.size() < 3) {
							if (pageContent.pendingShapes == null) {
								pageContent.pendingShapes = new ArrayList<TextLayout.ShapeInfo>();
							}
							pageContent.pendingShapes.add(TableDetector.createGroupShape(
									this, group));
							continue;
						}
					}
				}

				List<TextLayout.Column> columns = section.columns;
				boolean oneColumn = columns.size() == 1;
				boolean isTextShape = group instanceof TextLayout.TextShape;
				// A group counts as below the section when its top is at or past maxBottom. For a
				// one-column section and a TextShape group, it must also clear the first column's
				// totalHeight: with maxBottom 300 and totalHeight 200, a TextShape at y 400 is
				// placed sideways, while one at 500 is below. A group below the section is added
				// to the current column when the section has one column; otherwise it starts a new
				// one-column section.
				if (group.y >= section.maxBottom
						&& (!oneColumn || !isTextShape || group.y >= section.maxBottom
								+ section.columns.get(0).totalHeight)) {
					if (section.columns.size() == 1) {
						column.addGroup(group);
						section.computeLayout();
						continue;
					}

					section = new TextLayout.ColumnSet();
					sections.add(section);

					column = new TextLayout.Column();
					section.columns.add(column);
					column.addGroup(group);

					section.computeLayout();
					continue;
				}

				// Beside a one-column section, a group that overlaps the last item horizontally
				// floats. Otherwise items are scanned upward from the last, skipping any that
				// overlap the group horizontally or start 6 pt or more below its top. At the first
				// other item, index i, splitSection moves items i to the end into a new section,
				// so the group can sit beside them as a second column. When i is 0 the whole
				// section is kept.
				if (oneColumn) {
					int i = 0;
					TextLayout.Column firstColumn = columns.get(0);
					Rectangle lastItem = (Rectangle) firstColumn.group.items
							.get(firstColumn.group.items.size() - 1);
					if (group.x <= lastItem.x + lastItem.width
							&& group.x + group.width >= lastItem.x) {
						if (pageContent.pendingShapes == null) {
							pageContent.pendingShapes = new ArrayList<TextLayout.ShapeInfo>();
						}

						pageContent.pendingShapes.add(TableDetector.createGroupShape(
								this, group));
						continue;
					}

					for (i = firstColumn.group.items.size() - 1; i >= 0; i--) {
						Rectangle item = (Rectangle) firstColumn.group.items
								.get(i);
						if (group.x <= item.x + item.width
								&& group.x + group.width >= item.x
								|| item.y - group.y >= 6) {
							continue;
						}

						if (i > 0) {
							section = splitSection(section, i);
							sections.add(section);
							columns = section.columns;
						}
						break;
					}
				}

				// A group ending at most 3 pt right of the leftmost column's left edge becomes a
				// new first column. A group starting at or past the rightmost column's right edge
				// becomes a new last column.
				TextLayout.Column leftCol = columns.get(0);
				TextLayout.Column rightCol = columns
						.get(columns.size() - 1);
				if (group.x + group.width - 3 <= leftCol.left) {
					column = new TextLayout.Column();
					section.columns.add(0, column);
					column.addGroup(group);
					section.computeLayout();
					continue;
				}

				if (group.x >= rightCol.right) {
					column = new TextLayout.Column();
					section.columns.add(column);
					column.addGroup(group);
					section.computeLayout();
					continue;
				}

				// Otherwise the columns are scanned left to right. A group that clears a column by
				// the 5 pt tolerance is inserted as a new column when it ends before the next
				// column starts; if not, the scan moves on. A group inside a column floats if it
				// reaches more than 5 pt into the next column. It joins the column if it starts
				// below the column's bottom, and floats if it overlaps the column vertically.
				int i;
				int count = columns.size();
				for (i = 0; i < count; i++) {
					column = columns.get(i);
					if (group.x >= column.right - 5
							|| group.x + group.width <= column.left + 5) {
						if (i < count - 1) {
							TextLayout.Column nextColumn = columns
									.get(i + 1);
							if (group.x + group.width <= nextColumn.left) {
								column = new TextLayout.Column();
								section.columns.add(i + 1, column);
								column.addGroup(group);
								section.computeLayout();
								break;
							}

						}
						continue;
					}

					if (i < count - 1) {
						TextLayout.Column nextColumn = columns
								.get(i + 1);
						if (nextColumn.left + 5 < group.x + group.width) {
							if (pageContent.pendingShapes == null) {
								pageContent.pendingShapes = new ArrayList<TextLayout.ShapeInfo>();
							}
							pageContent.pendingShapes.add(TableDetector.createGroupShape(
									this, group));
							break;
						}
					}

					if (group.y > column.bottom) {
						column.addGroup(group);
						section.computeLayout();
					} else {
						if (pageContent.pendingShapes == null) {
							pageContent.pendingShapes = new ArrayList<TextLayout.ShapeInfo>();
						}

						pageContent.pendingShapes.add(TableDetector.createGroupShape(
								this, group));
					}
					break;
				}


				// i equals count only when every column was skipped; such a group floats as well.
				if (i == count) {
					if (pageContent.pendingShapes == null) {
						pageContent.pendingShapes = new ArrayList<TextLayout.ShapeInfo>();
					}
					pageContent.pendingShapes
							.add(TableDetector.createGroupShape(this, group));
				}
			}
			}

			this.sections = sections;

		// Before anything is written, the rulings crossing each column are handed to
		// PageLayoutAnalyzer together with that column's lines and pageContent.shapes.
		attachUnderlines(this.sections, page, pageContent.shapes);

		// Margins come from the finished sections and the floating shapes. They must be set before
		// writeSection, which measures indents, table positions and section margins from them.
		applyPageMargins(page, this.sections, pageContent.pendingShapes);

		// Sections are written top to bottom. Each call gets the section before it, whose
		// maxBottom and hasOutput anchor the first gap of the next.
		int sectionCount = this.sections.size();
		TextLayout.ColumnSet previousSection = null;
		TextLayout.ColumnSet currentSection = this.sections.get(0);
		for (int i = 0; i < sectionCount; i++) {
			currentSection = this.sections.get(i);
			writeSection(currentSection, previousSection, i, page);
			previousSection = currentSection;
		}

		writeShapes(page, pageContent);

		addImages(page);

		// Every page except the last ends with an empty paragraph holding a copy of the body
		// properties with this page's left and right margins. The type tells how the section
		// ending here starts. It is continuous on the first converted page, or when a column
		// section on this page already took nextPage in buildSectPr; otherwise it is nextPage.
		// Each later page thus starts on a new page once.
		if (!page.isLastPage) {
			List<Object> content = mainPart.getContent();
			P paragraph = factory.createP();
			content.add(paragraph);
			SectPr sectPr = copySectPr(this.sectPr);
			SectPr.PgMar pgMar = sectPr.getPgMar();
			pgMar.setLeft(BigInteger.valueOf(page.leftMargin * 20));
			pgMar.setRight(BigInteger.valueOf(page.rightMargin * 20));

			SectPr.Type type = factory.createSectPrType();
			if (page.sectionProps != null || page.pageNumber == 0) {
				type.setVal("continuous");
			} else {
				type.setVal("nextPage");
			}

			sectPr.setType(type);

			PPr pPr = factory.createPPr();
			paragraph.setPPr(pPr);
			pPr.setSectPr(sectPr);
		}
	}

	/**
	 * This sets page.leftMargin and page.rightMargin, both in points
	 * from the page edges, based on the section bounds and the pending shapes.
	 */
	private static void applyPageMargins(TableDetector page,
			List<TextLayout.ColumnSet> sections,
			List<TextLayout.ShapeInfo> shapes) {

		{
			// Margins can only be lowered from the values the page already holds, by each
			// section's left and right edges and by each floating shape's extent. 3 pt is then
			// taken off, negatives become 0, and values above 90 pt are capped at 90. With
			// sections spanning 72 to 560 on a 612 pt page, the margins come out as 69 and 49 pt.
			for (TextLayout.ColumnSet section : sections) {
				if (section.left < page.leftMargin) {
					page.leftMargin = section.left;
				}
				if (page.pageWidth - section.right < page.rightMargin) {
					page.rightMargin = page.pageWidth - section.right;
				}
			}
			if (shapes != null && shapes.size() > 0) {
				for (TextLayout.ShapeInfo shape : shapes) {
					if (shape.x < page.leftMargin) {
						page.leftMargin = shape.x;
					}
					if (page.pageWidth - shape.x - shape.width < page.rightMargin) {
						page.rightMargin = page.pageWidth - shape.x - shape.width;
					}
				}
			}

			page.leftMargin -= 3;
			page.rightMargin -= 3;
			if (page.leftMargin == Integer.MAX_VALUE || page.leftMargin < 0) {
				page.leftMargin = 0;
			}
			if (page.rightMargin == Integer.MAX_VALUE || page.rightMargin < 0) {
				page.rightMargin = 0;
			}

			if (page.leftMargin > 90) {
				page.leftMargin = 90;
			}
			if (page.rightMargin > 90) {
				page.rightMargin = 90;
			}
		}
	}

	private static void attachUnderlines(List<TextLayout.ColumnSet> sections,
			TableDetector page, List<TextLayout.ShapeInfo> shapes) {
		// For each column with text lines, the rulings crossing the column's group bounds are
		// collected and removed from page.rulings, so no later column can claim them. They are
		// then matched to the column's lines, and the underlined characters are merged. A column
		// is skipped when it holds no text line or when no ruling is left.
		for (TextLayout.ColumnSet section : sections) {
			if (section.columns == null || section.columns.size() <= 0) {
				continue;
			}

			for (TextLayout.Column c : section.columns) {
				List<TextLayout.TextLine> children = new ArrayList<TextLayout.TextLine>();
				for (TextLayout.Sortable sortable : c.group.items) {
					if (sortable instanceof TextLayout.TextLine) {
						children.add((TextLayout.TextLine) sortable);
					}
				}

				if (children.size() <= 0 || page.rulings == null
						|| page.rulings.size() <= 0) {
					continue;
				}

				List<TextLayout.ShapeInfo> underlines = new ArrayList<TextLayout.ShapeInfo>();
				for (TextLayout.ShapeInfo shape : page.rulings) {
					if (c.group.intersects(shape)) {
						underlines.add(shape);
					}
				}

				page.rulings.removeAll(underlines);

				PageLayoutAnalyzer.matchLinesToUnderlines(children, underlines, shapes);
				PageLayoutAnalyzer.mergeUnderlinedChars(children);
			}
		}
	}

	/**
	 * Writes one section into the body. Each column is walked item by item: text lines are joined
	 * into paragraphs with indents and exact spacing, tables are written row by row, and the
	 * vertical gap before each becomes blank fixed-height paragraphs. In a multi-column section,
	 * each column after the first gets a column break on its first written paragraph. Afterwards
	 * the section is marked with hasOutput, and a section-break paragraph closes it when the
	 * column counts require one. This relies on applyPageMargins having run and on the sections
	 * field holding this page's sections.
	 */
	private void writeSection(TextLayout.ColumnSet currentSection,
			TextLayout.ColumnSet previousSection, int index, TableDetector page) {
		List<Object> content = mainPart.getContent();

		// The first section on each page opens with one single-spaced paragraph.
		if (index == 0) {
			P paragraph = DocxElements.newSingleSpacedParagraph();
			content.add(paragraph);
		}

		List<TextLayout.Column> columns = currentSection.columns;
		boolean output = false;
		int columnCount = columns.size();

		for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
			TextLayout.Column column = columns
					.get(columnIndex);
			// breakColumn ensures that a column after the first gets exactly one column break.
			// Before a non-text item, an empty paragraph carries the break.
			boolean breakColumn = false;

			List<TextLayout.Sortable> items = column.group.items;
			int itemCount = items.size();
			int idx = 0;
			// Set when the following item was merged into the current line, so the loop steps over
			// it once.
			boolean removeNext = false;
			Rectangle previousItem = null;
			while (idx < itemCount) {
				if (removeNext) {
					removeNext = false;
					idx++;
					continue;
				}

				TextLayout.Sortable item = items.get(idx);

				if (!breakColumn && columnIndex != 0 && columnCount > 1) {
					if (!(item instanceof TextLayout.TextLine)) {
						breakColumn = true;
						P paragraph = factory.createP();
						content.add(paragraph);
						addColumnBreak(paragraph);
					}
				}

				if (item instanceof TextLayout.TextLine) { // line
					TextLayout.TextLine line = (TextLayout.TextLine) item;
						mergeDotLeaders(line);
					
					// lines reaching below the page bottom are skipped
					if (line.y + line.height > page.pageHeight) {
						idx++;
						continue;
					}

					// A following line made of a single full stop, ideographic full stop or
					// exclamation mark is appended to this line and skipped, so stray end
					// punctuation stays with its sentence.
					if (idx < itemCount - 1) {
						item = items.get(idx + 1);
						if (item instanceof TextLayout.TextLine) {
							TextLayout.TextLine line2 = (TextLayout.TextLine) item;
							if (line2.chars.size() == 1) {
								TextLayout.TextChar textChar = line2.chars
										.get(0);
								if (textChar.text.equals(".")
										|| textChar.text.equals("。")
										|| textChar.text.equals("!")) {
									line.chars.addAll(line2.chars);
									removeNext = true;
								}
							}
						}
					}

					// preInfo is the last line joined so far. minLeft and maxRight track the
					// horizontal extent of all joined lines for the indents, and -1 marks height,
					// spaceAbove and firstLineIndent as not yet known.
					TextLayout.TextLine preInfo = line;
					float minLeft = line.x;
					float maxRight = line.x + line.width;
					float height = -1;
					float spaceAbove = -1;
					float firstLineIndent = -1;

					int joinedLines = 1;
					int nextIndex = idx + 1;

					while (nextIndex < itemCount) {
							// From the third line on, joining stops after a line shorter than
							// three quarters of the column width. In a 300 pt column, a previous
							// line under 225 pt ends the paragraph.
							if (nextIndex > idx + 1) {
								if (preInfo.width < (column.right - column.left)
										* 3 / 4) {
									break;
								}
							}

							item = items.get(nextIndex);
							if (!(item instanceof TextLayout.TextLine)) {
								break;
							}
							TextLayout.TextLine currentInfo = (TextLayout.TextLine) item;

							if (currentInfo.y + currentInfo.height > page.pageHeight) {
								break;
							}

							// line is the paragraph's first line and collects every joined line's
							// characters, so its trailing spaces are trimmed before each append.
							trimTrailingSpaces(line);

							boolean firstLine = nextIndex == idx + 1;
							int offset = column.right;


							boolean append = false;

								// A line joins only if every test passes. The gap between the
								// lines is at most 1.5 times the new line's height (15 pt for a 10
								// pt line). Left edges differ by at most 30 pt for the second
								// line, or 15 pt after that. The previous line ends within 30 pt
								// of the column's right edge, and the new line ends at most 30 pt
								// past the previous one. Finally, the previous line does not end a
								// sentence, shows no field gaps and does not start with A or C.
								if (currentInfo.y - preInfo.y - preInfo.height > currentInfo.height * 1.5) {
									append = false;
								} else if (firstLine) {
									if (Math.abs(preInfo.x - currentInfo.x) > 30)
										append = false;
									else {
										if (offset - (preInfo.x + preInfo.width) > 30) {
											append = false;
										} else if (currentInfo.x
												+ currentInfo.width - preInfo.width
												- preInfo.x > 30) {
											append = false;
										} else if (!preInfo.endsSentence()) {
											boolean notEnd = hasFieldGaps(preInfo);

											if (notEnd) {
												append = false;
											} else {
												if (preInfo.chars.get(0).text
														.equals("A")
														|| preInfo.chars.get(0).text
																.equals("C")) {
													append = false;
												} else {
													append = true;
												}
											}
										}
									}
								} else {
									if (Math.abs(preInfo.x - currentInfo.x) > 15) {
										append = false;
									} else if (offset - (preInfo.x + preInfo.width) > 30) {
										append = false;
									} else if (currentInfo.x
											+ currentInfo.width - preInfo.width
											- preInfo.x > 30) {
										append = false;
									} else if (!preInfo.endsSentence()) {
										boolean notEnd = hasFieldGaps(preInfo);

										if (notEnd) {
											append = false;
										} else {
											if (preInfo.chars.get(0).text
													.equals("A")
													|| preInfo.chars.get(0).text
															.equals("C")) {
												append = false;
											} else {
												append = true;
											}
										}
									}
								}

							if (!append) {
								break;
							}

							// spaceAbove is the blank space above the paragraph. It is measured
							// from the previous item's bottom, or from the previous section's
							// bottom for the first item when that section wrote output, and
							// otherwise from 0.
							if (nextIndex == idx + 1) {
								int y = 0;
								if (previousItem != null) {
									y = previousItem.y + previousItem.height;
								} else if (idx == 0 && previousSection != null
										&& previousSection.hasOutput) {
									y = previousSection.maxBottom;
								}
								spaceAbove = preInfo.y - y;
							}

							if (nextIndex == idx + 1) {
								maxRight = line.x + line.width;

								// A first line starting more than 10 pt right of the second
								// becomes a first-line indent. A line at x 90 over one at x 72
								// moves the paragraph to 72 and stores 18 pt (360 twips) in
								// firstLineIndent.
								if (preInfo.x - currentInfo.x > 10) {
									firstLineIndent = preInfo.x - currentInfo.x;
									line.x = currentInfo.x;
								}
								line.useMinLeft = true;
							}
							joinedLines++;
							trimTrailingSpaces(currentInfo);
							line.chars.addAll(currentInfo.chars);
							if (minLeft > currentInfo.x) {
								minLeft = currentInfo.x;
							}
							if (maxRight < currentInfo.x + currentInfo.width) {
								maxRight = currentInfo.x + currentInfo.width;
							}
						// After a join, the paragraph ends if the added line ends a sentence or is
						// more than 50 pt narrower than the line before it.
						int preWidth = preInfo.width;
						preInfo = currentInfo;
						nextIndex++;

							{
								if (currentInfo.endsSentence()) {
									break;
								}
								if (preWidth - currentInfo.width > 50) {
									break;
								}
							}
						
					}

					// Without a join, spaceAbove is still unset and is taken here. It is measured
					// from the previous item's bottom, or, for the column's first item, from the
					// previous section's bottom when that section wrote output, else from -2. A
					// lone line at the top therefore gets 2 pt more than in the joined case, which
					// starts from 0. If earlier lines were skipped and nothing lies behind this
					// one, it stays -1.
					if (spaceAbove == -1) {
						if (previousItem != null) {
							spaceAbove = preInfo.y - previousItem.y
									- previousItem.height;

						} else if (idx == 0) {
							int y = -2;
							if (previousSection != null && previousSection.hasOutput) {
								y = previousSection.maxBottom;
							}
							spaceAbove = preInfo.y - y;
						}
					}

					// The cast binds to spaceAbove before the division, so whole 10-pt blank
					// paragraphs fill the gap. A 35 pt gap gives 3 of them, and -1 (no reference
					// item) gives none. The remainder is folded into height below.
					int lineCount = (int) spaceAbove / 10;
					for (int k = 0; k < lineCount; k++) {
						P para = DocxElements.newFixedSpacingParagraph(200);
						content.add(para);
						if (k == 0 && !breakColumn && columnCount > 1 && columnIndex != 0) {
							breakColumn = true;
							addColumnBreak(para);
						}
					}

					// height spans from the previous item's bottom to the last joined line's
					// bottom. The 10 pt blank paragraphs just written are subtracted, and 2 pt are
					// added for the first item of the first column or for an item after a table.
					// It is split evenly over the joined lines: previous bottom 100, last bottom
					// 160, three lines and two blank paragraphs give (60 − 20) / 3, about 13.3 pt,
					// written as 260 twips.
					if (previousItem != null) {
						height = preInfo.y + preInfo.height - previousItem.y
								- previousItem.height;

					} else if (idx == 0) {
						int y = 0;
						if (previousSection != null && previousSection.hasOutput) {
							y = previousSection.maxBottom;
						}

						height = preInfo.y + preInfo.height - y;
					}

					if (lineCount > 0) {
						height -= lineCount * 10;
					}

					if ((columnIndex == 0 && idx == 0)
							|| previousItem instanceof TextLayout.Table) {
						height += 2;
					}

					int columnLeft = column.left;
					int columnRight = column.right;
					P para = factory.createP();

					// The left indent is the leftmost line start minus the left margin. The right
					// one is the page width minus the widest line end, 5 pt and the right margin.
					// Both are clamped at 0.
					if (columnCount == 1) {

						int indentRight = page.pageWidth - (int) maxRight - 5
								- page.rightMargin;
						int indentLeft = (int) minLeft - page.leftMargin;
						if (indentLeft < 0) {
							indentLeft = 0;
						}
						if (indentRight < 0) {
							indentRight = 0;
						}

						setIndent(para, indentLeft, indentRight,
								(int) firstLineIndent, joinedLines);

					} else {
						// In a multi-column section, the right indent is measured from the
						// column's right edge less 5 pt. The first column's left indent comes from
						// minLeft and the page margin, and the last column's right indent also
						// subtracts the right margin. Every column after the first takes its left
						// indent from the first line's x, measured from the column's left edge.
						int indent;

						indent = columnRight - (int) maxRight - 5;
						if (columnIndex == 0) {
							int indentLeft = (int) minLeft - page.leftMargin;
							if (indentLeft < 0) {
								indentLeft = 0;
							}
							setIndent(para, indentLeft, indent, (int) firstLineIndent,
									joinedLines);
						} else if (columnIndex == columnCount - 1) {

							indent -= page.rightMargin;
							if (indent < 0) {
								indent = 0;
							}
							setIndent(para, line.x - columnLeft, indent,
									(int) firstLineIndent, joinedLines);
						} else {
							setIndent(para, line.x - columnLeft, indent,
									(int) firstLineIndent, joinedLines);
						}
					}
					PPr pr = DocxElements.getOrCreateParaProps(para);
					pr.setJc(TextLayout.justifyJc);

					TextLayout.TextChar chh = null;
					for (TextLayout.TextChar ch : line.chars) {
						if (!ch.hidden) {
							chh = ch;
							break;
						}
					}

					// When the first visible character's font name contains either of two fixed
					// name fragments, the paragraph gets exact spacing equal to the font size, and
					// the line is flagged with fixedLineHeight. Half-points times 10 gives twips,
					// so 21 half-points give 210.
					if (chh != null && !chh.hidden) {
						TextLayout.FontInfo font = chh.font;
						if (font.name.indexOf("微软雅黑") != -1
								|| font.name.indexOf("YaHei") != -1) {
							pr = DocxElements.getOrCreateParaProps(para);
							PPrBase.Spacing spacing = DocxElements.getOrCreateSpacing(pr);
							BigInteger bi = BigInteger.valueOf(font.halfPoints * 10);
							spacing.setLine(bi);

							spacing.setLineRule(STLineSpacingRule.EXACT);
							line.fixedLineHeight = true;
						} else {
							line.fixedLineHeight = false;
						}
					}

					// Tab stops in the runs are measured from the page's left margin for
					// single-column text and the first column, and from the column's left edge in
					// later columns.
					if (columnCount <= 1 || columnIndex == 0) {
						writeRuns(para, line, page.leftMargin);
					} else {
						writeRuns(para, line, columnLeft);
					}

					// height is still -1 only when nothing above gave a reference point; the
					// line's own height then sets exact spacing.
					if (height == -1) {
						pr = DocxElements.getOrCreateParaProps(para);
						PPrBase.Spacing spacing = DocxElements.getOrCreateSpacing(pr);
						BigInteger bi = BigInteger.valueOf((long) line.height * 20);
						spacing.setLine(bi);

						spacing.setLineRule(STLineSpacingRule.EXACT);
					} else {
						setLineSpacing(para, height / joinedLines);
					}
					content.add(para);

					// The first paragraph written on the page becomes the anchor for the page's
					// floating shapes and images, and singleColumn records whether it sits in a
					// one-column section.
					if (page.paragraph == null) {
						page.paragraph = para;
						page.singleColumn = columnCount == 1;
					}

					// idx lands on the last line joined. The loop end then records that line as
					// previousItem and steps past it, so the next item's gap is measured from its
					// bottom.
					idx = nextIndex - 1;
					output = true;
					if (!breakColumn && columnCount > 1 && columnIndex != 0) {
						breakColumn = true;
						addColumnBreak(para);
					}
				} else if (item instanceof TextLayout.Table) {
					// Tables are positioned from the page's left margin in the first column and
					// from the column's left edge elsewhere. applyTableFormatting is told whether
					// the section has several columns and whether this is the first column.
					boolean spanColumns = columnCount > 1;
					int left = 0;
					if (columnIndex == 0) {
						left = page.leftMargin;
					} else {
						left = column.left;
					}

					TextLayout.Table table = (TextLayout.Table) item;
					Tbl tbl = factory.createTbl();
					DocxElements.applyTableFormatting(table, tbl, spanColumns,
							columnIndex == 0, left, table.merged);

					TextLayout.TableRow[] rows = table.rows;
					int[] colWidths = table.colWidths;
					List<Object> rowList = tbl.getContent();
					for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
						TextLayout.TableRow row = rows[rowIndex];
						// A row whose cells are all null produces no row at all. Other rows get an
						// exact height, so a 14 pt row is 280 twips tall.
						int emptyCount = 0;
						for (TextLayout.TextBox cell : row.cells) {
							if (cell == null) {
								emptyCount++;
							}
						}

						if (emptyCount != row.cells.length) {
							Tr tr = factory.createTr();
							int rowHeight = row.rowHeight;
							TrPr trPr = factory.createTrPr();
							CTHeight height = new CTHeight();
							height.setHRule(STHeightRule.EXACT);
							height.setVal(BigInteger.valueOf(rowHeight * 20));
							JAXBElement<CTHeight> jaxbHeight = factory
									.createCTTrPrBaseTrHeight(height);
							trPr.getCnfStyleOrDivIdOrGridBefore().add(
									jaxbHeight);
							tr.setTrPr(trPr);
							rowList.add(tr);

							List<Object> cellList = tr.getContent();
							TextLayout.TextBox[] cells = rows[rowIndex].cells;
							// cellLeft starts 1 pt right of the table's x and advances by each
							// grid column's width, null cells included, so every cell's lines are
							// measured from its own left edge. colWidths needs an entry for every
							// cell index.
							int cellLeft = table.x + 1;

							for (int cellIndex = 0; cellIndex < cells.length; cellIndex++) {
								TextLayout.TextBox textBox = cells[cellIndex];
								if (textBox != null) {
									Tc tc = factory.createTc();
									int fillColor = textBox.fillColor;
									cellList.add(tc);


									// White, black and -1 get no shading.
									if (fillColor != WmlStyles.whiteRgb
											&& fillColor != WmlStyles.blackRgb
											&& fillColor != -1) {
										CTShd shading = factory.createCTShd();
										TcPr tcPr = DocxElements.getOrCreateCellProps(tc);
										tcPr.setShd(shading);
										shading.setVal(STShd.CLEAR);
										shading.setColor("auto");

										shading.setFill(DocxElements.toHexColor(fillColor));
									}

									int width = textBox.width;

									TcPr tcpr = DocxElements.getOrCreateCellProps(tc);
									tcpr.setTcMar(tcMargins);

									TblWidth tblWidth = new TblWidth();
									tblWidth.setW(BigInteger.valueOf(width * 20));
									tblWidth.setType("dxa");
									tcpr.setTcW(tblWidth);

									if (textBox.colSpan > 0) {
										// colSpan counts the extra grid columns the cell covers,
										// so 2 gives a span of 3.
										int gridSpan = textBox.colSpan + 1;
										TcPr pr = DocxElements.getOrCreateCellProps(tc);
										TcPrInner.GridSpan span = new TcPrInner.GridSpan();
										span.setVal(BigInteger.valueOf(gridSpan));
										pr.setGridSpan(span);
									}

									if (textBox.mergeState != null) {
										TcPr pr = DocxElements.getOrCreateCellProps(tc);
										TcPrInner.VMerge vmerge = new TcPrInner.VMerge();
										vmerge.setVal(textBox.mergeState);
										pr.setVMerge(vmerge);
									}

									fillCell(cellLeft, tc, textBox);
								}

								cellLeft += colWidths[cellIndex];
							}

						}
					}

					// The gap above the table is measured from the previous item's bottom, else
					// from the previous section's maxBottom, else from 0. It is filled with 10 pt
					// blank paragraphs plus one for the remainder: a 27 pt gap gives two blank
					// paragraphs and one of 7 pt (140 twips).
					int previousBottom = 0;
					if (previousItem == null) {
						if (previousSection == null) {
							previousBottom = 0;
						} else {
							previousBottom = previousSection.maxBottom;
						}
					} else {
						previousBottom = previousItem.y + previousItem.height;
					}

					int space = table.y - previousBottom;
					int lineCount = space / 10;
					for (int k = 0; k < lineCount; k++) {
						P para = DocxElements.newFixedSpacingParagraph(200);
						content.add(para);
						if (k == 0 && !breakColumn && columnCount > 1 && columnIndex != 0) {
							breakColumn = true;
							addColumnBreak(para);
						}
					}

					int diff = space - lineCount * 10;
					if (diff > 0) {
						P para = DocxElements.newFixedSpacingParagraph(20 * diff);
						content.add(para);
					}

					content.add(tbl);
					output = true;
				}

				// Lines skipped for reaching below the page never get here, so the next gap is
				// measured from the last item actually written.
				previousItem = (Rectangle) items.get(idx);
				idx++;
			}
		}

		// hasOutput tells the next section whether this one wrote anything, and so whether its
		// maxBottom can serve as the starting point for gaps.
		currentSection.hasOutput = output;
		if (!output) {
			return;
		}

		// A section-break paragraph is written when this section has several columns, or when the
		// next section has a different column count or several columns. Two one-column sections in
		// a row share one output section. A one-column section followed by a two-column one is
		// closed, so the columns start fresh.
		TextLayout.ColumnSet nextSection;
		if (index + 1 < sections.size()) {
			nextSection = sections.get(index + 1);
		} else {
			nextSection = null;
		}

		boolean multiColumn = columns.size() > 1;
		if (multiColumn || nextSection != null
				&& (columns.size() != nextSection.columns.size() || nextSection.columns.size() > 1)) {
			SectPr sectPr = buildSectPr(currentSection, page);
			P para = DocxElements.newSectionParagraph(sectPr);
			content.add(para);
		}

		// On the last converted page, the page's last section sets the type and the left and right
		// margins on the body section properties, which close the document. It follows the same
		// continuous or nextPage rule as the page-ending breaks. On any page, a multi-column last
		// section is followed by one more paragraph, which lands after its break.
		if (index == sections.size() - 1) {
			if (page.isLastPage) {
				SectPr.Type type = factory.createSectPrType();
				if (page.sectionProps != null) {
					type.setVal("continuous");
				} else {
					type.setVal("nextPage");
				}

				sectPr.setType(type);

				{
					SectPr.PgMar pgMar = sectPr.getPgMar();
					pgMar.setLeft(BigInteger.valueOf(page.leftMargin * 20));
					pgMar.setRight(BigInteger.valueOf(page.rightMargin * 20));
				}
			}

			if (columns.size() > 1) {
				P para = DocxElements.newArialParagraph();
				content.add(para);
			}
		}
	}

	/**
	 * Returns true when the line looks like separated fields: it has a hidden char, a run of more
	 * than four spaces, or a gap over 20 pt between characters. Spaces running to the end of the
	 * line do not count, because nextCharIndex then stays at charIndex.
	 */
	private boolean hasFieldGaps(TextLayout.TextLine preInfo) {
		List<TextLayout.TextChar> chars = preInfo.chars;

			int chCount = chars.size();
			TextPosition prevChar = null;
			boolean notEnd = false;
			for (int charIndex = 0; charIndex < chCount; charIndex++) {
				TextLayout.TextChar ch = chars.get(charIndex);
				if (ch.hidden) {
					notEnd = true;
					break;
				} else if (ch.text.equals(" ")) {
					int nextCharIndex = charIndex;
					for (int k = charIndex; k < chCount; k++) {
						TextLayout.TextChar ch2 = chars.get(k);
						if (!ch2.text.equals(" ")) {
							nextCharIndex = k;
							break;
						}
					}
					if (nextCharIndex - charIndex > 4) {
						notEnd = true;
						break;
					}
				}
				// Gaps use the PDFBox text positions. A character ending at x 100 followed by one
				// starting at 125 leaves a gap of 25, above 20, so the line counts as fields.
				TextPosition pos = ch.position;
				if (prevChar != null) {
					if (pos.getX() - prevChar.getX() - prevChar.getWidth() > 20) {
						notEnd = true;
						break;
					}
				}
				prevChar = pos;
			}

		return notEnd;
	}

	/**
	 * Removes visible spaces from the end only; a hidden character stops the trim. Bounds are
	 * recomputed afterwards, so x and width reflect the trimmed line.
	 */
	private static void trimTrailingSpaces(TextLayout.TextLine currentInfo) {
		List<TextLayout.TextChar> chars = currentInfo.chars;
		for (int i = chars.size() - 1; i >= 0; i--) {
			TextLayout.TextChar ch = chars.get(i);
			if (ch.hidden || !ch.text.equals(" "))
				break;
			chars.remove(i);
		}
		currentInfo.computeHorizontalBounds();
	}

	/**
	 * Builds one paragraph for a line inside a floating shape. The left indent is the line's
	 * distance from the shape's left edge less 5 pt, or 0 within 5 pt, so a line at x 130 in a
	 * shape at x 100 gets 25 pt (500 twips). Dot leaders are collapsed before the runs are written
	 * against the shape's left edge.
	 */
	private P createShapeParagraph(TextLayout.TextLine line,
			TextLayout.TextLine preLine, TextLayout.ShapeInfo shapeInfo) {
		int shapeLeft = shapeInfo.x;

		P paragraph = factory.createP();
		int leftIndent = line.x - shapeLeft;
		if (leftIndent > 5) {
			leftIndent -= 5;
		} else {
			leftIndent = 0;
		}
		setLeftIndent(paragraph, line, leftIndent);

		PPr pr = DocxElements.getOrCreateParaProps(paragraph);
		pr.setJc(TextLayout.justifyJc);

		// A shape with no line width gets exact line spacing. It comes from the previous line's
		// top down to the line's top, or, for the first line, from the shape top down to the
		// line's baseline (its top plus its glyph height).
		if (shapeInfo.angle == 0.0f) {
			int indent = 0;
			if (preLine == null) {
				indent = line.y + line.height - shapeInfo.y;
			} else {
				indent = line.y - preLine.y;
			}

			setLineSpacing(paragraph, indent);
		}

		mergeDotLeaders(line);

		writeRuns(paragraph, line, shapeLeft);
		return paragraph;
	}

	/**
	 * The cast applies to lineHeight before the multiplication, so fractions of a point are
	 * dropped: 13.7 pt becomes 13 × 20 = 260 twips.
	 */
	private static void setLineSpacing(P paragraph, float lineHeight) {
		PPr pr = DocxElements.getOrCreateParaProps(paragraph);
		PPrBase.Spacing spacing = DocxElements.getOrCreateSpacing(pr);
		BigInteger bi = BigInteger.valueOf((long) lineHeight * 20);

		spacing.setLine(bi);

		spacing.setLineRule(STLineSpacingRule.EXACT);
	}

	/**
	 * Scans the line from the end for a dot, ellipsis, space or underscore preceded by three
	 * copies of itself. The whole run of that character going left is removed and replaced by one
	 * character from createSpaceChar, spanning from the run's leftmost to its rightmost edge. The
	 * scan then resumes left of the replacement. In "Intro.......5", the seven dots become one
	 * character placed where they stood.
	 */
	private static void mergeDotLeaders(TextLayout.TextLine line) {

		List<TextLayout.TextChar> chars = line.chars;
		TextLayout.TextChar maxCh = null;
		for (int j = chars.size() - 1; j >= 0; j--) {
			TextLayout.TextChar ch1 = chars.get(j);
			if (ch1.text != null) {
				if (!ch1.text.equals(".")) {
					if (!ch1.text.equals("…")) {
						if (!ch1.text.equals(" ")) {
							if (!ch1.text.equals("_")) {
								continue;
							}
						}
					}
				}
			} else {
				continue;
			}

			String text = ch1.text;

			// the run must repeat at least four times
			int k = j - 1;
			// j must be at least 3 so that three earlier characters exist. The loop compares
			// indices j − 1 to j − 3, and k ends at j − 4 only if all three match.
			if (j - 1 - 3 >= -1) {
				for (; k > j - 1 - 3; k--) {
					TextLayout.TextChar ch2 = chars.get(k);
					if (ch2.text == null || !ch2.text.equals(text)) {
						break;
					}
				}
			}

			if (k != j - 1 - 3) {
				continue;
			}

			TextLayout.TextChar lastCh = null;
			TextLayout.TextChar firstCh = null;

			// firstCh is the rightmost removed character and lastCh the leftmost. When the run
			// reaches the line start, maxCh still holds the leftmost one, so lastCh takes it.
			for (k = j; k >= 0; k--) {
				TextLayout.TextChar ch2 = chars.get(k);
				if (maxCh == null) {
					firstCh = maxCh = ch2;
					chars.remove(ch2);
				} else if (ch2.text != null && ch2.text.equals(maxCh.text)) {
					maxCh = ch2;
					chars.remove(ch2);
				} else {
					lastCh = maxCh;
					maxCh = null;
					break;
				}
			}

			if (lastCh == null) {
				lastCh = maxCh;
			}

			TextLayout.TextChar replaceCh = PageLayoutAnalyzer.createSpaceChar(lastCh.x, lastCh.y,
					firstCh.x + firstCh.width - lastCh.x, lastCh.height);
			// The replacement keeps what it stood for. An underscore run keeps its colour in
			// underlineColor, and any other run keeps its character in leader, which writeRuns
			// turns into a tab leader.
			if (firstCh.text.equals("_")) {
				replaceCh.underlineColor = firstCh.color;
			} else {
				replaceCh.leader = firstCh.text;
			}
			chars.add(k + 1, replaceCh);
			j = k + 1;
		}
	}

	/**
	 * Anchors three kinds of floating content in the page's anchor paragraph: plain shapes without
	 * text, pendingShapes whose lines become paragraphs inside the shape, and orderedShapes. An
	 * error while building one shape is logged, and only that shape is skipped.
	 */
	private void writeShapes(TableDetector page, TextLayout.PageContent pageContent) {
		List<TextLayout.ShapeInfo> shapes = pageContent.shapes;
		if (shapes != null) {
			ensureAnchorParagraph();

			int shapeCount = shapes.size();
			for (int idx = 0; idx < shapeCount; idx++) {
				TextLayout.ShapeInfo shape = shapes.get(idx);
				try {
					Anchor anchor = DrawingFactory.createShapeAnchor(page, shape, null);
					if (anchor != null) {
						addDrawing(page.paragraph, anchor);
					}
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}

		{
			List<TextLayout.ShapeInfo> pendingShapes = pageContent.pendingShapes;
			if (pendingShapes != null) {
				ensureAnchorParagraph();

				int shapeCount = pendingShapes.size();
				for (int idx = 0; idx < shapeCount; idx++) {
					TextLayout.ShapeInfo shape = pendingShapes.get(idx);
					try {
						List<TextLayout.TextLine> lines = shape.lines;
						P[] paragraphs = new P[lines.size()];
						int i;

						// For a flipped shape the axes are swapped. A line's distance below the
						// shape's top, less 10 pt, becomes its left indent. Its distance from the
						// shape's right edge, or from the previous line's left edge, less 4 pt,
						// becomes space before. A shape at x 100 with width 200, whose first line
						// is at x 250 with width 30, gives 300 − 280 − 4 = 16 pt before.
						if (shape.flipped) {
							for (i = 0; i < lines.size(); i++) {
								TextLayout.TextLine line = lines.get(i);
								TextLayout.TextLine preLine = null;
								if (i != 0)
									preLine = lines.get(i - 1);

								P paragraph = factory.createP();

								int v = line.y - shape.y - 10;
								if (v > 0) {
									setLeftIndent(paragraph, line, v);
								} else {
									setLeftIndent(paragraph, line, 0);
								}

								PPr pr = DocxElements.getOrCreateParaProps(paragraph);
								pr.setJc(TextLayout.justifyJc);

								int spaceBefore = 0;
								if (preLine == null) {
									spaceBefore = shape.x + shape.width - line.x - line.width;
								} else {
									spaceBefore = preLine.x - line.x - line.width;
								}

								spaceBefore -= 4;
								if (spaceBefore > 0) {
									setSpaceBefore(paragraph, spaceBefore);
								}

								List<TextLayout.TextChar> chars = line.chars;
								int count = chars.size();
								TextLayout.TextChar preChar = null;
								int start = 0;
								// Runs are split wherever the style changes. A run whose first
								// character has no text is written as a symbol from its char code,
								// and the tail after the last change is always written as text.
								for (int charIndex = 0; charIndex < count; charIndex++) {
									TextLayout.TextChar ch = chars.get(charIndex);
									if (!(preChar == null || ch.sameStyle(preChar))) {
										TextLayout.TextChar ch2 = chars.get(start);
										textBuffer.setLength(0);
										if (ch2.text != null) {
											for (int j = start; j < charIndex; j++) {
												textBuffer.append(chars.get(j).text);
											}

											R run = factory.createR();
											paragraph.getContent().add(run);
											DocxElements.addText(run, textBuffer, ch2);
										} else {
											R run = factory.createR();
											paragraph.getContent().add(run);
											DocxElements.addSymbol(run, ch2.charCode, ch2);
										}
										start = charIndex;
									}
									preChar = ch;
								}

								if (start < count) {
									TextLayout.TextChar ch2 = chars.get(start);
									textBuffer.delete(0, textBuffer.length());
									for (int charIndex = start; charIndex < count; charIndex++) {
										textBuffer.append(chars.get(charIndex).text);
									}

									R run = factory.createR();
									paragraph.getContent().add(run);
									DocxElements.addText(run, textBuffer, ch2);
								}
								paragraphs[i] = paragraph;
							}
						} else {
							for (i = 0; i < lines.size(); i++) {
								TextLayout.TextLine line = lines.get(i);
								TextLayout.TextLine preLine = null;
								if (i != 0)
									preLine = lines.get(i - 1);

								P paragraph = createShapeParagraph(line, preLine, shape);
								paragraphs[i] = paragraph;
							}
						}

						Anchor anchor = DrawingFactory.createShapeAnchor(page, shape,
								paragraphs);
						if (anchor != null) {
							addDrawing(page.paragraph, anchor);
						}
					} catch (Exception e) {
						log.error("", e);
					}
				}
			}
		}

		{
			List<TextLayout.ShapeInfo> orderedShapes = pageContent.orderedShapes;
			if (orderedShapes != null) {
				int shapeCount;
				ensureAnchorParagraph();

				shapeCount = orderedShapes.size();
				for (int idx = 0; idx < shapeCount; idx++) {
					TextLayout.ShapeInfo shape = orderedShapes.get(idx);
					try {
						List<TextLayout.TextLine> lines = shape.lines;
						P[] paragraphs = new P[lines.size()];

						// Each line of an ordered shape is passed with no previous line, so
						// wherever exact spacing applies, it is measured from the shape's top to
						// that line.
						for (int i = 0; i < lines.size(); i++) {
							TextLayout.TextLine line = lines.get(i);
							TextLayout.TextLine preLine = null;
							
							P paragraph = createShapeParagraph(line, preLine, shape);
							paragraphs[i] = paragraph;
						}

						Anchor anchor = DrawingFactory.createShapeAnchor(page, shape,
								paragraphs);
						if (anchor != null) {
							addDrawing(page.paragraph, anchor);
						}
					} catch (Exception e) {
						log.error("", e);
					}
				}

				return;
			}
		}
	}

	/**
	 * Shapes and images need a paragraph to sit in. When no paragraph was written for the page, an
	 * empty one is appended to the body and used.
	 */
	private void ensureAnchorParagraph() {
		if (currentPage.paragraph == null) {
			currentPage.paragraph = factory.createP();
			mainPart.getContent().add(currentPage.paragraph);
		}
	}

	/**
	 * Leaves the indent unset when the line starts with a hidden space carrying an underline
	 * colour. Otherwise the indent in points is written as twips, so 25 pt becomes 500.
	 */
	private void setLeftIndent(P paragraph, TextLayout.TextLine line, int indent) {
		TextLayout.TextChar chh = line.chars.get(0);

		if (chh.hidden && chh.underlineColor != -1 && chh.text.equals(" "))
				return;

		PPr pr = DocxElements.getOrCreateParaProps(paragraph);
		PPrBase.Ind ind = getOrCreateInd(pr);
		ind.setLeft(BigInteger.valueOf(indent * 20));
	}

	/**
	 * Indents are in points. The left indent is always written, while the right and first-line
	 * indents are written only for paragraphs of more than one line; a firstLine of -1 means none.
	 * An indent of 18 pt becomes 360 twips.
	 */
	private void setIndent(P paragraph, int indentLeft, int indentRight,
			int firstLine, int lineCount) {
		PPr pr = DocxElements.getOrCreateParaProps(paragraph);
		PPrBase.Ind ind = getOrCreateInd(pr);
		ind.setLeft(BigInteger.valueOf(indentLeft * 20));

		if (lineCount != 1) {
			ind.setRight(BigInteger.valueOf(indentRight * 20));
			if (firstLine != -1) {
				ind.setFirstLine(BigInteger.valueOf(firstLine * 20));
			}
		}
	}

	/**
	 * Converts points to twips, truncating after scaling, so 7.5 pt becomes 150.
	 */
	private static void setSpaceBefore(P p, float space) {
		PPr pr = DocxElements.getOrCreateParaProps(p);
		PPrBase.Spacing spacing = DocxElements.getOrCreateSpacing(pr);
		spacing.setBefore(BigInteger.valueOf((int) (space * 20)));
	}

	private void trimGroupTrailingSpaces(TextLayout.ShapeGroup group) {
		for (TextLayout.Sortable item : group.items) {
			if (item instanceof TextLayout.TextLine)
				trimTrailingSpaces((TextLayout.TextLine) item);
		}
	}

	/**
	 * Moves the items from offset to the end of the source's first column into a new one-column
	 * section, keeping their order by removing from the back and then reversing. Bounds and layout
	 * of both sections are recomputed afterwards. With five items and offset 3, items 3 and 4
	 * move.
	 */
	private static TextLayout.ColumnSet splitSection(TextLayout.ColumnSet source, int offset) {
		List<TextLayout.Column> columns = source.columns;
		List<TextLayout.Sortable> old = columns.get(0).group.items;
		int itemCount = old.size();
		List<TextLayout.Sortable> items = new ArrayList<TextLayout.Sortable>();
		for (int i = itemCount - 1; i >= offset; i--) {
			items.add(old.remove(i));
		}
		Collections.reverse(items);

		TextLayout.ShapeGroup group = new TextLayout.ShapeGroup();
		group.items = items;
		group.computeBounds();

		TextLayout.ColumnSet section = new TextLayout.ColumnSet();
		TextLayout.Column column = new TextLayout.Column();
		column.addGroup(group);
		section.columns.add(column);
		section.computeLayout();

		TextLayout.Column firstColumn = columns.get(0);
		firstColumn.group.computeBounds();
		firstColumn.updateBounds();
		source.computeLayout();
		return section;
	}

	/**
	 * Each image shape is anchored with the next value of drawingId, so every image in one
	 * conversion receives a distinct id.
	 */
	private void addImages(TableDetector page) {
		List<TextLayout.ImageShape> shapes = page.imageShapes;
		if (shapes.size() <= 0) {
			return;
		}
		ensureAnchorParagraph();

		for (TextLayout.ImageShape shape : shapes) {
			Anchor anchor = DrawingFactory.createImageAnchor(page, this,
					this.wordPackage, this.drawingId++, shape);
			if (anchor != null) {
				addDrawing(page.paragraph, anchor);
			}
		}
	}

	/**
	 * The anchor goes into a new run of the given paragraph. When VmlShapeConverter yields a VML
	 * object, the run holds mc:AlternateContent: its choice, which requires the wps namespace,
	 * carries the DrawingML anchor, and its fallback carries the VML, so readers without that
	 * support show the fallback.
	 */
	private static void addDrawing(P paragraph, Anchor anchor) {
		R run = factory.createR();
		paragraph.getContent().add(run);
		Drawing drawing = factory.createDrawing();
		drawing.getAnchorOrInline().add(anchor);
		Object vmlObject = VmlShapeConverter.anchorToPict(anchor);
		if (vmlObject != null) {
			AlternateContent ac = new AlternateContent();
			AlternateContent.Choice choice = new AlternateContent.Choice();
			choice.setRequires("wps");
			ac.getChoice().add(choice);
			choice.getAny().add(drawing);

			AlternateContent.Fallback fallback = new AlternateContent.Fallback();
			ac.setFallback(fallback);
			fallback.getAny().add(vmlObject);

			run.getContent().add(ac);
		} else {
			run.getContent().add(drawing);
		}
	}

	/**
	 * Builds the properties that close a section: the page size comes from the body properties,
	 * and the left and right margins from the page. With several columns, a width is set for each
	 * column. The first column runs from the left margin to its right edge, and each other column
	 * from its left to its right edge. The space after each column is the gap to the next column's
	 * left edge, measured after the 4 pt widening.
	 */
	private SectPr buildSectPr(TextLayout.ColumnSet section, TableDetector page) {
		List<TextLayout.Column> columns = section.columns;
		int currentSectionColumnCount = columns.size();
		SectPr sectPr = copySectPr(this.sectPr);

			SectPr.PgMar pgMar = sectPr.getPgMar();
			pgMar.setLeft(BigInteger.valueOf(page.leftMargin * 20));
			pgMar.setRight(BigInteger.valueOf(page.rightMargin * 20));

			if (currentSectionColumnCount > 1) {
				CTColumns cols = factory.createCTColumns();
				cols.setNum(BigInteger.valueOf(columns.size()));
				cols.setSep(false);
				cols.setEqualWidth(false);

				for (int i = 0; i < currentSectionColumnCount; i++) {
					TextLayout.Column column = columns.get(i);
					CTColumn col = factory.createCTColumn();
					// Each call widens the column by 4 pt in place. A first column with right edge
					// 290 and leftMargin 40 becomes 294, giving a width of 254 pt (5080 twips).
					column.right += 4;
					int columnWidth = 0;
					if (i == 0) {
						columnWidth = column.right - page.leftMargin;
						col.setW(BigInteger.valueOf(columnWidth * 20L));
					} else {
						columnWidth = column.right - column.left;
						col.setW(BigInteger.valueOf(columnWidth * 20L));
					}

					if (i + 1 < currentSectionColumnCount) {
						TextLayout.Column nextColumn = columns
								.get(i + 1);
						col.setSpace(BigInteger.valueOf((nextColumn.left - column.right) * 20L));
					}

					cols.getCol().add(col);
				}

				sectPr.setCols(cols);
			}

			// On a page after the first, the first break takes nextPage and is remembered in
			// page.sectionProps, so later breaks on the page and the page-ending break stay
			// continuous. On the first converted page, every break is continuous.
			String type;
			if (page.sectionProps == null && page.pageNumber != 0) {
				type = "nextPage";
				page.sectionProps = sectPr;
			} else {
				if (page.pageNumber == 0) {
					page.sectionProps = sectPr;
				}
				type = "continuous";
			}

			SectPr.Type sectType = factory.createSectPrType();
			sectType.setVal(type);
			sectPr.setType(sectType);
		return sectPr;
	}

	/**
	 * The break run goes in front of the paragraph's other runs, so the paragraph itself starts
	 * the next column.
	 */
	private static void addColumnBreak(P paragraph) {
		Br br = factory.createBr();
		br.setType(STBrType.COLUMN);

		R run = factory.createR();
		run.getContent().add(br);
		paragraph.getContent().add(0, run);
	}

	/**
	 * Writes a cell's lines as paragraphs measured from the cell's left edge. A cell without lines
	 * gets one empty paragraph, since a table cell must hold at least one. A left indent is set
	 * only when a line starts more than 4 pt into the cell; a line led by a hidden underlined
	 * space is indented from that space's x.
	 */
	private void fillCell(int columnLeft, Tc cell, TextLayout.TextBox grid) {
		List<TextLayout.TextLine> lines = grid.lines;

		if (lines == null || lines.size() <= 0) { // empty cell
			P  paragraph = DocxElements.newParagraph();
			cell.getContent().add(paragraph);
			return;
		}

		int lineCount = lines.size();

		for (int i = 0; i < lineCount; i++) {
			TextLayout.TextLine line = lines.get(i);

			P paragraph = factory.createP();

			if (line.x - columnLeft > 4) {
				TextLayout.TextChar ch = line.chars.get(0);
				PPr pr = DocxElements.getOrCreateParaProps(paragraph);
				PPrBase.Ind ind = getOrCreateInd(pr);
				if (ch.hidden && ch.underlineColor != -1 && ch.text.equals(" ")) {
					ind.setLeft(BigInteger.valueOf((ch.x - columnLeft) * 20));
				} else {
					ind.setLeft(BigInteger.valueOf((line.x - columnLeft) * 20));
				}
			}

			writeRuns(paragraph, line, columnLeft);

			// The first line's space before is its distance below the cell's top. Later lines use
			// the gap from the previous line's bottom, 3 pt less when that line has any underlined
			// character; both are clamped at 0. A previous line at y 100 with height 12, followed
			// by a line at 118, gives 6 pt, or 3 pt after an underlined line.
			int spaceBefore;
			if (i == 0) {
				spaceBefore = line.y - grid.y;
				if (spaceBefore < 0)
					spaceBefore = 0;
				setSpaceBefore(paragraph, spaceBefore);
			} else {
				TextLayout.TextLine preLine = lines.get(i - 1);
				Float lineSpacing = null; 
				for (TextLayout.TextChar ch : line.chars) {
					if (!ch.hidden) {
						lineSpacing = FontCache.lineSpacings.get(ch.font.name);
						if (lineSpacing != null) {
							break;
						}
					}
				}

				spaceBefore = line.y - preLine.y - preLine.height;

				for (TextLayout.TextChar ch : preLine.chars) {
					if (ch.underlineColor != -1) {
						spaceBefore -= 3;
						break;
					}
				}

				if (spaceBefore < 0)
					spaceBefore = 0;
				setSpaceBefore(paragraph, spaceBefore);

			}
			cell.getContent().add(paragraph);
		}
	}

	private static R tabRun() {
		R run = factory.createR();
		R.Tab tab = factory.createRTab();
		run.getContent().add(tab);
		return run;
	}

	private static PPrBase.Ind getOrCreateInd(PPr pr) {
		PPrBase.Ind ind = pr.getInd();
		if (ind == null) {
			ind = factory.createPPrBaseInd();
			pr.setInd(ind);
		}
		return ind;
	}

	/**
	 * Turns a line's characters into runs, starting a new run when the style changes or a
	 * character begins with a tab. Tab stops are left aligned and measured from columnLeft, or
	 * from the page edge when columnLeft is -1. All stops found are set on the paragraph at the
	 * end. With columnLeft 72, a tab before a character at x 200 puts the stop at 128 pt, 2560
	 * twips.
	 */
	private void writeRuns(P paragraph, TextLayout.TextLine line,
			int columnLeft) {
			if (line.chars.size() != 0 && line.chars.get(0).position != null) {
				PageLayoutAnalyzer.options.trimLineLeadingSpaces(line);
			}

			List<TextLayout.TextChar> chars = line.chars;

			int count = chars.size();
			TextLayout.TextChar prevChar = null;
			int start = 0;
			Tabs tabs = null;

			for (int i = 0; i < count; i++) {
				TextLayout.TextChar ch = chars.get(i);
				if (prevChar != null) {
					boolean tabStart = ch.text.startsWith("\t");
					if (!ch.sameStyle(prevChar) || tabStart) {
						TextLayout.TextChar prevCh = chars.get(start);
						textBuffer.setLength(0);
						if (prevCh.text != null) {
							for (int j = start; j < i; j++) {
								textBuffer.append(chars.get(j).text);
							}

							R run = factory.createR();
							paragraph.getContent().add(run);
							DocxElements.addText(run, textBuffer, prevCh);

						} else {
							R run = factory.createR();
							paragraph.getContent().add(run);
							DocxElements.addSymbol(run, prevCh.charCode, prevCh);
						}
						start = i;

						// A tab-led character that starts right of the previous character's end
						// gets a tab run and a stop at its own x. The tab is then stripped from
						// its text, since the tab run already stands for it.
						if (tabStart && prevChar.x + prevChar.width < ch.x) {
							paragraph.getContent().add(tabRun()); 

							CTTabStop tabStop = factory.createCTTabStop();
							if (columnLeft != -1) {
								tabStop.setPos(BigInteger.valueOf((ch.x - columnLeft) * 20));
							} else {
								tabStop.setPos(BigInteger.valueOf((ch.x) * 20));
							}
							tabStop.setVal(STTabJc.LEFT);

							if (tabs == null) {
								tabs = factory.createTabs();
							}
							tabs.getTab().add(tabStop);
							{
								ch.text = ch.text.substring(1);
							}
						}
					}
				}

				// A hidden space with an underline colour becomes a tab run underlined in that
				// colour, with a stop at the space's right edge, so the underline spans the blank
				// field.
				if (ch.hidden && ch.text.equals(" ") && ch.underlineColor != -1) {
						List<Object> list = paragraph.getContent();
						int underlineColor = ch.underlineColor;

						R run = factory.createR();
						RPr rpr = factory.createRPr();
						U u = factory.createU();
						u.setVal(UnderlineEnumeration.SINGLE);
						u.setColor(DocxElements.toHexColor(underlineColor));
						rpr.setU(u);
						run.getContent().add(rpr);

						R.Tab tab = factory.createRTab();
						run.getContent().add(tab); 
						list.add(run);

						CTTabStop tabStop = factory.createCTTabStop();
						if (columnLeft != -1) {
							tabStop.setPos(BigInteger.valueOf((ch.x + ch.width - columnLeft) * 20));
						} else {
							tabStop.setPos(BigInteger.valueOf((ch.x + ch.width) * 20));
						}
						tabStop.setVal(STTabJc.LEFT);

						if (tabs == null) {
							tabs = factory.createTabs();
						}
						tabs.getTab().add(tabStop);
				}

				// A hidden space carrying a character in leader becomes a tab whose leader
				// matches the collapsed characters.
				if (ch.hidden && ch.text.equals(" ") && ch.leader != null) {
					paragraph.getContent().add(tabRun());

					CTTabStop tabStop = factory.createCTTabStop();
					if (columnLeft != -1) {
						tabStop.setPos(BigInteger.valueOf((ch.x + ch.width - columnLeft) * 20));
					} else {
						tabStop.setPos(BigInteger.valueOf((ch.x + ch.width) * 20));
					}
					tabStop.setVal(STTabJc.LEFT);

					// A space leader gives no leader, an underscore gives an underscore leader,
					// and any other character, such as dots or an ellipsis, gives dots.
					if (ch.leader != null) {
						if (" ".equals(ch.leader)) {
							tabStop.setLeader(STTabTlc.NONE);
						} else if ("_".equals(ch.leader)) {
							tabStop.setLeader(STTabTlc.UNDERSCORE);
						} else {
							tabStop.setLeader(STTabTlc.DOT);
						}
					}

					if (tabs == null) {
						tabs = factory.createTabs();
					}
					tabs.getTab().add(tabStop);
				}
				prevChar = ch;
			}

			// The characters after the last break form the final run.
			if (start < count) {
				TextLayout.TextChar prevCh = chars.get(start);
				textBuffer.delete(0, textBuffer.length());
				for (int j = start; j < count; j++) {
					textBuffer.append(chars.get(j).text);
				}
				R run = factory.createR();
				paragraph.getContent().add(run);
				DocxElements.addText(run, textBuffer, prevCh);
			}
			if (tabs != null) {
				PPr pr = DocxElements.getOrCreateParaProps(paragraph);
				pr.setTabs(tabs);
			}
	}
}
