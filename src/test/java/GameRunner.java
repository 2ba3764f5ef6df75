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

    public void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            sleep(5);
        }
    }

    /** Lets about n frames of the game's 10 ms loop pass. */
    public void frames(int n) {
        sleep(n * 15L);
    }

    public void press(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
    }

    public void release(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    /** A key pressed and released, then a few frames. */
    public void key(int... keys) {
        for (int key : keys) {
            press(key);
            frames(2);
            release(key);
            frames(4);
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
