/*
 * Runs the game canvas. A loop thread requests repaints, and paint hands drawing to the menu
 * screen while screenState is 0 and to the map screen's update otherwise; key presses are
 * normalized by mapKey and routed the same way. needsRepaint is a handshake between the two
 * threads: paint sets it after drawing and ignores calls while it is set, and renderFrame clears
 * it and asks for the next repaint, so a new frame is requested only after the last one was
 * painted. The canvas also holds the player's stats and inventory, loads palette-patched images
 * and word.bin strings, and keeps fixed monster and quest tables.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
    public byte phase;
    public byte questType;
    public byte questLevel;
    public byte questTarget;
    public byte questCount;
    public boolean questDone;
    public byte playMode;
    
    public int[] questIds = {
        10100020, 20100115, 90100201, 110100420, 190100601, 210100925,
        290101001, 310100715, 320101401, 330101320, 390101501, 410210301,
        420210601, 430210505, 440211301, 450211505, 460212001, 490901601
    };
    
    public String[] locationNames = {
        "南边的村口", "村口附近的郊野", "村子西郊的狼王巢穴", "东郊的矿洞",
        "矿洞洞底的悲哭陷阱", "东北方的关外", "关外的禁地魔窟", "将军坟内的地宫",
        "将军坟地宫的幽冥坟场", "将军坟的陵寝", "陵寝深处的霸者黄泉", "猩红狼王",
        "不死尸妖", "血魔类怪物", "血妖领主", "骷髅类怪物", "骸骨魔王", ""
    };
    
    public int[] scriptOffsets = {
        0, 60, 63, 69, 72, 78, 81, 87, 90, 96, 99, 105, 108, 114, 117, 123, 126, 129, 132,
        135, 138, 141, 144, 153, 156, 159, 162, 168, 171, 174, 177, 183, 186, 195, 198, 258, 261, 264, 267
    };
    
    public byte[] scriptSpeakers = {
        0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        0, 0, 1, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 2, 3, 4, 0, 3
    };
    
    public String[] npcNames = {
        "御史长老", "天晓", "百宝商", "玄剑隐者", "通传法师"
    };
    
    /**
     * monsterRoles, monsterPalettes, monsterAttackDelays and monsterNames each hold 17 entries;
     * monsterLevels holds 34.
     */
    public byte[] monsterRoles = {
        0, 0, 10, 0, 1, 1, 11, 1, 2, 2, 12, 2, 3, 3, 13, 13, 14
    };
    
    public byte[] monsterPalettes = {
        0, 13, 1, 2, 0, 7, 6, 5, 0, 4, 14, 3, 0, 15, 16, 17, 8
    };
    
    public byte[] monsterAttackDelays = {
        13, 13, 13, 13, 13, 13, 13, 13, 10, 10, 10, 10, 14, 14, 14, 14, 11
    };
    
    public byte[] monsterLevels = {
        3, 25, 5, 27, 8, 30, 16, 37, 7, 29, 9, 31, 12, 34, 22, 40,
        11, 33, 14, 35, 20, 39, 26, 44, 19, 38, 24, 42, 27, 46,
        28, 48, 50, 50
    };
    
    public byte[] dropTable = {
        1, 2, 21, 22, 41, 42, 62, 82, 83, 61, 3, 4, 23, 43, 63, 64, 84, 81, 25, 85, 4, 24, 44, 65, 85,
        86, 0, 0, 0, 0, 7, 8, 28, 47, 68, 69, 89, 91, 88, 93, 4, 24, 25, 44, 64, 85, 86, 0, 5, 65, 5, 6, 25, 44, 64,
        65, 86, 88, 66, 87, 6, 26, 46, 67, 89, 90, 0, 0, 93, 7, 9, 10, 31, 49, 70, 71, 94, 95, 50, 11, 5, 6, 25, 26,
        45, 65, 66, 87, 46, 88, 7, 8, 27, 46, 47, 67, 68, 90, 8, 91, 9, 29, 48, 69, 94, 96, 0, 0, 0, 0, 11, 12, 31,
        32, 51, 73, 97, 98, 99, 30, 9, 28, 29, 48, 49, 70, 71, 95, 94, 96, 10, 11, 31, 50, 51, 72, 95, 96, 97, 98,
        12, 32, 50, 51, 72, 97, 98, 0, 0, 0, 12, 33, 51, 73, 99, 100, 0, 0, 0, 0, 11, 31, 49, 50, 72, 96, 97, 98,
        73, 100, 32, 33, 51, 73, 74, 100, 101, 0, 102, 72, 13, 33, 34, 52, 74, 102, 0, 0, 103, 103, 35, 54, 76, 108,
        109, 110, 111, 112, 36, 55, 12, 13, 34, 52, 72, 73, 101, 99, 53, 102, 13, 34, 51, 52, 74, 75, 102, 104, 14,
        53, 13, 14, 35, 53, 76, 104, 0, 0, 106, 106, 16, 17, 36, 37, 55, 56, 76, 104, 19, 114, 14, 34, 35, 53, 54,
        76, 105, 105, 15, 69, 15, 35, 53, 54, 75, 76, 105, 105, 108, 109, 11, 37, 55, 56, 77, 112, 0, 0, 113, 113,
        18, 37, 38, 58, 59, 78, 117, 118, 19, 119, 16, 36, 37, 55, 56, 77, 115, 115, 57, 116, 17, 18, 37, 57, 58,
        78, 115, 115, 39, 79, 20, 40, 80, 0, 0, 0, 0, 0, 0, 0, 60, 120, 0, 0, 0, 0, 0, 0, 0, 0
    };
    
    public String[] monsterNames = {
        "土狼", "狐狼", "猩红狼王", "地狱魔犬", "僵尸", "吸血僵尸", "不死尸妖",
        "上古腐尸", "魔化爬虫", "血妖", "血妖领主", "吞噬者", "骷髅守卫",
        "骷髅战士", "亡骨勇士", "骸骨魔王", "心魔幻像"
    };
    
    /**
     * drawRotated mode 0 indexes this with srcX / 20, so srcX must lie between 1 and 239; srcX 45
     * selects entry 2.
     */
    public static int[] colorTable = {
        -5061325, -1063053, -13559792, -3885666,
        -13425397, -5332351, -8961007, -16711936,
        -256, -16776961, -65536, -3377357
    };

    public String[] dialogText = null;
    public String[] scriptText = null;
    public String[] helpText = null;
    public String[] endingText = null;
    public Image roleImage = null;
    public byte playerLevel;
    public int experience;
    public int expNeeded;
    public int maxHp;
    public int maxMp;
    public int attackMin;
    public int attackMax;
    public int defenseMin;
    public int defenseMax;
    public byte appearance;
    public int hp;
    public int mp;
    public byte facing;
    public byte targetIndex;
    public byte action;
    public byte pose;
    public byte stunTimer;
    public byte attackDelay;
    public byte attackCooldown;
    public Vector bag;
    public byte[] equipment = null;
    public int gold;
    public byte[] skillLevels = null;
    public byte activeSkill;
    public short skillEffect;
    public short skillCost;
    public byte killCount;
    public byte hpPotions;
    public byte mpPotions;
    public byte stones;
    public byte anchorX;
    public byte anchorY;
    public byte[] attackBoxes;
    /**
     * Starts as {-1, -1, -1, 0}, the same value FrameData gives each monster.
     */
    public int[] animState = {-1, -1, -1, 0};
    public byte frameIndex;
    public SpriteSheet spriteSheet = null;
    public boolean actionDone;
    public GameAppBase midlet;
    public Graphics graphics = null;
    public DirectGraphics directGraphics = null;
    public byte screenState;
    public Thread gameThread = null;
    /**
     * startThread and stopThread each derive one of these two values from the other and the
     * current time.
     */
    private long startTime;
    private long pausedElapsed;
    /**
     * Set once in the constructor from the canvas size and used by renderFrame as the repaint
     * area.
     */
    public static int screenHeight;
    public static int screenWidth;
    public MapScreen mapScreen = null;
    public GameScreen2 menuScreen = null;
    public boolean isHidden = false;
    /**
     * Holds the map state that hideNotify replaced; starts at 1.
     */
    public byte savedState = 1;
    private Random random = new Random();
    public boolean quitRequested = false;
    public boolean needsRepaint = false;

    /**
     * Folds nextInt to a non-negative value and reduces it modulo the range size, giving min..max
     * inclusive; for min 2 and max 5 the size is 4, so results run from 2 to 5. max must be at
     * least min, or the size is zero or negative.
     */
    public final int randomInt(int min, int max) {
        int value;
        if ((value = this.random.nextInt()) < 0) {
            value = -value;
        }
        return value % (max + 1 - min) + min;
    }

    /**
     * Reads the canvas size first, then loads text group 1 of word.bin (strings 121 to 218) as
     * dialogText; screenState 0 starts on the menu screen.
     */
    public GameScreen(GameAppBase midlet) {
        this.midlet = midlet;
        GameScreen.screenHeight = this.getHeight();
        GameScreen.screenWidth = this.getWidth();
        this.menuScreen = new GameScreen2(this);
        this.dialogText = loadTexts(true, 1);
        this.menuScreen.changeScreen((byte) 1, (byte) 0, true);
        this.screenState = 0;
    }

    public final void showNotify() {
        if (this.isHidden) {
            this.isHidden = false;
        }
    }

    public final void hideNotify() {
        this.isHidden = true;
        // The state is saved and the map switched to state 2 with its menu cursor reset only on
        // the map and outside states 50, 0, 3 and 2. Excluding state 2 keeps a second hide from
        // overwriting savedState with 2.
        if (this.screenState == 1 && this.mapScreen.state != 50 && this.mapScreen.state != 0 && this.mapScreen.state != 3 && this.mapScreen.state != 2) {
            this.mapScreen.actionPending = true;
            this.mapScreen.menuCursor = 0;
            this.savedState = this.mapScreen.state;
            this.mapScreen.state = 2;
        }
    }

    public final void paint(Graphics graphics) {
        // Skipped while needsRepaint is still set, that is, before renderFrame has asked for a new
        // frame.
        if (this.needsRepaint) {
            return;
        }
        // The Graphics is kept in a field only for this call so helpers such as drawOutlinedText
        // can draw. It and the delegate's copy are cleared afterwards so neither is used outside
        // paint.
        this.graphics = graphics;
        this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);
        this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (this.screenState == 0) {
            this.menuScreen.paint();
        } else {
            // In map mode the map's update runs inside paint, once per painted frame.
            this.mapScreen.update();
        }
        this.graphics = null;
        if (this.screenState == 0) {
            this.menuScreen.graphics = null;
        } else {
            this.mapScreen.graphics = null;
        }
        // Marks the frame as drawn so renderFrame may request the next one.
        this.needsRepaint = true;
    }

    public final void startThread() {
        // Assigning a new gameThread makes any older loop thread exit at its next check in run.
        this.pausedElapsed = System.currentTimeMillis() - this.startTime;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    private void stopThread() {
        // Clearing gameThread ends run's loop at its next check.
        this.startTime = System.currentTimeMillis() - this.pausedElapsed;
        this.gameThread = null;
    }

    private void renderFrame() {
        // Nothing is requested until the screen for the current screenState has been created.
        if (this.screenState == 0 && this.menuScreen == null || this.screenState == 1 && this.mapScreen == null) {
            return;
        }
        if (!this.needsRepaint) {
            return;
        }
        this.needsRepaint = false;
        // serviceRepaints blocks until the pending paint has run, so the frame is finished before
        // the quit check below.
        this.repaint(0, 0, screenWidth, screenHeight);
        this.serviceRepaints();
        // Quitting happens only here, after a full frame has been painted.
        if (this.quitRequested) {
            stopThread();
            this.midlet.notifyDestroyed();
        }
    }

    // Mode 0 fills with a palette color, 1-5 use Nokia rotate/flip, above 5 draws plainly.
    public static void drawRotated(int x, int y, int width, int height, int srcX, int srcY, int mode, Image image, Graphics graphics, int clipWidth, int clipHeight, int anchor, DirectGraphics directGraphics) {
        if (image == null || graphics == null) {
            return;
        }
        // offsetX and offsetY give where the source rectangle lies in the transformed image, and
        // the image is drawn shifted back by them so that rectangle lands at x, y. For mode 2 with
        // a 100-pixel-wide image, srcX 10 and width 20, offsetX is 100 - 10 - 20 = 70, so the
        // image starts at x - 70.
        int transform = 1;
        int clipW = width;
        int clipH = height;
        int offsetX = srcX;
        int offsetY = srcY;
        switch (mode) {
            case 0:
                // Mode 0 draws no image: srcX 0 draws nothing at all, and any other srcX fills the
                // rectangle with a colorTable entry, though image must still be non-null to get
                // here.
                if (srcX != 0) {
                    graphics.setColor(colorTable[srcX / 20]);
                    graphics.fillRect(x, y, width, height);
                    return;
                }
                return;
            case 1:
                // Quarter turns swap the on-screen width and height of the region, so the clip
                // uses height as its width.
                clipW = height;
                clipH = width;
                transform = DirectGraphics.ROTATE_90;
                offsetX = srcY;
                offsetY = image.getWidth() - srcX - width;
                break;
            case 2:
                transform = DirectGraphics.ROTATE_180;
                offsetX = image.getWidth() - srcX - width;
                offsetY = image.getHeight() - srcY - height;
                break;
            case 3:
                clipW = height;
                clipH = width;
                transform = DirectGraphics.ROTATE_270;
                offsetX = image.getHeight() - srcY - height;
                offsetY = srcX;
                break;
            case 4:
                // A flip mirrors only one axis, so only that offset changes.
                transform = DirectGraphics.FLIP_HORIZONTAL;
                offsetX = image.getWidth() - srcX - width;
                break;
            case 5:
                transform = DirectGraphics.FLIP_VERTICAL;
                offsetY = image.getHeight() - srcY - height;
                break;
        }
        // With clipWidth 0 the shifted image is drawn under whatever clip is already set.
        // Otherwise the clip is afterwards reset to 0, 0, clipWidth, clipHeight, not to the clip
        // in force before.
        if (clipWidth != 0) {
            graphics.setClip(x, y, clipW, clipH);
        }
        // Modes above 5 ignore transform and use the unchanged source offsets with plain
        // drawImage.
        if (mode > 5) {
            graphics.drawImage(image, x - offsetX, y - offsetY, anchor);
        } else {
            directGraphics.drawImage(image, x - offsetX, y - offsetY, anchor, transform);
        }
        if (clipWidth != 0) {
            graphics.setClip(0, 0, clipWidth, clipHeight);
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.screenState == 0) {
            // screenState 0 routes keys to the menu; any other value needs mapScreen to exist.
            this.menuScreen.onKeyPressed(mapKey(keyCode));
        } else {
            this.mapScreen.keyPressed(mapKey(keyCode));
        }
    }

    public final void keyReleased(int keyCode) {
        // Any key release clears the held key; mapScreen is null until the map exists, hence the
        // check.
        if (this.mapScreen != null) {
            this.mapScreen.lastKey = 0;
        }
    }

    public final void keyRepeated(int keyCode) {
        // Repeats are recorded only in map state 1, narrowed to a byte.
        if (this.mapScreen != null && this.mapScreen.state == 1) {
            this.mapScreen.lastKey = (byte) mapKey(keyCode);
        }
    }

    /**
     * Maps keypad digits onto the same codes as the negative key codes: 2, 8, 4, 6 and 5 give -1,
     * -2, -3, -4 and -5, and the corner keys 7, 9, 1 and 3 give 1 to 4. Every other code, the -6
     * and -7 keys included, passes through unchanged, so KEY_NUM4 and -3 both yield -3.
     */
    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case -7: {
                return -7;
            }
            case -6: {
                return -6;
            }
            case Canvas.KEY_NUM1: {
                return 3;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                return -3;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                return -2;
            }
            case -5:
            case Canvas.KEY_NUM5: {
                return -5;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                return -4;
            }
            case Canvas.KEY_NUM3: {
                return 4;
            }
            case Canvas.KEY_NUM7: {
                return 1;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                return -1;
            }
            case Canvas.KEY_NUM9: {
                return 2;
            }
        }
        return keyCode;
    }

    public final void run() {
        // The loop runs only while this thread is gameThread, so replacing or clearing that field
        // stops it.
        Thread thread = Thread.currentThread();
        try {
            while (thread == this.gameThread) {
                long frameTime;
                long frameStart = System.currentTimeMillis();
                this.renderFrame();
                // Frames shorter than 10 ms wait out the rest, so a 4 ms frame waits 6 ms. wait
                // needs this object's monitor, hence the synchronized block, and continue skips
                // the yield.
                if ((frameTime = System.currentTimeMillis() - frameStart) < 10L) {
                    synchronized (this) {
                        this.wait(10L - frameTime);
                        continue;
                    }
                }
                Thread.yield();
            }
        } catch (InterruptedException interruptedException) {
            return;
        }
    }

    /**
     * Four copies shifted one pixel in each direction draw the outline before the fill copy goes
     * on top. Uses this.graphics, which is set only during paint.
     */
    public final void drawOutlinedText(String text, int x, int y, int fillColor, int outlineColor, int anchor) {
        this.graphics.setColor(outlineColor);
        this.graphics.drawString(text, x - 1, y, anchor);
        this.graphics.drawString(text, x, y - 1, anchor);
        this.graphics.drawString(text, x, y + 1, anchor);
        this.graphics.drawString(text, x + 1, y, anchor);
        this.graphics.setColor(fillColor);
        this.graphics.drawString(text, x, y, anchor);
    }

    public final Image loadImage(String filename, byte paletteIndex) {
        try {
            int n;
            // The whole resource is copied into memory so its bytes can be patched before
            // decoding.
            InputStream resourceStream = this.getClass().getResourceAsStream(filename);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            while ((n = resourceStream.read()) != -1) {
                outputStream.write(n);
            }
            byte[] imageData = outputStream.toByteArray();
            outputStream.close();
            if (paletteIndex > 0) {
                // overwrite the PNG palette bytes with a palette from pal.bin
                byte[] paletteData = new byte[52];
                resourceStream.close();
                resourceStream = this.getClass().getResourceAsStream("/pal.bin");
                DataInputStream dataInputStream = new DataInputStream(resourceStream);
                // pal.bin holds 52-byte records; paletteIndex 3 skips 104 bytes and reads the
                // third record.
                dataInputStream.skip(52 * (paletteIndex - 1));
                dataInputStream.read(paletteData, 0, 52);
                for (n = 0; n < 52; ++n) {
                    imageData[41 + n] = paletteData[n];
                }
                dataInputStream.close();
            }
            if (resourceStream != null) {
                resourceStream.close();
            }
            return Image.createImage(imageData, 0, imageData.length);
        } catch (Exception exception) {
            return null;
        }
    }

    public final String[] loadTexts(boolean loadAll, int index) {
        String[] array = null;
        try {
            int n;
            StringBuffer stringBuffer;
            DataInputStream dataInputStream;
            // word.bin starts with a string count, then one length byte per string, then each
            // string as that many two-byte chars, so skipping a string skips twice its length.
            int[] lengths = new int[(dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/word.bin"))).readShort()];
            for (n = 0; n < lengths.length; ++n) {
                lengths[n] = dataInputStream.readByte();
            }
            stringBuffer = new StringBuffer();
            // Single mode: index picks one string among the first 121; an index of 121 or more
            // reads nothing and gives an empty string.
            if (!loadAll) {
                n = 0;
                while (n < 121) {
                    if (n < index) {
                        dataInputStream.skipBytes(lengths[n] * 2);
                        ++n;
                        continue;
                    }
                    for (int j = 0; j < lengths[n]; ++j) {
                        stringBuffer.append(dataInputStream.readChar());
                    }
                    // Strings 21 to 40 get the two-character suffix in both modes.
                    if (index > 20 && index < 41) {
                        stringBuffer.append("\u624b\u956f");
                    }
                    break;
                }
                array = new String[1];
                array[0] = stringBuffer.toString();
            } else {
                // Group mode: index picks one of six ranges of string positions; group 2 covers
                // 219 to 494, giving 276 strings. An index outside 0 to 5 throws inside the try
                // and returns null.
                int[] indexRanges = new int[]{0, 121, 219, 495, 545, 581, 605};
                array = new String[indexRanges[index + 1] - indexRanges[index]];
                for (n = 0; n < indexRanges[index + 1]; ++n) {
                    if (n < indexRanges[index]) {
                        dataInputStream.skipBytes(lengths[n] * 2);
                        continue;
                    }
                    int j;
                    int addedLen = 0;
                    for (j = 0; j < lengths[n]; ++j) {
                        stringBuffer.append(dataInputStream.readChar());
                    }
                    if (n > 20 && n <= 40) {
                        stringBuffer.append("\u624b\u956f");
                        addedLen = 2;
                    }
                    array[n - indexRanges[index]] = stringBuffer.toString();
                    // The buffer is reused, so exactly the chars just appended, suffix included,
                    // are removed.
                    stringBuffer.delete(0, lengths[n] + addedLen);
                }
            }
            dataInputStream.close();
        } catch (Exception exception) {
        }
        // After a read failure this is whatever array was built so far, possibly null or partly
        // filled.
        return array;
    }

    /**
     * Four independent steps run in this order. newGame restores new-game values. reloadSprites
     * reloads the sprites and role image. recomputeStats recomputes stats from level and
     * equipment. refill sets the experience threshold and refills hp and mp. newGame needs bag to
     * exist.
     */
    public final void refreshStats(boolean reloadSprites, boolean newGame, boolean recomputeStats, boolean refill) {
        if (newGame) {
            this.playerLevel = 1;
            this.facing = 1;
            this.hpPotions = 10;
            this.appearance = 0;
            this.mpPotions = 0;
            this.stones = 0;
            this.killCount = 0;
            this.phase = 0;
            this.activeSkill = 0;
            this.questDone = false;
            this.experience = 0;
            this.gold = 0;
            this.bag.removeAllElements();
            // Fresh zeroed arrays; recomputeStats indexes the menu screen's item tables with each
            // equipment slot, so it needs equipment to exist.
            this.skillLevels = new byte[4];
            this.equipment = new byte[5];
        }
        if (reloadSprites) {
            // A new sheet is built on every reload. If load throws, spriteSheet is already the new
            // sheet, but the fields set after load keep their old values.
            this.spriteSheet = new SpriteSheet(this);
            try {
                this.roleImage = null;
                // An appearance above 0 selects palette appearance + 8; 0 keeps the image's own
                // colors.
                this.roleImage = this.loadImage("role4.png", (byte) (this.appearance > 0 ? this.appearance + 8 : 0));
                this.spriteSheet.load(new DataInputStream(this.getClass().getResourceAsStream("/anime.bin")), 4);
                // Shares the sheet's array rather than copying it.
                this.attackBoxes = this.spriteSheet.attackBoxes;
                this.targetIndex = -1;
                this.attackDelay = 11;
                this.anchorX = 10;
                this.anchorY = 20;
            } catch (Exception exception) {
            }
        }
        if (recomputeStats) {
            // For level 4, before equipment: maxHp 60, maxMp 24, attackMin 11, attackMax 16,
            // defenseMin 11, defenseMax 14.
            this.maxHp = 44 + this.playerLevel * (3 + this.playerLevel / 3);
            this.maxMp = 20 + this.playerLevel * (1 + this.playerLevel / 5);
            this.attackMin = this.playerLevel / 3 * 4 + this.playerLevel % 3 + 6;
            this.attackMax = this.playerLevel / 3 * 7 + this.playerLevel % 3 + 8;
            this.defenseMin = this.playerLevel + 7;
            this.defenseMax = this.playerLevel / 2 + this.playerLevel + 8;
            // Slot 0 gives its first value to defense and its second to maxMp. Slot 1 gives its
            // first to attack and second to maxMp, slot 2 its first to defense and second to
            // maxHp, slot 3 its first to attack and second to maxHp, and slot 4 its first to
            // attack and second to defense. Min and max get the same bonus, so the spread stays
            // fixed.
            this.maxHp += this.menuScreen.itemSecondStats[this.equipment[2]] + this.menuScreen.itemSecondStats[this.equipment[3]];
            this.maxMp += this.menuScreen.itemSecondStats[this.equipment[0]] + this.menuScreen.itemSecondStats[this.equipment[1]];
            this.attackMin += this.menuScreen.itemFirstStats[this.equipment[1]] + this.menuScreen.itemFirstStats[this.equipment[3]] + this.menuScreen.itemFirstStats[this.equipment[4]];
            this.attackMax += this.menuScreen.itemFirstStats[this.equipment[1]] + this.menuScreen.itemFirstStats[this.equipment[3]] + this.menuScreen.itemFirstStats[this.equipment[4]];
            this.defenseMin += this.menuScreen.itemFirstStats[this.equipment[0]] + this.menuScreen.itemFirstStats[this.equipment[2]] + this.menuScreen.itemSecondStats[this.equipment[4]];
            this.defenseMax += this.menuScreen.itemFirstStats[this.equipment[0]] + this.menuScreen.itemFirstStats[this.equipment[2]] + this.menuScreen.itemSecondStats[this.equipment[4]];
            // hp and mp only drop here, when the new maximum is lower; they are never raised.
            if (this.hp > this.maxHp) {
                this.hp = this.maxHp;
            }
            if (this.mp > this.maxMp) {
                this.mp = this.maxMp;
            }
        }
        if (refill) {
            // For level 4 this is 4/4 * (4/5) * 600 + 4 * 100 = 400; for level 10 it is 2 * 2 *
            // 600 + 0 = 2400. It reads playerLevel as it is at the time of the call.
            this.expNeeded = this.playerLevel / 4 * (this.playerLevel / 5) * 600 + this.playerLevel % 5 * 100;
            // refill runs after recomputeStats in the same call, so it copies the freshly computed
            // maxima.
            this.hp = this.maxHp;
            this.mp = this.maxMp;
        }
    }
}
