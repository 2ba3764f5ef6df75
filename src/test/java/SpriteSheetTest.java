import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** The animation rules the fights rest on, on the shipped anime.bin's hero entry. */
public class SpriteSheetTest {
    @Test
    public void actionsRunThroughOnceRestartAndReset() throws Exception {
        SpriteSheet sheet = new SpriteSheet(null);
        sheet.load(new DataInputStream(getClass().getResourceAsStream("/anime.bin")), 4);
        int[] state = {-1, -1, -1, 0};
        // a new action starts at its first frame and has not run through
        assertFalse(sheet.playAction(3, false, state, true));
        assertEquals(sheet.frameAt(3, 0), state[0]);
        int frames = 1;
        while (!sheet.advance(state)) {
            frames++;
        }
        assertTrue(frames > 1);
        // reported once: the next frame does not report it again, and the same action keeps the flag
        assertFalse(sheet.advance(state));
        assertTrue(sheet.playAction(3, false, state, true));
        // restart begins again from the first frame
        while (state[2] == 0) {
            sheet.advance(state);
        }
        assertFalse(sheet.playAction(3, true, state, true));
        assertEquals(0, state[2]);
        // a new action resets the index
        while (state[2] == 0) {
            sheet.advance(state);
        }
        sheet.playAction(1, false, state, false);
        assertEquals(0, state[2]);
        assertEquals(sheet.frameAt(1, 0), state[0]);
    }
}
