import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Main menu jobs on an empty record store: help, new game, quit. */
public class MenuJobsTest {
    static final int U = GameRunner.UP, D = GameRunner.DOWN, F = GameRunner.FIRE, L = GameRunner.LEFT_SOFT, R = GameRunner.RIGHT_SOFT;

    /** Waits for the value the key events lead to, as they pass the emulator's queue. */
    static void eq(GameRunner run, int want, IntSupplier got) {
        try {
            run.waitFor(() -> got.getAsInt() == want);
        } catch (AssertionError e) {
            assertEquals(want, got.getAsInt());
        }
    }

    /** Starts the MIDlet and skips the intro to the main menu. */
    static GameRunner menu() {
        GameRunner run = GameRunner.start();
        run.waitFor(() -> run.game.menuScreen.frameCounter > 0);
        run.key(F);
        run.waitFor(() -> run.game.menuScreen.frameCounter >= 1000);
        return run;
    }

    @Test
    public void helpPagesForwardBackMoreAndBackToMenu() {
        GameRunner run = menu();
        GameScreen2 m = run.game.menuScreen;
        run.key(D, D, F);
        eq(run, 3, () -> m.screenState);
        assertEquals(50, run.game.helpText.length);
        run.key(D, F, D, D);
        eq(run, 4, () -> page(m));
        run.key(D);
        eq(run, 0, () -> page(m));
        run.key(U);
        eq(run, 4, () -> page(m));
        // the headless host answers platformRequest false: the page stays
        run.key(L, R);
        eq(run, 1, () -> m.screenState);
        assertEquals("cursor on help", 2, page(m));
        assertTrue(m.frameCounter >= 1000);
    }

    @Test
    public void quitFromMenuAndFromTheQuitPrompt() {
        GameRunner run = menu();
        run.key(D, D, D);
        run.press(F);
        assertGone(run);

        run = menu();
        GameScreen2 m = run.game.menuScreen;
        run.key(D, D, F, D, D);
        MicroEmulator emu = MIDletBridge.getMicroEmulator();
        // a host that has to close the MIDlet to open the page answers true
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class},
                (p, meth, a) -> meth.getName().equals("platformRequest") ? (Object) true : meth.invoke(emu, a)));
        try {
            run.key(L);
            eq(run, 40, () -> m.screenState);
            run.key(R);
            eq(run, 3, () -> m.screenState);
            assertEquals("back on the same page", 2, page(m));
            run.key(L);
            run.press(L);
            assertGone(run);
        } finally {
            MIDletBridge.setMicroEmulator(emu);
        }
    }

    private static void assertGone(GameRunner run) {
        run.waitFor(() -> run.game.gameThread == null);
        // the MIDlet is destroyed and the host's launcher takes over
        run.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameAppBase));
    }

    /** Starts a new game from the menu with no record, to the quest intro dialog. */
    static MapScreen newGame(GameRunner run) {
        GameScreen2 m = run.game.menuScreen;
        run.key(F);
        // loading (screen 30) builds the field, then the story scrolls
        eq(run, 34, () -> m.screenState);
        assertEquals(run.game.dialogText[15], m.pageTitle);
        run.frames(20);
        run.key(F);
        eq(run, 1, () -> run.game.screenState);
        MapScreen map = run.game.mapScreen;
        eq(run, 11, () -> map.state);
        return map;
    }

    @Test
    public void newGameWithoutRecordLoadsStoryTownAndQuestIntro() {
        GameRunner run = menu();
        GameScreen2 m = run.game.menuScreen;
        assertFalse(m.recordLoaded);
        // load with no record offers a new game; back returns to the menu
        run.key(D, F);
        eq(run, 33, () -> m.screenState);
        run.key(R);
        eq(run, 1, () -> m.screenState);
        MapScreen map = newGame(run);
        assertEquals(0, map.mapId);
        assertEquals(14, map.dialogAction);
        assertEquals(0, map.scriptId);
        assertEquals(19, map.pagesLeft);
        for (int i = 0; i < 19; i++) {
            run.key(F);
        }
        eq(run, 57, () -> map.scriptId);
        assertEquals(11, map.state);
        java.util.Vector<Object> log = run.record(map);
        run.key(F);
        eq(run, 1, () -> map.state);
        run.waitFor(() -> !log.isEmpty());
        assertEquals(run.game.dialogText[4], log.firstElement());
        assertArrayEquals(new byte[] {1, 1, 0, 20}, new byte[] {run.game.questLevel, run.game.questType, run.game.questTarget, run.game.questCount});
    }

    private static int page(GameScreen2 m) {
        try {
            Field f = GameScreen2.class.getDeclaredField("selectedIndex");
            f.setAccessible(true);
            return f.getByte(m);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
