/*
 * Caches docx4j run-property objects, namely font sizes, font sets and colours, so equal values
 * return the same instance. trueValue is one shared flag object. Because instances are shared,
 * changing a returned object changes it everywhere it is used.
 */
package dratetro;

import java.awt.Color;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.docx4j.jaxb.Context;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.STHint;

public final class WmlStyles
{
    private static ObjectFactory factory = Context.getWmlObjectFactory();

    public static final BooleanDefaultTrue trueValue = new BooleanDefaultTrue();

    private static final Map<Integer, HpsMeasure> hpsMeasures = new HashMap<Integer, HpsMeasure>();

    /**
     * val is in half-points, as HpsMeasure defines, so 24 means 12 pt.
     */
    public static HpsMeasure getHpsMeasure(int val) {
        HpsMeasure hpsMeasure = hpsMeasures.get(val);
        if (hpsMeasure == null) {
            hpsMeasure = new HpsMeasure();
            hpsMeasure.setVal(BigInteger.valueOf(val));
            hpsMeasures.put(val, hpsMeasure);
        }
        return hpsMeasure;
    }

    private static final Map<String, RFonts> rFontsCache = new HashMap<String, RFonts>();

    /**
     * One family name fills the ascii, eastAsia, cs and hAnsi slots, and the hint favours East
     * Asian text.
     */
    public static RFonts getRFonts(String family) {
        RFonts rFonts = rFontsCache.get(family);
        if (rFonts == null) {
            rFonts = factory.createRFonts();
            rFonts.setAscii(family);
            rFonts.setEastAsia(family);
            rFonts.setCs(family);
            rFonts.setHint(STHint.EAST_ASIA);
            rFonts.setHAnsi(family);
            rFontsCache.put(family, rFonts);
        }
        return rFonts;
    }

    /**
     * getRGB includes a full alpha byte, so these values have the top byte set.
     */
    public final static int blackRgb = Color.black.getRGB();
    public final static int whiteRgb = Color.white.getRGB();

    private static final Map<String, org.docx4j.wml.Color> colorCache = new HashMap<String, org.docx4j.wml.Color>();

    public static org.docx4j.wml.Color getColor(int primColor) {
        // The alpha byte is dropped. For example, 0xFF3366CC gives r 0x33, g 0x66 and b 0xCC,
        // which makes the key "3366cc".
        int r = (primColor >> 16) & 0xFF;
        int g = (primColor >> 8) & 0xFF;
        int b = (primColor >> 0) & 0xFF;
        // The lowercase six-digit hex string is both the cache key and the colour value written
        // out.
        String key = String.format("%02x%02x%02x", r, g, b);
        org.docx4j.wml.Color color = colorCache.get(key);
        if (color == null) {
            color = factory.createColor();
            color.setVal(key);
            colorCache.put(key, color);
        }
        return color;
    }
}
