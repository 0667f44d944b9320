/*
 * Turns one page's loose characters, vector shapes, frames and images into text lines, tables and
 * paragraph groups, then passes them to doc.layoutPage. layoutPage runs the steps in a fixed
 * order: filter shapes, let TableDetector find tables, move characters into cells, match underline
 * shapes to lines, give characters to enclosing shapes, build the remaining page lines, group
 * lines and tables, and rebuild rotated characters as text shapes. The helpers change shared lists
 * in place, mainly page.spareChars and the PageContent's shapes. Each step therefore sees only
 * what earlier steps left, so reordering the calls changes which list a character or shape ends up
 * in.
 */
package dratetro;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import dratetro.TextLayout.Paragraph;
import dratetro.TextLayout.TextChar;
import dratetro.TextLayout.TextBox;
import dratetro.TextLayout.ShapeGroup;
import dratetro.TextLayout.Sortable;
import dratetro.TextLayout.ImageShape;
import dratetro.TextLayout.TextLine;
import dratetro.TextLayout.TableRow;
import dratetro.TextLayout.ShapeInfo;
import dratetro.TextLayout.Table;
import dratetro.TextLayout.PageContent;

/**
 * Every method is static and works only on its arguments and the objects they reach, so calls from
 * different pages share no state here beyond the options field and doc.textBoxOrder.
 */
public final class PageLayoutAnalyzer {
	public static final LayoutOptions options = new LayoutOptions();
	
	/**
	 * Both arguments must be non-null. The page is changed in place: chars are taken out of
	 * page.spareChars as they go into cells or shapes, manyShapes, shapesAsImage and rulings may
	 * be set, a rendered image may be added to page.imageShapes, and doc.textBoxOrder grows by one
	 * for each shape found inside a text line.
	 */
	public static void layoutPage(WordDocument doc, TableDetector page) {
		// chars is the same list object as page.spareChars, so the removals, sorting and baseline
		// changes made through it below are what buildPageTextLines later reads from
		// page.spareChars.
		List<TextChar> chars = page.spareChars;
		
		List<ShapeInfo> shapes = new ArrayList<ShapeInfo>();
		shapes.addAll(page.shapes);
		shapes.addAll(page.frames);

		PageContent tableResult = null;
		if (shapes.size() > 0) {
			// The page-sized check below looks only at the shape this sort puts first.
			shapes.sort(ShapeInfo.verticalComparator);

			ShapeInfo first = shapes.get(0);
			// Example: on a page 12000 wide and 16000 high, an unfilled first shape of 11850 by
			// 15900 differs by 150 and 100, both under 200, so it is dropped.
			if (first.fillColor == -1) {
				// drop a shape that covers about the whole page
				if (Math.abs(first.height - page.pageHeight) < 200 && Math.abs(first.width - page.pageWidth) < 200) {
					shapes.remove(0);
				}
			}

			// Walking from the end means a removal never shifts a shape that is still to be
			// visited.
			for (int i = shapes.size() - 1; i >= 0; i--) {
				ShapeInfo rect = shapes.get(i);
				// Filled shapes are keyed by fill colour and all others by stroke colour. The same
				// choice is repeated for borderColor and for underline colours, and any shape
				// whose key is -1 is discarded.
				int color = rect.filled ? rect.fillColor : rect.strokeColor;
				if (color == -1) {
					shapes.remove(i);
				}
			}

			// detectTables may return null. Then no shape is consumed and tableResult.tables stays
			// null, which placeCharsInTables and markImagesInTables check for.
			List<Table> tables = TableDetector.detectTables(shapes);
			if (tables != null) {				
				for (int i = shapes.size() - 1; i >= 0; i--) {
					ShapeInfo shape = shapes.get(i);
					// Both outcomes below end in break, so a shape updates and is checked against
					// only the first table in list order that it intersects.
					for (Table table : tables) {
						if (!table.intersects(shape)) {
							continue;
						}
						// Integer.MIN_VALUE marks borderColor as unset. The first thin (under 5),
						// open, pathless shape crossing the table sets it to that shape's key.
						if (table.borderColor == Integer.MIN_VALUE && !shape.closed && shape.path == null) {
							if (shape.width < 5 || shape.height < 5) {
								table.borderColor = shape.filled ? shape.fillColor : shape.strokeColor;
							}
						}
						// A table's sortKey ends up as the smallest sortOrder among the shapes
						// crossing it, so the table sorts with its earliest drawn border.
						if (table.sortKey > shape.sortOrder) {
							table.sortKey = shape.sortOrder;
						}
						
						// not closed shape, line or rect
						if (shape.closed || shape.path != null && shape.pathType != 10 && shape.pathType != 4) {
							break;
						}
						// Open pathless shapes, and path shapes of type 10 or 4, are
						// consumed by the table. Closed shapes and other paths stay in the shape
						// list.
						shapes.remove(i);
						break;
					}
				}
				
				// This reads rows[0].cells[0], so every detected table must have at least one row.
				// A table with no thin border whose top-left cell has a fill colour gets -1. Any
				// other table without one keeps Integer.MIN_VALUE.
				for (Table table : tables) {
					if (table.borderColor == Integer.MIN_VALUE && table.rows[0].cells[0] != null && table.rows[0].cells[0].fillColor != -1) {
						table.borderColor = -1;
					}
				}
			}

			for (ShapeInfo shape : shapes) {
				// From here on, a set originalY stands in for the shape's y.
				if (shape.originalY != -1) {
					shape.y = shape.originalY;
				}
			}
			
			tableResult = new PageContent();
			tableResult.tables = tables;
			tableResult.shapes = shapes;
		} else {
			// Without shapes, table detection is skipped and the steps below work with the tables
			// and shapes that a new PageContent starts with.
			tableResult = new PageContent();
		}

		List<Table> tables = tableResult.tables;
		// Table chars must leave chars before the page lines are built, or table text would also
		// be laid out as page text.
		placeCharsInTables(tableResult, chars);
		markImagesInTables(page.imageShapes, tables);
		List<ShapeInfo> otherShapes = tableResult.shapes;
		if (otherShapes != null) {
			removeInvalidShapes(otherShapes);
		}
		// Runs after removeInvalidShapes, so covered and visible are set only on shapes that
		// survived it. A null otherShapes is allowed.
		markImageShapes(page.imageShapes, otherShapes);
		TableDetector.removeOverlappingDots(chars);
		// buildTextLines keeps no lines. Its effects are that each char's baseline is set to its
		// line's most common baseline, and that shapes lying inside a line are marked inTextLine.
		buildTextLines(chars, otherShapes, doc);
		// too many shapes: render them into one image
		if (otherShapes != null) {
			// Over 100 shapes sets manyShapes. Over 250 also sets shapesAsImage and renders them into
			// one page-sized PNG at (0,0), which takes the first shape's order. Rendered shapes
			// are removed only when the renderer reports more than one.
			if (otherShapes.size() > 100) {
				page.manyShapes = true;
				if (otherShapes.size() > 250) {
					page.shapesAsImage = true;
					List<ShapeInfo> result = new ArrayList<ShapeInfo>();
					BufferedImage im = ShapeRenderer.renderShapes(otherShapes, page, result);
					ImageShape image = new ImageShape(im, "png", 0, 0, page.pageWidth, page.pageHeight,
							otherShapes.get(0).order, null, 0, false, false, otherShapes.get(0).sortOrder);
					page.imageShapes.add(image);
					if (result.size() > 1) {
						otherShapes.removeAll(result);
					}
				}
			}
			// Only shapes still in the list at this point collect chars and can become text
			// shapes. assignCharsToShapes must run first because extractTextShapes reads
			// shape.chars.
			if (otherShapes.size() > 0) {
				assignCharsToShapes(page, otherShapes);
				extractTextShapes(tableResult, otherShapes, doc);
			}
		}
		
		// Only chars left in page.spareChars after tables and shapes took theirs become page
		// lines, and each returned line has at least one char.
		List<TextLine> lines = buildPageTextLines(page.spareChars);
		// The sort key comes from the first char after buildPageTextLines has sorted and trimmed
		// the line.
		setLineSortKeys(lines);
		trimLeadingSpaces(lines);
		markImagesOnLines(page.imageShapes, lines);
		// Pulls the thin underline shapes out of tableResult.shapes. Those inside pending text
		// shapes mark the shapes' lines, and the rest become page.rulings.
		assignUnderlines(page, tableResult, lines);
		List<Sortable> items = new ArrayList<Sortable>();
		items.addAll(lines);
		if (tableResult.tables != null && tableResult.tables.size() > 0) {
			items.addAll(tableResult.tables);
		}
		// groupItems decides paragraph breaks by comparing each item with the one before it, so it
		// needs this sorted order.
		items.sort(TextLayout.sortableComparator);
		List<ShapeGroup> groups = groupItems(page, items);
		groups.sort(ShapeGroup.rowComparator);
		// Rotated chars are handled apart from the horizontal flow and end up only in
		// tableResult.orderedShapes.
		classifyCharsByAngle(page, tableResult, doc);
		doc.layoutPage(page, groups, tableResult);
	}

	/**
	 * A char's box is taken as (x, y - height, width, height), so y is its bottom. The row is
	 * chosen by the char's vertical middle, which must lie in (top, top + rowHeight]. The cell is
	 * the rightmost non-null cell whose x is at or left of the char's x. Example: row top 100 and
	 * height 20, char y 118 and height 10 gives middle 113, so this row is chosen. With cells at x
	 * 50, 150 and 250 and char x 180, the scan from the right skips 250 and picks 150.
	 */
	private static void placeCharsInTables(PageContent tableResult, List<TextChar> chars) {
		List<Table> tables = tableResult.tables;
		if (tables != null) {
			for (Table table : tables) {
				// Reverse order lets chars.remove(i) run without skipping the next char.
				for (int i = chars.size() - 1; i >= 0; i--) {
					TextChar b = chars.get(i);
					if (table.intersects(b.x, b.y - b.height, b.width, b.height)) {
						cellLoop:
						for (int j = 0; j < table.rows.length; j++) {
							TableRow row = table.rows[j];
							if (row.top < b.y - b.height / 2 && row.top + row.rowHeight >= b.y - b.height / 2) {
								for (int k = row.cells.length - 1; k >= 0; k--) {
									TextBox cell = row.cells[k];
									if (cell != null) {
										if (cell.x <= b.x) {
											// A char in a "continue" cell of a vertical merge goes
											// to the nearest "restart" cell above it in the same
											// column. If none exists, it stays in the continue
											// cell.
											if ("continue".equals(cell.mergeState)) {
												for (int l = j - 1; l >= 0; l--) {
													TextBox restartCell = table.rows[l].cells[k];
													if (restartCell != null && "restart".equals(restartCell.mergeState)) {
														cell = restartCell;
														break;
													}
												}
											}
											if (cell.chars == null) {
												cell.chars = new ArrayList<TextChar>();
											}
											cell.chars.add(b);
											break cellLoop;
										} 
									}
								}
							}
						}
						// A char that intersects the table is removed from chars even when no row
						// or cell matched it, and then it is in no cell either.
						chars.remove(i);
					}
				}
			}
			// Cell lines are built only after every table has received its chars.
			for (Table table : tables) {
				buildCellText(table);
			}
			for (Table table : tables) {
				if (table.shapes != null) {
					List<TextLine> tblLines = collectTableLines(table);
					// Underline shapes that lie above every remaining cell line are appended to
					// tableResult.shapes by matchLinesToUnderlines.
					matchLinesToUnderlines(tblLines, table.shapes, tableResult.shapes);
					mergeUnderlinedChars(tblLines);
				}
			}
		}
	}

	/**
	 * Lines must be non-empty. Each line takes its first char's sortKey.
	 */
	private static void setLineSortKeys(List<TextLine> tLns) {
		for (TextLine line : tLns) {
			TextChar b = line.chars.get(0);
			line.sortKey = b.sortKey;
		}
	}

	private static void assignUnderlines(TableDetector page, PageContent tableResult, List<TextLine> tLns) {
		// get underline shapes
		List<ShapeInfo> shapes = tableResult.shapes;
		List<ShapeInfo> und = new ArrayList<ShapeInfo>();
		if (shapes != null && shapes.size() > 0) {
			for (ShapeInfo m : shapes) {
				// An underline candidate is an open, pathless shape wider than 5 and lower than 5.
				// Candidates leave the general shape list whether or not they later match a line.
				if (!m.closed && m.path == null && m.width > 5 && m.height < 5) {
					und.add(m);
				}
			}
			shapes.removeAll(und);
		}

		List<ShapeInfo> tShapes = tableResult.pendingShapes;
		if (tShapes != null && tShapes.size() > 0 && und.size() > 0) {
			// Each candidate is given to the first pending text shape that contains it. That
			// shape's lines get underline runs, and the candidate is not offered to later text
			// shapes.
			for (ShapeInfo info : tShapes) {
				List<TextLine> match = new ArrayList<TextLine>();
				List<ShapeInfo> underlines = new ArrayList<ShapeInfo>();
				for (ShapeInfo g : und) {
					if (info.contains(g)) {
						underlines.add(g);
					}
				}
				if (underlines.size() > 0) {
					und.removeAll(underlines);
					match.addAll(info.lines);
				}
				if (match.size() > 0) {
					matchLinesToUnderlines(match, underlines, tableResult.shapes);
					mergeUnderlinedChars(match);
				}
			}
		}

		// Candidates left over become rulings only when the page has at least one line.
		if (tLns.size() > 0 && und.size() > 0) {
			page.rulings = und;
		}
	}

	/**
	 * tableResult.orderedShapes is replaced by a new list that this method fills with one text
	 * shape per run of rotated chars.
	 */
	private static void classifyCharsByAngle(TableDetector page, PageContent tableResult, WordDocument doc) {
		List<TextChar> chars = page.turnedChars;
		List<ShapeInfo> shapes = new ArrayList<ShapeInfo>();
		tableResult.orderedShapes = shapes;

		// The groups come from a HashMap, so the order in which angles are processed, and so the
		// order of shapes in orderedShapes across angles, follows HashMap iteration.
		Map<Integer, List<TextChar>> lst = new HashMap<Integer, List<TextChar>>();
		// Chars are grouped by their angle in degrees. Spaces are then dropped from each group.
		for (TextChar ch : chars) {
			List<TextChar> tmp = lst.get(ch.angle);
			if (tmp == null) {
				tmp = new ArrayList<TextChar>();
				lst.put(ch.angle, tmp);
			}
			tmp.add(ch);
		}
		Set<Integer> ks = lst.keySet();
		for (Integer k : ks) {
			List<TextChar> ch = lst.get(k);
			// drop space chars
			for (int i = ch.size() - 1; i >= 0; i--) {
				if (ch.get(i).text.equals(" ")) {
					ch.remove(i);
				}
			}

			// The angle key picks the builder: 90 goes to buildShapesRot270, 180 to
			// buildShapesRot180, 270 to buildShapesRot90, and any other angle to the general slope
			// fit.
			if (k == 90) {
				buildShapesRot270(ch, k, shapes, doc, page);
			} else if (k == 180) {
				buildShapesRot180(ch, k, shapes, doc, page);
			} else if (k == 270) {
				buildShapesRot90(ch, k, shapes, doc, page);
			} else {
				buildShapesByAngle(ch, k, shapes, doc);
			}
		}
	}

	/**
	 * Chars are taken in list order. A char joins the current run when its new x is within 3 of
	 * the previous char and its new y is 1 to 49 below the previous one. Each run, including the
	 * last, becomes one shape tagged with angle k.
	 */
	private static void buildShapesRot90(List<TextChar> chars, Integer k, List<ShapeInfo> shapes, WordDocument doc,
			TableDetector page) {
		ShapeInfo lastShape = null;
		TextChar pre = null;
		List<TextChar> item = new ArrayList<TextChar>();
		// make page normal
		for (Iterator<TextChar> iterator = chars.iterator(); iterator.hasNext();) {
			TextChar b = iterator.next();
			// Maps (x, y) to (y, pageHeight - x). Example: with pageHeight 800, a char at (100,
			// 300) becomes (300, 700).
			b.x = page.pageHeight - b.x;
			int tmp = b.x;
			b.x = b.y;
			b.y = tmp;
		}
		for (TextChar b : chars) {
			if (pre == null) {
				item.add(b);
			} else {
				// 同一个方向的字符
				if (Math.abs(b.x - pre.x) < 3 && pre.y - b.y > 0 && pre.y - b.y < 50) {
					item.add(b);
				} else {
					TextLine line = makeRot90Line(item);
					lastShape = buildShapeFromLine(line, doc);
					lastShape.angle = k;
					shapes.add(lastShape);
					item = new ArrayList<TextChar>();
					item.add(b);
				}
			}
			pre = b;
		}
		TextLine line = makeRot90Line(item);
		lastShape = buildShapeFromLine(line, doc);
		lastShape.angle = k;
		shapes.add(lastShape);
	}

	/**
	 * Lays a run out as one horizontal line. length spans from the first char to the far edge of
	 * the last one, because y falls along the run. The box is shifted by half the length and half
	 * the tallest height. Each later char moves right by the drop in original y from its
	 * predecessor, which prex holds before y is overwritten. Example: first at (300, 700) and last
	 * at y 640 with width 12 give length 72. With height 12, x is 258, and all baselines become
	 * 670.
	 */
	private static TextLine makeRot90Line(List<TextChar> item) {
		TextChar first = item.get(0);
		TextChar last = item.get(item.size() - 1);
		int length = first.y - (last.y - last.width);
		int height = 0;
		for (TextChar b : item) {
			if (b.height > height) {
				height = b.height;
			}
		}
		int x = first.x - height / 2;
		int y = first.y - length / 2;

		x += -length / 2;
		y += -height / 2;

		int prex = 0;
		for (int i = 0; i < item.size(); i++) {
			TextChar b = item.get(i);
			if (i == 0) {
				b.x = x;
			} else {
				b.x = item.get(i - 1).x + (prex - b.y);
			}
			prex = b.y;
			b.y = y + height;
		}

		TextLine line = new TextLine();
		line.chars = item;
		line.computeHorizontalBounds();
		return line;
	}

	/**
	 * Both coordinates are mirrored through the page size. A char joins the run when its y is
	 * within 3 of the previous char and its x is 1 to 49 to the left, so the mirrored text reads
	 * right to left until makeRot180Line reverses the spacing.
	 */
	private static void buildShapesRot180(List<TextChar> chars, Integer k, List<ShapeInfo> shapes, WordDocument doc,
			TableDetector page) {
		ShapeInfo lastShape = null;
		TextChar pre = null;
		List<TextChar> item = new ArrayList<TextChar>();

		// make page normal
		for (Iterator<TextChar> iterator = chars.iterator(); iterator.hasNext();) {
			TextChar b = iterator.next();
			b.y = page.pageHeight - b.y;
			b.x = page.pageWidth - b.x;
		}
		for (TextChar b : chars) {
			if (pre == null) {
				item.add(b);
			} else {
				// 同一行的字符
				if (Math.abs(b.y - pre.y) < 3 && pre.x - b.x > 0 && pre.x - b.x < 50) {
					item.add(b);
				} else {
					TextLine line = makeRot180Line(item);
					lastShape = buildShapeFromLine(line, doc);
					lastShape.angle = k;
					shapes.add(lastShape);
					item = new ArrayList<TextChar>();
					item.add(b);
				}
			}
			pre = b;
		}
		TextLine line = makeRot180Line(item);
		lastShape = buildShapeFromLine(line, doc);
		lastShape.angle = k;
		shapes.add(lastShape);
	}

	/**
	 * length runs from the first char's x back to the last char's left edge, and the line starts
	 * at first.x - length. Each later char goes right of its predecessor by the distance its
	 * original x lies left of the predecessor's original x. Example: first x 500 and last x 440
	 * with width 10 give length 70, so the line starts at 430.
	 */
	private static TextLine makeRot180Line(List<TextChar> item) {
		TextChar first = item.get(0);
		TextChar last = item.get(item.size() - 1);
		int length = first.x - (last.x - last.width);
		int height = 0;
		for (TextChar b : item) {
			if (b.height > height) {
				height = b.height;
			}
		}
		int x = first.x - length;
		int y = first.y;

		int prex = 0;
		for (int i = 0; i < item.size(); i++) {
			TextChar b = item.get(i);
			if (i == 0) {
				prex = b.x;
				b.x = x;

			} else {
				int tmp = b.x;
				b.x = item.get(i - 1).x + (prex - b.x);
				prex = tmp;
			}
			b.y = y + height;
		}

		TextLine line = new TextLine();
		line.chars = item;
		line.computeHorizontalBounds();
		return line;
	}

	/**
	 * Maps (x, y) to (pageWidth - y, x). A char joins the run when its new x is within 3 of the
	 * previous char and its new y is 1 to 49 greater.
	 */
	private static void buildShapesRot270(List<TextChar> chars, int k, List<ShapeInfo> textShapes, WordDocument doc,
			TableDetector page) {
		ShapeInfo lastShape = null;
		TextChar pre = null;
		List<TextChar> item = new ArrayList<TextChar>();
		// make page normal
		for (Iterator<TextChar> iterator = chars.iterator(); iterator.hasNext();) {
			TextChar b = iterator.next();
			b.y = page.pageWidth - b.y;
			int tmp = b.y;
			b.y = b.x;
			b.x = tmp;
		}
		
		for (TextChar b : chars) {
			if (pre == null) {
				item.add(b);
			} else {
				// 同一行的字符
				if (Math.abs(b.x - pre.x) < 3 && b.y - pre.y > 0 && b.y - pre.y < 50) {
					item.add(b);
				} else {
					TextLine line = makeRot270Line(item);
					lastShape = buildShapeFromLine(line, doc);
					lastShape.angle = k;
					textShapes.add(lastShape);
					item = new ArrayList<TextChar>();
					item.add(b);
				}
			}
			pre = b;
		}
		TextLine line = makeRot270Line(item);
		lastShape = buildShapeFromLine(line, doc);
		lastShape.angle = k;
		textShapes.add(lastShape);
	}
	
	/**
	 * Mirrors makeRot90Line for runs whose y grows. length is last.y + last.width - first.y, and
	 * each later char moves right by the rise in original y from its predecessor.
	 */
	private static TextLine makeRot270Line(List<TextChar> item) {
		TextChar first = item.get(0);
		TextChar last = item.get(item.size() - 1);
		int length = last.y + last.width - first.y;
		int height = 0;
		for (TextChar b : item) {
			if (b.height > height) {
				height = b.height;
			}
		}
		int x = first.x + height / 2;
		int y = first.y + length / 2;
		
		x += -length / 2;
		y += -height / 2;
		
		int prex = 0;
		for (int i = 0; i < item.size(); i++) {
			TextChar b = item.get(i);
			if (i == 0) {
				b.x = x;
			} else {
				b.x = item.get(i - 1).x + (b.y - prex);
			}
			prex = b.y;
			b.y = y + height;
		}
		
		TextLine line = new TextLine();
		line.chars = item;
		line.computeHorizontalBounds();
		return line;
	}

	/**
	 * Groups chars lying on a common line of slope tan(k). Each pass takes the last remaining char
	 * as the seed and claims every char whose intercept y - tan(k)·x is within 3 of the seed's, so
	 * each pass removes at least one char and each char joins exactly one line. Example: at k 45
	 * the slope is about 1, so (100, 200) has intercept 100 and (150, 248) has intercept 98, and
	 * they join.
	 */
	private static void buildShapesByAngle(List<TextChar> ch, int k, List<ShapeInfo> shapes, WordDocument doc) {
		double ag = Math.tan(k * Math.PI / 180);
		while (ch.size() > 0) {
			TextChar last = ch.get(ch.size() - 1);
			double b = last.y - ag * last.x; // intercept of y = x * tan(k) + b
			List<TextChar> item = new ArrayList<TextChar>();
			item.add(last);
			ch.remove(ch.size() - 1);
			for (int i = ch.size() - 1; i >= 0; i--) {
				TextChar c = ch.get(i);
				double tmp = c.y - ag * c.x;
				if (Math.abs(b - tmp) < 3) {
					item.add(c);
					ch.remove(i);
				}
			}
			item.sort(TextChar.positionComparator);
			TextLine line = makeRotatedLine(item, k);
			ShapeInfo shape = buildShapeFromLine(line, doc);
			shape.angle = k;
			shapes.add(shape);
		}
	}

	/**
	 * length is the horizontal extent divided by cos(angle), giving the span along the slope. Each
	 * later char moves right by its x gap from the previous char divided by cos. Example at 60
	 * degrees, cos 0.5: chars at x 100 and 110, with the last width 10, give length (110 + 5 -
	 * 100) / 0.5 = 30, and the second char sits 20 right of the first.
	 */
	private static TextLine makeRotatedLine(List<TextChar> item, Integer ag) {
		TextChar first = item.get(0);
		TextChar last = item.get(item.size() - 1);		
		double agcos = Math.cos(ag * Math.PI / 180);
		double agsin = Math.sin(ag * Math.PI / 180);
		int length = (int) ((last.x + ((int) (last.width * agcos)) - first.x) / agcos);
		int height = 0;
		for (int i = 0; i < item.size(); i++) {
			TextChar b = item.get(i);
			if (b.height > height) {
				height = b.height;
			}
		}
		
		double x = first.x + (length * agcos + height * agsin) / 2;
		double y = first.y + (length * agsin - height * agcos) / 2;
		x += -length / 2;
		y += -height / 2;
		
		TextLine line = new TextLine();
		int prex = 0;
		for (int i = 0; i < item.size(); i++) {
			TextChar b = item.get(i);
			if (prex == 0) {
				prex = b.x;
				b.x = (int) x;
			} else {
				int tmp = (int) ((b.x - prex) / agcos);
				prex = b.x;
				b.x = item.get(i - 1).x + tmp;
			}
			b.y = (int) y + height;
		}
		line.chars = item;
		line.computeHorizontalBounds();
		return line;
	}

	private static void markImageShapes(List<ImageShape> images, List<ShapeInfo> shapes) {
		if (shapes == null || shapes.size() <= 0) {
			return;
		}
		if (images == null || images.size() <= 0) {
			return;
		}
		// Every image is tested against every shape, so one shape can be marked by several images.
		for (ImageShape img : images) {
			for (ShapeInfo shape : shapes) {
				if (img.intersects(shape)) {
					// An image drawn after a shape it overlaps marks that shape as covered and
					// visible.
					if (img.zIndex > shape.order) {
						shape.covered = true;
						shape.visible = true;
					}
				}
			}
		}
	}

	/**
	 * Expects underlineRuns from matchLinesToUnderlines with indices valid for the line's current
	 * chars.
	 */
	public static void mergeUnderlinedChars(List<TextLine> lines) {
		for (TextLine line : lines) {
			List<Integer> runs = line.underlineRuns;
			if (runs != null && runs.size() > 0) {
				List<TextChar> chars = line.chars;
				// underlineRuns holds triples of (start, end exclusive, underline colour). Walking
				// from the last triple back means collapsing a run only shifts chars after its own
				// start, so the indices of the triples still to be visited stay valid.
				for (int i = runs.size() - 3; i >= 0; i -= 3) {
					boolean merged = false;
					int start = runs.get(i);
					int end = runs.get(i + 1);
					int color = runs.get(i + 2);
					boolean allSpace = true;
					for (int k = start; k < end; k++) {
						TextChar ch = chars.get(k);
						if (ch.hidden || ch.text.equals(" ")) {
							continue;
						}
						allSpace = false;
						break;
					}
					// A run of only spaces or hidden chars becomes one hidden space char from the
					// first char's left edge to the last char's right edge. Example: spaces at x
					// 40, 50 and 60, each 10 wide, become one char at 40 with width 30.
					if (allSpace) {
						TextChar first = chars.get(start);
						TextChar last = chars.get(end - 1);
						int x = first.x;
						int y = first.y;
						int w = last.x + last.width - first.x;
						int h = first.height;
						for (int k = end - 1; k > start - 1; k--) {
							chars.remove(k);
						}
						TextChar creation = createSpaceChar(x, y, w, h);
						creation.underlineColor = color;
						chars.add(start, creation);
						merged = true;
					}

					if (!merged) {
						for (int k = start; k < end; k++) {
							TextChar c = chars.get(k);
							c.underlineColor = color;
						}
					}
				}
			}
		}
	}

	/**
	 * Sorts both lists in place and walks them with two indices. When a line's first baseline is
	 * within 5 of the underline's y, and the line has no box or its box meets the underline, a run
	 * of underlined char indices is recorded. When the line is already below the underline, the
	 * underline matches no line, is appended to shapes and skipped. Otherwise the next line is
	 * tried.
	 */
	public static void matchLinesToUnderlines(List<TextLine> lines, List<ShapeInfo> underLineShapes, List<ShapeInfo> shapes) {
		lines.sort(TextLine.readingOrderComparator);
		underLineShapes.sort(ShapeInfo.verticalComparator);
		int i = 0;
		int j = 0;
		while (i < underLineShapes.size() && j < lines.size()) {
			ShapeInfo shape = underLineShapes.get(i);
			int color = shape.filled ? shape.fillColor : shape.strokeColor;
			TextLine line = lines.get(j);
			List<TextChar> chars = line.chars;
			TextChar first = chars.get(0);
			boolean hasAddChars = false;
			// match line, y position and x range
			if (Math.abs(first.y - shape.y) < 5 && (line.box == null || line.box.intersects(shape))) {
				int si = -1, ei;
				TextChar pre = null;
				if (line.underlineRuns == null) {
					line.underlineRuns = new ArrayList<Integer>();
				}
				List<Integer> runs = line.underlineRuns;
				int length = chars.size();
				boolean needNextShape = true;
				int k = 0;
				// Hidden space chars are inserted where the underline passes more than 10 units of
				// empty space: before the first char, before the run start, or between chars. The
				// run starts at the first char whose left edge is at or right of the underline's
				// left edge. Example: underline 100 to 160 over 10-wide chars at 90, 100, ..., 170
				// gives run [1, 7), the chars at 100 through 150.
				while (k < length) {
					TextChar ch = chars.get(k);
					int shLeft = shape.x;
					int shRight = shape.x + shape.width;
					int chLeft = ch.x;
					int chRight = ch.x + ch.width;
					// shape before first char
					if (k == 0 && chLeft - shLeft > 10) {
						int w = (shRight > chLeft ? chLeft : shRight) - shLeft;
						TextChar newChar = createSpaceChar(shLeft, ch.y, w, ch.height);
						chars.add(0, newChar);
						si = 0;
						k++;
						length++;
						hasAddChars = true;
					}

					if (si == -1 && shLeft <= chLeft) {
						if (pre == null) {
							si = 0;
						} else if (chLeft - pre.x - pre.width > 10 && chLeft - shLeft > 10) {
							int w = (shRight < chLeft ? shRight : chLeft) - shLeft;
							TextChar newChar = createSpaceChar(shLeft, ch.y, w, ch.height);
							chars.add(k, newChar);
							si = k;
							k++;
							length++;
							hasAddChars = true;
						} else {
							si = k;
						}
					}
					if (k != chars.size() - 1 || shRight - chRight <= 10) {
						if (si != -1) { // have start, find end position
							if (pre != null && chLeft - pre.x - pre.width > 10 && chLeft - shLeft > 10) {
								// a big gap, insert a space char
								int w = (shRight < chLeft ? shRight : chLeft) - pre.x - pre.width;
								TextChar newChar = createSpaceChar(pre.x + pre.width, ch.y, w, ch.height);
								chars.add(k, newChar);
								k++;
								length++;
								hasAddChars = true;
							}
							// The run ends at the first char the underline stops before (with 2
							// units of slack), or after the last char when the underline reaches
							// it. ei is later read as exclusive.
							if (shRight < chLeft + 2 || k == chars.size() - 1) {
								ei = shRight < chLeft + 2 ? k : k + 1;
								runs.add(si);
								runs.add(ei);
								runs.add(color);
								break;
							}
						}
						pre = ch;
						k++;
						continue;
					}
					// shape after last char, may be in next line
					if (shLeft > chRight && j < lines.size() - 1
							&& Math.abs(lines.get(j + 1).chars.get(0).y - shape.y) < 5) {
						needNextShape = false;
						j++;
					} else {
						int tmpx = shLeft < chRight ? chLeft : shRight;
						int w = shRight - tmpx;
						TextChar newChar = createSpaceChar(tmpx, ch.y, w, ch.height);
						chars.add(newChar);
						length++;
						hasAddChars = true;
						if (si == -1) {
							si = length - 1;
						}
						ei = length;
						runs.add(si);
						runs.add(ei);
						runs.add(color);
					}
					break;
				}
				if (needNextShape) {
					i++;
				}
				if (hasAddChars) {
					line.computeHorizontalBounds();
				}
				continue;
			}
			if (first.y > shape.y) {
				if (shapes == null) {
					shapes = new ArrayList<ShapeInfo>();
				}
				shapes.add(shape);
				i++;
				continue;
			}
			j++;
		}
	}

	/**
	 * The char is hidden, so trimLineLeadingSpaces keeps it, while mergeUnderlinedChars still
	 * treats it as a space.
	 */
	public static TextChar createSpaceChar(int x, int y, int w, int h) {
		TextChar newChar = new TextChar(" ", -1, x, y, w, h, -1);
		newChar.hidden = true;
		return newChar;
	}

	/**
	 * Rows are read top to bottom and cells right to left. Order does not matter to the caller,
	 * since matchLinesToUnderlines re-sorts the lines.
	 */
	private static List<TextLine> collectTableLines(Table table) {
		List<TextLine> tblLns = new ArrayList<TextLine>();
		for (int i = 0; i < table.rows.length; i++) {
			TableRow row = table.rows[i];
			TextBox[] cells = row.cells;
			for (int j = cells.length - 1; j >= 0; j--) {
				TextBox cell = cells[j];
				if (cell == null) {
					continue;
				}
				List<TextLine> lines = cell.lines;
				if (lines != null && lines.size() > 0) {
					tblLns.addAll(lines);
				}
			}
		}
		return tblLns;
	}
		
	/**
	 * 将已排序的行和表组合为文章段落
	 */
	private static List<ShapeGroup> groupItems(TableDetector page, List<Sortable> li) {
		Sortable c = null;
		List<ShapeGroup> groups = new ArrayList<ShapeGroup>();
		ShapeGroup g = new ShapeGroup();
		groups.add(g);
		boolean hasParaTag = false;
		for (Sortable b : li) {
			if (c != null) {
				Rectangle r = (Rectangle) c;
				Rectangle r2 = (Rectangle) b;

				if (c instanceof Table || b instanceof Table) {
					hasParaTag = true;
				} else {

					if (page.pageHeight - r2.y < 50) {
						hasParaTag = true;
					} else if (Math.abs(r.y - r2.y) < 3) {// same row, keep together
						hasParaTag = false;
					}

					if (r2.width / 2 > g.width) {
						hasParaTag = true;
					}

					if (r.y > r2.y + 3) {
						hasParaTag = true;
					}

					if (r.height > 20 && ((TextLine) b).chars.size() == 1) {
						// 大字后接单个字符，换段
						hasParaTag = true;
					}

					if (r.y < r2.y - 3) {
						double miny = r2.height * 2.5;
						if (r2.y - r.y > miny) {
							hasParaTag = true;
						} else {
							if (g.x < r2.x && g.x + g.width / 2 < r2.x) {
								// 左侧比当前行缩进大，分段
								hasParaTag = true;
							} else if (g.x > r2.x && r.x > r2.x + r2.width / 2) {
								// 右侧小于当前行缩进，分段
								hasParaTag = true;
							}
						}
					}
				}
				if (hasParaTag) {
					g = new ShapeGroup();
					groups.add(g);
					hasParaTag = false;
				}
			}
			c = b;

			if (b instanceof TextLine) {
				g.items.add(b);
			} else if (b instanceof Table) {
				g.items.add(b);
			}
			g.computeBounds();
		}

		for (ShapeGroup group : groups) {
			group.computeBounds();
		}
		return groups;
	}

	/**
	 * An image that touches any page line gets drawOrder 1, and the remaining lines are not
	 * checked.
	 */
	private static void markImagesOnLines(List<ImageShape> imageInfos, List<TextLine> tLns) {
		for (ImageShape ig : imageInfos) {
			for (TextLine ln : tLns) {
				if (ig.intersects(ln)) {
					ig.drawOrder = 1;
					break;
				}
			}
		}
	}

	/**
	 * Only the first table an image intersects is examined. The image gets drawOrder 1 when the
	 * first cell it meets in that table holds lines.
	 */
	private static void markImagesInTables(List<ImageShape> imageInfos, List<Table> tables) {
		if (tables == null || imageInfos == null || imageInfos.size() <= 0) {
			return;
		}
		for (ImageShape image : imageInfos) {
			for (Table tb : tables) {
				if (image.intersects(tb)) {
					TextBox cell = null;
					loop: for (TableRow row : tb.rows) {
						for (TextBox grid : row.cells) {
							if (grid == null) {
								continue;
							}
							if (grid.intersects(image)) {
								cell = grid;
								break loop;
							}
						}
					}
					if (cell != null && cell.lines != null) {
						image.drawOrder = 1;
					}
					break;
				}
			}
		}
	}

	private static void removeInvalidShapes(List<ShapeInfo> shapes) {
		// The two conditions differ on filled, so at most one removal happens per index.
		for (int i = shapes.size() - 1; i >= 0; i--) {
			ShapeInfo rect = shapes.get(i);
			if (rect.filled && rect.fillColor == -1 && rect.strokeColor == Integer.MIN_VALUE) {
				shapes.remove(i);
			}
			if (!rect.filled && rect.strokeColor == -1 && rect.fillColor == Integer.MIN_VALUE) {
				shapes.remove(i);
			}
		}
	}

	/**
	 * Walks backwards so lines left empty by trimming can be removed in place.
	 */
	private static void trimLeadingSpaces(List<TextLine> tLns) {
		for (int i = tLns.size() - 1; i >= 0; i--) {
			TextLine line = tLns.get(i);
			trimLineLeadingSpaces(line);
			if (line.chars.size() == 0) {
				tLns.remove(i);
			}
		}
	}

	/**
	 * Removes only visible leading " " chars. A hidden space, such as an inserted underline
	 * filler, or a null text stops the scan. Bounds are recomputed only when something was
	 * removed.
	 */
	static void trimLineLeadingSpaces(TextLine line) {
		List<TextChar> chars = line.chars;
		int len = chars.size();
		int stop = 0;
		String s = null;
		for (int j = 0; j < len; j++) {
			s = chars.get(j).text;
			if (s != null && s.equals(" ") && !chars.get(j).hidden) {
				stop++;
			} else {
				break;
			}
		}
		if (stop != 0) {
			for (int j = stop - 1; j >= 0; j--) {
				chars.remove(j);
			}
			line.computeHorizontalBounds();
		}
	}

	/**
	 * A char starts a new line when its vertical span, with 2 units of slack, does not overlap the
	 * previous non-space char. Spaces become the comparison char only at the very start. Example:
	 * previous char y 100 and height 10 against a char at y 112 and height 10 gives 100 < 100
	 * false, so a new line starts.
	 */
	private static void buildTextLines(List<TextChar> chars, List<ShapeInfo> shapes, WordDocument doc) {
		chars.sort(TextChar.sequenceComparator);
		int length = chars.size();
		TextChar prec = null;
		List<TextLine> list = new ArrayList<TextLine>();
		TextLine line = new TextLine();
		list.add(line);
		for (int i = 0; i < length; i++) {
			TextChar c = chars.get(i);
			if (prec != null) {
				boolean overlap = false;
				int preTop = prec.y - prec.height;
				int preBottom = prec.y;
				int top = c.y - c.height;
				int bottom = c.y;
				if (preTop - 2 < bottom && top - 2 < preBottom) {
					overlap = true;
				}
				if (!overlap) {
					line = new TextLine();
					list.add(line);
				}
			}
			if (!c.text.equals(" ")) {
				prec = c;
			} else if (prec == null) {
				prec = c;
			}
			line.chars.add(c);
		}
		for (TextLine j : list) {
			j.sortChars();
			j.computeHorizontalBounds();
			trimLineLeadingSpaces(j);
			List<TextChar> tmp = j.chars;

			// align every char of the line to its most common baseline
			Map<Integer, Integer> tmpMap = new HashMap<Integer, Integer>();
			for (TextChar ch : tmp) {
				if (tmpMap.containsKey(ch.y)) {
					tmpMap.put(ch.y, tmpMap.get(ch.y) + 1);
				} else {
					tmpMap.put(ch.y, 1);
				}
			}

			// When two baselines are equally common, the winner depends on HashMap iteration
			// order.
			int maxCount = -1, maxNum = -1;
			Set<Entry<Integer, Integer>> entrys = tmpMap.entrySet();
			for (Entry<Integer, Integer> entry : entrys) {
				if (entry.getValue() > maxCount) {
					maxCount = entry.getValue();
					maxNum = entry.getKey();
				}
			}

			for (TextChar b : tmp) {
				if (b.y != maxNum) {
					b.y = maxNum;
				}
			}
		}

		if (shapes != null && shapes.size() > 0) {
			for (ShapeInfo shape : shapes) {
				int xmin = shape.x;
				int ymin = shape.y;
				int xmax = xmin + shape.width;
				int ymax = ymin + shape.height;
				for (TextLine j : list) {
					// A shape counts as inside a line when the line's box, grown by 8 on every
					// side, strictly contains it. It is then marked inTextLine and takes the next
					// textBoxOrder value, once per shape.
					if (j.x - 8 < xmin && (j.x + j.width + 8) > xmax) {
						if (j.y - 8 < ymin && (j.y + j.height + 8) > ymax) {
							shape.inTextLine = true;
							shape.order = doc.textBoxOrder++;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Walks shapes backwards. A named shape with chars yields a new text shape built from those
	 * chars, and the original shape stays in the list with its chars cleared. Any other shape with
	 * chars is split into lines and moved from shapes to the pending list, which assignUnderlines
	 * later reads.
	 */
	private static void extractTextShapes(PageContent tableResult, List<ShapeInfo> shapes, WordDocument doc) {
		List<ShapeInfo> tShapes = new ArrayList<ShapeInfo>();
		for (int i = shapes.size() - 1; i >= 0; i--) {
			ShapeInfo shape = shapes.get(i);
			List<TextChar> chrs = null;
			if (shape.name != null) {
				if (shape.chars != null) {
					chrs = shape.chars;
				}
			}
			if (chrs != null) {
				List<TextLine> lines = splitCellLines(chrs, null);
				Paragraph block = new Paragraph();
				block.lines = lines;
				block.computeBounds();
				ShapeInfo tmpShape = TableDetector.createShape(doc, block);
				tShapes.add(tmpShape);
				shape.chars = null;
			}

			if(shape.chars != null) {
				boolean s = splitMultiLineShape(shape);
				if (!s) {
					shape.lines = splitCellLines(shape.chars, null);
				}
				tShapes.add(shape);
				shapes.remove(i);
			}
		}
		tableResult.pendingShapes = tShapes;
	}

	/**
	 * Counts stretches where consecutive chars keep x within 3 while y grows by more than 5, which
	 * is vertical text. With more than 3 such stretches, the shape is flipped and its chars are
	 * cut into a new line at each x jump over 3 or y step under 5. Each line gets vertical bounds.
	 */
	private static boolean splitMultiLineShape(ShapeInfo shape) {
		List<TextChar> chars = shape.chars;
		chars.sort(TextChar.sequenceComparator);
		TextChar pre = null;
		int rightLines = 0;
		boolean found = false;
		for (TextChar b : chars) {
			if (pre != null) {
				if (!found) {
					if (Math.abs(pre.x - b.x) < 3 && b.y - pre.y > 5) {
						found = true;
						rightLines++;
					}
				}
				if (found) {
					if (Math.abs(pre.x - b.x) > 3) {
						found = false;
					}
				}
			}
			pre = b;
		}

		if (rightLines > 3) {
			shape.flipped = true;
			List<TextLine> items = new ArrayList<TextLine>();
			TextLine item = new TextLine();
			items.add(item);
			pre = null;
			for (TextChar b : chars) {
				if (pre != null) {
					if (Math.abs(pre.x - b.x) > 3 || b.y - pre.y < 5) {
						item = new TextLine();
						items.add(item);
					}
				}
				item.chars.add(b);
				pre = b;
			}

			for (TextLine line : items) {
				line.sortChars();
				line.computeVerticalBounds();
			}
			shape.lines = items;
			return true;
		}
		return false;
	}

	/**
	 * Wraps a single line in a one-line Paragraph so createShape can build a text shape from it.
	 */
	private static ShapeInfo buildShapeFromLine(TextLine info, WordDocument doc) {
		List<TextLine> list = new ArrayList<TextLine>();
		list.add(info);
		Paragraph block = new Paragraph();
		block.lines = list;
		block.computeBounds();
		ShapeInfo shape = TableDetector.createShape(doc, block);
		return shape;
	}

	/**
	 * Shapes are walked from the highest order down. Only unstroked, uncovered shapes at least 15
	 * by 15 are used. Large or full-width shapes are only marked visible. Other shapes not inside
	 * a text line collect each char with sortKey at or above their sortOrder whose box, minus its
	 * top row, they intersect. A filled shape less than 10 taller than the char's font size
	 * instead shades the char, which stays in spareChars. Example: font size 12 and shape height
	 * 20 give 8, so the char is shaded.
	 */
	private static void assignCharsToShapes(TableDetector page, List<ShapeInfo> shapes) {
		List<TextChar> chars = page.spareChars;
		shapes.sort(ShapeInfo.orderComparator);
		int shading = -1;
		List<TextChar> shadedChars = new ArrayList<TextChar>();
		for (int i = shapes.size() - 1; i >= 0; i--) {
			ShapeInfo shape = shapes.get(i);
			if (!shape.stroked && !shape.covered && shape.height >= 15 && shape.width >= 15) {
				if (shape.width > 450 || shape.height > 450 || (shape.x <= 5 && shape.x + shape.width >= page.pageWidth)) {
					shape.visible = true;
				} else if (!shape.inTextLine) {
					for (int j = chars.size() - 1; j >= 0; j--) {
						TextChar ch = chars.get(j);
						if (shape.sortOrder > ch.sortKey) {
							continue;
						}
						if (shape.path != null) {
							if (shape.path.intersects(ch.x, ch.y - ch.height + 1, ch.width, ch.height - 1)) {
								if (shape.chars == null) {
									shape.chars = new ArrayList<TextChar>();
								}
								shape.chars.add(ch);
								chars.remove(j);
								continue;
							}
						} else {
							if (shape.intersects(ch.x, ch.y - ch.height + 1, ch.width, ch.height - 1)) {
								if (shape.filled && shape.height - ch.position.getFontSize() < 10) {
									shading = shape.fillColor;
									shadedChars.add(ch);
								} else {
									if (shape.chars == null) {
										shape.chars = new ArrayList<TextChar>();
									}
									shape.chars.add(ch);
									chars.remove(j);
								}
							}
						}
					}
					if (shadedChars.size() > 0) {
						for (TextChar b : shadedChars) {
							b.shadingColor = shading;
						}
						// A shape that shaded any char is dropped from the list, and the shading
						// state is reset for the next shape.
						shapes.remove(shape);
						shading = -1;
						shadedChars = new ArrayList<TextChar>();
					}
				}
			}
		}
	}

	/**
	 * Each cell with chars gets lines that point back to the cell through line.box, with visible
	 * leading spaces trimmed.
	 */
	private static void buildCellText(Table table) {
		if (table == null || table.rows == null) {
			return;
		}
		for (int j = 0; j < table.rows.length; j++) {
			TableRow row = table.rows[j];
			for (int k = row.cells.length - 1; k >= 0; k--) {
				TextBox info = row.cells[k];
				if (info == null) {
					continue;
				}
				if (info.chars != null) {
					info.lines = splitCellLines(info.chars, info);
					trimLeadingSpaces(info.lines);
				}
			}
		}
	}

	private static List<TextLine> buildPageTextLines(List<TextChar> chars) {
		// group chars into lines; a char overlapping the current line vertically stays on it
		chars.sort(TextChar.sequenceComparator);
		TextChar prec = null;
		List<TextLine> lines = new ArrayList<TextLine>();
		TextLine line = new TextLine();
		lines.add(line);
		for (int i = 0, length = chars.size(); i < length; i++) {
			TextChar c = chars.get(i);
			if (prec != null) {
				boolean overlap = false;
				int preTop = prec.y - prec.height;
				int preBottom = prec.y;
				int top = c.y - c.height;
				int bottom = c.y;
				// An equal baseline always joins the line. Otherwise the char joins when it overlaps
				// the previous char vertically, or when its top or bottom falls inside the current
				// line's bounds, each with 2 units of slack.
				if (c.y == prec.y) {
					overlap = true;
				} else if (preTop - 2 < bottom && top - 2 < preBottom) {
					overlap = true;
				}
				if (!overlap) {
					line.computeHorizontalBounds();
					// Fallback test against the current line's bounds. Example: a line spanning y
					// 100 to 114 takes a char whose top is 103.
					if ((top >= line.y && top < line.y + line.height - 2)
							|| (bottom >= line.y + 2 && bottom <= line.y + line.height)) {
						overlap = true;
					}
				}
				if (!overlap) {
					line = new TextLine();
					lines.add(line);
				}
			}
			// One char in a freestyle font hides the whole line it joins.
			if (!line.hidden && TableDetector.isFreestyleFont(c.font.name)) {
				line.hidden = true;
			}
			if (!c.text.equals(" ")) {
				prec = c;
			} else if (prec == null) {
				prec = c;
			}

			line.chars.add(c);
		}

		// Walks backwards so lines left empty by trimming can be removed without skipping any.
		for (int i = lines.size() - 1; i >= 0; i--) {
			TextLine j = lines.get(i);
			j.sortChars();

			trimLineLeadingSpaces(j);
			if (j.chars.size() == 0) {
				lines.remove(i);
			}
			j.computeHorizontalBounds();
		}
		return lines;
	}

	/**
	 * A new line starts when a char's y is more than 4 below the previous char's, so a gradual
	 * drift stays on one line. Example: y values 100, 103 and 106 form one line although the first
	 * and last differ by 6.
	 */
	private static List<TextLine> splitCellLines(List<TextChar> chrTmp, TextBox cell) {
		chrTmp.sort(TextLayout.rectangleYComparator);
		List<TextLine> lines = new ArrayList<TextLine>();
		TextLine ln = new TextLine();
		ln.box = cell;
		lines.add(ln);
		TextChar pre = null;
		for (TextChar b : chrTmp) {
			if (pre != null) {
				if (b.y - pre.y > 4) {
					ln = new TextLine();
					ln.box = cell;
					lines.add(ln);
				}
			}
			ln.chars.add(b);
			pre = b;
		}
		for (TextLine line : lines) {
			line.sortChars();
			line.computeHorizontalBounds();
		}
		return lines;
	}
	
	
}
