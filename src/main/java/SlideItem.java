/*
 * A menu item that cycles through range consecutive text IDs starting at IDValue and draws the
 * chosen one right-aligned beside its label. maxHalfWidth is shared by all SlideItems and only
 * grows, so each one is laid out at the half-width of the widest label plus option seen so far.
 * For a 60 pixel label and a 40 pixel widest option it is (60 + 10 + 40) >> 1 = 55, giving w 110.
 */
import javax.microedition.lcdui.Graphics;

final public class SlideItem extends MenuItem {

    int sx;
    int range; // zasieg
    int value = 1;
    int ID;
    int IDValue;
    int[] vWidth;
    short szerokoscSlajdu = 0;
    static int maxHalfWidth = 0;
    public SlideItem(int ID, int TXT_OPTIONS1, int TOTAL, int LINES_SPACE,
            int Height) {

        super(ID, LINES_SPACE, Height);
        this.LINES_SPACE = LINES_SPACE;
        this.ID = ID;
        this.IDValue = TXT_OPTIONS1;
        range = TOTAL;
        value = 0;
        sx = w + 10;
        vWidth = new int[TOTAL];
        int widest = 0;
        for (int i = 0; i < TOTAL; i++) {
            vWidth[i] = BPFontReader.getGraphicTextWidth(TXT_OPTIONS1 + i, 0);
            widest = Math.max(vWidth[i], widest);
        }
        maxHalfWidth = Math.max(((
                BPFontReader.getGraphicTextWidth(ID, 0) + 10
                + widest) >> 1), maxHalfWidth);
        w = (maxHalfWidth << 1);
    }

    public void paint(Graphics g, boolean sel) {
        halfWidth = maxHalfWidth;
        super.paint(g, sel);
        if (Active) {
            BPFontReader.drawGraphicText(IDValue + value, 0, halfWidth - vWidth[value], 1, g);
        } else {
            BPFontReader.drawGraphicText(IDValue + value, 0, halfWidth - vWidth[value], 1, g);
        }
    }

    /**
     * Wraps around: with range 3, incrementing 2 gives 0 and decrementing 0 gives 2.
     */
    public void increment() {
        value++;
        if (value >= range) {
            value = 0;
        }
    }

    public void decrement() {
        value--;
        if (value < 0) {
            value = range - 1;
        }
    }

    public int getValue() {
        return value;
    }

    /**
     * value must stay within 0 to range-1, because paint indexes vWidth with it.
     */
    public void setValue(int value) {
        this.value = value;
    }
}
