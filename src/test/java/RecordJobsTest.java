/*
 * Exercises the game's save record through the menus, and the pause that hiding the app causes.
 * The four tests run in name order and share the record store across restarts. Test a saves a
 * known state, test b expects that save at start-up, and test c deletes it. Progress is checked
 * through the game's own fields: the record helper flattens them into one string, compared whole
 * against SAVED.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The record: saved from the field menu, kept over a restart, loaded back, overwritten; hiding the app. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordJobsTest {
    static final int D = GameRunner.DOWN, F = GameRunner.FIRE, L = GameRunner.LEFT_SOFT, R = GameRunner.RIGHT_SOFT;
    /**
     * The record string of the values test a sets; the bag is a Vector of Byte, so it prints
     * bracketed like the arrays.
     */
    static final String SAVED = "12 2 37 5 3 4 5 2 true 777 4321 50 20 [5, 45, 110] [3, 23, 43, 63, 110] [2, 3, 0, 1]";

    static void eq(GameRunner run, int want, IntSupplier got) {
        MenuJobsTest.eq(run, want, got);
    }

    /** Every field the record holds, in the record's order. */
    static String record(GameScreen g) {
        // Space-separated in the record's order; Vector.toString and Arrays.toString both give
        // bracketed lists, so one assertEquals covers every field.
        return g.playerLevel + " " + g.appearance + " " + g.hpPotions + " " + g.mpPotions + " " + g.stones + " "
                + g.killCount + " " + g.phase + " " + g.activeSkill + " " + g.questDone + " " + g.experience + " "
                + g.gold + " " + g.hp + " " + g.mp + " " + g.bag + " " + Arrays.toString(g.equipment)
                + " " + Arrays.toString(g.skillLevels);
    }

    @Test
    public void a_fieldMenuBackAboutAndSaveToTheMainMenu() {
        GameRunner run = MenuJobsTest.menu();
        MapScreen map = MenuJobsTest.newGame(run);
        // With no pages left, the single FIRE ends the opening dialog, and the wait then holds
        // until play resumes in state 1 with no queued messages.
        map.pagesLeft = 0;
        run.key(F);
        run.waitFor(() -> map.messageQueue.isEmpty() && map.state == 1);
        GameScreen g = run.game;
        g.playerLevel = 12; g.appearance = 2; g.hpPotions = 37; g.mpPotions = 5; g.stones = 3;
        g.killCount = 4; g.phase = 5; g.activeSkill = 2; g.questDone = true; g.experience = 777;
        g.gold = 4321; g.hp = 50; g.mp = 20;
        for (int id : new int[] {5, 45, 110}) {
            g.bag.addElement(Byte.valueOf((byte) id));
        }
        g.equipment = new byte[] {3, 23, 43, 63, 110};
        g.skillLevels = new byte[] {2, 3, 0, 1};
        assertEquals(SAVED, record(g));
        // LEFT_SOFT opens the field menu (state 2) and FIRE on its first entry returns to play;
        // LEFT_SOFT, DOWN, FIRE then opens menu screen 4 with the game screen at 0.
        run.key(L);
        eq(run, 2, () -> map.state);
        run.key(F);
        eq(run, 1, () -> map.state);
        run.key(L, D, F);
        eq(run, 4, () -> g.menuScreen.screenState);
        assertEquals(0, g.screenState);
        run.key(R);
        eq(run, 1, () -> g.screenState);
        assertEquals(2, map.state);
        // From the field menu, DOWN then FIRE saves and lands on main menu screen 1 with the
        // record marked loaded; saving leaves every field unchanged.
        run.key(D, F);
        run.waitFor(() -> g.screenState == 0 && g.menuScreen.screenState == 1);
        assertTrue(g.menuScreen.recordLoaded);
        assertEquals(SAVED, record(g));
    }

    @Test
    public void b_recordSurvivesRestartAndLoadsBack() {
        GameRunner run = MenuJobsTest.menu();
        GameScreen g = run.game;
        assertTrue(g.menuScreen.recordLoaded);
        run.key(D, F);
        eq(run, 32, () -> g.menuScreen.screenState);
        run.key(R);
        eq(run, 1, () -> g.menuScreen.screenState);
        run.key(D, F, F);
        run.waitFor(() -> g.screenState == 1 && g.mapScreen.state == 1);
        assertEquals(SAVED, record(g));
        // the quest of phase 5 and the active skill's effect and cost come back with it
        assertArrayEquals(new byte[] {21, 1, 9, 25}, new byte[] {g.questLevel, g.questType, g.questTarget, g.questCount});
        assertEquals(15, g.skillEffect);
        assertEquals(6, g.skillCost);
    }

    @Test
    public void c_newGameOverRecordAsksThenDeletesIt() throws Exception {
        GameRunner run = MenuJobsTest.menu();
        GameScreen2 m = run.game.menuScreen;
        run.key(F);
        eq(run, 31, () -> m.screenState);
        run.key(R);
        eq(run, 1, () -> m.screenState);
        assertNotNull(RecordStore.listRecordStores());
        run.key(F, F);
        eq(run, 34, () -> m.screenState);
        assertNull(RecordStore.listRecordStores());
        assertEquals("1 0 10 0 0 0 0 0 false 0 0 47 21 [] [0, 0, 0, 0, 0] [0, 0, 0, 0]", record(run.game));
    }

    @Test
    public void d_hidingTheAppPausesIntoTheMenuAndClosingResumes() {
        GameRunner run = MenuJobsTest.menu();
        MapScreen map = MenuJobsTest.newGame(run);
        GameScreen g = run.game;
        // hidden in the quest dialog: the menu opens over it, closing returns to the dialog
        hide(run);
        assertEquals(2, map.state);
        assertEquals(11, g.savedState);
        run.key(R);
        eq(run, 11, () -> map.state);
        // hidden again, and this time saved from that menu, then loaded
        hide(run);
        run.key(D, D, F);
        run.waitFor(() -> g.screenState == 0 && g.menuScreen.screenState == 1);
        run.key(F, F);
        run.waitFor(() -> g.screenState == 1 && g.mapScreen.state == 1);
        MapScreen field = g.mapScreen;
        // the field menu then closes back to play, not to the old dialog
        run.key(L);
        eq(run, 2, () -> field.state);
        run.key(R);
        eq(run, 1, () -> field.state);
        // hidden while fighting on the field
        hide(run);
        assertEquals(2, field.state);
        assertTrue(field.actionPending);
        run.key(R);
        eq(run, 1, () -> field.state);
        assertFalse(field.actionPending);
    }

    /**
     * Making a Form current hides the game canvas; waiting on isHidden both ways means the game
     * has handled the hide and the return before the test goes on.
     */
    private static void hide(GameRunner run) {
        Display display = Display.getDisplay(run.midlet);
        display.setCurrent(new Form("call"));
        run.waitFor(() -> run.game.isHidden);
        display.setCurrent(run.game);
        run.waitFor(() -> !run.game.isHidden);
    }
}
