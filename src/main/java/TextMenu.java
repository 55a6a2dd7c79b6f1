import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text of BPFontReader shown lines rows at a time: a page of the main menu, or the text in the
 * professor's cloud. Rows break at '|' and at the last space that keeps a row within the width
 * less both borders. Up and down scroll it, and keep scrolling while held.
 */
public class TextMenu extends Menu {

    int firstLine = 0;
    int length;
    private int lines, lineHeight, font, scroll, scrollFrame;
    private String[] rows;

    public TextMenu(int width, int height, int textID, int lines, int fontHeight, int lineSpace,
            int border) {
        super(width, height, lineSpace);
        this.lines = lines;
        lineHeight = fontHeight + lineSpace;
        font = BPFontReader.textFont[textID];
        // The allowed row width: the menu width less one border on each side.
        int max = width - (border << 1);
        // The extra '|' ends the last row, so the loop below finds it too.
        String text = BPFontReader.texts[textID] + '|';
        Vector v = new Vector();
        for (int start = 0, end; (end = text.indexOf('|', start)) >= 0; start = end + 1) {
            String row = text.substring(start, end);
            while (true) {
                int cut = row.length();
                // Moves the cut back to the last space before it until the head fits; the cut
                // becomes -1 when there is none.
                while (cut > 0 && BPFontReader.getTextWidth(row.substring(0, cut), font, 0) > max) {
                    cut = row.lastIndexOf(' ', cut - 1);
                }
                // Stops when the rest fits, or when no space gives a narrow enough head; such a
                // row is kept whole, wider than max.
                if (cut <= 0 || cut == row.length()) {
                    break;
                }
                v.addElement(row.substring(0, cut));
                // The space at the cut is dropped.
                row = row.substring(cut + 1);
            }
            v.addElement(row);
        }
        length = v.size();
        rows = new String[length];
        v.copyInto(rows);
        // Only as tall as the rows shown: 12 rows with lines = 5 give 5 * lineHeight.
        h = Math.min(length, lines) * lineHeight;
    }

    /**
     * Each row is centred on x, from y down. The arrows show where there is more text.
     */
    public void paint(Graphics g, int x, int y) {
        for (int i = firstLine; i < length && i < firstLine + lines; i++) {
            BPFontReader.drawGraphicText(rows[i],
                    x - (BPFontReader.getTextWidth(rows[i], font, 0) >> 1),
                    y + (i - firstLine) * lineHeight, font, 0, g);
        }
        // drawGraphicText leaves the clip on the last row, so the arrows need the whole screen
        // again.
        g.setClip(0, 0, SubCanvas.MX, SubCanvas.MY);
        if (firstLine > 0) {
            // The arrows sit just outside the text: one ends above y, the other starts at y + h.
            g.drawImage(MenuCanvas.imgArrowUp, x, y - 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (firstLine + lines < length) {
            g.drawImage(MenuCanvas.imgArrowDown, x, y + h, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Back (the right soft key) returns the main menu to the parent page.
     */
    public void keyPressed(int k) {
        if (k == MainCanvas.actSOFT2 && parent != null) {
            // Reopening the page starts at its top.
            firstLine = 0;
            MenuCanvas.activeMenu = parent;
            parent.show();
        } else if (k == MainCanvas.actUP || k == MainCanvas.actDOWN) {
            scroll = k == MainCanvas.actUP ? -1 : 1;
            // The first step happens at once; run repeats it every frame once the key has been
            // held for ONE_KEY_FRAMES frames.
            scrollFrame = 0;
            scrollBy(scroll);
        }
    }

    public void keyReleased(int k) {
        // Releasing any key stops the scrolling.
        scroll = 0;
    }

    public void run() {
        if (scroll != 0 && ++scrollFrame > GameCanvas.ONE_KEY_FRAMES) {
            scrollBy(scroll);
        }
    }

    private void scrollBy(int d) {
        // min first, then max, so a text shorter than lines stays at 0.
        firstLine = Math.max(0, Math.min(firstLine + d, length - lines));
    }
}
