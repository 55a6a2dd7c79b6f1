/*
 * Holds a vertical list of menu items with one selected index. Up and down move the selection with
 * wraparound and restart a highlight animation, while left, right, fire and soft key 1 step the
 * value of a selected SlideItem. The highlight is either a stress image wiped in from the left
 * over SFRAMES ticks, with a pen image at the wipe edge, or a filled bar when animadedStress is
 * false. run advances the wipe each tick, and show recentres the menu and restarts the wipe.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Menu {

    private static final int SFRAMES = 5;
    Vector items = new Vector();
    int selected = 0;
    int w = 0, h = 0, sw, sh;
    public Menu parent;
    boolean exiting;
    boolean anim;
    /**
     * **** Stressed **
     */
    boolean isStress = true;
    int frame;
    static boolean animadedStress = true;
    int LINES_SPACE;

    public Menu(int Width, int h, int LINES_SPACE) {
        sw = Width + 1;
        sh = h;
        exiting = false;
        isStress = true;
        this.LINES_SPACE = LINES_SPACE;
    }

    /**
     * w tracks the widest item and h the total height used for centring. Every SlideItem is
     * resized to the current w after each add, so earlier ones widen when a wider item arrives.
     */
    public void addItem(MenuItem item) {
        w = Math.max(item.getWidth(), w);
        h += item.getHeight();
        items.addElement(item);
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof SlideItem) {
                ((SlideItem) items.elementAt(i)).setWidth(w);
            }
        }
    }

    public void noStress() {
        isStress = false;
    }

    /**
     * Translation and clip changes are not undone, so the caller's origin ends up moved by x, y
     * plus the summed item heights.
     */
    public void paint(Graphics g, int x, int y) {
        if (!anim && exiting) {
            return;
        }
        int stressWidth = 0;
        g.translate(x, y);
        if (animadedStress) {
            stressWidth = MenuCanvas.imgStress.getWidth();
        }
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if (selected == i && !exiting && isStress) {

                if (animadedStress) {
                    item.paint(g, selected == i);
                    g.setClip(-sw, -sh, sw << 1, sh << 1);
                    // The clip grows from the left edge of the image by a fifth of its width per
                    // frame. With a 100 pixel image, frame 3 shows 40 pixels and puts the pen at x
                    // -10. At frame 0 the whole image shows and no pen is drawn.
                    if (frame > 0) {
                        g.setClip(-(stressWidth >> 1), -sh, (stressWidth / SFRAMES) * (SFRAMES - frame), sh << 1);
                    }
                    g.drawImage(MenuCanvas.imgStress, 0, item.getHeight() + LINES_SPACE, Graphics.HCENTER | Graphics.VCENTER);
                    if (frame > 0) {
                        g.setClip(-sw, -sh, sw << 1, sh << 1);
                        g.drawImage(MenuCanvas.imgPen, -(stressWidth >> 1) + ((stressWidth / SFRAMES) * (SFRAMES - frame)), item.getHeight() + LINES_SPACE, Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else {
                    g.setColor(0xffe3b2);
                    g.setClip(-sw, -sh, sw << 1, sh << 1);
                    g.fillRect(-(w >> 1) - 9, LINES_SPACE, w + 18, item.getHeight());
                    item.paint(g, selected == i);
                }
            } else {
                item.paint(g, selected == i);
            }
            g.translate(0, item.getHeight());
        }

    }

    /**
     * Empty hook called after a SlideItem value changes; a subclass can override it to apply the
     * option.
     */
    public void changeOptionValue(SlideItem slideItem) {
    }

    // vertically centers the active menu in the area between title and soft keys
    public static void count_menuY() {
        MenuCanvas.MENU_Y = MenuCanvas.SUDOKU_HEIGHT + ((SubCanvas.MY - (123 + 2 * MenuCanvas.SOFT_KEYS_FONT_HEIGHT)) >> 1) - (MenuCanvas.activeMenu.h >> 1);
    }

    /**
     * With four items, down from index 3 wraps to 0 and up from 0 wraps to 3.
     */
    public void keyPressed(int k) {

        if (k == MainCanvas.actDOWN) {
            selected++;
            if (selected > items.size() - 1) {
                selected = 0;
            }
            startAnimation();
        } else if (k == MainCanvas.actUP) {
            selected--;
            if (selected < 0) {
                selected = items.size() - 1;
            }
            startAnimation();

        } else if (k == MainCanvas.actLEFT) {
            if (getSelected() instanceof SlideItem) {
                ((SlideItem) getSelected()).decrement();
                changeOptionValue((SlideItem) getSelected());
            }
        } else if (k == MainCanvas.actRIGHT || k == MainCanvas.actFIRE || k == MainCanvas.actSOFT1) {
            if (getSelected() instanceof SlideItem) {
                ((SlideItem) getSelected()).increment();
                changeOptionValue((SlideItem) getSelected());
            }
        }
    }

    public void keyReleased(int k) {
    }

    public MenuItem getSelected() {
        return ((MenuItem) items.elementAt(selected));
    }

    /**
     * Counts frame down to 0, one step per tick, which completes the wipe after SFRAMES ticks.
     */
    public void run() {
        if (isStress) {
            if (frame > 0) {
                frame--;
            }
        }
    }

    public void startAnimation() {
        frame = SFRAMES;
    }

    public void show() {
        count_menuY();
        startAnimation();
    }
}
