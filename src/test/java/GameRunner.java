import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless host, in this JVM, and drives key codes into
 * the canvas that Display shows, through the emulator's event queue.
 */
public final class GameRunner {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public GameAppBase midlet;
    public GameScreen game;

    /** Starts the MIDlet, the first time in a new headless emulator (memory record store). */
    public static GameRunner start() {
        System.setProperty("java.awt.headless", "true");
        // the stone trial's gateway on this machine, never the address written in the code
        if (System.getProperty("Trial-Gateway") == null) {
            System.setProperty("Trial-Gateway", "127.0.0.1:8734");
        }
        GameRunner runner = new GameRunner();
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameAppBase"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        runner.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameAppBase
                && ((GameAppBase) MIDletBridge.getCurrentMIDlet()).gameScreen != null);
        runner.midlet = (GameAppBase) MIDletBridge.getCurrentMIDlet();
        runner.game = runner.midlet.gameScreen;
        runner.waitFor(() -> Display.getDisplay(runner.midlet).getCurrent() == runner.game);
        return runner;
    }

    /** From the main menu: a new game, the story skipped and the opening dialog closed: play in the town. */
    public MapScreen newGame() {
        key(FIRE, FIRE);
        waitFor(() -> game.menuScreen.screenState == 34);
        key(FIRE);
        waitFor(() -> game.mapScreen.state == 11);
        MapScreen map = game.mapScreen;
        map.pagesLeft = 0;
        key(FIRE);
        waitFor(() -> game.screenState == 1 && map.state == 1 && map.messageQueue.isEmpty());
        return map;
    }

    /** Puts the hero at x, y and holds key toward a trigger; returns once the next map plays. */
    public MapScreen exit(int x, int y, int key) {
        MapScreen map = game.mapScreen;
        map.playerX = x;
        map.playerY = y;
        press(key);
        waitFor(() -> game.screenState == 0);
        release(key);
        waitFor(() -> game.screenState == 1 && map.state == 1 && map.messageQueue.isEmpty() && !map.actionPending);
        return map;
    }

    /** Stands the hero left of monster i, the camera on it, and strikes one blow with 5. */
    public FrameData strike(int i) {
        MapScreen map = game.mapScreen;
        FrameData monster = (FrameData) map.sprites.elementAt(i);
        map.cameraX = Math.max(0, Math.min(map.pixelWidth - GameScreen.screenWidth, monster.x - 98));
        map.cameraY = Math.max(0, Math.min(map.pixelHeight - GameScreen.screenHeight, monster.y - 100));
        waitFor(() -> game.attackCooldown == 0 && monster.state > 1);
        monster.freezeTimer = 100; // holds it still until the blow lands
        map.playerX = monster.x - 20;
        map.playerY = monster.y;
        press('5'); // released as soon as the blow is struck
        waitFor(() -> game.attackCooldown != 0);
        release('5');
        return monster;
    }

    /** Has the field keep each message queued from now on in the list returned, shown or gone. */
    public Vector<Object> record(MapScreen map) {
        if (!(map.messageQueue instanceof MessageLog)) {
            map.messageQueue = new MessageLog();
        }
        return ((MessageLog) map.messageQueue).restart();
    }

    /** The same for the pickup texts at the top of the field. */
    public Vector<Object> recordPickups(MapScreen map) {
        if (!(map.floatTexts instanceof MessageLog)) {
            map.floatTexts = new MessageLog();
        }
        return ((MessageLog) map.floatTexts).restart();
    }

    static final class MessageLog extends Vector<Object> {
        final Vector<Object> log = new Vector<>();

        Vector<Object> restart() {
            log.clear();
            return log;
        }

        public synchronized void addElement(Object message) {
            log.addElement(message);
            super.addElement(message);
        }
    }

    /** Empties the bag and puts these item ids in it. */
    public void bag(int... ids) {
        game.bag.removeAllElements();
        for (int id : ids) {
            game.bag.addElement(Byte.valueOf((byte) id));
        }
    }

    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(5);
        }
    }

    /** Lets n frames of the game's loop pass (15 ms each while another screen is shown). */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            if (Display.getDisplay(midlet).getCurrent() != game) {
                sleep(15);
                continue;
            }
            long end = System.currentTimeMillis() + 2000;
            // paint sets needsRepaint when a frame is drawn; the loop clears it as the next begins
            while (game.needsRepaint && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            while (!game.needsRepaint && System.currentTimeMillis() < end) {
                Thread.yield();
            }
        }
    }

    /** Waits until the events queued so far (keys, commands) have been handled. */
    public void sync() {
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(handled::countDown);
        waitFor(() -> handled.getCount() == 0);
    }

    public void press(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
    }

    public void release(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    /** A key pressed, held for two frames and released, each handled before this returns. */
    public void key(int... keys) {
        for (int key : keys) {
            press(key);
            sync();
            frames(2);
            release(key);
            sync();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
