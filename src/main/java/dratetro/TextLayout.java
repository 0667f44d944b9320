/*
 * Holds the geometry and style records used to rebuild page layout from text extracted with PDFBox
 * and from drawn shapes, together with the comparators that order them. Each record extends
 * java.awt.Rectangle, so x, y, width and height are the coordinates they share; a character's y is
 * treated as its bottom edge, and a line's top is derived as that y minus a height. TextChar
 * objects are gathered into a TextLine, which sorts them and then computes its own bounds from
 * them. Lines feed Paragraph, TextBox cells and Table. ShapeGroup, Column and ColumnSet merge
 * rectangles into columns. Sortable gives mixed items one shared sort key.
 */
package dratetro;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.text.TextPosition;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;

public final class TextLayout {
	public static final class FontInfo {
		public String fontClass;
		public String name;
		public int halfPoints;
		public String description;

		/**
		 * Stores size as truncated half points, so 10.5 gives 21 and 10.3 gives 20. The
		 * description built here is the font identity that sameStyle compares.
		 */
		public final FontInfo setFont(String fontClass, String name, float size) {
			this.fontClass = fontClass;
			this.name = name;

			this.halfPoints = (int) (size * 2.0F);
			this.description = (fontClass + " " + name + " " + size);

			return this;
		}
		
		@Override
		public final String toString() { return this.description; }
	}

	/**
	 * One extracted glyph and its style, placed by the inherited rectangle with y at the glyph's
	 * bottom edge.
	 */
	public static final class TextChar extends Rectangle implements Sortable {
		public String text;
		public int renderMode;
		public float horizontalScale = 1.0F;
		/**
		 * Breaks ties in positionComparator when two characters share an x, and is the key that
		 * Sortable exposes.
		 */
		public int sortKey;
		public int angle;
		public TextPosition position;
		public boolean hidden;
		public boolean emphasis;
		/**
		 * A value of -1 means underlineColor or shadingColor is not yet assigned. Both take part
		 * in sameStyle, so unassigned characters only match each other.
		 */
		public int underlineColor = -1;
		/**
		 * Compared with exact float equality in sameStyle, so 2.0 and 2.0001 count as different
		 * styles.
		 */
		public float charSpacing = -1.0F;
		public int color = 0;
		/**
		 * Drawing order, used by sequenceComparator when a line keeps the order in which its
		 * characters were drawn.
		 */
		public int sequence;
		public int charCode;
		/**
		 * A bit set; markFlagged sets bit 0x4, and sameStyle compares the whole value.
		 */
		public int flags;
		public String leader;
		public FontInfo font;
		public int index;
		public int shadingColor = -1;

		@Override
		public final int sortOrder() { return this.sortKey; }

		public TextChar() {}

		public TextChar(final String text, final int charCode, final int x, final int y, final int width, final int height, final int color) {
			this.text = text;
			this.charCode = charCode;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.color = color;
		}

		public static final Comparator<TextChar> sequenceComparator = new Comparator<TextChar>() {
			public final int compare(final TextChar ch1, final TextChar ch2) {
				if (ch1.sequence > ch2.sequence) return 1;

				if (ch1.sequence < ch2.sequence) return -1;

				return 0;
			}
		};

		/**
		 * Decides whether two characters can share one style run. Only whether text is present is
		 * checked, not the text itself, and renderMode, horizontalScale, angle, hidden and leader
		 * are ignored.
		 */
		public final boolean sameStyle(final TextChar ch) {
			// Passes when both texts are null or both are non-null.
			if ((this.text == null) && (ch.text != null) || (this.text != null) && (ch.text == null))
				return false;

			if (this.emphasis != ch.emphasis)
				return false;

			if (this.underlineColor != ch.underlineColor)
				return false;

			if (this.charSpacing != ch.charSpacing)
				return false;

			if (this.shadingColor != ch.shadingColor)
				return false;

			if (this.flags != ch.flags)
				return false;

			// Fonts are compared by description, so font class, name and size all have to match. A
			// missing font on either side counts as a different style.
			if (this.font == null || ch.font == null || !this.font.description.equals(ch.font.description))
				return false;

			if (this.color != ch.color)
				return false;

			return true;
		}

		/**
		 * Orders left to right, and characters at the same x fall back to sortKey.
		 */
		public static final Comparator<TextChar> positionComparator = new Comparator<TextChar>() {
			public final int compare(final TextChar ch1, final TextChar ch2) {
				if (ch1.x > ch2.x) return 1;

				if (ch1.x < ch2.x) return -1;

				if (ch1.sortKey > ch2.sortKey) return 1;

				if (ch1.sortKey < ch2.sortKey) return -1;

				return 0;
			}
		};

		/**
		 * Sets only bit 0x4 and keeps the other bits, so a repeat call changes nothing.
		 */
		public final void markFlagged() { this.flags = (this.flags | 0x4); }
	}

	/**
	 * One row of characters whose bounds come from those characters through
	 * computeHorizontalBounds or computeVerticalBounds, normally after sortChars has put them in
	 * order.
	 */
	public static final class TextLine extends Rectangle implements Sortable {
		public List<TextChar> chars = new ArrayList<>();
		public List<Integer> underlineRuns;
		/**
		 * When set, computeHorizontalBounds takes the leftmost character's x instead of the first
		 * character's.
		 */
		public boolean useMinLeft;
		public TextBox box;
		public boolean fixedLineHeight;
		public List<TextLine> subLines;
		public boolean hidden = false;
		public int sortKey;
		/**
		 * Largest halfPoints among the characters counted by the last bounds call; it stays
		 * Integer.MIN_VALUE if none were counted.
		 */
		private int fontSize;

		public final int sortOrder() { return this.sortKey; }

		public static final Comparator<TextLine> xComparator = new Comparator<TextLine>() {
			public final int compare(final TextLine line1, final TextLine line2) {
				if (line1.x > line2.x) return 1;

				if (line1.x == line2.x) return 0;

				return -1;
			}
		};
		
		/**
		 * Top to bottom by exact y, then left to right.
		 */
		public static final Comparator<TextLine> readingOrderComparator = new Comparator<TextLine>() {
			public final int compare(final TextLine line1, final TextLine line2) {
				if (line1.y > line2.y) return 1;

				// Reached only when y is not greater, so this is the equal-y case decided by x.
				if ((line1.y >= line2.y) && (line1.x > line2.x)) return 1;

				if ((line1.y == line2.y) && (line1.x == line2.x)) return 0;

				return -1;
			}
		};
		
		private static final Comparator<TextLine> topComparator = new Comparator<TextLine>() {
			public final int compare(final TextLine line1, final TextLine line2) {
				if (line1.y > line2.y) return 1;

				return -1;
			}
		};

		public final void sortChars() {
			// The early return keeps the get(0) below from failing on an empty line.
			if (this.chars.size() <= 0) return;
			// The first character's font name picks the order for the whole line. Freestyle fonts
			// keep drawing sequence, and all others sort by x. The first character must have a
			// font.
			if (TableDetector.isFreestyleFont(this.chars.get(0).font.name))
				Collections.sort(this.chars, TextChar.sequenceComparator);
			else
				Collections.sort(this.chars, TextChar.positionComparator);
		}

		/**
		 * Width runs from the first character to the end of the last one, so chars at x 10 (width
		 * 5) and x 20 (width 6) give width 16. Height is the tallest counted character. With y
		 * values 100, 100, 98 and tallest height 9, the line's y becomes 100 - 9 = 91.
		 */
		public final void computeHorizontalBounds() {
			if (chars.size() <= 0)
				return;

			TextChar first = chars.get(0), last = chars.get(chars.size() - 1), ch;
			
			// Starting at Integer.MAX_VALUE lets the loop below find the smallest x.
			this.x = (this.useMinLeft ? Integer.MAX_VALUE : first.x);
			
			if (this.useMinLeft) {
				for (int i = 0, len = this.chars.size(); i < len; i++) {
					if (this.x > (ch = this.chars.get(i)).x)
						this.x = ch.x;
				}
			}
			
			// Width is always measured from the first character, even when useMinLeft has moved x
			// further left.
			this.width = (last.x + last.width - first.x);

			int atLeastHeight = Integer.MIN_VALUE;
			this.fontSize = Integer.MIN_VALUE;

			// Hidden characters and spaces are skipped so they don't raise height or fontSize.
			// Each counted character needs non-null text and a font.
			for (int i = 0, len = this.chars.size(); i < len; i++) {
				if (!(ch = this.chars.get(i)).hidden && !ch.text.equals(" ")) {
					int tmpH = ch.height;
					if (atLeastHeight < tmpH) atLeastHeight = tmpH;
					
					int tempSize = ch.font.halfPoints;
					if (tempSize > this.fontSize) this.fontSize = tempSize;
				}
			}
			
			// If every character is hidden or a space, height stays Integer.MIN_VALUE.
			this.height = atLeastHeight;

			// The most common baseline among the characters decides the line's top.
			HashMap<Integer, Integer> tmpMap = new HashMap<>();

			for (TextChar info : this.chars) {
				if (tmpMap.containsKey(info.y)) {
					tmpMap.put(info.y, tmpMap.get(info.y) + 1);
				} else {
					tmpMap.put(info.y, 1);
				}
			}

			int maxCount = -1;
			int maxNum = -1;
			
			// When two baselines are equally common, HashMap iteration order picks the winner.
			for (Map.Entry<Integer, Integer> entry : tmpMap.entrySet()) {
				if (entry.getValue() > maxCount) {
					maxCount = entry.getValue();
					maxNum = entry.getKey();
				}
			}
			this.y = (maxNum - atLeastHeight);
		}

		/**
		 * Bounds for a column of characters stacked downwards. First char y 50 height 10 and last
		 * char y 120 give y 40 and height 80. Width is the widest character, and here hidden
		 * characters and spaces count too.
		 */
		public final void computeVerticalBounds() {
			if (this.chars.size() <= 0) return;

			TextChar first = this.chars.get(0), last = this.chars.get(this.chars.size() - 1), ch;
			this.x = first.x;
			this.height = (last.y - (first.y - first.height));

			int atLeastWidth = Integer.MIN_VALUE;
			this.fontSize = Integer.MIN_VALUE;

			for (int i = 0, len = this.chars.size(); i < len; i++) {
				int tmpW = (ch = this.chars.get(i)).width;
				if (atLeastWidth < tmpW) {
					atLeastWidth = tmpW;
				}
				int tempSize = ch.font.halfPoints;
				if (tempSize > this.fontSize){
					this.fontSize = tempSize;
				}
			}

			this.width = atLeastWidth;
			this.y = (first.y - first.height);
		}

		@Override
		public final String toString() {
			StringBuilder text = new StringBuilder();

			for (int i = 0, len = this.chars.size(); i < len; i++) {
				text.append(this.chars.get(i).text);
			}

			return text.toString();
		}
		
		/**
		 * Skips trailing spaces from the end, and the first other character decides. It is true
		 * only for a period, ideographic full stop, exclamation mark, question mark or full-width
		 * closing parenthesis. An empty or all-space line gives false.
		 */
		public final boolean endsSentence() {
			if (this.chars.size() <= 0) return false;
	        for (int i = this.chars.size() - 1; i >= 0; i--) {
	          	TextChar tc;
	          	if(!(tc = this.chars.get(i)).text.equals(" "))
	          		if (!tc.text.equals(".") && !tc.text.equals("。") && !tc.text.equals("!") && !tc.text.equals("?") && !tc.text.equals("）"))
	          			return false;
	          		else
	          			return true;
	        }
			return false;
	    }
	}

	/**
	 * A block of lines in top-to-bottom order.
	 */
	public static class Paragraph extends Rectangle
	{
		List<TextLine> lines = new ArrayList<>();
	
		/**
		 * Vertical extent comes from the first and last lines, horizontal extent from the minimum
		 * left and maximum right over all lines. At least one line must exist.
		 */
		public final void computeBounds() {
			TextLine firstLine = this.lines.get(0);
			TextLine lastLine = this.lines.get(this.lines.size() - 1);
			this.y = firstLine.y;
			this.height = (lastLine.y + lastLine.height - this.y);

			int minLeft = Integer.MAX_VALUE;
			int maxRight = 0;
			for (TextLine line : this.lines) {
				if (minLeft > line.x)
					minLeft = line.x;
				if (maxRight < line.x + line.width)
					maxRight = line.x + line.width;
			}
			this.x = minLeft;
			this.width = (maxRight - minLeft);
		}

		private static final Comparator<Paragraph> topComparator = new Comparator<Paragraph>() {
			public final int compare(final Paragraph p1, final Paragraph p2) {
				if (p1.y > p2.y) return 1;

				return -1;
			}
		};
		
		private static final Comparator<Paragraph> readingOrderComparator = new Comparator<Paragraph>() {
			public final int compare(final Paragraph p1, final Paragraph p2) {
				if (p1.y > p2.y) return 1;

				if ((p1.y >= p2.y) && (p1.x > p2.x)) return 1;

				return -1;
			}
		};

		/**
		 * Orders by x, then by y for equal x.
		 */
		private static final Comparator<Paragraph> leftComparator = new Comparator<Paragraph>() {
			public final int compare(final Paragraph p1, final Paragraph p2) {
				if (p1.x > p2.x) return 1;

				if ((p1.x >= p2.x) && (p1.y > p2.y)) return 1;

				return -1;
			}
		};

		@Override
		public String toString() {
			StringBuilder text = new StringBuilder();
			for (TextLine line : this.lines) {
				text.append(line).append("\n");
			}
			return text.toString();
		}
	}

	/**
	 * A group of items that must also be Rectangles, since computeBounds casts each one.
	 */
	public static class ShapeGroup extends Rectangle
	{
		List<Sortable> items = new ArrayList<>();

		private static final Comparator<ShapeGroup> topComparator = new Comparator<ShapeGroup>() {
			public final int compare(final ShapeGroup g1, final ShapeGroup g2) {
				if (g1.y > g2.y) return 1;

				return -1;
			}
		};
		
		// Groups within 3 units of each other vertically count as one row.
		public static final Comparator<ShapeGroup> rowComparator = new Comparator<ShapeGroup>() {
			public final int compare(final ShapeGroup g1, final ShapeGroup g2) {
				if (g1.y > g2.y + 3) return 1;

				// Inside the 3-unit band x decides. For y 100 against 98, 100 is not above 101 but
				// is at least 95, so the larger x sorts later.
				if ((g1.y >= g2.y - 3) && (g1.x > g2.x)) return 1;

				if ((g1.y >= g2.y - 3) && (g1.x == g2.x)) return 0;

				return -1;
			}
		};

		private static final Comparator<ShapeGroup> leftComparator = new Comparator<ShapeGroup>() {
			public final int compare(final ShapeGroup g1, final ShapeGroup g2) {
				if (g1.x > g2.x) return 1;

				if ((g1.x >= g2.x) && (g1.y > g2.y)) return 1;

				return -1;
			}
		};

		/**
		 * Uses the same scheme as Paragraph.computeBounds. An empty group keeps its old bounds.
		 */
		public void computeBounds() {
			if (this.items.size() <= 0) return;
			Rectangle firstLine =  (Rectangle) this.items.get(0);
			Rectangle lastLine = (Rectangle) this.items.get(items.size() - 1);
			this.y = firstLine.y;
			this.height = (lastLine.y + lastLine.height - this.y);

			int minLeft = Integer.MAX_VALUE;
			int maxRight = 0;
			for (Sortable line : this.items) {
				Rectangle rect = (Rectangle) line;
				if (minLeft > rect.x)
					minLeft = rect.x;
				if (maxRight < rect.x + rect.width)
					maxRight = rect.x + rect.width;
			}
			this.x = minLeft;
			this.width = (maxRight - minLeft);
		}

		String describe() {
			StringBuilder text = new StringBuilder();

			for (Sortable shape : this.items)
				text.append(shape).append("\n");
			return text.toString();
		}

		@Override
		public String toString() {
			return describe();
		}
	}

	/**
	 * The columns found on a page. computeLayout sorts them and needs at least one column.
	 */
	static final class ColumnSet {
		int left;
		int right;
		List<Column> columns = new ArrayList<>();
		public boolean hasOutput;
		int maxBottom;

		/**
		 * After sorting by left, left comes from the first column and right from the last column's
		 * right, not from the largest right. maxBottom is the largest bottom.
		 */
		final void computeLayout() {
			Collections.sort(this.columns, Column.leftComparator);

			Column leftColumn = this.columns.get(0);
			Column rightColumn = this.columns.get(this.columns.size() - 1);
			this.left = leftColumn.left;
			this.right = rightColumn.right;
			this.maxBottom = 0;
			for (Column col : this.columns) {
				if (this.maxBottom < col.bottom) {
					this.maxBottom = col.bottom;
				}
			}
		}
	}

	/**
	 * A drawn path or box with its paint state. strokeColor and fillColor start at
	 * Integer.MIN_VALUE, and originalX and originalY start at -1.
	 */
	public static final class ShapeInfo extends Rectangle
	{
		public GeneralPath path = null;
		public Paint fill;
		List<TextLine> lines;
		public List<TextChar> chars;
		int strokeColor = Integer.MIN_VALUE;
		int drawingId;
		float angle;
		public boolean covered;
		public boolean stroked;
		public boolean inTextLine;
		public boolean clipped;

		public float opacity;
		public int pathType;
		String name = null;
		public int sortOrder;
		public int fillColor = Integer.MIN_VALUE;
		public boolean visible;
		public int originalX = -1;
		public boolean flipped;
		public int order;
		public boolean closed;
		public int originalY = -1;
		public boolean filled;

		public final String toString() {
			return "[x=" + this.x + ",y=" + this.y + ",width=" + this.width + ",height=" + this.height + "]";
		}
		
		public static final Comparator<ShapeInfo> orderComparator = new Comparator<ShapeInfo>() {
			public final int compare(final ShapeInfo info1, final ShapeInfo info2) {
				if (info1.order > info2.order) return 1;

				if (info1.order < info2.order) return -1;

				return 0;
			}
		};

		/**
		 * Orders by x, then y, then width.
		 */
		public static final Comparator<ShapeInfo> positionComparator = new Comparator<ShapeInfo>() {
			public final int compare(final ShapeInfo info1, final ShapeInfo info2) {
				if (info1.x > info2.x) return 1;

				if (info1.x < info2.x) return -1;

				if (info1.y > info2.y) return 1;

				if (info1.y < info2.y) return -1;

				if (info1.width > info2.width) return 1;

				if (info1.width < info2.width) return -1;

				return 0;
			}
		};

		/**
		 * Orders by y, then x, then width, which is top-to-bottom reading order for shapes.
		 */
		public static final Comparator<ShapeInfo> verticalComparator = new Comparator<ShapeInfo>() {
			public final int compare(final ShapeInfo info1, final ShapeInfo info2) {
				if (info1.y > info2.y) return 1;

				if (info1.y < info2.y) return -1;

				if (info1.x > info2.x) return 1;

				if (info1.x < info2.x) return -1;

				if (info1.width > info2.width) return 1;

				if (info1.width < info2.width) return -1;

				return 0;
			}
		};
	}

	/**
	 * Wraps one ShapeInfo as a group member. Its sort key and text come from info, so info must be
	 * set before sorting or printing.
	 */
	public static final class TextShape extends ShapeGroup implements Sortable
	{
		ShapeInfo info;

		public final int sortOrder() {
			return this.info.sortOrder;
		}

		/**
		 * Left empty, so this shape's bounds stay as they were set.
		 */
		public final void computeBounds() {
		}

		/**
		 * Needs info.lines to be non-null.
		 */
		final String describe() {
			StringBuilder text = new StringBuilder();
			text.append("[textshape]:\n");
			for (TextLine line : this.info.lines) {
				text.append(line).append("\n");
			}
			return text.toString();
		}
	}

	/**
	 * A vertical run of groups. Its left, right and bottom follow the bounds of its inner group.
	 */
	public static final class Column {
		ShapeGroup group = new ShapeGroup();
		
		int left;
		int right;
		int bottom;

		private int firstX;
		int totalHeight;
		
		final void addGroup(final ShapeGroup shapeGroup) {
			// A left of 0 counts as unset and is replaced by the group's x.
			if ((left == 0) || (left > shapeGroup.x)) {
				left = shapeGroup.x;
			}
			if (right < shapeGroup.x + shapeGroup.width) {
				right = (shapeGroup.x + shapeGroup.width);
			}
			if (bottom < shapeGroup.y + shapeGroup.height) {
				bottom = (shapeGroup.y + shapeGroup.height);
			}
			// Records the x of the first group that has a positive x, and keeps it afterwards.
			if (firstX <= 0) {
				firstX = shapeGroup.x;
			}
			// A TextShape is added whole and adds its info height to totalHeight. Other groups are
			// flattened into their items.
			if ((shapeGroup instanceof TextShape)) {
				group.items.add((TextShape) shapeGroup);
				totalHeight += ((TextShape) shapeGroup).info.height;
			} else {
				group.items.addAll(shapeGroup.items);
			}
			// The group bounds are recomputed first because updateBounds reads them, and that call
			// replaces the min and max set above.
			group.computeBounds();
			updateBounds();
		}
		
		public final void updateBounds() {
			left = group.x;
			// Adds a 5-unit margin, so a group at x 100 with width 200 gives right 305.
			right = (left + group.width + 5);
			bottom = (group.y + group.height);
		}
		
		public static final Comparator<Column> leftComparator = new Comparator<Column>() {
			public final int compare(final Column col1, final Column col2) {
				if (col1.left > col2.left) 
					return 1;
				if (col1.left == col2.left)
					return 0;
				return -1;
			}
		};
	}

	/**
	 * A text area or table cell. colSpan and fillColor stay -1 until assigned.
	 */
	public static final class TextBox extends Rectangle
	{
		public List<TextChar> chars;
		List<TextLine> lines;
		/**
		 * A value of -1 marks a column span or fill colour not yet assigned.
		 */
		public int colSpan = -1;
		public int fillColor = -1;

		public String mergeState = null;
		public TextBox() {}
		public TextBox(final int x) {
			this.x = x;
		}
		public TextBox(final int x, final int y, final int height) {
			this.x = x;
			this.y = y;
			this.height = height;
		}
	}

	public static final class TableRow {
		int rowHeight;
		TextBox[] cells;
		int top;
		public TableRow() {}
		public TableRow(final int top, final int rowHeight) {
			this.top = top;
			this.rowHeight = rowHeight;
		}
	}

	/**
	 * A table kept as a Paragraph. Its sortKey starts at Integer.MAX_VALUE, so under
	 * sortableComparator an unassigned table sorts after items with a lower key.
	 */
	public static final class Table extends Paragraph implements Sortable {
		int startRow, endRow;
		public boolean invalid;

		public int sortKey = Integer.MAX_VALUE;
		public List<ShapeInfo> shapes;
		int[] colWidths;
		int[] rowHeights;
		TableRow[] rows;
		public int borderColor = Integer.MIN_VALUE;
		public boolean merged;
		public final int sortOrder() { return this.sortKey; }

		@Override
		public final String toString() {
			StringBuilder text = new StringBuilder();
			
			text.append("[table]:\n");
			
			// Only a short preview of the cell text is written.
	        for (TableRow row : this.rows) {
	        	for (TextBox cell : row.cells) {
	               	if(cell != null){
	               		if(cell.lines != null)
	            			for (TextLine textLine : cell.lines) {              		
	            				// Once the text is longer than 50 characters before another line
	            				// is added, its last character, the newline, is swapped for dots
	            				// and the preview ends.
	            				if (text.length() > 50){
	            					text.delete(text.length() - 1, text.length()).append("........");
	            					return text.toString();
	            				}		           		
	            				text.append(textLine).append("\n");
	            			}
	               	}
	            }
	        }
	        
			return text.toString();
		}
	}

	public static final class PageContent {
		List<ShapeInfo> pendingShapes, shapes;
		public List<ShapeInfo> orderedShapes;
		List<Table> tables;
	}

	/**
	 * A single integer key, so characters, lines, tables and text shapes can be ordered together.
	 */
	public static interface Sortable
	{
		public int sortOrder();
	}


	public static final class ImageShape extends Rectangle {
		BufferedImage image;

		public String extension;
		
		public int drawOrder = -1;
		int rotation;
		/**
		 * Stores the image, extension and z-index only. The extension may stay null here.
		 */
		public ImageShape(final BufferedImage image, final int shapeId, final String ext, final int index) {
			this.image = image;
			this.extension = ext;
			this.zIndex = index;
		}
		public ImageShape(final BufferedImage image, final String ext, final int x, final int y, final int width, final int height, final int zIndex, 
				final String bgColor, final int rot, final boolean fx, final boolean fy, final int drawOrder) {
			this.image = image;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			
			// A null extension falls back to png.
			this.extension = ((ext == null) ? "png" : ext);
		
			this.zIndex = zIndex;
			
			this.clipXml = null;
			
			this.rotation = rot;
			this.flipH = fx;
			this.flipV = fy;
			this.drawOrder = drawOrder;
			
		}
		int zIndex;
		public String clipXml;
		public boolean flipH;
		public boolean flipV;
	}
	
	/**
	 * Shared docx4j paragraph justification values set once in the static block. justifyJc uses
	 * BOTH, which is Word's justified alignment, and only that one is public.
	 */
	private static Jc centerJc = new Jc(), leftJc = new Jc(), rightJc = new Jc(), distributeJc = new Jc();
	public static final Jc justifyJc = new Jc();
	static {
		centerJc.setVal(JcEnumeration.CENTER);
		leftJc.setVal(JcEnumeration.LEFT);
		rightJc.setVal(JcEnumeration.RIGHT);
		distributeJc.setVal(JcEnumeration.DISTRIBUTE);
		justifyJc.setVal(JcEnumeration.BOTH);
	}
	
	public static final Comparator<Rectangle> rectangleYComparator = new Comparator<Rectangle>() {
		public final int compare(final Rectangle rect1, final Rectangle rect2) {
			if (rect1.y > rect2.y)
				return 1;
			if (rect1.y < rect2.y)
				return -1;
			return 0;
		}
	};
	
	/**
	 * Orders ascending by sortOrder, which each item computes on every call.
	 */
	public static final Comparator<Sortable> sortableComparator = new Comparator<Sortable>() {
		public final int compare(final Sortable sortable1, final Sortable sortable2) {
			if (sortable1.sortOrder() > sortable2.sortOrder())
				return 1;
			if (sortable1.sortOrder() < sortable2.sortOrder())
				return -1;
			return 0;
		}
	};
}
