import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts SudokuMidlet in MicroEmulator without a window, in this JVM, and presses its keys as
 * the emulator's device sends them.
 */
class Game {

    /**
     * Key codes of the emulator's device; STAR is '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7,
            STAR = 42;

    static MainCanvas canvas;
    /** The centre of the screen as the loading screen painted it. */
    static int logoPixel;

    /** Starts the game and waits until it shows its first screen. */
    static MainCanvas start(String... options) throws Exception {
        // Cleared so the wait below sees this run's MIDlet, not the one from the test before.
        SudokuMidlet.midlet = null;
        // Four fixed arguments, then the options, then the MIDlet class: five more than the
        // options.
        final String[] args = new String[options.length + 5];
        String[] fixed = {"--usesystemclassloader", "--resizableDevice", "240", "320"};
        System.arraycopy(fixed, 0, args, 0, 4);
        System.arraycopy(options, 0, args, 4, options.length);
        args[args.length - 1] = "SudokuMidlet";
        // Headless.main runs on its own thread so that this one can wait for the MIDlet.
        new Thread(() -> Headless.main(args)).start();
        waitFor(() -> SudokuMidlet.midlet != null && SudokuMidlet.midlet.mainCanvas != null);
        canvas = SudokuMidlet.midlet.mainCanvas;
        // Read before the first screen is set, so it samples the loading screen; (120, 160) is the
        // centre of 240x320.
        logoPixel = pixel(120, 160);
        waitFor(() -> canvas.currentCanvas != null);
        return canvas;
    }

    /** Ends the frame loop as Exit does, and waits for it. */
    static void stop() throws Exception {
        canvas.theEnd();
        canvas.mainThread.join(10000);
    }

    /** Presses and releases each key, one a frame, and lets the frame loop handle it. */
    static void press(int... keys) throws Exception {
        for (int k : keys) {
            canvas.keyPressed(k);
            canvas.keyReleased(k);
            // The frame loop clears both flags once it has taken the key.
            waitFor(() -> !canvas.is_keyPressed && !canvas.is_keyReleased);
            Thread.sleep(150);
        }
    }

    /** Keys '0'..'9'. */
    static void figure(int f) throws Exception {
        // The device sends a digit key as its character code.
        press('0' + f);
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // Gives up after 20 s, checking every 10 ms.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The colour of a pixel of what the current screen paints. */
    static int pixel(int x, int y) {
        Image img = Image.createImage(240, 320);
        canvas.paint(img.getGraphics());
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }
}
