/*
 * Entry point of the MIDlet. The constructor reads the ONLINE application property, then creates
 * MainCanvas, which starts the loop thread, and shows it, so startApp and pauseApp have nothing to
 * do. destroyApp stops sound and saves state. All sound goes through one shared static Player.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class SudokuMidlet extends MIDlet {

    static final boolean DEBUG = true;
    static final boolean SOUNG_OFF_OTA = false;
    private static final boolean IS_DEBUG = false;
    public static boolean ONLINE = false;
    public static String URL = "";
    Display display;
    MainCanvas mainCanvas = null;
    static SudokuMidlet midlet;
    public static final int MENU = 0, CONGRAT = 1, MISTAKE = 4, ERASE = 2,
            CLICK = 3, NONE = 100;
    static Player sndPlayer = null;
    static int sndNumber = NONE;

    public SudokuMidlet() {
        midlet = this;
        // ONLINE is true whenever the property exists, and its value is kept as URL.
        ONLINE = getAppProperty("ONLINE") != null;
        if (ONLINE) {
            URL = getAppProperty("ONLINE");
        }
        System.out.println("SudokuMidlet START, ONLINE: " + ONLINE);
        display = Display.getDisplay(this);
        initSound();
        mainCanvas = new MainCanvas(this);
        display.setCurrent(mainCanvas);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    /**
     * MainThread calls this on shutdown; save writes the menu and game state to the record store.
     */
    public void destroyApp(boolean unconditional) {
        playSound(NONE);
        if (mainCanvas != null) {
            mainCanvas.save();
        }
    }

    /**
     * True only when snd is the current sound and its player is in the STARTED state.
     */
    public static boolean isPlaying(int snd) {
        if (sndPlayer != null && sndNumber == snd && sndPlayer.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * A number outside 0 to 4 stops sound, and so does a sound option set to 1 in either the menu
     * or the game. Otherwise the current player is stopped and replaced with one for the resource
     * named by the number, so 2 plays /2.mid. MENU loops up to 255 times; the other sounds play
     * once.
     */
    public static void playSound(int snd) {
        if (snd < 0 || snd > 4) {
            stopSound();
        } else if (MenuCanvas.sound.value != 1 && GameCanvas.sound.value != 1) {
            try {
                try {
                    stopSound();
                    sndPlayer = null;
                    sndPlayer =
                            Manager.createPlayer(
                            midlet.getClass().getResourceAsStream(
                            "/" + snd + ".mid"),
                            "audio/midi");
                    sndNumber = snd;
                    if (snd == MENU) {
                        sndPlayer.setLoopCount(0x000000ff);
                    } else {
                        sndPlayer.setLoopCount(1);
                    }
                    sndPlayer.realize();
                    sndPlayer.prefetch();
                    sndPlayer.start();
                } catch (MediaException me) {
                    System.out.println("Play Sound: TU MediaExeption");
                }
            } catch (IOException ioe) {
                System.out.println("Play Sound: IOException");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            stopSound();
        }
    }

    /**
     * Stops, frees and closes the shared player, then clears it; does nothing when no player
     * exists.
     */
    public static void stopSound() {
        try {
            while (sndPlayer != null) {
                sndPlayer.stop();
                sndPlayer.deallocate();
                sndPlayer.close();
                sndPlayer = null;
            }
        } catch (MediaException me) {
            System.out.println("Stop Sound: TU MediaExeption");
        }
    }

    public static void initSound() {
    }
}
