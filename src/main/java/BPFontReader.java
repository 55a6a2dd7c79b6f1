import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The texts of a language and the fonts they are drawn in. The resource "/" + lang holds one text
 * a line (UTF-8) in the order of their IDs: the number of its font, a space, the text; '|' breaks
 * a row of a long text. The fonts are MIDP's own faces, sizes and colours: 0 menu rows, 1 their
 * inactive form, 2 to 5 the figures given, mistaken, filled and highlighted, 6 soft keys and the
 * texts in the game, 7 pencil marks, 8 the numbers in the cloud.
 */
public class BPFontReader {

    /**
     * Left alone by freeMemory, so the heights can still be read while the fonts are dropped.
     */
    public static int[] fontHeight;
    static String[] texts;
    static int[] textFont;
    private static Font[] fonts;
    /**
     * One colour for each font number, in the same order as fonts; both arrays need the same nine
     * entries.
     */
    private static final int[] COLORS = {0x000000, 0x9A9A9A, 0x000000, 0xE00000, 0x1040C0,
            0xFF8000, 0x000000, 0x606060, 0xC00000};

    /**
     * Loads the fonts and the texts of lang. The flag is kept for the callers.
     */
    public static void init(MIDlet midlet, String lang, boolean b) {
        int p = Font.FACE_PROPORTIONAL, bold = Font.STYLE_BOLD;
        fonts = new Font[] {Font.getFont(p, bold, Font.SIZE_MEDIUM),
            Font.getFont(p, bold, Font.SIZE_MEDIUM), Font.getFont(p, bold, Font.SIZE_LARGE),
            Font.getFont(p, bold, Font.SIZE_LARGE), Font.getFont(p, Font.STYLE_PLAIN, Font.SIZE_LARGE),
            Font.getFont(p, bold, Font.SIZE_LARGE), Font.getFont(p, bold, Font.SIZE_SMALL),
            Font.getFont(p, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(p, bold, Font.SIZE_SMALL)};
        // The heights are set before the texts are read, so they are in place even when the
        // resource fails.
        fontHeight = new int[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            fontHeight[i] = fonts[i].getHeight();
        }
        Vector lines = new Vector();
        try {
            // A missing resource gives a null stream, which fails here and is reported below with
            // no texts at all.
            InputStreamReader in = new InputStreamReader(
                    midlet.getClass().getResourceAsStream("/" + lang), "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c; (c = in.read()) >= 0;) {
                // A line is kept only once its '\n' is read, so the resource must end with one.
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (Exception e) {
            // A failure while reading keeps the lines read up to that point.
            System.out.println("BPFontReader: no texts for " + lang);
        }
        texts = new String[lines.size()];
        textFont = new int[lines.size()];
        for (int i = 0; i < texts.length; i++) {
            String line = (String) lines.elementAt(i);
            // Every line needs a space after its font number, or substring and parseInt throw.
            int space = line.indexOf(' ');
            textFont[i] = Integer.parseInt(line.substring(0, space));
            texts[i] = line.substring(space + 1);
        }
    }

    /**
     * Drops the texts and fonts until the next init; the heights stay.
     */
    public static void freeMemory(boolean b) {
        texts = null;
        textFont = null;
        fonts = null;
    }

    /**
     * Width of the text id. Every caller passes n = 0.
     */
    public static int getGraphicTextWidth(int id, int n) {
        return getTextWidth(texts[id], textFont[id], 0);
    }

    /**
     * Draws the text id in its own font from its top-left corner.
     */
    public static void drawGraphicText(int id, int n, int x, int y, Graphics g) {
        drawGraphicText(texts[id], x, y, textFont[id], 0, g);
    }

    /**
     * Width of s in font; k (1 for punctuation, 2 for numbers) picks no glyph set of its own
     * with MIDP's fonts.
     */
    public static int getTextWidth(String s, int font, int k) {
        return fonts[font].stringWidth(s);
    }

    /**
     * Like a glyph of a bitmap font, the text sets the clip to its own box and leaves it so.
     */
    public static void drawGraphicText(String s, int x, int y, int font, int k, Graphics g) {
        // The clip stays on this box, so a caller that draws anything else afterwards must set its
        // own clip first.
        g.setClip(x, y, fonts[font].stringWidth(s), fontHeight[font]);
        g.setFont(fonts[font]);
        g.setColor(COLORS[font]);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
