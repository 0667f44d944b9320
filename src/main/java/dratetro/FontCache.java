/*
 * Maps a PDFBox font and size to a shared FontInfo, so repeated requests for the same font class,
 * cleaned name and size return one object. The name loses a six-letter subset prefix and may be
 * swapped through fontNameMap before the key is built. getHalfSizeFont builds keys in the same
 * form and shares the same static cache. lineSpacings is a public table keyed by the swapped
 * names.
 */
package dratetro;

import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.font.PDFont;

import dratetro.TextLayout.FontInfo;

public final class FontCache
{
    private final static Map<String, FontInfo> fontCache = new HashMap<String, FontInfo>();

    public static FontInfo getFont(PDFont font, float sz) {
        // The class name is part of the key, so two font classes that report the same name get
        // separate entries.
        String fontClazz = font.getClass().getSimpleName();
        String fontName = font.getName();
        // A null name becomes empty, so the length check and key concatenation below still work.
        if (fontName == null)
            fontName = "";
        // strip a subset prefix such as "ABCDEF+"
        if (fontName.length() > 6 && fontName.charAt(6) == '+') {
            // For example, "ABCDEF+Arial" becomes "Arial"; the length check above ensures index 6
            // exists.
            fontName = fontName.substring(7);
        }

        // Names not in the map keep their stripped form.
        String shortName = fontNameMap.get(fontName);
        if (shortName != null)
            fontName = shortName;

        // For example, TimesNewRomanPSMT at 12f gives "<class> Times New Roman 12.0", since float
        // concatenation appends ".0".
        String key = fontClazz + " " + fontName + " " + sz;

        FontInfo fnt = fontCache.get(key);
         if (fnt == null) {
            // The object returned by setFont is what gets cached and returned to every later
            // caller with this key.
            fnt = new FontInfo().setFont(fontClazz, fontName, sz);
            fontCache.put(key, fnt);
        }
        return fnt;
    }

    public static FontInfo getHalfSizeFont(FontInfo fnt) {
        // Only text identical to a stored key is a hit, whether getFont or an earlier call here
        // stored it.
        String key = fnt.fontClass + " " + fnt.name + " " + (fnt.halfPoints / 2);
        FontInfo halfSizeFont = fontCache.get(key);
        if (halfSizeFont == null) {
            halfSizeFont = new FontInfo().setFont(fnt.fontClass, fnt.name, fnt.halfPoints / 2);
            fontCache.put(key, halfSizeFont);
        }
        return halfSizeFont;
    }
    
    private static Map<String, String> fontNameMap = new HashMap<String, String>();
    
    static {
        fontNameMap.put("SIL-Hei-Med-Jian", "Arial Unicode MS");
        fontNameMap.put("STSong-Light", "宋体");
        fontNameMap.put("MicrosoftYaHei-Bold", "微软雅黑");
        fontNameMap.put("MicrosoftYaHei", "微软雅黑");
        fontNameMap.put("YaHei", "微软雅黑");
        fontNameMap.put("KaiTi", "楷体_GB2312");
        fontNameMap.put("TimesNewRomanPSMT", "Times New Roman");
    }
    
    /**
     * Public and mutable; its keys match the replacement names in fontNameMap, not raw PDF names.
     */
    public static Map<String, Float> lineSpacings = new HashMap<String, Float>();
    
    static {
        lineSpacings.put("微软雅黑", 1.7f);
        lineSpacings.put("楷体_GB2312", 1.7f);
        lineSpacings.put("Times New Roman", 1.167f);
    }
    
    
}
