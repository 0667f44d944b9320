/*
 * Builds docx4j WordprocessingML objects: paragraphs with preset fonts and spacing, text and
 * symbol runs whose properties come from a TextChar, and table properties taken from a layout
 * Table. The content methods first append to a run and then call applyRunFormatting, which fills
 * the run's RPr from the character's font, flags, colours, scaling, spacing, underline and
 * emphasis. The getOrCreate helpers attach a properties object on first use and return that same
 * object on later calls, so callers can layer settings onto one paragraph, run or cell. Every
 * object comes from the one shared WML ObjectFactory.
 */
package dratetro;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.docx4j.jaxb.Context;
import org.docx4j.wml.CTBorder;
import org.docx4j.wml.CTEm;
import org.docx4j.wml.CTShd;
import org.docx4j.wml.CTSignedTwipsMeasure;
import org.docx4j.wml.CTTblLayoutType;
import org.docx4j.wml.CTTblPPr;
import org.docx4j.wml.CTTextScale;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.ParaRPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STBorder;
import org.docx4j.wml.STEm;
import org.docx4j.wml.STHAnchor;
import org.docx4j.wml.STLineSpacingRule;
import org.docx4j.wml.STShd;
import org.docx4j.wml.STTblLayoutType;
import org.docx4j.wml.STVAnchor;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblBorders;
import org.docx4j.wml.TblGrid;
import org.docx4j.wml.TblGridCol;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Text;
import org.docx4j.wml.U;
import org.docx4j.wml.UnderlineEnumeration;

import dratetro.TextLayout.FontInfo;
import dratetro.TextLayout.Table;
import dratetro.TextLayout.TextChar;

public final class DocxElements {
	private static Charset utf8Charset = Charset.forName("UTF-8");

	private static ObjectFactory factory = Context.getWmlObjectFactory();

	private static final Set<String> sentenceEndings = new HashSet<String>();

	private static final Set<String> clauseSeparators = new HashSet<String>();

	static {
		sentenceEndings.add(".");
		sentenceEndings.add("。");
		sentenceEndings.add(":");
		sentenceEndings.add("：");
		sentenceEndings.add("?");
		sentenceEndings.add("？");

		clauseSeparators.add(",");
		clauseSeparators.add("，");
	}

	/**
	 * Decodes the stream as UTF-8 and joins the lines with no separator, because readLine strips
	 * line endings, so "a\nb" reads as "ab". Any exception while reading returns the empty string,
	 * not partial text.
	 */
	public static String readAll(InputStream is) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, utf8Charset));

			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}

			return builder.toString();
		} catch (Exception e1) {
			try {
				reader.close();
			} catch (Exception e) {
			}
			return "";
		}
	}

	/**
	 * Integer.MIN_VALUE is the "no colour" value and gives null, which callers test for. Otherwise
	 * only the low 24 bits count: 0xFF8000 gives "ff8000", and any byte above them is dropped.
	 */
	public static String toHexColor(int rgb) {
		if (rgb == Integer.MIN_VALUE)
			return null;

		int r = (rgb >> 16) & 255;
		int g = (rgb >> 8) & 255;
		int b = rgb & 255;

		return String.format("%02x%02x%02x", r, g, b);
	}

	/**
	 * A leading or trailing space needs xml:space="preserve", or XML consumers would trim it.
	 * Formatting is applied after the text is added, and calling this again on the same run reuses
	 * and overwrites its RPr.
	 */
	public static void addText(R r, StringBuilder text, TextChar ch) {
		Text t = factory.createText();
		t.setValue(text.toString());
		if (text.length() > 0
				&& (text.charAt(0) == ' ' || text.charAt(text.length() - 1) == ' '))
			t.setSpace("preserve");
		r.getContent().add(t);
		applyRunFormatting(r, ch);
	}

	/**
	 * The code is written as unpadded lowercase hex (0xF0B7 gives "f0b7"). ch.font must be
	 * non-null here because its name gives the symbol font.
	 */
	public static void addSymbol(R r, int code, TextChar ch) {
		R.Sym sym = factory.createRSym();
		sym.setChar(Integer.toHexString(code));
		sym.setFont(ch.font.name);

		r.getContent().add(sym);
		applyRunFormatting(r, ch);
	}

	public static P newParagraph() {
		P p = factory.createP();
		return p;
	}

	/**
	 * Arial and the size go only on the paragraph mark's run properties; runs added later carry
	 * their own RPr from applyRunFormatting.
	 */
	public static P newArialParagraph() {
		P p = factory.createP();
		PPr ppr = factory.createPPr();

		ParaRPr rpr = factory.createParaRPr();

		RFonts rfonts = WmlStyles.getRFonts("Arial");
		rpr.setRFonts(rfonts);
		rpr.setSz(WmlStyles.getHpsMeasure(10));

		ppr.setRPr(rpr);
		p.setPPr(ppr);

		return p;
	}

	/**
	 * An exact line rule with a line value of 1, which is one twentieth of a point, makes the line
	 * height close to zero whatever the font size.
	 */
	public static P newSingleSpacedParagraph() {
		P p = newArialParagraph();
		PPr ppr = getOrCreateParaProps(p);
		PPrBase.Spacing spacing = getOrCreateSpacing(ppr);
		spacing.setLineRule(STLineSpacingRule.EXACT);
		spacing.setLine(BigInteger.valueOf(1));

		return p;
	}

	/**
	 * Word ends a section at the paragraph whose PPr holds a SectPr, so this paragraph carries the
	 * section break.
	 */
	public static P newSectionParagraph(SectPr sectPr) {
		P p = factory.createP();
		PPr ppr = factory.createPPr();
		p.setPPr(ppr);
		ppr.setSectPr(sectPr);
		return p;
	}

	/**
	 * Each property is written only when it differs from its "none" value: black colour, -1
	 * shading or underline colour, scale 1.0, spacing -1.0. Size, face, italic and bold are set
	 * only when ch.font is non-null.
	 */
	private static void applyRunFormatting(R r, TextChar ch) {
		FontInfo fnt = ch.font;
		if (fnt != null) {
			RPr rpr = getOrCreateRunProps(r);
			rpr.setSz(WmlStyles.getHpsMeasure(fnt.halfPoints));
			rpr.setRFonts(WmlStyles.getRFonts(fnt.name));

			// bit 2: italic, bit 4: bold
			if ((ch.flags & 2) != 0)
				rpr.setI(WmlStyles.trueValue);
			if ((ch.flags & 4) != 0)
				rpr.setB(WmlStyles.trueValue);
		}
		if (ch.color != WmlStyles.blackRgb) {
			RPr pr = getOrCreateRunProps(r);
			pr.setColor(WmlStyles.getColor(ch.color));
		}
		if (ch.shadingColor != -1) {
			RPr rpr = getOrCreateRunProps(r);
			CTShd shd = factory.createCTShd();
			// shadingColor is an RGB value, and -1 means no shading.
			shd.setFill(toHexColor(ch.shadingColor));
			shd.setVal(STShd.CLEAR);
			shd.setColor("auto");
			rpr.setShd(shd);
		}
		if (ch.horizontalScale != 1.0f) {
			RPr rpr = getOrCreateRunProps(r);
			CTTextScale ctTextScale = factory.createCTTextScale();
			// The w:w value is a percentage, so a scale of 1.5 becomes 150.
			ctTextScale.setVal((int) (ch.horizontalScale * 100));
			rpr.setW(ctTextScale);
		}
		if (ch.charSpacing != -1.0f) {
			RPr rpr = getOrCreateRunProps(r);
			CTSignedTwipsMeasure spacing = factory.createCTSignedTwipsMeasure();
			// The cast applies before the multiplication, so spacing is cut to whole points and
			// then turned into twips: 1.5 gives 20 and -2.0 gives -40.
			spacing.setVal(BigInteger.valueOf((long) ch.charSpacing * 20));
			rpr.setSpacing(spacing);
		}
		if (ch.underlineColor != -1) {
			RPr rpr = getOrCreateRunProps(r);
			U u = factory.createU();
			u.setColor(toHexColor(ch.underlineColor));
			u.setVal(UnderlineEnumeration.SINGLE);
			rpr.setU(u);
		}
		if (ch.emphasis) {
			RPr rpr = getOrCreateRunProps(r);
			CTEm em = factory.createCTEm();
			em.setVal(STEm.DOT);

			rpr.setEm(em);
		}
	}

	private static RPr getOrCreateRunProps(R r) {
		RPr rpr = r.getRPr();
		if (rpr == null) {
			rpr = factory.createRPr();
			r.setRPr(rpr);
		}
		return rpr;
	}

	public static PPr getOrCreateParaProps(P p) {
		PPr ppr = p.getPPr();
		if (ppr == null) {
			ppr = factory.createPPr();
			p.setPPr(ppr);
		}
		return ppr;
	}

	public static PPrBase.Spacing getOrCreateSpacing(PPr ppr) {
		PPrBase.Spacing spacing = ppr.getSpacing();
		if (spacing == null) {
			spacing = factory.createPPrBaseSpacing();
			ppr.setSpacing(spacing);
		}
		return spacing;
	}

	public static TcPr getOrCreateCellProps(Tc tc) {
		TcPr tcpr = tc.getTcPr();
		if (tcpr == null) {
			tcpr = factory.createTcPr();
			tc.setTcPr(tcpr);
		}
		return tcpr;
	}

	/**
	 * Replaces any existing TblPr and grid on tbl. The left offset is t.x minus colLeft when
	 * isFirstColumn is set, or when the table sits in a later column of a multi-column layout.
	 * Only a table that is neither multi-column nor marked first keeps t.x. For t.x = 100 and
	 * colLeft = 30 the offset is 70 points, written as 1400 twips.
	 */
	public static void applyTableFormatting(Table t, Tbl tbl,
			boolean isMultiColumn, boolean isFirstColumn, int colLeft,
			boolean needPosition) {
		TblPr tblpr = factory.createTblPr();
		tbl.setTblPr(tblpr);

		float left = t.x;
		if (isMultiColumn) {
			if (!isFirstColumn) {
				left -= colLeft;
			}
		}
		if (isFirstColumn) {
			left -= colLeft;
		}
		// positions and widths are in points, converted to twips
		if (needPosition) {
			CTTblPPr pblppr = factory.createCTTblPPr();
			pblppr.setVertAnchor(STVAnchor.PAGE);
			pblppr.setHorzAnchor(STHAnchor.PAGE);
			// (int) truncates left before the ×20, so 70.6 points becomes 1400 twips. With page
			// anchors the table floats at this absolute page position; otherwise the same value
			// becomes a left indent.
			pblppr.setTblpX(BigInteger.valueOf((int) left * 20));
			pblppr.setTblpY(BigInteger.valueOf(t.y * 20));
			tblpr.setTblpPr(pblppr);
		} else {
			TblWidth ind = new TblWidth();
			ind.setW(BigInteger.valueOf((int) left * 20));
			ind.setType("dxa");
			tblpr.setTblInd(ind);

		}

		CTTblLayoutType layout = factory.createCTTblLayoutType();
		layout.setType(STTblLayoutType.FIXED);
		tblpr.setTblLayout(layout);

		TblBorders borders = factory.createTblBorders();
		tblpr.setTblBorders(borders);
		{
			// One CTBorder object serves all six edges, so a change to it reaches every edge. Size
			// 4 is in eighths of a point, which gives a half-point line.
			CTBorder border = factory.createCTBorder();
			border.setSz(BigInteger.valueOf(4));
			border.setColor("auto");
			border.setSpace(BigInteger.ZERO);
			border.setVal(STBorder.SINGLE);

			String color = toHexColor(t.borderColor);
			// A null colour means borderColor was Integer.MIN_VALUE, and the border then stays
			// "auto".
			if (color != null) {
				border.setColor(color);
			}
			borders.setTop(border);
			borders.setLeft(border);
			borders.setBottom(border);
			borders.setRight(border);
			borders.setInsideH(border);
			borders.setInsideV(border);
		}

		TblGrid grid = factory.createTblGrid();
		tbl.setTblGrid(grid);
		int[] widths = t.colWidths;
		// The grid gets one column per colWidths entry, converted from points to twips, so 72
		// becomes 1440.
		for (int i = 0; i < widths.length; i++) {
			TblGridCol col = factory.createTblGridCol();
			col.setW(BigInteger.valueOf(widths[i] * 20));
			grid.getGridCol().add(col);
		}

		{
			TblWidth tblw = factory.createTblWidth();
			tblw.setW(BigInteger.valueOf(t.width * 20));
			tblpr.setTblW(tblw);
		}
	}

	/**
	 * val is the exact line height in twentieths of a point, so 240 gives 12-point lines whatever
	 * the text size.
	 */
	public static P newFixedSpacingParagraph(long val) {
		P p = factory.createP();
		PPr ppr = factory.createPPr();

		ParaRPr rpr = factory.createParaRPr();

		RFonts rfonts = WmlStyles.getRFonts("宋体");
		rpr.setRFonts(rfonts);
		rpr.setSz(WmlStyles.getHpsMeasure(20));

		ppr.setRPr(rpr);
		p.setPPr(ppr);

		PPrBase.Spacing spacing = getOrCreateSpacing(getOrCreateParaProps(p));

		BigInteger lineSpace = BigInteger.valueOf(val);
		spacing.setLine(lineSpace);

		spacing.setLineRule(STLineSpacingRule.EXACT);

		return p;
	}
}
