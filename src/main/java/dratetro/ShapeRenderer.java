/*
 * Rasterizes vector shapes into ARGB images. renderArea fills an Area on a page-sized scratch
 * image, then copies the bounds region into a new image of exactly that size. renderShapes draws a
 * list of ShapeInfo onto a fresh page-sized image and appends each drawn shape to the caller's
 * list. Both methods apply the same quality rendering hints, print any exception and then return
 * null.
 */
package dratetro;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dratetro.TextLayout.ShapeInfo;

public final class ShapeRenderer
{
    private static void applyRenderHints(Graphics2D graphics2D) {
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    /**
     * Holds one scratch image per page size, keyed "width-height" such as "595-842". It is reused
     * across calls, so it still holds the previous fill until cleared.
     */
    private static Map<String, BufferedImage> imageCache = new HashMap<String, BufferedImage>();

    /**
     * Alpha 0, so clearRect leaves fully transparent pixels rather than black ones.
     */
    private static Color transparentColor = new Color(0, 0, 0, 0x0);

    public static BufferedImage renderArea(Area area, Rectangle bounds, Paint paint, int pageWidth, int pageHeight) {
        try {

            String key = pageWidth + "-" + pageHeight;
            BufferedImage scratchImage = imageCache.get(key);
            if (scratchImage == null) {
                scratchImage = new BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_INT_ARGB);
                imageCache.put(key, scratchImage);
            }
            Graphics2D graphics2D = scratchImage.createGraphics();
            applyRenderHints(graphics2D);
            graphics2D.setBackground(transparentColor);
            // This clear is required because the cached scratch image still holds the last area
            // drawn into it.
            graphics2D.clearRect(0, 0, scratchImage.getWidth(), scratchImage.getHeight());

            graphics2D.setPaint(paint);
            graphics2D.fill(area);
            graphics2D.dispose();

            BufferedImage renderImage = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
            graphics2D = renderImage.createGraphics();
            applyRenderHints(graphics2D);
            // Maps the source rectangle one to one onto the whole output. For example, bounds (10,
            // 20, 30, 40) copies pixels x 10 to 40 and y 20 to 60.
            graphics2D.drawImage(scratchImage, 0, 0, bounds.width, bounds.height, bounds.x, bounds.y, bounds.x + bounds.width, bounds.y
                    + bounds.height, null);
            graphics2D.dispose();
            return renderImage;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception has been printed.
        return null;
    }

    public static BufferedImage renderShapes(List<ShapeInfo> shapes, TableDetector page, List<ShapeInfo> removedShapes) {
        int pageWidth = page.pageWidth;
        int pageHeight = page.pageHeight;
        
        // The bounds cover the whole page, so shapes keep their page coordinates in the output.
        Rectangle bounds = new Rectangle(0, 0, pageWidth, pageHeight);
        try {

            BufferedImage renderImage = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics2D = renderImage.createGraphics();
            applyRenderHints(graphics2D);
            
            for (ShapeInfo shape : shapes) {
                // Shapes without a path are skipped and are not added to removedShapes.
                if (shape.path == null)
                    continue;
                Paint oldPaint = null;
                // With no fill, the shape uses whatever paint is already set, because each custom
                // fill is restored afterwards.
                if (shape.fill != null) {
                    oldPaint = graphics2D.getPaint();
                    graphics2D.setPaint(shape.fill);
                }
                // Filled shapes are painted inside; all others are only stroked.
                if (shape.filled)
                    graphics2D.fill(shape.path);
                else
                    graphics2D.draw(shape.path);
                if (oldPaint != null)
                    graphics2D.setPaint(oldPaint);
                // Every drawn shape is appended, so the caller must pass a mutable list.
                removedShapes.add(shape);
            }
            graphics2D.dispose();
            return renderImage;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
