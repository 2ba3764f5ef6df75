import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The town's shop (NPC 1) and skill master (NPC 2), the active skill and what skills 2-4 do. */
public class ShopJobsTest {
    private static final int RS = GameRunner.RIGHT_SOFT, FIRE = GameRunner.FIRE, DOWN = GameRunner.DOWN, UP = GameRunner.UP;
    private GameRunner run;

    @Test
    public void shopSellsPotionsForGoldUpTo99AndBuysItems() {
        MapScreen b = field();
        GameScreen g = run.game;
        g.gold = 1150;
        g.hpPotions = 88;
        run.bag(5, 25, 45, 65);
        talk(162, 190, 3, 101);
        assertEquals(18, g.menuScreen.screenState);
        run.key(FIRE);
        assertEquals(17, g.menuScreen.screenState);
        run.key(FIRE, DOWN, DOWN, FIRE); // one healing potion for 100, ten for 1000
        assertEquals(99, g.hpPotions);
        assertEquals(50, g.gold);
        run.key(DOWN, FIRE); // ten magic potions: too little gold
        assertEquals(0, g.mpPotions);
        g.gold = 1200;
        run.key(FIRE, UP, UP, FIRE, UP, FIRE); // ten magic, one magic, then one healing: past 99
        assertEquals(11, g.mpPotions);
        assertEquals(99, g.hpPotions);
        assertEquals(100, g.gold);
        run.key(RS, DOWN, FIRE); // discard: sell from the bag
        assertEquals(6, g.menuScreen.screenState);
        run.key(DOWN, DOWN, FIRE, RS, FIRE, FIRE); // 锁子甲, level 9 armour: 9 * 30
        assertEquals(370, g.gold);
        assertEquals(Arrays.asList((byte) 5, (byte) 25, (byte) 65), g.bag);
        run.key(RS);
        assertEquals(18, g.menuScreen.screenState);
        run.key(RS);
        assertEquals(1, g.screenState);
        assertEquals(1, b.state);
    }

    @Test
    public void skillMasterTeachesForLevelAndGoldUntilAllAreMastered() {
        MapScreen b = field();
        GameScreen g = run.game;
        g.gold = 600;
        g.playerLevel = 5;
        talk(300, 200, 0, 102);
        assertEquals(19, g.menuScreen.screenState);
        run.key(FIRE, FIRE); // the healing skill, level 1 for 80; level 2 needs level 9
        run.key(GameRunner.LEFT, FIRE); // the seal skill needs level 6
        run.key(GameRunner.LEFT, FIRE); // 金刚护体 for 300
        g.playerLevel = 50;
        run.key(FIRE); // its level 2 costs 920
        assertEquals(220, g.gold);
        assertEquals("[1, 0, 1, 0]", Arrays.toString(g.skillLevels));
        run.key(RS);
        assertEquals(1, b.state);
        run.key('5', RS); // the choice is declined
        assertEquals(1, b.state);
        g.skillLevels = new byte[] {6, 6, 6, 6};
        run.key('5');
        assertEquals(273, b.scriptId); // all mastered: a farewell, closed with OK
        run.key(FIRE);
        assertEquals(1, b.state);
        assertEquals(1, g.screenState);
    }

    @Test
    public void activeSkillAndWhatSkillsTwoToFourDo() {
        MapScreen b = field();
        GameScreen g = run.game;
        g.skillLevels = new byte[] {2, 3, 2, 0};
        run.key(RS, DOWN, DOWN, FIRE);
        assertEquals(8, g.menuScreen.screenState);
        run.key(GameRunner.RIGHT, FIRE, FIRE, FIRE); // skill 2 on, off and on again
        assertEquals(2, g.activeSkill);
        g.skillLevels[3] = 1;
        run.key(GameRunner.RIGHT, GameRunner.RIGHT, FIRE); // the passive seal skill is never the active one
        assertEquals(2, g.activeSkill);
        run.key(RS);
        assertEquals(15, g.skillEffect); // skill 2 level 3: +15% for 6 magic
        assertEquals(6, g.skillCost);
        run.key(RS);
        g.hp = 5000;
        walk(360, 60, UP, 7); // town -> 关外 -> 将军坟
        walk(500, 200, GameRunner.RIGHT, 9);
        g.attackMin = g.attackMax = 41;
        g.mp = 30;
        FrameData s = (FrameData) b.sprites.elementAt(0);
        s.hp = 1000;
        s.state = 2;
        s.freezeTimer = 100;
        s.x = b.playerX;
        s.y = b.playerY;
        run.waitFor(() -> g.attackCooldown == 0);
        run.press(FIRE); // one blow, released as soon as it lands
        run.waitFor(() -> s.hp < 1000);
        run.release(FIRE);
        assertEquals(1000 - (41 - s.defense) * 115 / 100, s.hp);
        assertEquals(24, g.mp);
        g.activeSkill = 3; // skill 3 level 2: 16% less damage for 4 magic
        g.skillEffect = 16;
        g.skillCost = 4;
        s.attackMin = s.attackMax = 70;
        g.defenseMin = g.defenseMax = 20;
        g.mp = 24;
        g.hp = 5000;
        run.waitFor(() -> {
            s.x = b.playerX;
            s.y = b.playerY + 10;
            return g.hp < 5000;
        });
        assertEquals(5000 - 42, g.hp);
        assertEquals(20, g.mp);
        g.skillLevels[3] = 0;
        b.playerX = 220;
        b.playerY = 80;
        run.press(UP);
        run.waitFor(() -> b.messageQueue.contains("入口被封印!"));
        run.release(UP);
        assertEquals(9, b.mapId);
        run.waitFor(() -> b.messageQueue.isEmpty());
        g.skillLevels[3] = 1;
        walk(220, 60, UP, 13);
    }

    /** Walks with a held key from x, y until the map is the given one and play goes on. */
    private void walk(int x, int y, int key, int map) {
        MapScreen b = run.game.mapScreen;
        b.playerX = x;
        b.playerY = y;
        run.press(key);
        run.waitFor(() -> b.mapId == map && run.game.screenState == 0);
        run.release(key);
        run.waitFor(() -> run.game.screenState == 1 && b.messageQueue.isEmpty());
    }

    private void talk(int x, int y, int facing, int action) {
        MapScreen b = run.game.mapScreen;
        b.playerX = x;
        b.playerY = y;
        run.game.facing = (byte) facing;
        run.key('5');
        assertEquals(action, b.dialogAction);
        run.key(FIRE);
    }


    /** A new game, its opening dialog closed: free play in the town. */
    private MapScreen field() {
        run = GameRunner.start();
        return run.newGame();
    }
}
