/*
 * Starts the game on the main menu's intro and checks that a key ends it early.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void introPlaysAndAKeySkipsToTheMainMenu() {
        GameRunner run = GameRunner.start();
        assertEquals(0, run.game.screenState);
        assertEquals(1, run.game.menuScreen.screenState);
        run.waitFor(() -> run.game.menuScreen.frameCounter > 20);
        assertTrue(run.game.menuScreen.frameCounter < 1000);
        // One FIRE pushes frameCounter to at least 1000 without leaving menu screen 1.
        run.key(GameRunner.FIRE);
        assertTrue(run.game.menuScreen.frameCounter >= 1000);
        assertEquals(1, run.game.menuScreen.screenState);
    }
}
