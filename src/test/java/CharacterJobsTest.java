import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The right soft-key character menu, the item list (screen 6) and the equipment (screen 7). */
public class CharacterJobsTest {
    private static final int RS = GameRunner.RIGHT_SOFT, FIRE = GameRunner.FIRE, DOWN = GameRunner.DOWN, UP = GameRunner.UP;
    private GameRunner run;

    @Test
    public void characterMenuOpensItemsEquipmentSkillsAndProgress() {
        MapScreen b = field();
        GameScreen2 m = run.game.menuScreen;
        run.key(RS);
        assertEquals(3, b.state);
        run.key(FIRE);
        assertEquals(6, m.screenState);
        assertEquals(0, run.game.screenState);
        run.key(RS); // back to the menu
        assertEquals(1, run.game.screenState);
        assertEquals(3, b.state);
        run.key(DOWN, FIRE);
        assertEquals(7, m.screenState);
        run.key(RS, DOWN);
        run.press(FIRE); // skills, none learned: a message and back to play
        run.waitFor(() -> b.messageQueue.contains(run.game.dialogText[58]));
        run.release(FIRE);
        assertEquals(1, run.game.screenState);
        assertEquals(1, b.state);
        run.waitFor(() -> b.messageQueue.isEmpty());
        run.key(RS, UP, FIRE); // the cursor wraps to the last entry
        assertEquals(9, m.screenState);
        run.key(RS, RS);
        assertEquals(1, b.state);
        assertEquals(false, b.actionPending);
    }

    @Test
    public void itemListScrollsAndDropsAndEquipmentChecksTypeAndLevel() {
        MapScreen b = field();
        GameScreen2 m = run.game.menuScreen;
        run.bag(1, 2, 21, 41, 61, 81, 20, 101);
        run.key('9');
        assertEquals(6, m.screenState);
        run.key(UP); // from the top to the last item
        assertEquals(3, m.scrollOffset);
        run.key(DOWN); // past the end wraps to the top
        assertEquals(0, m.scrollOffset);
        run.key(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(2, m.scrollOffset);
        run.key(FIRE, RS, FIRE, FIRE); // drop item 6 (cancel once)
        assertEquals(Arrays.asList((byte) 1, (byte) 2, (byte) 21, (byte) 41, (byte) 61, (byte) 81, (byte) 101), run.game.bag);
        assertEquals(0, run.game.gold);
        run.key(RS);
        assertEquals(1, run.game.screenState);
        run.bag(2, 21, 101, 81, 82, 1);
        run.game.equipment[4] = 83;
        run.game.playerLevel = 3;
        run.game.refreshStats(false, false, true, false);
        int attack = run.game.attackMin, speed = run.game.defenseMin;
        run.key(RS, DOWN, FIRE, DOWN, FIRE); // equipment, weapon row, change
        assertEquals(6, m.screenState);
        run.key(FIRE, DOWN, FIRE, DOWN, FIRE); // a bracelet, then a level 30 weapon: refused
        assertEquals(6, m.screenState);
        assertEquals(83, run.game.equipment[4]);
        run.key(DOWN, DOWN, FIRE); // item 82 (first stat 5, second stat 2) replaces 83 (6, 2)
        assertEquals(7, m.screenState);
        assertEquals(1, m.savedSelection);
        assertEquals(82, run.game.equipment[4]);
        assertEquals(attack - 1, run.game.attackMin);
        assertEquals(speed, run.game.defenseMin);
        assertEquals(Arrays.asList((byte) 83, (byte) 2, (byte) 21, (byte) 101, (byte) 81, (byte) 1), run.game.bag);
        run.key(FIRE, RS); // back out of the list leaves the slot as it was
        assertEquals(7, m.screenState);
        assertEquals(82, run.game.equipment[4]);
        assertEquals(6, run.game.bag.size());
    }


    /** A new game, its opening dialog closed: free play in the town. */
    private MapScreen field() {
        run = GameRunner.start();
        return run.newGame();
    }
}
