/*
 * Turns a DrawingML anchor that holds a Word 2010 shape into a VML pict element, and returns null
 * for pictures and every other graphic type. anchorToPict picks v:rect when the shape has no
 * custom geometry and v:shape otherwise, then wraps it and adds it to the pict before filling it
 * in. buildPathCoords turns the custom geometry into a VML path string. buildShapeStyle sets
 * attributes on the shape through a VmlShapeTarget and returns the CSS-like style string, which
 * the caller then stores. The two target classes forward the same setters to CTRect or CTShape, so
 * the style code is written only once.
 */
package dratetro;

import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.docx4j.com.microsoft.schemas.office.word.x2010.wordprocessingShape.CTTextboxInfo;
import org.docx4j.com.microsoft.schemas.office.word.x2010.wordprocessingShape.CTWordprocessingShape;
import org.docx4j.dml.CTAdjPoint2D;
import org.docx4j.dml.CTCustomGeometry2D;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTNonVisualDrawingProps;
import org.docx4j.dml.CTPath2D;
import org.docx4j.dml.CTPath2DClose;
import org.docx4j.dml.CTPath2DCubicBezierTo;
import org.docx4j.dml.CTPath2DLineTo;
import org.docx4j.dml.CTPath2DList;
import org.docx4j.dml.CTPath2DMoveTo;
import org.docx4j.dml.CTPath2DQuadBezierTo;
import org.docx4j.dml.CTPositiveSize2D;
import org.docx4j.dml.CTSRgbColor;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.CTSolidColorFillProperties;
import org.docx4j.dml.CTTextBodyProperties;
import org.docx4j.dml.CTTransform2D;
import org.docx4j.dml.Graphic;
import org.docx4j.dml.GraphicData;
import org.docx4j.dml.STTextWrappingType;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.CTPosH;
import org.docx4j.dml.wordprocessingDrawing.CTPosV;
import org.docx4j.vml.CTRect;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTTextbox;
import org.docx4j.vml.STTrueFalse;
import org.docx4j.wml.Pict;

public final class VmlShapeConverter {
	/**
	 * The JAXBElement wrappers built with these names give the VML objects their element name and
	 * v prefix in the output.
	 */
	private static final QName textboxName = new QName(
			"urn:schemas-microsoft-com:vml", "textbox", "v");

	private static final QName rectName = new QName(
			"urn:schemas-microsoft-com:vml", "rect", "v");

	private static final QName shapeName = new QName(
			"urn:schemas-microsoft-com:vml", "shape", "v");

	/**
	 * Holds the setters that VML rects and shapes share, so buildShapeStyle can fill either one
	 * without knowing which it holds.
	 */
	interface VmlShapeTarget {
		void setVmlId(String name);

		void setSpid(String id);

		void setFillColor(String color);

		void setFilled(STTrueFalse value);

		void setStrokeColor(String color);

		void setStroked(STTrueFalse value);

		void setStrokeWeight(String weight);

		List<Object> getShapeElements();
	}

	/**
	 * Forwards each setter to the wrapped CTRect.
	 */
	static final class RectTarget implements VmlShapeTarget {
		private CTRect rect;

		public RectTarget(CTRect rect) {
			this.rect = rect;
		}

		@Override
		public final void setVmlId(String name) {
			rect.setVmlId(name);
		}

		@Override
		public final void setSpid(String id) {
			rect.setSpid(id);
		}

		@Override
		public final void setFillColor(String color) {
			rect.setFillcolor(color);
		}

		@Override
		public final void setFilled(STTrueFalse value) {
			rect.setFilled(value);
		}

		@Override
		public final void setStrokeColor(String color) {
			rect.setStrokecolor(color);
		}

		@Override
		public final void setStroked(STTrueFalse value) {
			rect.setStroked(value);
		}

		@Override
		public final void setStrokeWeight(String weight) {
			rect.setStrokeweight(weight);
		}

		@Override
		public final List getShapeElements() {
			return rect.getEGShapeElements();
		}
	}

	/**
	 * Forwards each setter to the wrapped CTShape.
	 */
	static final class ShapeTarget implements VmlShapeTarget {
		private CTShape shape;

		public ShapeTarget(CTShape shape) {
			this.shape = shape;
		}

		@Override
		public final void setVmlId(String name) {
			shape.setVmlId(name);
		}

		@Override
		public final void setSpid(String id) {
			shape.setSpid(id);
		}

		@Override
		public final void setFillColor(String color) {
			shape.setFillcolor(color);
		}

		@Override
		public final void setFilled(STTrueFalse value) {
			shape.setFilled(value);
		}

		@Override
		public final void setStrokeColor(String color) {
			shape.setStrokecolor(color);
		}

		@Override
		public final void setStroked(STTrueFalse value) {
			shape.setStroked(value);
		}

		@Override
		public final void setStrokeWeight(String weight) {
			shape.setStrokeweight(weight);
		}

		@Override
		public final List getShapeElements() {
			return shape.getEGShapeElements();
		}
	}

	/**
	 * The first any child of the graphic data must be a JAXBElement holding a wordprocessingShape,
	 * because the cast relies on it. The style string is set on the shape after buildShapeStyle
	 * runs, because that method only returns the string.
	 */
	public static Object anchorToPict(Anchor anchor) {
		Graphic graphic = anchor.getGraphic();
		GraphicData gdata = graphic.getGraphicData();

		String uri = gdata.getUri();
		// Pictures and any unknown URI both give null; only Word 2010 shapes are converted.
		if (uri.equals("http://schemas.openxmlformats.org/drawingml/2006/picture"))
			return null;
		if (uri.equals("http://schemas.microsoft.com/office/word/2010/wordprocessingShape")) {
			CTWordprocessingShape wshape = (CTWordprocessingShape) ((JAXBElement) gdata
					.getAny().get(0)).getValue();

			CTShapeProperties spPr = wshape.getSpPr();
			CTCustomGeometry2D ctg = spPr.getCustGeom();

			Pict pict = new Pict();
			// With no custom geometry the shape becomes a plain VML rectangle, and no preset
			// geometry is read.
			if (ctg == null) {
				CTRect vshape = new CTRect();
				JAXBElement<CTRect> wrapper = new JAXBElement<>(rectName,
						CTRect.class, vshape);
				pict.getAnyAndAny().add(wrapper);

				String vmlStyle = buildShapeStyle(anchor, wshape, new RectTarget(
						vshape));
				vshape.setStyle(vmlStyle);
			} else {
				CTShape vshape = new CTShape();
				JAXBElement<CTShape> wrapper = new JAXBElement<>(shapeName, CTShape.class,
						vshape);
				pict.getAnyAndAny().add(wrapper);

				// The path is built before the style because building it also sets coordsize on
				// the shape.
				String coords = buildPathCoords(ctg, vshape);
				vshape.setPath(coords);

				String vmlStyle = buildShapeStyle(anchor, wshape, new ShapeTarget(
						vshape));
				vshape.setStyle(vmlStyle);
			}

			return pict;
		} else {
			return null;
		}
	}

	/**
	 * DrawingML commands map to VML commands m, l, c and qb, and close maps to "e". Segments are
	 * concatenated with no separator, e.g. "m0,0l100,0l100,50e".
	 */
	private static String buildPathCoords(CTCustomGeometry2D ctg, CTShape vshape) {
		StringBuilder s = new StringBuilder();

		CTPath2DList pathLst = ctg.getPathLst();
		List<CTPath2D> path = pathLst.getPath();
		for (CTPath2D pathItem : path) {
			List<Object> commands = pathItem.getCloseOrMoveToOrLnTo();

			// coordsize is reset for each path, so with several paths the last path's width and
			// height apply to the whole string; VML reads the path coordinates against this box.
			vshape.setCoordsize(new StringBuilder(String.valueOf(pathItem.getW()))
					.append(",").append(pathItem.getH()).toString());
			// A command that matches none of the branches below, such as an arcTo, adds nothing to
			// the path.
			for (Object cmd : commands) {
				if (cmd instanceof CTPath2DMoveTo) {
					CTPath2DMoveTo moveTo = (CTPath2DMoveTo) cmd;
					CTAdjPoint2D pt = moveTo.getPt();

					s.append("m").append(pt.getX()).append(",").append(pt.getY());
				} else if (cmd instanceof CTPath2DLineTo) {
					CTPath2DLineTo lineTo = (CTPath2DLineTo) cmd;
					CTAdjPoint2D pt = lineTo.getPt();

					s.append("l").append(pt.getX()).append(",").append(pt.getY());
				} else if (cmd instanceof CTPath2DCubicBezierTo) {
					CTPath2DCubicBezierTo cubicTo = (CTPath2DCubicBezierTo) cmd;
					List<CTAdjPoint2D> pts = cubicTo.getPt();

					s.append("c");
					// A cubic curve's points are written as one comma-joined run after "c", e.g.
					// c10,0,20,5,30,10. Quadratic curves do the same after "qb".
					for (int idx = 0; idx < pts.size(); idx++) {
						CTAdjPoint2D pt = pts.get(idx);
						s.append(pt.getX()).append(",").append(pt.getY());
						if (idx != pts.size() - 1)
							s.append(",");
					}
				} else if (cmd instanceof CTPath2DQuadBezierTo) {
					CTPath2DQuadBezierTo quadTo = (CTPath2DQuadBezierTo) cmd;
					List<CTAdjPoint2D> pts = quadTo.getPt();

					s.append("qb");
					for (int idx = 0; idx < pts.size(); idx++) {
						CTAdjPoint2D pt = pts.get(idx);
						s.append(pt.getX()).append(",").append(pt.getY());
						if (idx != pts.size() - 1)
							s.append(",");
					}
				} else if (cmd instanceof CTPath2DClose) {
					s.append("e");
				}
			}
		}

		return s.toString();
	}

	private static String buildShapeStyle(Anchor anchor,
			CTWordprocessingShape wshape, VmlShapeTarget vshape) {
		{
			// The name and spid come from the anchor's docPr; when docPr is absent, both stay
			// unset.
			CTNonVisualDrawingProps docPr = anchor.getDocPr();
			if (docPr != null) {
				String name = docPr.getName();
				if (name != null) {
					vshape.setVmlId(name);
				}

				// The spid is only set when docPr is present, and its value is the drawing's docPr
				// id, which is unique within the document.
				vshape.setSpid(String.valueOf(docPr.getId()));
			}
		}

		StringBuilder s = new StringBuilder();
		CTShapeProperties shapePr = wshape.getSpPr();

		CTTransform2D xfrm = shapePr.getXfrm();
		CTPositiveSize2D size = xfrm.getExt();

		// EMU values are converted to points (12700 EMU per point)
		s.append("position:absolute;left:0;top:0;visibility:visible;mso-position-horizontal:absolute;mso-position-horizontal-relative:page;mso-position-vertical:absolute;mso-position-vertical-relative:page");
		// Integer division drops fractions, so 914400 EMU gives 72pt and 20000 EMU gives 1pt.
		s.append(";width:").append(size.getCx() / 12700).append("pt");
		s.append(";height:").append(size.getCy() / 12700).append("pt");

		// These lines read posOffset, so the anchor must give numeric offsets. They become margins
		// relative to the page, because the style fixes both relative positions to the page.
		CTPosH posH = anchor.getPositionH();
		CTPosV posV = anchor.getPositionV();
		s.append(";margin-left:").append(posH.getPosOffset().intValue() / 12700)
				.append("pt");
		s.append(";margin-top:").append(posV.getPosOffset().intValue() / 12700)
				.append("pt");

		CTTextBodyProperties bodyPr = wshape.getBodyPr();
		STTextWrappingType wrapType = bodyPr.getWrap();
		// Only none and square wrapping are carried over; any other wrap value adds no
		// mso-wrap-style.
		if (wrapType == STTextWrappingType.NONE)
			s.append(";mso-wrap-style:none");
		else if (wrapType == STTextWrappingType.SQUARE)
			s.append(";mso-wrap-style:square");

		// The anchor's relativeHeight becomes the z-index, keeping the drawing's stacking order.
		s.append(";z-index:").append(anchor.getRelativeHeight());

		// Wrap distances are also in EMU and are truncated to whole points in the same way.
		long distB = anchor.getDistB() / 12700;
		long distT = anchor.getDistT() / 12700;
		long distL = anchor.getDistL() / 12700;
		long distR = anchor.getDistR() / 12700;
		s.append(";mso-wrap-distance-left:").append(distL).append("pt");
		s.append(";mso-wrap-distance-top:").append(distT).append("pt");
		s.append(";mso-wrap-distance-right:").append(distR).append("pt");
		s.append(";mso-wrap-distance-bottom:").append(distB).append("pt");

		CTSolidColorFillProperties fillPr = shapePr.getSolidFill();
		// Only a solid sRGB fill is copied, as "#" plus the hex value, so "FF0000" gives
		// "#FF0000". Other fills leave the fill attributes unset.
		if (fillPr != null) {
			CTSRgbColor rgb = fillPr.getSrgbClr();
			if (rgb != null) {
				vshape.setFillColor(new StringBuilder("#").append(rgb.getVal()).toString());
				vshape.setFilled(STTrueFalse.T);
			}
		}

		// stroked records whether a solid sRGB line colour was found. If none was found, stroking
		// is turned off explicitly. When a colour is found, the weight is always 1pt, whatever
		// width the line declares.
		boolean stroked = false;
		CTLineProperties lnPr = shapePr.getLn();
		if (lnPr != null) {
			fillPr = lnPr.getSolidFill();
			if (fillPr != null) {
				CTSRgbColor rgb = fillPr.getSrgbClr();
				if (rgb != null) {
					vshape.setStrokeColor(new StringBuilder("#").append(rgb.getVal()).toString());
					vshape.setStroked(STTrueFalse.T);

					vshape.setStrokeWeight("1pt");
					stroked = true;
				}
			}
		}

		if (!stroked) {
			vshape.setStroked(STTrueFalse.F);
		}

		// Text box content goes into a new VML textbox that is added among the shape's child
		// elements, not into the style string.
		CTTextboxInfo wtext = wshape.getTxbx();
		if (wtext != null) {
			CTTextbox vtext = new CTTextbox();
			vtext.setTxbxContent(wtext.getTxbxContent());

			JAXBElement<CTTextbox> wrapper = new JAXBElement<>(textboxName,
					CTTextbox.class, vtext);
			vshape.getShapeElements().add(wrapper);
		}

		return s.toString();
	}
}
