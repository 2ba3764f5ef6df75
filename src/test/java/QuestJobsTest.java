import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9, 20 and 22: the town's people, the progress page, the final battle and after. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestJobsTest {
    static GameRunner run;
    static final int FIRE = GameRunner.FIRE, BACK = GameRunner.RIGHT_SOFT;

    private static MapScreen field() {
        if (run == null) {
            run = GameRunner.start();
            run.newGame();
        }
        MapScreen m = run.game.mapScreen;
        run.waitFor(() -> run.game.screenState == 1 && m.state == 1 && m.messageQueue.isEmpty());
        return m;
    }


    /** Faces up from x, y (below an NPC in town) and presses 5. */
    private static MapScreen talk(int x, int y) {
        MapScreen m = run.game.mapScreen;
        m.playerX = x;
        m.playerY = y;
        run.game.facing = 1;
        run.key('5');
        return m;
    }

    @Test
    public void elderRemindsHandsInAndGivesTheNextQuestTheOthersOpenTheirScreens() {
        MapScreen m = field();
        GameScreen g = run.game;
        // quest 0 still open: the one-page reminder, then back to play
        talk(100, 80);
        assertEquals(11, m.state);
        assertEquals(60, m.scriptId);
        assertFalse(m.choiceDialog);
        run.key(FIRE);
        assertEquals(1, m.state);
        assertEquals(0, g.phase);
        // done: the next briefing (two pages) and quest 1, kill 15 狐狼
        g.killCount = 20;
        g.questDone = true;
        talk(100, 80);
        assertEquals(63, m.scriptId);
        assertEquals(1, g.phase);
        assertEquals(15, g.questCount);
        assertEquals(1, g.questTarget);
        assertEquals(0, g.killCount);
        assertFalse(g.questDone);
        run.key(FIRE);
        assertEquals(66, m.scriptId);
        java.util.Vector<Object> log = run.record(m);
        run.key(FIRE);
        run.waitFor(() -> !log.isEmpty());
        assertEquals("[接受任务]", log.toString());
        field();
        // NPCs 1 to 3: a choice dialog whose OK opens screen 18, 19 or 20 and whose back closes it
        int[][] npcs = {{160, 240, 261, 18}, {320, 240, 264, 19}, {240, 340, 267, 20}};
        for (int[] npc : npcs) {
            talk(npc[0], npc[1]);
            assertEquals(npc[2], m.scriptId);
            assertTrue(m.choiceDialog);
            run.key(BACK);
            assertEquals(1, m.state);
            assertFalse(m.actionPending);
            talk(npc[0], npc[1]);
            run.key(FIRE);
            assertEquals(0, g.screenState);
            assertEquals(npc[3], g.menuScreen.screenState);
            run.key(BACK);
            assertEquals(1, g.screenState);
            assertEquals(1, m.state);
        }
        // all skills mastered: 玄剑隐者 only says so, after a choice dialog was cancelled too
        talk(160, 240);
        run.key(BACK);
        g.skillLevels = new byte[] {6, 6, 6, 6};
        talk(320, 240);
        assertEquals(273, m.scriptId);
        run.key(FIRE);
        assertEquals(1, m.state);
        assertEquals(1, g.screenState);
        g.skillLevels = new byte[4];
    }

    /** Opens the progress page (screen 9) from the right soft key menu, then backs out to play. */
    private static void progress() {
        MapScreen m = run.game.mapScreen;
        run.key(BACK, GameRunner.DOWN, GameRunner.DOWN, GameRunner.DOWN, FIRE);
        assertEquals(9, run.game.menuScreen.screenState);
        run.frames(5);
        run.key(BACK, BACK);
        assertEquals(1, m.state);
        // the page drew without fault: the field still runs
        int y = m.playerY;
        run.press(GameRunner.DOWN);
        run.waitFor(() -> m.playerY > y);
        run.release(GameRunner.DOWN);
    }

    @Test
    public void progressPageShowsAKillQuestAndAnItemQuest() {
        MapScreen m = field();
        GameScreen g = run.game;
        m.playerX = 100;
        m.playerY = 100;
        progress();
        // quest 11: bring 1 item 103; held in the bag it is handed in at the elder
        g.phase = 11;
        g.questType = 2;
        g.questTarget = 103;
        g.questCount = 1;
        g.questLevel = 41;
        g.questDone = false;
        g.bag.addElement(Byte.valueOf((byte) 103));
        progress();
        talk(100, 80);
        assertEquals(12, g.phase);
        assertEquals(106, g.questTarget);
        assertEquals(156, m.scriptId);
        run.key(FIRE);
    }

    /** Strikes monster i with its life at 1. */
    private static void hit(int i) {
        ((FrameData) run.game.mapScreen.sprites.elementAt(i)).hp = 1;
        run.strike(i);
    }

    @Test
    public void theFinalBattleTheEndingTheSaveAndTheChallengeRounds() throws Exception {
        MapScreen m = field();
        GameScreen g = run.game;
        g.phase = 17;
        g.questType = 9;
        g.questTarget = 16;
        g.questCount = 1;
        g.questLevel = 49;
        g.questDone = false;
        g.skillLevels[3] = 5;
        // the elder's reminder names the real place and seal
        talk(100, 80);
        assertEquals(258, m.scriptId);
        assertEquals("心魔幻境在武神庙山道", g.scriptText[258]);
        assertEquals("邪神级才能进去！", g.scriptText[260]);
        run.key(FIRE);
        // 关外, 武神庙山道, 心魔幻境: 心魔幻像 falls, the ending's four pages, the save, the main menu
        run.exit(360, 20, GameRunner.UP);
        run.exit(480, 20, GameRunner.UP);
        run.exit(248, 280, GameRunner.RIGHT);
        assertEquals(17, m.mapId);
        g.hp = 9999;
        java.util.Vector<Object> log = run.record(m);
        hit(0);
        run.waitFor(() -> log.size() > 1);
        assertTrue(log.toString().startsWith("[击败心魔幻像, 获得传奇称号"));
        assertEquals(60, g.phase);
        run.waitFor(() -> m.state == 12);
        assertEquals(24, g.endingText.length);
        run.key(FIRE, FIRE, GameRunner.DOWN);
        assertEquals(3, m.endingPage);
        assertEquals(12, m.state);
        run.key(FIRE);
        run.waitFor(() -> g.screenState == 0 && g.menuScreen.screenState == 1);
        assertTrue(g.menuScreen.recordLoaded);
        assertEquals(60, RecordStore.openRecordStore("wool", false).getRecord(1)[6]);
        // load the record: the elder now sends the hero on to the challenge at 武神庙
        run.key(FIRE, GameRunner.DOWN, FIRE);
        assertEquals(32, g.menuScreen.screenState);
        run.key(FIRE);
        MapScreen n = field();
        assertTrue(n != m);
        assertEquals(60, g.phase);
        assertEquals(5, g.skillLevels[3]);
        talk(100, 80);
        assertEquals(270, n.scriptId);
        run.key(FIRE);
        // at 真武 the temple opens; each win raises the round
        g.skillLevels[3] = 6;
        run.exit(360, 20, GameRunner.UP);
        run.exit(480, 20, GameRunner.UP);
        run.exit(120, 20, GameRunner.UP);
        assertEquals(12, n.mapId);
        g.hp = 9999;
        java.util.Vector<Object> won = run.record(n);
        hit(0);
        run.waitFor(() -> won.size() > 1);
        assertTrue(won.toString().startsWith("[击败心魔幻像, 挑战级别上升"));
        assertEquals(61, g.phase);
    }
}
