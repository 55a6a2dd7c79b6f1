/*
 * Base for screens driven by MainCanvas's loop: init when made current, key callbacks and run each
 * tick, paint on repaint, dispose when replaced.
 */
import javax.microedition.lcdui.Graphics;

abstract class SubCanvas {

    public MainCanvas parent;
    public static final int MX = 240;
    public static final int MY = 320;
    public static final int sX = 120;

    public abstract void actionKeyPressed(int actionCode, int keyCode);

    public abstract void actionKeyReleased(int actionCode, int keyCode);

    public abstract void paint(Graphics g);

    public abstract void init();

    public abstract void dispose();

    public abstract void run();
}
