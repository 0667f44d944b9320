/*
 * Holds one page's state (size, rotation, character, image and shape lists, margins and document
 * parts) and a set of static helpers, most of which turn ruling shapes into table models.
 * detectTables filters the shapes, groups them into rows by exact y and merges close rows;
 * buildTables then cuts the rows into tables at vertical gaps and filled rules, splits those at
 * wide column gaps, and validates each one. validateTable drops unsupported rows, snaps x values,
 * and builds a grid of column widths, row heights and cells with spans, vertical merges and fill
 * colours, or hands the table to buildUniformTable. These steps change shape x and y values,
 * originalX/originalY and the shared row lists and y arrays in place, so they depend on running in
 * the order shown. The other helpers drop dots covered by another character, test for a freestyle
 * font name, and build clipped border shapes that each take the next drawingId and textBoxOrder
 * from the document.
 */
package dratetro;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.wml.P;
import org.docx4j.wml.SectPr;

import dratetro.TextLayout.Sortable;
import dratetro.TextLayout.ImageShape;
import dratetro.TextLayout.TextLine;
import dratetro.TextLayout.ShapeGroup;
import dratetro.TextLayout.ShapeInfo;
import dratetro.TextLayout.Paragraph;
import dratetro.TextLayout.Table;
import dratetro.TextLayout.TextBox;
import dratetro.TextLayout.TableRow;
import dratetro.TextLayout.TextChar;

/**
 * Detects and builds table structures from path shapes, and holds the content of one page.
 */
public class TableDetector {

    public int pageWidth;
    public int pageHeight;
    public boolean rotated;

    /**
     * Case-insensitive substring test: any name whose lower-case form contains "freestyle"
     * anywhere, such as "ABC-FreeStyle", gives true. A null name throws NullPointerException from
     * toLowerCase.
     */
    public static boolean isFreestyleFont(String fontName) {
        boolean v = false;
        if (fontName.toLowerCase().indexOf("freestyle") != -1) {
            v = true;
        }
        return v;
    }

    /**
     * 去掉落在前一个字符范围内、被同一行字符完全覆盖的点
     * @param chars
     */
    public static void removeOverlappingDots(List<TextChar> chars) {

        // 先按照位置排序
        chars.sort(TextChar.positionComparator);

        // preChar is the last character kept. Removed dots leave the list and i steps back, so
        // preChar is always the element just before index i.
        TextChar preChar = null;
        for (int i = 0; i < chars.size(); i++) {
            TextChar curChar = chars.get(i);
            boolean addAsPreChar = true;
            if (preChar != null) {
                // Only the full-width full stop is tested, so an ASCII "." never matches and is
                // always kept.
                if (curChar.text.equals("．")) {// this is a dot
                    // Only a dot that starts before the previous character's right edge is a
                    // candidate; a dot at or beyond that edge is kept.
                    if (curChar.x < preChar.x + preChar.width) { // 在前一个字符的范围内部
                        // search the chars on the same line backwards
                        for (int j = i - 1; j >= 0; j--) {
                            TextChar cover = chars.get(j);
                            if (Math.abs(cover.y - preChar.y) <= 3) {
                                if (cover.x <= curChar.x
                                    && cover.x + cover.width > curChar.x
                                        + curChar.width) {
                                    // verify by bounds
                                    addAsPreChar = false;
                                    // The covering character is flagged hidden and the dot is
                                    // removed. addAsPreChar stays false, so preChar keeps pointing
                                    // at the character before the dot.
                                    cover.hidden = true;
                                    // remove this char
                                    chars.remove(i);
                                    // Stepping i back makes the next pass read the element that
                                    // shifted into slot i.
                                    i--; // minus one
                                    break;
                                }
                            } else
                                break;
                        }
                    }
                }
            }
            if (addAsPreChar) {
                preChar = curChar;
            }

        }

    }

    /**
     * Per-page content. initPage replaces the lists from turnedChars through frames with new empty
     * ones; rulings is not among them and no method here assigns it.
     */
    public boolean manyShapes = false;
    public List<TextChar> turnedChars;
    public List<TextChar> spareChars;
    public List<TextLine> images;
    public List<ImageShape> imageShapes;
    public List<ShapeInfo> shapes;
    public List<ShapeInfo> frames;
    public List<ShapeInfo> rulings;
    /**
     * Both margins start at Integer.MAX_VALUE, and no method here lowers them.
     */
    public int leftMargin = Integer.MAX_VALUE;
    public int rightMargin = Integer.MAX_VALUE;

    public P paragraph;
    public int pageNumber;
    public boolean isLastPage;
    public SectPr sectionProps;

    public boolean shapesAsImage;

    public boolean singleColumn;

    /**
     * rulings, leftMargin, rightMargin and the other state are left as they were.
     */
    public void initPage(int w, int h){
      // Lists built before this call keep their contents, because each field is given a new empty
      // list rather than cleared. Code that still holds an old list does not see the reset.
      pageWidth = w;
      pageHeight = h;
      turnedChars = new ArrayList<TextChar>();
      spareChars = new ArrayList<TextChar>();
      images = new ArrayList<TextLine>();
      imageShapes = new ArrayList<ImageShape>();
      shapes = new ArrayList<ShapeInfo>();
      frames = new ArrayList<ShapeInfo>();
    }

    /**
     * 根据 形状探测 并 构建 表格:
     * filters the ruling shapes, groups them into rows by y,
     * merges close rows and builds the tables from the rows.
     *
     * @param shapes
     * @return the detected tables, or null if there are none
     */
    public static List<Table> detectTables(List<ShapeInfo> shapes){
        // 1. 筛选 一部分形状
        List<ShapeInfo> rulings = new ArrayList<ShapeInfo>();
        // A shape is a ruling candidate when it is not covered and has no path or a path of type
        // 10 or 4. It is left out when it is larger than 200 in both width and height and has no
        // colour, taking fill colour for filled shapes and stroke colour otherwise; -1 is the
        // no-colour value.
        for(ShapeInfo ps : shapes){
            if(!ps.covered && (ps.path == null || (ps.pathType == 10) || (ps.pathType == 4))
                    && !(ps.filled && ps.fillColor == -1 && ps.width > 200 && ps.height > 200) // 不管是 框
                    && !(ps.filled == false && ps.strokeColor == -1 && ps.width > 200 && ps.height > 200))  // 不管是 线
                rulings.add(ps);
        }
        // Every table needs at least two rows, so fewer than two candidates returns null before
        // any grouping.
        if(rulings.size() < 2)
            return null;

        // 2. 按照纵向位置排序
        rulings.sort(ShapeInfo.verticalComparator);

        // 3. 按y 轴分组
        Map<Integer,List<ShapeInfo>> rows = groupByRow(rulings);
        // Keys are exact y values, so shapes only 1 apart are in different rows until
        // mergeCloseRows joins them.
        Integer[] rowsy = rows.keySet().toArray(new Integer[rows.size()]); // 取出 y轴
        if(rowsy.length <= 0)
            return null;
        Arrays.sort(rowsy);

        // 4. 合并临近行， 根据 y 坐标是否  非常靠近(小于5)进行合并
        if(mergeCloseRows(rowsy,rows)) {
            rowsy = rows.keySet().toArray(new Integer[rows.size()]);
            Arrays.sort(rowsy);
        }
        return buildTables(rowsy, rows);  // 最后构造table
    }


    /**
     * Cuts the sorted rows into Table ranges [startRow, endRow) over rowsy, then splits them at
     * column gaps and validates them. Returns null when no table survives.
     */
    private static List<Table> buildTables(Integer[] rowsy, Map<Integer, List<ShapeInfo>> rows){

        List<Table> tables = new ArrayList<Table>();  // 多个table
        Table table = new Table();
        table.startRow = 0;
        table.y = rowsy[0];
        tables.add(table);
        Integer prerowbottom = null;
        for(int i = 0 ; i < rowsy.length; i++){
            Integer y = rowsy[i]; // y 轴按行遍历
            List<ShapeInfo> rects = rows.get(y);
            // bottom becomes the lowest edge among the row's shapes taller than 5. For a fill line
            // the condition always holds, so bottom ends as the bottom of the last shape in the
            // list. A row of short shapes that is not a fill line leaves bottom at 0.
            int bottom = 0;
            boolean isFillLine = isFillLine(rects);
            for(ShapeInfo rect : rects){
                if(isFillLine || (rect.height > 5 && bottom < rect.y + rect.height))
                    bottom = rect.y + rect.height; //过滤掉高度不大于5的
            }

            // Ex: a row at y 100 with cells 30 high sets prerowbottom to 130. A following row at y
            // 133 stays in the table (gap 3), but one at y 140 starts a new table (gap 10 > 5).
            if(prerowbottom != null && y - prerowbottom > 5){
              // the gap to the previous row means the boundary of another table
              table.endRow = i;
              table = new Table();
              table.startRow = i;
              tables.add(table);
              prerowbottom = null;
            }
            else if(isFillLine && i < rowsy.length - 1 && !overlapsEarlierRow(i, rowsy, rows)){
              table.endRow = i + 1;
              table = new Table();
              table.startRow = i + 1;
              tables.add(table);
              prerowbottom = null;
            }
            // Within one table prerowbottom only grows, so a tall cell in an early row keeps later
            // rows joined. After a split it restarts from the current row's bottom.
            if(prerowbottom == null || prerowbottom < bottom){//更新bottom
              prerowbottom = bottom;
            }
        }

        // The last table always runs to the end of rowsy.
        table.endRow = rowsy.length;

        // 按列间隙 再次切割 表格
        List<Table> splitTables = new ArrayList<Table>();
        // Walking backwards lets splitTableColumns remove tables.get(i) without moving the indices
        // still to be visited.
        for(int i = tables.size() - 1; i >= 0; i--){
             Table t = tables.get(i);
             List<Table> tbls = splitTableColumns(tables, t, rowsy, rows, i);
             if(tbls != null && tbls.size() > 0)
                 splitTables.addAll(tbls);
        }

        // Pieces from column splits were already validated in collectTableRuns, so only the tables
        // still in the list are checked here, and the pieces are appended afterwards.
        for(int i = tables.size() - 1; i >= 0; i--){ // 每段table 检查合法性
          Table t = tables.get(i);
          validateTable(t, rowsy, rows);
          if(t.invalid)
            tables.remove(i);
        }

        if(splitTables.size() > 0){
            tables.addAll(splitTables);
        }


        if(tables.size() == 0)
          return null;
        // 返回所有table
        return tables;
    }

    /**
     * When a wide column gap exists, removes t from tables and returns the valid sections.
     * Otherwise returns an empty list and t stays; a table under 2 rows gives null.
     */
    private static List<Table> splitTableColumns(List<Table> tables, Table t, Integer[] rowsy, Map<Integer, List<ShapeInfo>> rows, int index){

        if(t.endRow - t.startRow < 2) // 少于2行 无需切割列
            return null;
        List<ShapeInfo> shapes = new ArrayList<ShapeInfo>();
        for(int i = t.startRow; i < t.endRow; i++){
            int rowy = rowsy[i];
            List<ShapeInfo> tmps = rows.get(rowy);
            shapes.addAll(tmps);
        }
        shapes.sort(ShapeInfo.positionComparator); //按照位置排序
        Map<Integer,List<ShapeInfo>> columns = groupByColumn(shapes); // 按x 轴分组
        Integer[] columnsx = columns.keySet().toArray(new Integer[columns.size()]);
        Arrays.sort(columnsx);
        if(mergeCloseColumns(columnsx, columns)) { // 合并 x 坐标临近的列
          columnsx = columns.keySet().toArray(new Integer[columns.size()]);
          Arrays.sort(columnsx);
        }

        // maxX is the rightmost edge seen so far while columns are visited in ascending x. Ex: a
        // column at x 10 width 100 (right 110) followed by one at x 130: 130 - 8 = 122 > 110, so
        // shapes with x <= 110 are emitted as one section.
        int maxX = -1;
        int preX = -1;
        boolean needSplit = false;
        List<Table> tbls = new ArrayList<Table>();
        for(int i = 0; i < columnsx.length; i++){
          int colx = columnsx[i]; // 当前列
          // a gap wider than 8 to the right edge seen so far splits the table
          if(maxX != -1 && (colx - 8) > maxX){
            preX = maxX;
            needSplit = true;

            // emitTableSection removes the shapes it moves from the shared row lists. So each
            // later section, with a larger preX, only gets shapes no earlier section took.
            emitTableSection(t, rowsy, rows, preX, tbls,false);
          }
          List<ShapeInfo> list = columns.get(colx);
          for(ShapeInfo shape : list){
            if((shape.x + shape.width) > maxX){
              maxX = (shape.x + shape.width); // 收集最大的右边 x
            }
          }
        }

        if(needSplit){
          // The last call moves everything still left, which is all shapes right of the last gap.
          // t is removed whether or not any section passes validation.
          emitTableSection(t, rowsy, rows, preX, tbls,true);
          tables.remove(index); // remove the old one
        }
        return tbls;
    }

    /**
     * 切分 成一段一段 表格，主要是列
     * @param t
     * @param rowsy
     * @param rows
     * @param preX
     * @param tbls
     * @param isLast
     */
    private static void emitTableSection(Table t, Integer[] rowsy, Map<Integer, List<ShapeInfo>> rows, int preX, List<Table> tbls,boolean isLast){

      // Builds a new row map for one section. Rows keep their y keys, and moved shapes are removed
      // from the shared rows lists, so calls must go from left to right with growing preX.
      Map<Integer, List<ShapeInfo>> newRows = new HashMap<Integer, List<ShapeInfo>>();
      for(int k = t.startRow; k < t.endRow; k++){
          int y = rowsy[k];
          List<ShapeInfo> tmps = rows.get(y);
          // A row of exactly two shapes, the first thinner than 5 and the second narrower than
          // 140, is left out of every section, and its shapes stay in rows.
          if(tmps.size() == 2){
            ShapeInfo shp1 = tmps.get(0);
            ShapeInfo shp2 = tmps.get(1);
            if(shp1.width < 5 && shp2.width < 140)
              continue;
          }
          int j = tmps.size()-1;
          // Going downward in j keeps tmps.remove(j) from shifting unvisited shapes. The shapes
          // land in newRows in reverse list order.
          for(; j >= 0; j--){
            // move the shapes left of preX (or all of them for the last part)
            if(isLast || tmps.get(j).x <= preX){
              List<ShapeInfo> infos = newRows.get(y);
              if(infos == null){
                  infos = new ArrayList<ShapeInfo>();
                  newRows.put(y, infos);
              }
              infos.add(tmps.get(j));
              tmps.remove(j);
            }
          }
      }
      rowsy = newRows.keySet().toArray(new Integer[newRows.size()]);
      Arrays.sort(rowsy);
      Table tb = new Table();
      tb.startRow = 0;
      tb.endRow = rowsy.length;
      if(tb.endRow > 1)  // 至少2行 才能做表
          collectTableRuns(tb, rowsy, newRows, tbls);
    }

    /**
     * 按连续行 收集表格
     * @param t
     * @param rowsy
     * @param newRows
     * @param tbls
     */
    private static void collectTableRuns(Table t, Integer[] rowsy, Map<Integer, List<ShapeInfo>> newRows, List<Table> tbls) {
        // start marks the first row of the current run of rows with shapes; a row without shapes
        // ends the run, which is then validated.
        int start = -1;
        int end = -1;
        Table tbl = new Table();
        for(int k = t.startRow; k < t.endRow; k++){
            int y = rowsy[k];
            List<ShapeInfo> tmps = newRows.get(y); //按行
            if(!(tmps != null && tmps.size() > 0)){
                if(start != -1){//表格一旦中断,判断当前已收集是否为表格
                    end = k;
                    tbl.startRow = start;
                    tbl.endRow = end;
                    validateTable(tbl,rowsy,newRows); // 检测是否为表格
                    if(!tbl.invalid)
                    	tbls.add(tbl);
                    start = -1; //中断
                }
            }
            else{//存在shps ,表示表格连续
                if(start == -1){
                    start = k;
                }
            }
        }
        // the last one
  	  if(start != -1 && end == -1){
	    tbl.startRow = start;
	    tbl.endRow = t.endRow;
	    validateTable(tbl,rowsy,newRows);
	    if(!tbl.invalid) {
	    	tbls.add(tbl);
	    }
    	}
    }

    /**
     * Visits x keys from largest to smallest. A column less than 5 right of the next smaller key
     * moves into it, with originalX saved first. prex always advances, so merges chain: keys 10,
     * 13 and 16 all end at 10, because 16 joins 13 and then 13 joins 10.
     */
    private static boolean mergeCloseColumns(Integer[] columnsx, Map<Integer, List<ShapeInfo>> columns){
      boolean merged = false;
      Integer prex = null;
      for(int i = columnsx.length - 1; i >= 0; i--){
        Integer x = columnsx[i]; // x 轴 由大到小
        if(prex != null && prex != x && (prex - x) < 5){
          List<ShapeInfo> rects = columns.get(x);
          List<ShapeInfo> prerects = columns.get(prex);
          for(ShapeInfo rect: prerects){
            rect.originalX = rect.x;
            rect.x = x;
          }
          rects.addAll(prerects);
          rects.sort(ShapeInfo.positionComparator);
          columns.remove(prex);
          merged = true;
        }
        prex = x;
      }
      return merged;
    }

    /**
     * Keys shapes by exact x. Each list keeps the order of the input list, which the caller has
     * sorted by position.
     */
    private static Map<Integer,List<ShapeInfo>> groupByColumn(List<ShapeInfo> shapes){
    	Map<Integer,List<ShapeInfo>> columns = new HashMap<Integer, List<ShapeInfo>> ();
    	for(int i = 0;i < shapes.size();i++){
    		ShapeInfo shape = shapes.get(i);
    		List<ShapeInfo> cells = columns.get(shape.x);
    		if(cells == null){
    			cells = new ArrayList<ShapeInfo> ();
    			columns.put(shape.x, cells);
    		}
    		cells.add(shape);
    	}
    	return columns;
    }

    /**
     * Takes the bottom of the row's first shape, using originalY when a row merge moved it (-1
     * means not moved). Returns true as soon as any shape in an earlier row has a bottom less than
     * that bottom + 5. So false needs every earlier shape to reach at least 5 lower, and index 0
     * always gives false.
     */
    private static boolean overlapsEarlierRow(int index, Integer[] rowsy, Map<Integer, List<ShapeInfo>> rows){
      int y = rowsy[index];
      int curbottom = (rows.get(y).get(0).originalY == -1 ? rows.get(y).get(0).y : rows.get(y).get(0).originalY) + rows.get(y).get(0).height;
      for(int i = 0; i < index ; i++){
        List<ShapeInfo> infos = rows.get(rowsy[i]);
        for(ShapeInfo info : infos){
           int bottom = (info.originalY == -1 ? info.y : info.originalY) + info.height;
            if((bottom - curbottom) < 5)
              return true;
        }
      }
      return false;
    }

    /**
     * Checks one row range and either sets t.invalid or fills in t's position, size, column
     * widths, row heights and rows, directly or through buildUniformTable. It shifts entries of
     * rowsy when it drops rows, and snapColumns rewrites shape x values, so callers see both
     * changed afterwards.
     */
    private static void validateTable(Table t, Integer[] rowsy, Map<Integer, List<ShapeInfo>> shapes){


      // Two rows with under 4 shapes in total, such as one top rule and one bottom rule, are
      // rejected.
      if(t.endRow - t.startRow < 2){
          t.invalid = true;
          return;
      }else if(t.endRow - t.startRow == 2){
          int count = shapes.get(rowsy[t.startRow]).size() + shapes.get(rowsy[t.startRow + 1]).size();
          if(count < 4){
              t.invalid = true;
              return;
          }
      }
      // Each pass overwrites tableWidth, so it ends as the span from the leftmost x to the
      // rightmost edge of the last row only.
      int tableWidth = 0;
      for(int row = t.startRow; row < t.endRow; row++){
          List<ShapeInfo> list = shapes.get(rowsy[row]);
          int left = Integer.MAX_VALUE;
          int right = Integer.MIN_VALUE;
          for(int i=0;i<list.size();i++){
        	  ShapeInfo si = list.get(i);
        	  if(si.x < left){
        		  left = si.x;
        	  }
        	  if((si.x + si.width) > right){
        		  right = si.x + si.width;
        	  }
          }

          tableWidth = right - left;
      }
      for(int row = t.startRow; row < t.endRow; row++){
          List<ShapeInfo> list = shapes.get(rowsy[row]); // 单行遍历
          int width = 0;
          for(int i=0;i< list.size();i++){
			  ShapeInfo si = list.get(i);
        	  // Only shapes with a colour count toward the row's covered width: the fill colour for
        	  // filled shapes, the stroke colour otherwise. Here && binds before ||.
        	  if(si.filled && si.fillColor != -1 || si.filled == false && si.strokeColor != -1){
        		  width += si.width;
        	  }
		  }


          // A row after the first whose coloured shapes are more than 20 narrower than tableWidth
          // (ex: 100 against 300, since 100 < 280) must be supported. An earlier shape has to end
          // lower than 5 above a coloured shape's bottom and lie within that shape's x span
          // widened by under 2 on each side.
          if((width < (tableWidth-20)) && row != t.startRow){
        	  boolean suc = false;
        	  for(ShapeInfo shape : list){
	        	  if(shape.filled && shape.fillColor == -1 || shape.filled == false && shape.strokeColor == -1)
	        		  continue;
	        	  int bottom = shape.originalY == -1?shape.y:shape.originalY;
	        	  bottom += shape.height;
	        	  // row2 starts at index 0 of rowsy, not at t.startRow, so rows before this table
	        	  // can also support the row.
	        	  for(int row2 = 0; row2 < row; row2++){
		        	  List<ShapeInfo> upperShapes = shapes.get(rowsy[row2]);
		        	  for(ShapeInfo shape2 : upperShapes){
		        		  int bottom2 = shape2.originalY == -1?shape2.y:shape2.originalY;
			        	  bottom2 += shape2.height;
			        	  if((bottom2 - bottom) <= -5)
			        		  continue;
			        	  if(shape2.x <= (shape.x -2) ||
			        			  shape2.x + shape2.width >= (shape.x + shape.width + 2))
			        		  continue;
			        	  suc = true;
			        	  break;
			          }
			          if(suc)
			        	  break;
	          		}
	        	  if(suc)
	        		  break;
        	  }
        	  // The row has no support: its horizontal rules (not covered, wider than 5, under 5
        	  // high) are kept in t.shapes. The row is then cut out by shifting this table's later
        	  // y values one slot left, and row-- re-checks the y that moved into this slot.
        	  if(!suc){
	        	  for(int i = 0; i < list.size(); i++){
	        		  ShapeInfo shp = list.get(i);
	        		  if(shp.covered || shp.width <= 5 || shp.height >= 5)
	        			  continue;
	        		  if(t.shapes == null){
	        			  t.shapes = new ArrayList<ShapeInfo>();
	        		  }
	        		  t.shapes.add(shp);
	        	  }
	        	  // 移除该行
	        	  for(int k = row; k < t.endRow - 1; k++){
	        		  rowsy[k] = rowsy[k + 1];
	        	  }
	        	  t.endRow--;
        	  	row--;
        	  }
          }
      }

      // Runs after the row removal, so only the rows that remain are aligned.
      snapColumns(t, rowsy, shapes);

      // Only coloured shapes add a column edge to xlist; shapes without a colour set no edge.
      Set<Integer> xlist = new HashSet<Integer>();
      Integer[] yArray = new Integer[t.endRow - t.startRow];
      for(int i=t.startRow,j=0;i<t.endRow;i++,j++){
    	  Integer y = rowsy[i];
    	  yArray[j] = y;
    	  List<ShapeInfo> infos = shapes.get(y);
		  infos.sort(ShapeInfo.positionComparator);
    	  if(infos != null){
    		  for(ShapeInfo info : infos){
    			  if(info.filled){
    				  if(info.fillColor != -1)
    					  xlist.add(info.x);
    			  }else if(info.strokeColor != -1){
    				  xlist.add(info.x);
    			  }
    		  }
    	  }
      }
      if(xlist.size()<2){
          t.invalid = true;
          return;
      }
      Integer[] xArray = xlist.toArray(new Integer[xlist.size()]);
      Arrays.sort(xArray); // 排序
      // vlines first marks each edge that has a vertical line (over 5 high, under 5 wide) starting
      // at exactly that x. rightX tracks the farthest right edge of any shape in the rows.
      int[] vlines = new int[xArray.length];
      float rightX = -1;
      for(int i=0;i<yArray.length;i++){
    	  Integer y = yArray[i];
    	  List<ShapeInfo> rects = shapes.get(y);
    	  if(rects != null){
    		  for(int j=0;j<rects.size();j++){
    			  ShapeInfo rect = rects.get(j);
				  if((rect.x + rect.width)>rightX){
					  rightX = rect.x + rect.width;
				  }
    			  if(rect.height > 5 && rect.width < 5){
    				  int colIndex = indexOfX(xArray, rect.x);
    				  if(vlines[colIndex] ==0)
    					  vlines[colIndex] = 1; 
    			  }    			  
    		  }
    	  }
      }
      // ns counts the marked edges, and the flags are then inverted, so afterwards vlines[i] == 1
      // means that edge has no vertical line.
      int ns = 0;
      for(int i=xArray.length-1;i>=0;i--){
    	  if(vlines[i] != 0){
    		 ns++;
    		 vlines[i] = 0;
    	  }else
    		  vlines[i] = 1;
      }
      
      // The grid path needs at least two vertical lines, one of them on the leftmost edge, and no
      // shape reaching more than 5 past the rightmost edge. Ex: edges 50, 150 and 250 with lines
      // at 50 and 250 and rightX 251 pass; other tables go to buildUniformTable.
      if(ns<2 || vlines[0]==1 || (rightX-xArray[xArray.length-1])>5){//right must have vlines
    	  buildUniformTable(t, rowsy, shapes);
    	  return;
      }
      t.x = xArray[0];
      t.y = yArray[0];
      t.height = yArray[yArray.length-1] - yArray[0] + 1;

      // Column widths are the gaps between sorted edges: edges 50, 150 and 250 give {100, 100} and
      // a t.width of 201.
      int[] widths = t.colWidths = new int[xArray.length-1];

      for(int i=1; i < xArray.length ; i++){
          widths[i 	- 1] = xArray[i] - xArray[i - 1];
      }
      int w = 0;
      for(int i=0;i<widths.length;i++){
          w += widths[i];
      }
      t.width = w + 1;
      // lastCount is 1 when the last y holds a shape taller than 5, which adds one more row.
      // Otherwise the last y only closes the row above it.
      int lastCount = computeRowHeights(t, yArray, shapes);

      
      int[] heights = t.rowHeights;
      TableRow[] rows = t.rows = new TableRow[yArray.length - 1 + lastCount];
      for(int i = 0; i < yArray.length - 1 + lastCount; i++){
    	  Integer y = yArray[i];
          TableRow row = new TableRow(y.intValue(), heights[i]);
          TextBox[] cells = row.cells = new TextBox[widths.length];
          rows[i] = row;

          List<ShapeInfo> rects = shapes.get(y);
          // 竖线 生成单元格
          for(int j=0;j<rects.size();j++){
        	  ShapeInfo rect = rects.get(j);
        	  // Only vertical lines open a cell in their column. A line on the rightmost edge gets
        	  // the index cells.length and is skipped.
        	  if(rect.height <= 5 || rect.width >= 5)
        		  continue;
        	  int colIndex = indexOfX(xArray, rect.x);
        	  if(colIndex >= cells.length)
        		  continue;
        	  TextBox grid = new TextBox(rect.x,y, rect.height);
        	  cells[colIndex] = grid;
          }
          // 填充单元格 id
          for(int j=0;j<rects.size();j++){
        	  ShapeInfo rect = rects.get(j);
        	  // A shape larger than 5 in both directions gives its fill colour to the cell opened
        	  // at the same x and y.
        	  if(rect.height<=5||rect.width<=5)
        		  continue;
        	  for(TextBox cell : cells){
        		  if(cell != null && cell.x == rect.x && cell.y == rect.y){
        			  cell.fillColor = rect.fillColor;
        			  break;
        		  }
        	  }
          }
          // A column with no cell in this row gets one when the nearest earlier cell in that
          // column reaches more than 5 below this row's top. The scan goes upward past null slots.
          // The new cell takes the fill colour of the last box in this row at that earlier cell's
          // x.
          for(int g = cells.length-1;g>=0;g--){
        	  if(cells[g] != null)
        		  continue;
        	  for(int a=i-1;a>=0;a--){
        		  TextBox pre = rows[a].cells[g];
        		  if(pre != null && (pre.y + pre.height) > (y+5)){
        			  cells[g] = new TextBox(xArray[g], row.top, row.rowHeight);
        			  for(int b = rects.size() - 1; b >= 0; b--){
        				  ShapeInfo rect = rects.get(b);
        	        	  if(rect.x == pre.x && rect.height > 5 && rect.width > 5){
        	        		  cells[g].fillColor = rect.fillColor;
        	        		  break;
        	        	  }
        			  } 
        			  
        			  break;
        		  }
        	  }
          }
          // A row that ends up with no cells gets one cell at the table's left x in column 0. Its
          // colour comes from the first shape taller than 5 whose fill colour is not -1.
          if(isEmptyRow(row)){
        	  TextBox grid = new TextBox(t.x, row.top, row.rowHeight);
        	  for(int k = 0; k < rects.size(); k++){
        	  	ShapeInfo rect = rects.get(k);
        	  	if(rect.height > 5 && rect.fillColor != -1){
        	  		grid.fillColor = rect.fillColor;
        	  		break;
        	  	}	
        	  }
        	  row.cells[0] = grid;
          }
          computeCellSpans(cells, widths);
          // The vertical merge marks compare colSpan with the row above, so they run after
          // computeCellSpans has set this row's spans.
          if(i > 0){
        	  TextBox[] prevCells = rows[i-1].cells;
        	  markVerticalMerges(prevCells,cells,rects);
          }
      }
      // Heights are set only after every row is built, because a merge needs the marks on the rows
      // below it.
      mergeVerticalCells(rows,heights);
      linkCellsToShapes(t,shapes);
    }

    private static void linkCellsToShapes(Table t, Map<Integer, List<ShapeInfo>> shapes) {
    	TableRow[] rows = t.rows;
    	// The candidate shapes come from every key in the map, not just this table's rows.
    	List<ShapeInfo> shps = new ArrayList<ShapeInfo> ();
    	for(Integer key : shapes.keySet()){
    		List<ShapeInfo> list = shapes.get(key);
    		for(ShapeInfo shape : list){
    			if(shape.filled && shape.width > 5 && shape.height > 5)
    				shps.add(shape);
    		}
    	}
    	// Each cell takes the fill colour of the first filled shape larger than 5x5 that contains
    	// it. The HashMap decides which shape is first.
    	for(TableRow row : rows){
    		TextBox[] cells = row.cells;
    		for(int i=0;i < cells.length;i++){
    			TextBox cell = cells[i];
    			if(cell == null)
    				continue;
    			for(ShapeInfo shape : shps){
    				if(shape.contains(cell)){
    					cell.fillColor = shape.fillColor;
    					break;
    				}
    			}
    		}
    	}
		
	}

	/**
	 * Walks the rows top-down and sets each cell's height to its row height. A "restart" cell then
	 * adds the current height of each later "continue" cell in its column and sets that cell's
	 * height to 0.
	 */
	private static void mergeVerticalCells(TableRow[] rows,int[] heights){
    	for(int i=0;i<rows.length;i++){
      		TextBox[] cells = rows[i].cells;
      		for(int j=0;j<cells.length;j++){
      			TextBox grid = cells[j];
      			if(grid != null)
      				grid.height = heights[i];
      			if(grid == null || !("restart".equals(grid.mergeState)))
      				continue;
      			for(int k = i+1; k < rows.length; k++){
		      		TextBox nextGrid = rows[k].cells[j];
		      		if(nextGrid != null && "continue".equals(nextGrid.mergeState)){
		      			grid.height += nextGrid.height;
    					nextGrid.height = 0;
		      		}
      			}
      		}
      	}

    }

	/**
	 * A cell continues the cell above when both exist, their colSpan matches, and no horizontal
	 * rule in this row (under 5 high, over 5 wide) crosses the cell's box shrunk by 2 on each
	 * side. ShapeInfo is used here as a java.awt.Rectangle. The cell above becomes "restart" only
	 * when it has no mark yet, so a run reads restart, continue, continue.
	 */
	private static void markVerticalMerges(TextBox[] preCells, TextBox[] cells, List<ShapeInfo> rects) {
		for(int i=0;i<cells.length;i++){
            TextBox grid = cells[i];
            TextBox preGrid = preCells[i];
            boolean vMerge = true;
            if(grid == null || preGrid == null || grid.colSpan != preGrid.colSpan)
            	continue;
            for(int k = 0; k < rects.size() ; k++){
            	ShapeInfo info = rects.get(k);
            	if(info.height >= 5 || info.width <= 5)
            		continue;
            	Rectangle rectangle = new Rectangle(grid.x+2, grid.y, grid.width-4, grid.height);
            	if(rectangle.intersects(info)){
            		vMerge = false;
            		break;
            	}
            }
            if(vMerge){
            	grid.mergeState = "continue";
            	if(preGrid.mergeState == null)
            		preGrid.mergeState = "restart";
            }
        }
	}

	/**
	 * colSpan counts the empty slots after a cell, so 0 means one column, and width sums the
	 * widths of those columns. Ex: widths {100, 100, 100} and cells [A, null, B] give A colSpan 1
	 * and width 200, and B colSpan 0 and width 100.
	 */
	private static void computeCellSpans(TextBox[] cells, int[] widths){
	  	int colSpan = 0;
	  	int cellWidth = 0;
	  	for(int j=0;j<cells.length;j++){
	  		TextBox cell = cells[j];
	  		if(cell == null)
	  			continue;
	  		colSpan = 0;
	  		cellWidth = widths[j];
	  		for(int k = j + 1; k < cells.length; k++){
	  			if(cells[k] != null)
	  				break;
	  			cellWidth += widths[k];
	  			colSpan++;
	  		}
	  		//计算span
	  		cell.colSpan = colSpan;
	  		cell.width = cellWidth;
	  	}
	}

	private static boolean isEmptyRow(TableRow row){
		TextBox[] cells = row.cells;
		for(TextBox cell : cells){
			if(cell != null)
				return false;
		}
		return true;
	}

	/**
	 * Handles the tables that fail the vertical-line test in validateTable. It accepts them only
	 * when the rows hold boxes side by side with a matching count per row, and then builds each
	 * row's cells from those boxes.
	 */
	private static void buildUniformTable(Table t, Integer[] rowsy, Map<Integer, List<ShapeInfo>> shapes){
		int preCount = 0;
		Map<Integer,Integer> guessMap = new HashMap<Integer,Integer>();
		// Each x that holds a horizontal rule (under 5 high) must hold one in at least two rows; a
		// single stray rule makes the table invalid.
		for(int i=t.startRow;i<t.endRow;i++){
			List<ShapeInfo> rects = shapes.get(rowsy[i]);
			if(rects == null)
				continue;
			for(ShapeInfo shape : rects){
				ShapeInfo rect = shape;
				if(!(rect.height < 5))
					continue;
				Integer count = guessMap.get(rect.x);
				if(count == null)
					count = new Integer(0);
				guessMap.put(rect.x, ++count);				
			}
		}
		for(Integer tcount : guessMap.values()){
			if(tcount < 2){
				t.invalid = true;
				return;
			}
		}
		// In each row, boxes at least 5 in both directions are counted once per new x, and each
		// new box must start within 5 of the previous box's right edge. Ex: boxes at x 0 width 100
		// and x 102 count 2, since |100 - 102| = 2. Every row with boxes must match the count of
		// the last such row.
		for(int i=t.startRow;i<t.endRow;i++){
			List<ShapeInfo> rects = shapes.get(rowsy[i]);
			if(rects == null)
				continue;
			ShapeInfo preInfo = null;
			int count = 0;
			int height = 0;
			for(ShapeInfo shape : rects){
				ShapeInfo rect = shape;
				if(rect.height < 5 || rect.width < 5 )
					continue;
				 height = rect.height;
				 if(preInfo == null){
					preInfo = rect;
					count++;
					continue;
				 }
				 if(preInfo.x != rect.x){
					count++;
					if(Math.abs((preInfo.x + preInfo.width) - rect.x) > 5){
						t.invalid = true;
						return;
					}
				 }
				 preInfo = rect;
			}
			if((preCount !=0 && count != 0) && preCount!=count){
				t.invalid = true;
				return;
			}
			if(count != 0)
				preCount = count;	
		}
		// Rows must hold at least two boxes.
		if(preCount < 2){
			t.invalid = true;
			return;
		}
		t.invalid = false;
		int i = t.startRow;
		List<ShapeInfo> infos = null;
		// Widths come from the first row with more than one shape, with one entry for each new x
		// among shapes at least 5 wide.
		for(;i<t.endRow;i++){
			infos = shapes.get(rowsy[i]);
			if(infos == null || infos.size()<=1)
				continue;
			break;
		}
		// 宽度数组
		int[] widths = t.colWidths = new int[preCount];		
		int tmp = 0;
		ShapeInfo preInfo = null;
		for(int k = 0; k < infos.size(); k++){
			ShapeInfo info = infos.get(k);
			if(info.width < 5)
				continue;
			if(preInfo == null){
				widths[tmp++] = info.width;
			}
			else if(preInfo.x != info.x){
				widths[tmp++] = infos.get(k).width;	
			}
			preInfo = info;
		}
	   
      // Unlike validateTable, xArray here takes the x of every shape, coloured or not, so t.x is
      // the leftmost shape of any kind.
      Set<Integer> xlist = new HashSet<Integer>();
      Integer[] yArray = new Integer[t.endRow - t.startRow];
      for(int j=t.startRow,k=0;j<t.endRow;j++,k++){
    	  Integer y = rowsy[j];
    	  yArray[k] = y;
    	  List<ShapeInfo> rects = shapes.get(y);
    	  if(rects != null){
    		  for(ShapeInfo rect : rects){
    			  xlist.add(rect.x);
    		  }
    	  }
      }
      Integer[] xArray = xlist.toArray(new Integer[xlist.size()]);
      Arrays.sort(xArray); // 排序
      t.x = xArray[0];
      t.y = yArray[0];
      
      int w = 0;
      for(int p=0;p<widths.length;p++){
          w += widths[p];
      }
      t.width = w + 1;
      int lastCount = computeRowHeights(t, yArray, shapes);
      
      int[] heights = t.rowHeights;
      TableRow[] rows = t.rows = new TableRow[yArray.length - 1 + lastCount];
      for(int j = 0; j < yArray.length - 1 + lastCount; j++){
    	  Integer y = yArray[j];
          TableRow row = new TableRow(y.intValue(), heights[j]);
          TextBox[] cells = row.cells = new TextBox[widths.length];
          rows[j] = row;
          
          List<ShapeInfo> rects = shapes.get(y);
          ShapeInfo prevRect = null;
          int size = 0;
          for(int k=0;k<rects.size();k++){
        	  ShapeInfo rect = rects.get(k);
        	  // skip a shape at the same x as a previous tall one
        	  if(prevRect != null && prevRect.x == rect.x && prevRect.height > 5)
        		  continue;
        	  if(rect.width < 5)
	    		  continue;
        	  prevRect = rect;
        	  int colIndex = indexOfX(xArray, rect.x);
        	  if(colIndex >= cells.length)
        		  continue;
        	  // Only shapes taller than 5 make cells, each with the row's height and its own fill
        	  // colour.
        	  if(rect.height>5){
	        	  TextBox grid = new TextBox(rect.x,y, heights[j]);
	        	  grid.fillColor = rect.fillColor;
	        	  cells[colIndex] = grid;
	        	  size++;
        	  }        	  
          }
          // no cell found: one cell per shape
          if(size == 0 && cells.length == rects.size()){
        	  for(int k = 0; k < cells.length; k++){
        		  ShapeInfo rect = rects.get(k);
	        	  TextBox grid = new TextBox(rect.x,y, heights[j]);
	        	  cells[k] = grid;       		  
        	  }
          }
      }
		
	}

	/**
	 * Each row height is the distance to the next y. The last y adds a row only when it holds a
	 * shape over 5 high, and that shape's height is used. Ex: y {100, 130, 160} with a 30-high
	 * shape at 160 gives heights {30, 30, 30}, lastCount 1 and t.height 91; without that shape the
	 * result is {30, 30} and 61.
	 */
	private static int computeRowHeights(Table t, Integer[] yArray, Map<Integer, List<ShapeInfo>> shapes){
        List<ShapeInfo> infos = shapes.get(yArray[yArray.length - 1]);
        int lastCount = 0;
        int infoHeight = 0;
        for(ShapeInfo info : infos){
        	if(info.height <= 5)
        		continue;
        	lastCount = 1;
        	infoHeight = info.height;
        	break;
        }
        int[] heights = new int[yArray.length - 1 + lastCount];
        for(int j=1;j<yArray.length;j++){
      	  heights[j-1] = yArray[j] - yArray[j-1];
        }
        if(lastCount == 1)
      	  heights[yArray.length-1] = infoHeight;
        int h = 0;
        for(int j=0;j<heights.length;j++){
      	  h += heights[j];
        }
        t.height = h + 1;
        t.rowHeights = heights;  
      return lastCount;
  }

	/**
	 * Looks for an exact match starting from the end, so with duplicates the last index wins.
	 * Returns -1 when x is absent.
	 */
	private static int indexOfX(Integer[] array, int x){
    	for(int i=array.length-1;i>=0;i--){
    		if(array[i].intValue() == x)
    			return i;
    	}
    	return -1;
    }

    /**
     * Aligns x values in three steps. Within each row, shapes within 5 of a running anchor take
     * its x. Then the distinct x values of all rows are reduced to values more than 5 apart. Last,
     * each shape snaps to the first kept value less than 5 away. Ex: 100, 103, 108 and 200 keep
     * 100, 108 and 200, and 103 becomes 100.
     */
    private static void snapColumns(Table t, Integer[] rowsy, Map<Integer, List<ShapeInfo>> rows){
       // preprocess shape
        for(int i=t.startRow; i < t.endRow ; i++)
        {
            Integer y = rowsy[i];
            Integer currentx = null;
            List<ShapeInfo> infos = rows.get(y);
            if(infos == null)
            	continue;
            for(ShapeInfo rect : infos)//inner clean
             {
                // The anchor moves only when a shape is 5 or more away, so a drifting run of 100,
                // 104, 108 becomes 100, 100, 108.
                if(currentx != null && Math.abs(currentx - rect.x) < 5)
                {// 对齐临近坐标
                    rect.x = currentx;
                }else
                    currentx = rect.x;
            }
        }
        Set<Integer> cellx = new HashSet<Integer>();
        for(int i=t.startRow; i < t.endRow ; i++)
        {
            Integer y = rowsy[i];
            List<ShapeInfo> infos = rows.get(y);
            if(infos == null)
            	continue;
            for(ShapeInfo rect : infos)
             {
                 cellx.add(rect.x);
            }
        }
        Integer[] xArray = cellx.toArray(new Integer[cellx.size()]);
        Arrays.sort(xArray);
        List<Integer> xlist = new ArrayList<Integer>();
        Integer currentx = null;
        for(Integer x : xArray)
        {
            if(currentx == null || Math.abs(x - currentx) > 5)
            {
                xlist.add(x);
                currentx = x;
            }
        }
        xArray = xlist.toArray(new Integer[xlist.size()]);

        for(int i=t.startRow; i < t.endRow ; i++)
        {
            Integer y = rowsy[i]; //按行遍历 y 轴
            List<ShapeInfo> infos = rows.get(y);
            if(infos == null)
            	continue;
            for(ShapeInfo rect : infos)
             {
                for(Integer x : xArray)
                {
                    if(Math.abs(x - rect.x) < 5)
                    {
                        rect.x = x;
                        break;
                    }
                }
            }
        }

    }


	/**
	 * Keys shapes by exact y. Each list keeps the input order, which the caller has sorted with
	 * verticalComparator.
	 */
	private static Map<Integer,List<ShapeInfo>> groupByRow(List<ShapeInfo> shapes){
    	Map<Integer,List<ShapeInfo>> rows = new HashMap<Integer, List<ShapeInfo>> ();
    	for(int i = 0;i < shapes.size();i++){
    		ShapeInfo shape = shapes.get(i);
    		List<ShapeInfo> cells = rows.get(shape.y);
    		if(cells == null){
    			cells = new ArrayList<ShapeInfo> ();
    			rows.put(shape.y, cells);
    		}
    		cells.add(shape);
    	}
    	return rows;
    }

    private static boolean mergeCloseRows(Integer[] rowsy, Map<Integer,List<ShapeInfo>> rows){//临近行 根据 y 坐标是否 很靠近小于5  进行行合并
        boolean merged = false; // 是否merge
        Integer prey = null;
        boolean justMerged = false;
        for(int i = rowsy.length - 1; i >= 0; i--){// 倒着顺序
            Integer y = rowsy[i];
            // Unlike mergeCloseColumns, the larger y survives, and prey stays put after a merge,
            // so every key less than 5 above the survivor joins it. Ex: keys 100, 102 and 104 all
            // join 104. With 100, 103 and 106, 103 joins 106 and 100 stays.
            if(prey != null && prey != y && (prey - y) < 5){// 两行 y 轴坐标距离小于5 合并为一行
                List<ShapeInfo> rects = rows.get(y);
                List<ShapeInfo> prerects = rows.get(prey);
                for(ShapeInfo rect : rects){
                   // originalY keeps the y from before the merge; overlapsEarlierRow and
                   // validateTable use it to compute bottoms and read -1 as no saved y.
                   rect.originalY = rect.y;
                   rect.y = prey;
                }
                prerects.addAll(rects);
                prerects.sort(ShapeInfo.positionComparator);
                rows.remove(y); // 移除y， 合并后的key 是 prey
                merged = true;
                justMerged = true;
            }
            if(!justMerged)
                prey = y;
            justMerged = false;
        }
        return merged;
    }


    /**
     * Creates a clipped border shape for the given bounds.
     *
     * @param doc
     * @param b
     * @return
     */
    public static ShapeInfo createShape(WordDocument doc, Paragraph b){
        ShapeInfo shape = new ShapeInfo();
        shape.clipped = true;
        // The passed bounds are enlarged in place by 5 on each axis. Each call takes the next
        // drawingId and textBoxOrder.
        b.width += 5;
        b.height += 5;
        shape.setBounds(b);
        shape.opacity = (1.0f);
        shape.drawingId = (doc.drawingId++);
        shape.strokeColor = Integer.MIN_VALUE; // just to trigger offset_x ,offset_y
                                    // process
        shape.lines = b.lines;
        shape.order = doc.textBoxOrder++;
        return shape;
    }

    /**
     * Creates a clipped group shape containing the text lines of the line group.
     *
     * @param doc
     * @param b
     * @return
     */
    public static  ShapeInfo createGroupShape(
            WordDocument doc, ShapeGroup b) {
        ShapeInfo shape = new ShapeInfo();
        shape.clipped = true;
        // The group is widened by 10 and moved 5 left, giving a 5 margin on both sides. Each text
        // line is also moved 5 left, and only TextLine items are kept.
        b.width += 10;
        b.height += 5;
        b.x -= 5;
        shape.setBounds(b);
        shape.opacity = (1.0f);
        shape.drawingId = (doc.drawingId++);
        shape.strokeColor = Integer.MIN_VALUE; // just to trigger offset_x , offset_y
                                    // process
        shape.lines = new ArrayList<>();
        // The TextLine objects are shared with b.items, so the 5 shift shows there as well. The
        // b.items list itself is not changed.
        for(Sortable element : b.items)
        {
            if(element instanceof TextLine)
            {
                TextLine curshape = (TextLine)element;
                curshape.x -= 5;
                shape.lines.add(curshape);
            }
        }

        shape.order = doc.textBoxOrder++;

        return shape;
    }

    public static boolean isFillLine(List<ShapeInfo> rects)
    {
        // This is true only when every shape is filled and no taller than 5, and it is also true for
        // an empty list.
        for(ShapeInfo rect : rects)
        {
            if(!rect.filled || rect.height > 5)
                return false;
        }
        return true;
    }
}
