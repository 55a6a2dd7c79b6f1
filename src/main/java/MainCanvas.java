/*
 * Hosts the full-screen canvas and the thread that drives the whole application. The constructor
 * starts MainThread, which first calls initAll with stages 0 to 6 on successive ticks while a logo
 * and progress bar are painted. After that, each tick hands the key press and release recorded by
 * the event callbacks to the current SubCanvas, runs it and repaints. Screen switches requested
 * through changeCanvas are applied at the end of a tick. State is saved as one record store entry
 * holding the menu data followed, when the continue item is active, by the game data, and it is
 * loaded back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas {

    /**
     * Screen size in pixels; the logo is drawn at its centre, 120 by 160.
     */
    public static final int MX = 240;
    public static final int MY = 320;
    public SubCanvas currentCanvas;
    public GameCanvas gameCanvas;
    public MenuCanvas menuCanvas;
    public MainThread mainThread = null;
    public static SudokuMidlet midlet;
    /**
     * Set by changeCanvas and consumed by MainThread, so a switch never happens in the middle of a
     * tick's key handling or run.
     */
    private boolean isCanvasToChange = false;
    private SubCanvas newCanvas = null;
    private static Image imgLogo;
    private static boolean isLogo;
    /**
     * Next stage number to pass to initAll and the filled amount of the progress bar; it counts up
     * from 0 and reaches 7 when the logo is dropped.
     */
    private static int loadingStage;
    private static final int NUM_LD_STAGES = 6;

    public MainCanvas(SudokuMidlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.isLogo = true;
        this.loadingStage = 0;
        try {
            this.imgLogo = Image.createImage("/l");
        } catch (Exception e) {
        }

        // The thread is started last, after midlet and the loading fields are set, because its
        // first tick reads them.
        mainThread = new MainThread(this);
        System.out.println("Starting mainThread....");
        mainThread.start();
    }

    /**
     * Performs one startup step per call, and the steps must run in increasing order: stages 3 and
     * 4 need the screens built in stages 1 and 2, stage 5 loads saved data into both screens, and
     * stage 6 makes the menu current, which paint needs once the logo is gone. Numbers outside 0
     * to 6 do nothing.
     */
    public void initAll(int stage) {
        System.out.println("Init stage := " + stage);
        System.out.println("Before: Freememory: " + Runtime.getRuntime().freeMemory());
        if (stage == 0) {
            BPFontReader.init(midlet, "PL", true);
            System.out.println("Freememory: " + Runtime.getRuntime().freeMemory());
        } else if (stage == 1) {
            gameCanvas = new GameCanvas(this);
            System.out.println("Freememory: " + Runtime.getRuntime().freeMemory());
        } else if (stage == 2) {
            menuCanvas = new MenuCanvas(this);
            System.out.println("Freememory: " + Runtime.getRuntime().freeMemory());
        } else if (stage == 3) {
            menuCanvas.initGraph();
            System.out.println("Freememory: " + Runtime.getRuntime().freeMemory());
        } else if (stage == 4) {
            gameCanvas.initGraph();
            System.out.println("Freememory: " + Runtime.getRuntime().freeMemory());
        } else if (stage == 5) {
            System.out.println("Loading game...");
            load();
            System.out.println("Freememory: " + Runtime.getRuntime().freeMemory());
        } else if (stage == 6) {
            System.out.println("Stage 6 - start");
            menuCanvas.init();
            currentCanvas = menuCanvas;
            System.out.println("Freememory: " + Runtime.getRuntime().freeMemory());
        }
    }
    /**
     * Cleared by theEnd; MainThread checks it at the top of each tick and, once it is false,
     * releases graphics, saves and destroys the MIDlet.
     */
    public boolean isActive = true;

    void setActive(boolean b) {
        isActive = b;
    }

    public void theEnd() {
        isActive = false;
    }

    /**
     * Runs when the canvas is hidden: it silences sound and clears the game's direction flags, so
     * a held key stops acting even though its release event is lost. It acts once per hiding,
     * because canvasIsShown is reset here and only set again by the next key press, and it never
     * acts before the first visible tick.
     */
    protected void setCanvasOff() {
        if (canvasIsShown && wasFirstShown) {
            midlet.playSound(SudokuMidlet.NONE);
            canvasIsShown = false;
            if (gameCanvas != null) {
                gameCanvas.isLeft = false;
                gameCanvas.isUp = false;
                gameCanvas.isDown = false;
                gameCanvas.isRight = false;
            }
        }
    }

    protected void hideNotify() {
        setCanvasOff();
    }
    /**
     * canvasIsShown tracks whether the screen is treated as visible; wasFirstShown keeps
     * setCanvasOff inactive until the loop has run one visible tick.
     */
    boolean canvasIsShown;
    boolean wasFirstShown = false;
    int actionCodePressed = 0, actionCodeReleased = 0;
    int keyCodePressed = 0, keyCodeReleased = 0;
    /**
     * Written by the event thread and read and cleared by MainThread, hence volatile; each flag
     * holds at most one pending event.
     */
    volatile boolean is_keyPressed = false, is_keyReleased = false;
    int nativeKey = 0;

    /**
     * Records only the first press until MainThread consumes it, so a second press in the same
     * tick is dropped. Both the key code and the action code are stored so a screen can react to
     * either.
     */
    public void keyPressed(int k) {
        System.out.println("KEYPRESSED: " + k);
        if (!is_keyPressed) {
            keyCodePressed = getKey(k);
            actionCodePressed = getAction(k);
            is_keyPressed = true;
        }
    }

    /**
     * Uses the same one-event buffer as keyPressed, for releases.
     */
    public void keyReleased(int k) {
        if (!is_keyReleased) {
            keyCodeReleased = getKey(k);
            actionCodeReleased = getAction(k);
            is_keyReleased = true;
        }
    }

    /**
     * Only records the request; the old screen keeps running until MainThread swaps screens at the
     * end of the current tick.
     */
    public void changeCanvas(SubCanvas canvas) {
        newCanvas = canvas;
        isCanvasToChange = true;
    }

    /**
     * During loading only the logo and progress bar are drawn; after that, drawing is handed to
     * whichever SubCanvas is current.
     */
    public void paint(Graphics g) {
        if (isLogo) {
            int logoX = 120, logoY = 288;
            g.setClip(0, 0, MX, MY);
            g.setColor(0x000000);
            g.fillRect(0, 0, MX, MY);
            g.drawImage(imgLogo, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            drawProgressBar(g, loadingStage, NUM_LD_STAGES, logoX, logoY);
            return;
        }
        currentCanvas.paint(g);
    }

    /**
     * Draws a 92 by 7 frame and a 90 pixel track starting 46 pixels left of x, then fills the
     * track in proportion donePart/fullSize with integer division. For example, 3 of 6 fills
     * 90*3/6 = 45 pixels.
     */
    public void drawProgressBar(Graphics g, int donePart, int fullSize, int x, int y) {
        g.setColor(0x99FF99);
        g.fillRect(x - 47, y - 1, 92, 7);
        g.setColor(0x000000);
        g.fillRect(x - 46, y, 90, 5);
        g.setColor(0x00AA60);
        g.fillRect(x - 46, y, (90 * donePart) / fullSize, 5);
    }

    public void init() {
    }

    public void dispose() {
    }

    /**
     * Maps a raw key code to one of the act constants. Soft keys are compared by absolute value,
     * so both -6 and 6 give actSOFT1. They are tested before game actions, so a soft key that the
     * device also maps to an action still counts as a soft key. A key matching nothing is returned
     * unchanged.
     */
    public int getAction(int key) {
        int action = getGameAction(key);
        if (Math.abs(key) == Math.abs(KEY_SOFTKEY1)) {
            return actSOFT1;
        } else if (Math.abs(key) == Math.abs(KEY_SOFTKEY2)) {
            return actSOFT2;
        } else if (action == Canvas.FIRE) {
            return actFIRE;
        } else if (action == Canvas.UP) {
            return actUP;
        } else if (action == Canvas.DOWN) {
            return actDOWN;
        } else if (action == Canvas.LEFT) {
            return actLEFT;
        } else if (action == Canvas.RIGHT) {
            return actRIGHT;
        } else if (key == KEY_CANCEL) {
            return actCancel;
        }
        return key;
    }

    /**
     * Keeps the raw code for number keys 1 to 6 and 8 and returns the mapped action for every
     * other key. For example, KEY_NUM2 returns its own code 50 here even if getAction maps it to
     * actUP, so a screen receives both meanings through the key and action codes.
     */
    public int getKey(int key) {
        int action = getAction(key);
        if (key == KEY_NUM1 || key == KEY_NUM3 || key == KEY_NUM4
                || key == KEY_NUM6 || key == KEY_NUM2 || key == KEY_NUM8
                || key == KEY_NUM5) {
            return key;
        }
        return action;
    }
    /**
     * Action codes start at 299, above the digit key codes 48 to 57, so digits and actions
     * returned by getKey never collide.
     */
    public static final int actFIRE = 299, actUP = 300, actDOWN = 301,
            actLEFT = 302, actRIGHT = 303, actSOFT1 = 304, actSOFT2 = 305, actCancel = 306;
    public static final int KEY_SOFTKEY1 = -6, KEY_SOFTKEY2 = -7, KEY_CANCEL = -8;

    /**
     * Reads entries until the stream ends, each a 4-byte length followed by that many image bytes,
     * into images starting at index 0. An entry with length 0 or less leaves its slot untouched
     * but still uses an index. Returns the number of entries read: lengths 100, 0, 50 fill slots 0
     * and 2 and return 3. images must have room for every entry; otherwise the index error is
     * caught like any other failure.
     */
    public int loadImages(String imgName, Image[] images) {
        System.out.println("loadImages start");
        int stage = 0;
        InputStream is = this.getClass().getResourceAsStream("/" + imgName);
        DataInputStream dis = new DataInputStream(is);
        boolean end = false;
        int imgNum = 0;
        int imgLength = 0;
        try {
            // the resource holds length-prefixed images until end of stream
            while (!end) {
                // stage records the step being executed so a failure can be reported by number.
                stage = 1;
                imgLength = dis.readInt();
                System.out.println("imageCount: " + imgNum + ", count: " + imgLength);
                stage = 2;
                if (imgLength > 0) {
                    stage = 3;
                    byte[] data = new byte[imgLength];
                    for (int i = 0; i < imgLength; i++) {
                        data[i] = dis.readByte();
                    }
                    stage = 4;
                    images[imgNum] = Image.createImage(data, 0, data.length);
                    stage = 5;
                    data = null;
                }
                stage = 6;
                imgNum++;
            }
        } catch (EOFException loadImagesEnd) {
            // Reaching the end of the stream is the normal exit; the streams are closed and nulled
            // here so the cleanup below is skipped.
            try {
                dis.close();
                dis = null;
                is = null;
            } catch (Exception loadImagesEndException) {
            }
        } catch (Exception e) {
            // On any other failure the entry in progress is not counted, and the streams are
            // closed below.
            System.out.println("loadImages Exception at stage:  " + stage);
        }
        if (is != null) {
            try {
                is.close();
            } catch (Exception fakeException) {
                fakeException.printStackTrace();
            }
            is = null;
        }
        if (dis != null) {
            try {
                dis.close();
            } catch (Exception fakeException) {
                fakeException.printStackTrace();
            }
            dis = null;
        }
        System.out.println("loadImages end");
        return imgNum;
    }
    /**
     * load and save both use this name, so renaming it leaves any earlier saved record unread.
     */
    static final String REC_NAME = "bp_sud1.02";

    /**
     * Writes the menu data, then the game data only when the continue item is active; load must
     * read in this same order.
     */
    public void save() {
        System.out.println("Save State 1 ");
        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        DataOutputStream dostream = new DataOutputStream(ostream);
        if (menuCanvas != null) {
            System.out.println("Save State 2 ");
            menuCanvas.saveMenu(dostream);
        }
        if (MenuCanvas.continueGame.Active) {
            System.out.println("Save State 3 ");
            gameCanvas.saveGame(dostream);
        }
        writeToRMS(ostream.toByteArray(), REC_NAME);
    }

    /**
     * Called in loading stage 5, after both screens exist. The continue check runs after loadMenu,
     * matching the order save wrote the data. Any read failure is logged and ends loading, leaving
     * whatever was read so far in place. A missing record leaves both screens as they were built.
     */
    public void load() {
        System.out.println("Load State! 1");
        byte[] fullData = readFromRMS(REC_NAME);
        System.out.println("Load State! 2 ");
        if (fullData != null) {
            System.out.println("Load State! 3 ");
            ByteArrayInputStream istream = new ByteArrayInputStream(fullData);
            DataInputStream dstream = new DataInputStream(istream);
            try {
                menuCanvas.loadMenu(dstream);
                if (MenuCanvas.continueGame.Active) {
                    gameCanvas.loadState(dstream);
                }
            } catch (Exception e) {
                System.out.println("Load Load State EXCEPTION ");
            }
            dstream = null;
            istream = null;
            fullData = null;
        }
    }

    /**
     * Keeps a single record by deleting the one with ID getNextRecordID()-1, the newest added,
     * before adding the new data. For example, a store holding record 1 has next ID 2, so record 1
     * is removed and the data becomes record 2. Null arguments throw; store errors are only
     * logged.
     */
    public static void writeToRMS(byte[] data, String recordName) {
        if (data == null || recordName == null) {
            throw new NullPointerException("byte = " + data + "name = " + recordName);
        }
        RecordStore saveStore = null;
        try {
            saveStore = RecordStore.openRecordStore(recordName, true);
            if (saveStore.getNumRecords() != 0) {
                saveStore.deleteRecord(saveStore.getNextRecordID() - 1);
            }
            saveStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("writeToRMS ERROR");
        } finally {
            try {
                if (saveStore != null) {
                    saveStore.closeRecordStore();
                }
            } catch (Exception e) {
                System.out.println("writeToRMS ERROR");
            }
        }
    }

    /**
     * Returns the newest record, creating the store if it is absent, or null when the store is
     * empty or any store call fails.
     */
    public static byte[] readFromRMS(String recordName) {
        if (recordName == null) {
            throw new NullPointerException("name = " + recordName);
        }
        byte[] data = null;
        try {
            RecordStore saveStore = RecordStore.openRecordStore(recordName, true);
            if (saveStore.getNumRecords() != 0) {
                data = saveStore.getRecord(saveStore.getNextRecordID() - 1);
            }
            saveStore.closeRecordStore();
        } catch (Exception e) {
            data = null;
            System.out.println("readFromRMS ERROR");
        }
        return data;
    }

    /**
     * Packs two small values into one int, old in bits 4 and up and young in the low 4 bits, so
     * young must be 0 to 15. Example: pack(3, 9) = 48 | 9 = 57.
     */
    public static int pack(int old, int young) {
        return (old << 4) | young;
    }

    /**
     * Returns bits 4 to 7 only, so old values above 15 are not restored; unpackOld(57) = 3.
     */
    public static int unpackOld(int data) {
        data = data & 0x000000f0;
        data = data >> 4;
        return data;
    }

    /**
     * Returns the low 4 bits; unpackYoung(57) = 9.
     */
    public static int unpackYoung(int data) {
        data = data & 0x0000000f;
        return data;
    }

    /**
     * Runs the application loop until MainCanvas.isActive is false, aiming at about one tick every
     * sleepTime milliseconds.
     */
    public static class MainThread extends Thread {

        private long lastTime;
        private long timeNow;
        private long timeUsed;
        private long sleepTime;
        private long fullTime;
        private final MainCanvas mainCanvas;

        public MainThread(MainCanvas mainCanvas) {
            super();
            this.mainCanvas = mainCanvas;
            sleepTime = 90;
        }

        public void run() {
            System.out.println("MainThread Beginn!!");
            // Starting 100 ms in the past makes the first tick's elapsed time exceed sleepTime, so
            // the first sleep is 1 ms.
            lastTime = System.currentTimeMillis() - 100;
            mainCanvas.canvasIsShown = true;
            while (mainCanvas.isActive) {
                if (mainCanvas.isShown()) {
                    fullTime = System.currentTimeMillis() - timeNow;
                    timeNow = System.currentTimeMillis();
                    // timeUsed covers the fixed 30 ms pause plus the previous tick's work, since
                    // lastTime is set right after the adaptive sleep. For example, 20 ms of work
                    // gives timeUsed 50, a 40 ms sleep and a tick of about 90 ms; 60 ms of work or
                    // more gives the 1 ms minimum.
                    timeUsed = timeNow - lastTime;
                    try {
                        Thread.sleep(sleepTime - timeUsed > 1 ? sleepTime - timeUsed : 1);
                    } catch (InterruptedException e) {
                    }
                    lastTime = System.currentTimeMillis();
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                    }
                    mainCanvas.wasFirstShown = true;
                    // While loading, each tick runs one initAll stage and drops any key events, so
                    // presses made during loading never reach a screen.
                    if (isLogo) {
                        mainCanvas.initAll(loadingStage);
                        loadingStage++;
                        // After stage 6 has run the count is 7, the logo is dropped and the next
                        // tick starts normal processing.
                        if (loadingStage > NUM_LD_STAGES) {
                            isLogo = false;
                            imgLogo = null;
                        }
                        mainCanvas.is_keyPressed = false;
                        mainCanvas.is_keyReleased = false;
                    } else {
                        if (mainCanvas.is_keyPressed) {
                            // The first key press after the canvas was hidden marks it shown again
                            // and restarts the menu music if the menu is current.
                            if (!mainCanvas.canvasIsShown) {
                                mainCanvas.canvasIsShown = true;
                                if (mainCanvas.currentCanvas instanceof MenuCanvas) {
                                    midlet.playSound(SudokuMidlet.MENU);
                                }
                            }
                            // The press is delivered before run and the release after it, so a
                            // press and release caught in the same tick both reach the screen with
                            // one run between them.
                            mainCanvas.currentCanvas.actionKeyPressed(mainCanvas.actionCodePressed, mainCanvas.keyCodePressed);
                            mainCanvas.is_keyPressed = false;
                        }
                        mainCanvas.currentCanvas.run();
                        if (mainCanvas.is_keyReleased) {
                            mainCanvas.currentCanvas.actionKeyReleased(mainCanvas.actionCodeReleased, mainCanvas.keyCodeReleased);
                            mainCanvas.is_keyReleased = false;
                        }
                        // Key flags are cleared both before the old screen is disposed and after
                        // the new one is initialized, so no event from before or during the switch
                        // reaches the new screen.
                        if (mainCanvas.isCanvasToChange) {
                            mainCanvas.is_keyPressed = false;
                            mainCanvas.is_keyReleased = false;
                            mainCanvas.currentCanvas.dispose();
                            mainCanvas.currentCanvas = mainCanvas.newCanvas;
                            mainCanvas.currentCanvas.init();
                            mainCanvas.isCanvasToChange = false;
                            mainCanvas.is_keyPressed = false;
                            mainCanvas.is_keyReleased = false;
                        }
                    }
                    // serviceRepaints makes the paint finish within this tick, before the next
                    // state change.
                    mainCanvas.repaint();
                    mainCanvas.serviceRepaints();
                } else {
                    // While the canvas is hidden, the loop only polls every 500 ms.
                    mainCanvas.setCanvasOff();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Shutdown order: release graphics, stop sound, let destroyApp save the state, then
            // notify the platform. The screens are nulled only after destroyApp because save reads
            // them.
            mainCanvas.menuCanvas.disposeGraph();
            mainCanvas.gameCanvas.disposeGraph();
            midlet.playSound(SudokuMidlet.NONE);
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
            mainCanvas.menuCanvas = null;
            mainCanvas.gameCanvas = null;
        }
    }
}
