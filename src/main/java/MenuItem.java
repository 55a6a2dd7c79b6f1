import javax.microedition.lcdui.Graphics;

/**
 * One row of a Menu: a text of BPFontReader by its ID. An inactive row draws the text ID + 1,
 * its inactive form.
 */
public class MenuItem {

    int ID;
    boolean Active = true;
    int LINES_SPACE;
    int w, h, halfWidth;

    public MenuItem(int ID, int LINES_SPACE, int Height) {
        this.ID = ID;
        this.LINES_SPACE = LINES_SPACE;
        // The row's space sits above the text, which paint draws at y = LINES_SPACE.
        h = Height + LINES_SPACE;
        // The width and halfWidth come from the active text alone.
        w = BPFontReader.getGraphicTextWidth(ID, 0);
        halfWidth = w >> 1;
    }

    public int getWidth() {
        return w;
    }

    public int getHeight() {
        return h;
    }

    public void setWidth(int w) {
        this.w = w;
    }

    /**
     * Menu translates to the menu's centre line before each row, so the text starts at
     * -halfWidth.
     */
    public void paint(Graphics g, boolean sel) {
        // The inactive form must be stored as the next text ID.
        BPFontReader.drawGraphicText(Active ? ID : ID + 1, 0, -halfWidth, LINES_SPACE, g);
    }
}
