package dratetro;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.PDTextState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

import dratetro.TextLayout.ImageShape;
import dratetro.TextLayout.ShapeInfo;
import dratetro.TextLayout.TextChar;

/**
 * Reads PDF pages into the page model. Points are ints, with the origin at the top left of the
 * page as displayed.
 *
 * Each page is read twice, over the same content and the same annotations. The drawing pass
 * paints paths and images and gives every glyph its place in the drawing sequence and its fill
 * colour. The text pass gives every glyph its text and its direction-adjusted box, as a PDFBox
 * TextPosition. Both count the glyphs in content order, and that count joins them.
 */
public final class PdfRenderer {
	private final PDDocument document;

	private final WordDocument doc;

	private TextPass textPass;

	public PdfRenderer(PDDocument document, WordDocument doc) throws IOException {
		this.document = document;
		this.doc = doc;
		this.textPass = new TextPass();
	}

	public void renderPage(int pageIndex, TableDetector page) throws IOException {
		PDPage pdPage = document.getPage(pageIndex);
		PDRectangle box = pdPage.getCropBox();
		int rotation = ((pdPage.getRotation() % 360) + 360) % 360;
		page.initPage(Math.round(box.getWidth()), Math.round(box.getHeight()));
		page.rotated = rotation == 90 || rotation == 270;

		DrawingPass drawing = new DrawingPass(pdPage, page, displayTransform(box, rotation));
		drawing.processPage(pdPage);
		List<PDAnnotation> annotations = shownAnnotations(pdPage);
		for (PDAnnotation annotation : annotations) {
			drawing.showFrame(annotation);
		}

		textPass.start(pdPage, annotations, page, drawing, rotation);
		textPass.writeText(document, Writer.nullWriter());
	}

	/**
	 * Ends the run: the text reader kept across pages is let go.
	 */
	public void finish() {
		textPass = null;
	}

	/**
	 * Maps PDF user space to the displayed page: the crop box's corner moves to the origin, y
	 * turns downwards, and the page is turned clockwise by its /Rotate.
	 */
	private static AffineTransform displayTransform(PDRectangle box, int rotation) {
		float w = box.getWidth();
		float h = box.getHeight();
		AffineTransform t;
		if (rotation == 90) {
			t = new AffineTransform(0, 1, 1, 0, 0, 0);
		} else if (rotation == 180) {
			t = new AffineTransform(-1, 0, 0, 1, w, 0);
		} else if (rotation == 270) {
			t = new AffineTransform(0, -1, -1, 0, h, w);
		} else {
			t = new AffineTransform(1, 0, 0, -1, 0, h);
		}
		t.translate(-box.getLowerLeftX(), -box.getLowerLeftY());
		return t;
	}

	private static List<PDAnnotation> shownAnnotations(PDPage pdPage) throws IOException {
		List<PDAnnotation> shown = new ArrayList<PDAnnotation>();
		for (PDAnnotation annotation : pdPage.getAnnotations()) {
			if (!annotation.isHidden() && !annotation.isNoView() && annotation.getNormalAppearanceStream() != null) {
				shown.add(annotation);
			}
		}
		return shown;
	}

	/**
	 * A colour as java.awt.Color.getRGB() gives it, or Integer.MIN_VALUE when it has no RGB form
	 * (a pattern).
	 */
	private static int toRgb(PDColor color) {
		try {
			return 0xFF000000 | color.toRGB();
		} catch (Exception e) {
			return Integer.MIN_VALUE;
		}
	}

	private static Rectangle toRectangle(Rectangle2D bounds) {
		return new Rectangle((int) Math.round(bounds.getX()), (int) Math.round(bounds.getY()),
				Math.max(1, (int) Math.round(bounds.getWidth())), Math.max(1, (int) Math.round(bounds.getHeight())));
	}

	/**
	 * Bit 2 is italic and bit 4 bold, read from the font's descriptor and name.
	 */
	private static int styleFlags(PDFont font) {
		String name = font.getName() == null ? "" : font.getName().toLowerCase();
		PDFontDescriptor descriptor = font.getFontDescriptor();
		int flags = 0;
		if (name.contains("italic") || name.contains("oblique")
				|| descriptor != null && (descriptor.isItalic() || descriptor.getItalicAngle() != 0)) {
			flags |= 2;
		}
		if (name.contains("bold") || descriptor != null && (descriptor.isForceBold() || descriptor.getFontWeight() >= 600)) {
			flags |= 4;
		}
		return flags;
	}

	/**
	 * Paints paths and images into the page model and numbers everything drawn in one sequence.
	 */
	private final class DrawingPass extends PDFGraphicsStreamEngine {
		private final TableDetector page;

		private final AffineTransform toDisplay;

		/** The path being built, in display coordinates. */
		private final GeneralPath path = new GeneralPath();

		private int sequence;

		final List<Integer> glyphKeys = new ArrayList<Integer>();

		final List<Integer> glyphColors = new ArrayList<Integer>();

		DrawingPass(PDPage pdPage, TableDetector page, AffineTransform toDisplay) {
			super(pdPage);
			this.page = page;
			this.toDisplay = toDisplay;
		}

		/**
		 * An annotation is a named frame, drawn before its appearance, so that the appearance's
		 * glyphs come after it in the sequence.
		 */
		void showFrame(PDAnnotation annotation) throws IOException {
			ShapeInfo frame = new ShapeInfo();
			PDRectangle rect = annotation.getRectangle();
			frame.setBounds(toRectangle(toDisplay.createTransformedShape(
					new Rectangle2D.Float(rect.getLowerLeftX(), rect.getLowerLeftY(), rect.getWidth(), rect.getHeight())).getBounds2D()));
			String name = annotation.getCOSObject().getString(COSName.T);
			if (name == null) {
				name = annotation.getAnnotationName();
			}
			frame.name = name != null ? name : annotation.getSubtype();
			frame.order = frame.sortOrder = sequence++;
			frame.drawingId = doc.drawingId++;
			page.frames.add(frame);
			showAnnotation(annotation);
		}

		@Override
		protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement) {
			glyphKeys.add(sequence++);
			int color = toRgb(getGraphicsState().getNonStrokingColor());
			glyphColors.add(color == Integer.MIN_VALUE ? WmlStyles.blackRgb : color);
		}

		@Override
		public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
			moveTo((float) p0.getX(), (float) p0.getY());
			lineTo((float) p1.getX(), (float) p1.getY());
			lineTo((float) p2.getX(), (float) p2.getY());
			lineTo((float) p3.getX(), (float) p3.getY());
			closePath();
		}

		private Point2D display(float x, float y) {
			return toDisplay.transform(new Point2D.Float(x, y), null);
		}

		@Override
		public void moveTo(float x, float y) {
			Point2D p = display(x, y);
			path.moveTo(p.getX(), p.getY());
		}

		@Override
		public void lineTo(float x, float y) {
			Point2D p = display(x, y);
			path.lineTo(p.getX(), p.getY());
		}

		@Override
		public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
			Point2D p1 = display(x1, y1), p2 = display(x2, y2), p3 = display(x3, y3);
			path.curveTo(p1.getX(), p1.getY(), p2.getX(), p2.getY(), p3.getX(), p3.getY());
		}

		@Override
		public Point2D getCurrentPoint() {
			Point2D current = path.getCurrentPoint();
			try {
				return current == null ? null : toDisplay.inverseTransform(current, null);
			} catch (NoninvertibleTransformException e) {
				return null;
			}
		}

		@Override
		public void closePath() {
			path.closePath();
		}

		@Override
		public void clip(int windingRule) {
			// A clip paints nothing; the path it ends with is dropped by endPath.
		}

		@Override
		public void endPath() {
			path.reset();
		}

		@Override
		public void strokePath() {
			paint(false, true);
		}

		@Override
		public void fillPath(int windingRule) {
			paint(true, false);
		}

		@Override
		public void fillAndStrokePath(int windingRule) {
			paint(true, true);
		}

		@Override
		public void shadingFill(COSName shadingName) {
		}

		/**
		 * Axis-aligned rectangles and horizontal or vertical lines become pathless shapes of their
		 * own, which ruled tables and underlines are found from. What is left of the path is one
		 * shape that keeps it.
		 */
		private void paint(boolean fill, boolean stroke) {
			PDGraphicsState state = getGraphicsState();
			int fillRgb = fill ? toRgb(state.getNonStrokingColor()) : Integer.MIN_VALUE;
			int strokeRgb = stroke ? toRgb(state.getStrokingColor()) : Integer.MIN_VALUE;
			if (fillRgb == Integer.MIN_VALUE && strokeRgb == Integer.MIN_VALUE) {
				path.reset();
				return;
			}
			int order = sequence++;
			float opacity = (float) (fill ? state.getNonStrokeAlphaConstant() : state.getAlphaConstant());

			GeneralPath rest = new GeneralPath();
			boolean restClosed = false;
			List<Point2D> points = new ArrayList<Point2D>();
			GeneralPath subpath = new GeneralPath();
			boolean curved = false;
			boolean closed = false;
			double[] c = new double[6];
			for (PathIterator it = path.getPathIterator(null); ; it.next()) {
				int segment = it.isDone() ? PathIterator.SEG_MOVETO : it.currentSegment(c);
				if (segment == PathIterator.SEG_MOVETO) {
					if (points.size() > 1) {
						List<Rectangle2D> parts = curved ? null : straightParts(points, closed || fill);
						if (parts == null) {
							rest.append(subpath, false);
							restClosed |= closed;
						} else {
							for (Rectangle2D part : parts) {
								addShape(part, null, false, fillRgb, strokeRgb, order, opacity);
							}
						}
					}
					if (it.isDone()) {
						break;
					}
					points.clear();
					subpath = new GeneralPath();
					curved = false;
					closed = false;
					subpath.moveTo(c[0], c[1]);
					points.add(new Point2D.Double(c[0], c[1]));
				} else if (segment == PathIterator.SEG_LINETO) {
					subpath.lineTo(c[0], c[1]);
					points.add(new Point2D.Double(c[0], c[1]));
				} else if (segment == PathIterator.SEG_CUBICTO) {
					subpath.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
					points.add(new Point2D.Double(c[4], c[5]));
					curved = true;
				} else {
					subpath.closePath();
					closed = true;
				}
			}
			if (rest.getCurrentPoint() != null) {
				addShape(rest.getBounds2D(), rest, restClosed, fillRgb, strokeRgb, order, opacity);
			}
			path.reset();
		}

		private void addShape(Rectangle2D bounds, GeneralPath shapePath, boolean closed, int fillRgb, int strokeRgb,
				int order, float opacity) {
			ShapeInfo shape = new ShapeInfo();
			shape.setBounds(toRectangle(bounds));
			shape.path = shapePath;
			shape.closed = closed;
			if (fillRgb != Integer.MIN_VALUE) {
				shape.filled = true;
				shape.fillColor = fillRgb;
			}
			shape.strokeColor = strokeRgb;
			shape.fill = new Color(fillRgb != Integer.MIN_VALUE ? fillRgb : strokeRgb);
			shape.opacity = opacity;
			shape.order = shape.sortOrder = order;
			shape.drawingId = doc.drawingId++;
			page.shapes.add(shape);
		}

		@Override
		public void drawImage(PDImage pdImage) throws IOException {
			AffineTransform m = new AffineTransform(toDisplay);
			m.concatenate(getGraphicsState().getCurrentTransformationMatrix().createAffineTransform());
			// The picture's top left, top right and bottom left corners of the unit square
			Point2D origin = m.transform(new Point2D.Double(0, 1), null);
			Point2D right = m.transform(new Point2D.Double(1, 1), null);
			Point2D down = m.transform(new Point2D.Double(0, 0), null);
			Point2D centre = m.transform(new Point2D.Double(0.5, 0.5), null);
			double sx = right.getX() - origin.getX(), sy = right.getY() - origin.getY();
			double tx = down.getX() - origin.getX(), ty = down.getY() - origin.getY();
			double width = Math.hypot(sx, sy), height = Math.hypot(tx, ty);
			// A mirrored picture is flipped horizontally, then turned.
			boolean flipped = sx * ty - sy * tx < 0;
			double angle = flipped ? Math.atan2(-sy, -sx) : Math.atan2(sy, sx);
			int turn = (((int) Math.round(Math.toDegrees(angle))) % 360 + 360) % 360;

			BufferedImage image = pdImage.isStencil()
					? pdImage.getStencilImage(new Color(toRgb(getGraphicsState().getNonStrokingColor())))
					: pdImage.getImage();
			String extension = "jpg".equals(pdImage.getSuffix()) && !image.getColorModel().hasAlpha() ? "jpg" : "png";
			page.imageShapes.add(new ImageShape(image, extension, (int) Math.round(centre.getX() - width / 2),
					(int) Math.round(centre.getY() - height / 2), Math.max(1, (int) Math.round(width)),
					Math.max(1, (int) Math.round(height)), sequence++, null, turn, flipped, false, 0));
		}
	}

	/**
	 * Splits a subpath of straight lines into its axis-aligned rectangle, or into its horizontal
	 * and vertical lines. Returns null when some line is slanted.
	 */
	private static List<Rectangle2D> straightParts(List<Point2D> points, boolean closed) {
		List<Point2D> corners = new ArrayList<Point2D>(points);
		if (corners.size() > 2 && corners.get(0).distance(corners.get(corners.size() - 1)) < 0.5) {
			corners.remove(corners.size() - 1);
			closed = true;
		}
		closed &= corners.size() > 2;
		int count = closed ? corners.size() : corners.size() - 1;
		boolean[] horizontal = new boolean[count];
		boolean[] vertical = new boolean[count];
		List<Rectangle2D> parts = new ArrayList<Rectangle2D>();
		Rectangle2D box = new Rectangle2D.Double(corners.get(0).getX(), corners.get(0).getY(), 0, 0);
		for (int i = 0; i < count; i++) {
			Point2D a = corners.get(i), b = corners.get((i + 1) % corners.size());
			horizontal[i] = Math.abs(a.getY() - b.getY()) < 0.5;
			vertical[i] = Math.abs(a.getX() - b.getX()) < 0.5;
			if (!horizontal[i] && !vertical[i]) {
				return null;
			}
			Rectangle2D line = new Rectangle2D.Double(a.getX(), a.getY(), 0, 0);
			line.add(b);
			parts.add(line);
			box.add(b);
		}
		if (closed && count == 4 && (horizontal[0] && vertical[1] && horizontal[2] && vertical[3]
				|| vertical[0] && horizontal[1] && vertical[2] && horizontal[3])) {
			parts.clear();
			parts.add(box);
		}
		return parts;
	}

	/**
	 * Gives every glyph its TextPosition and makes it a TextChar with what the drawing pass found.
	 */
	private final class TextPass extends PDFTextStripper {
		private PDPage pdPage;

		private List<PDAnnotation> annotations;

		private TableDetector page;

		private DrawingPass drawing;

		private int rotation;

		private int glyph;

		private int current;

		TextPass() throws IOException {
		}

		void start(PDPage pdPage, List<PDAnnotation> annotations, TableDetector page, DrawingPass drawing, int rotation) {
			this.pdPage = pdPage;
			this.annotations = annotations;
			this.page = page;
			this.drawing = drawing;
			this.rotation = rotation;
			this.glyph = 0;
		}

		/**
		 * Only the page being rendered is read, also when it has no content of its own, so that its
		 * annotations are still shown.
		 */
		@Override
		protected void processPages(PDPageTree pages) throws IOException {
			processPage(pdPage);
		}

		@Override
		protected void showGlyph(Matrix textRenderingMatrix, PDFont font, int code, Vector displacement)
				throws IOException {
			current = glyph++;
			super.showGlyph(textRenderingMatrix, font, code, displacement);
		}

		@Override
		protected void endPage(PDPage pdPage) throws IOException {
			for (PDAnnotation annotation : annotations) {
				showAnnotation(annotation);
			}
		}

		@Override
		protected void processTextPosition(TextPosition text) {
			if (current >= drawing.glyphKeys.size()) {
				return;
			}
			PDTextState state = getGraphicsState().getTextState();
			Matrix matrix = text.getTextMatrix();
			int angle = (int) Math.round(Math.toDegrees(Math.atan2(matrix.getValue(0, 1), matrix.getValue(0, 0))));
			int turn = ((rotation - angle) % 360 + 360) % 360;
			boolean square = turn % 90 == 0;

			TextChar ch = new TextChar(text.getUnicode(), text.getCharacterCodes()[0],
					Math.round(square ? text.getXDirAdj() : text.getX()), Math.round(square ? text.getYDirAdj() : text.getY()),
					Math.round(text.getWidthDirAdj()), Math.max(1, Math.round(text.getHeightDir())),
					drawing.glyphColors.get(current));
			ch.position = text;
			ch.font = FontCache.getFont(text.getFont(), Math.round(Math.abs(text.getYScale()) * 2) / 2f);
			ch.sequence = current;
			ch.sortKey = drawing.glyphKeys.get(current);
			ch.flags = styleFlags(text.getFont());
			RenderingMode mode = state.getRenderingMode();
			ch.renderMode = mode.intValue();
			if (mode == RenderingMode.FILL_STROKE || mode == RenderingMode.FILL_STROKE_CLIP) {
				ch.markFlagged();
			}
			ch.horizontalScale = state.getHorizontalScaling() / 100f;
			if (state.getCharacterSpacing() != 0 && state.getFontSize() != 0) {
				ch.charSpacing = state.getCharacterSpacing() * matrix.getScalingFactorX() / state.getFontSize();
			}
			if (turn == 0) {
				page.spareChars.add(ch);
			} else {
				ch.angle = turn;
				page.turnedChars.add(ch);
			}
		}
	}
}
