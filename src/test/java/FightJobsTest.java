import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/** Jobs 10, 11 and 12: fights, kill rewards, potions, the heal skill and the item list. */
public class FightJobsTest {
    static GameRunner run;
    static int[] roll = {-1};
    static java.util.Vector<Object> log, pickups;

    /** A new game (dice fixed when roll[0] >= 0), then the hero is taken to 南边的村口 (map 1). */
    private static MapScreen hunt() throws Exception {
        if (run == null) {
            run = GameRunner.start();
            Field random = GameScreen.class.getDeclaredField("random");
            random.setAccessible(true);
            random.set(run.game, new Random() {
                public int nextInt() {
                    return roll[0] < 0 ? super.nextInt() : roll[0];
                }
            });
            run.newGame();
        }
        MapScreen m = run.game.mapScreen;
        run.waitFor(() -> run.game.screenState == 1 && m.state == 1 && m.messageQueue.isEmpty());
        log = run.record(m);
        pickups = run.recordPickups(m);
        if (m.mapId == 0) {
            run.exit(180, 360, GameRunner.DOWN);
        }
        return m;
    }


    /** Strikes monster i with the logs emptied first. */
    private static FrameData hit(int i) {
        log.clear();
        pickups.clear();
        return run.strike(i);
    }

    /** The messages queued since the log was last cleared, read as soon as there are n. */
    private static String messages(int n) {
        run.waitFor(() -> log.size() >= n);
        return log.toString();
    }

    @Test
    public void monstersWanderChaseAndHitBackTheHeroDiesAndWakesInTown() throws Exception {
        MapScreen m = hunt();
        // an idle monster on screen walks out a tile and back
        run.waitFor(() -> {
            for (int i = 0; i < m.spriteCount; i++) {
                FrameData s = (FrameData) m.sprites.elementAt(i);
                if (s.state == 4 && s.returnDirection >= 0 && s.x % 20 + s.y % 20 != 0) {
                    return true;
                }
            }
            return false;
        });
        // 5 beside a monster: it loses life, the enemy bar shows it, the hero turns to it
        run.game.hp = run.game.maxHp;
        FrameData s = hit(0);
        assertTrue(s.hp < s.maxHp);
        assertEquals(s.hp, m.enemyHp);
        assertEquals(s.maxHp, m.enemyMaxHp);
        assertTrue(m.hpBarTimer > 0);
        assertEquals(0, run.game.facing);
        // it chases and hits back
        run.waitFor(() -> run.game.hp < run.game.maxHp);
        // at no life left: the messages, then the town with full life and 15% of the experience lost
        log.clear();
        run.game.hp = 1;
        run.game.experience = 100;
        assertEquals("[你被打倒了, 损失部分经验]", messages(2));
        run.waitFor(() -> run.game.screenState == 0);
        run.waitFor(() -> run.game.screenState == 1 && m.messageQueue.isEmpty());
        assertEquals(0, m.mapId);
        assertEquals(100, m.playerX);
        assertEquals(120, m.playerY);
        assertEquals(3, run.game.facing);
        assertEquals(run.game.maxHp, run.game.hp);
        assertEquals(85, run.game.experience);
        assertEquals(0, m.pendingEvent); // the next emptied message queue does not respawn again
    }

    @Test
    public void killsGiveExperienceDropsQuestCountsAndABossEndsTheStage() throws Exception {
        MapScreen m = hunt();
        // the 20th 土狼 of quest 0, one experience point short of level 2; dice for a 布帽 drop
        run.game.killCount = 19;
        run.game.experience = run.game.expNeeded - 1;
        int bag = run.game.bag.size();
        roll[0] = 6;
        FrameData s = (FrameData) m.sprites.elementAt(0);
        s.hp = 1;
        hit(0);
        assertEquals("[任务完成, 等级提升！]", messages(2));
        assertTrue(run.game.questDone);
        assertEquals(20, run.game.killCount);
        assertEquals(2, run.game.playerLevel);
        assertEquals(s.expReward - 1, run.game.experience);
        assertEquals(bag + 1, run.game.bag.size());
        assertEquals((byte) 1, run.game.bag.lastElement());
        run.waitFor(() -> pickups.contains("获得布帽"));
        // other dice: a healing potion, a magic potion, a stone
        int[] potions = {run.game.hpPotions, run.game.mpPotions, run.game.stones};
        int[] rolls = {83, 93, 0};
        for (int i = 0; i < 3; i++) {
            roll[0] = rolls[i];
            run.waitFor(() -> m.messageQueue.isEmpty());
            ((FrameData) m.sprites.elementAt(i + 1)).hp = 1;
            hit(i + 1);
        }
        assertEquals(potions[0] + 1, run.game.hpPotions);
        assertEquals(potions[1] + 1, run.game.mpPotions);
        assertEquals(potions[2] + 1, run.game.stones);
        // a full bag takes nothing and says so
        while (run.game.bag.size() < 30) {
            run.game.bag.addElement(Byte.valueOf((byte) 2));
        }
        roll[0] = 6;
        ((FrameData) m.sprites.elementAt(4)).hp = 1;
        hit(4);
        run.waitFor(() -> pickups.contains("背包已满"));
        assertEquals(30, run.game.bag.size());
        roll[0] = -1;
        // quest 2, the wolf king, in its den west of the town: it ends stage 1
        run.game.bag.removeAllElements();
        run.waitFor(() -> m.messageQueue.isEmpty());
        run.game.phase = 2;
        run.game.questLevel = 9;
        run.game.questTarget = 2;
        run.game.questCount = 1;
        run.game.killCount = 0;
        run.game.questDone = false;
        run.exit(180, 0, GameRunner.UP);
        run.exit(12, 160, GameRunner.LEFT);
        assertEquals(3, m.mapId);
        FrameData boss = (FrameData) m.sprites.elementAt(0);
        assertEquals(2, boss.kind);
        boss.hp = 1;
        hit(0);
        assertTrue(messages(2).startsWith("[杀死了猩红狼王！, 获得见习称号"));
        run.waitFor(() -> run.game.screenState == 0);
        assertEquals("第二章　武士试练", run.game.menuScreen.pageTitle);
        run.waitFor(() -> run.game.screenState == 1 && m.state == 11);
        assertEquals(0, m.mapId);
        assertEquals(0, run.game.bag.size());
        assertEquals(3, run.game.phase);
        assertEquals(20, run.game.questCount);
        assertEquals(4, run.game.questTarget);
        assertEquals(81, m.scriptId);
        assertEquals(0, m.pendingEvent);
        log.clear();
        run.key(GameRunner.FIRE, GameRunner.FIRE);
        assertEquals("[接受任务]", messages(1));
    }

    @Test
    public void potionsTheHealSkillAndTheItemList() throws Exception {
        MapScreen m = hunt();
        run.exit(180, 0, GameRunner.UP);
        GameScreen g = run.game;
        // 1 and 3 drink a potion each, a quarter of the maximum; with none left nothing happens
        g.hp = 10;
        g.mp = 1;
        g.hpPotions = 1;
        g.mpPotions = 1;
        run.key('1', '3');
        assertEquals(10 + g.maxHp / 4, g.hp);
        assertEquals(1 + g.maxMp / 4, g.mp);
        assertEquals(0, g.hpPotions + g.mpPotions);
        run.key('1', '3');
        assertEquals(10 + g.maxHp / 4, g.hp);
        assertEquals(1 + g.maxMp / 4, g.mp);
        // 7 casts the active heal skill (effect 20, cost 5) while magic lasts
        g.activeSkill = 1;
        g.skillEffect = 20;
        g.skillCost = 5;
        g.hp = 10;
        g.mp = 7;
        run.key('7');
        assertEquals(30, g.hp);
        assertEquals(2, g.mp);
        run.key('7');
        assertEquals(30, g.hp);
        // another active skill: 7 does nothing
        g.activeSkill = 2;
        g.mp = 7;
        run.key('7');
        assertEquals(30, g.hp);
        assertEquals(7, g.mp);
        // 9 opens the item list; back returns to the field
        run.key('9');
        assertEquals(0, g.screenState);
        assertEquals(6, g.menuScreen.screenState);
        run.key(GameRunner.RIGHT_SOFT);
        assertEquals(1, g.screenState);
        assertEquals(1, m.state);
    }
}
