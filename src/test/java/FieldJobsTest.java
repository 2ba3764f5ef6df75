import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 7 and 8 and map.bin: walking, the camera, exits, seals and the loaded maps. */
public class FieldJobsTest {
    static GameRunner run;
    static final int UP = GameRunner.UP, DOWN = GameRunner.DOWN, RIGHT = GameRunner.RIGHT;

    /** A new game through the menu, the story page and the opening dialog, on the town map. */
    private static MapScreen field() {
        if (run == null) {
            run = GameRunner.start();
            run.newGame();
        }
        return run.game.mapScreen;
    }


    /** The messages a key queues, read as soon as n of them are there. */
    private static String messages(int key, int n) {
        MapScreen m = run.game.mapScreen;
        run.press(key);
        run.waitFor(() -> m.messageQueue.size() >= n);
        String text = m.messageQueue.toString();
        run.release(key);
        return text;
    }

    @Test
    public void heldKeysWalkUntilBlockedSlideRoundCornersAndTheCameraFollows() {
        MapScreen m = field();
        assertEquals(100, m.playerY);
        // 8 held walks down the lane until the roof on row 11 stops the hero; the camera follows
        run.press('8');
        run.waitFor(() -> m.playerY == 200);
        run.frames(10);
        assertEquals(200, m.playerY);
        assertEquals(100, m.playerX);
        assertEquals(3, run.game.facing);
        assertEquals(m.playerY - 99, m.cameraY);
        run.release('8');
        // 2 tapped: a short step up, then the hero stands
        run.key('2');
        int y = m.playerY;
        assertTrue(y < 200);
        assertEquals(1, run.game.facing);
        run.frames(10);
        assertEquals(y, m.playerY);
        // a repeated key walks on up to the house wall on row 1; the camera stops at the top
        MIDletBridge.getMIDletAccess(run.midlet).getDisplayAccess().keyRepeated(UP);
        run.waitFor(() -> m.playerY == 40);
        run.frames(10);
        assertEquals(40, m.playerY);
        assertEquals(0, m.cameraY);
        run.release(UP);
        // up with the left corner under the wall and the right one open slides right, then goes up
        m.playerX = 192;
        run.press(UP);
        run.waitFor(() -> m.playerY == 20);
        run.release(UP);
        assertEquals(200, m.playerX);
    }

    @Test
    public void exitsLoadTheirMapsAndSealedOnesRefuse() {
        MapScreen m = field();
        // the town from map.bin: 24 x 20, eight exit tiles, no monsters
        assertEquals(0, m.mapId);
        assertEquals(24, m.mapWidth);
        assertEquals(20, m.mapHeight);
        assertEquals(8 * 5, m.triggers.length);
        assertEquals(0, m.spriteCount);
        // the south gate, held: the loading screen, then 南边的村口 with the hero stopped
        m.playerX = 180;
        m.playerY = 360;
        run.press(DOWN);
        run.waitFor(() -> run.game.screenState == 0);
        assertEquals(30, run.game.menuScreen.screenState);
        assertTrue(run.game.menuScreen.mapChangeTitle);
        run.waitFor(() -> run.game.screenState == 1 && m.messageQueue.isEmpty() && !m.actionPending);
        assertEquals(1, m.mapId);
        assertEquals("南边的村口", m.mapName);
        assertEquals(20, m.mapWidth);
        assertEquals(24, m.mapHeight);
        assertEquals(4 * 5, m.triggers.length);
        assertEquals(6, m.spriteCount);
        assertEquals(6, m.sprites.size());
        run.frames(5);
        assertEquals(180, m.playerX);
        assertEquals(40, m.playerY);
        // the held key walks on once it repeats
        MIDletBridge.getMIDletAccess(run.midlet).getDisplayAccess().keyRepeated(DOWN);
        run.waitFor(() -> m.playerY > 40);
        run.release(DOWN);
        // north back to town, north gate to 关外, the pass to 武神庙山道
        run.exit(180, 0, UP);
        assertEquals(0, m.mapId);
        assertEquals(340, m.playerY);
        run.exit(360, 20, UP);
        assertEquals(7, m.mapId);
        run.exit(480, 20, UP);
        assertEquals(10, m.mapId);
        // 破邪密术 (skill 4) at level 4: the ledge to 心魔幻境 is sealed at 邪神
        run.game.skillLevels[3] = 4;
        m.playerX = 248;
        m.playerY = 280;
        assertEquals("[入口被封印!, 结界为邪神级, 需要技能破解]", messages(RIGHT, 3));
        run.waitFor(() -> m.messageQueue.isEmpty());
        assertEquals(10, m.mapId);
        assertEquals(248, m.playerX);
        // level 5 opens it, but not the temple, which wants level 6
        run.game.skillLevels[3] = 5;
        m.playerX = 120;
        m.playerY = 20;
        assertEquals("[武神庙地界!, 闲人不得擅入]", messages(UP, 2));
        run.waitFor(() -> m.messageQueue.isEmpty());
        run.exit(248, 280, RIGHT);
        assertEquals(17, m.mapId);
        assertEquals("心魔幻境", m.mapName);
        assertEquals(16, m.mapWidth);
        assertEquals(1, m.spriteCount);
        assertEquals(16, ((FrameData) m.sprites.elementAt(0)).kind);
    }
}
