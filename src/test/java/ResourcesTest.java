/*
 * Checks the shipped resources through the game's loaders, on one game started once for the class.
 * In group mode loadTexts returns a whole text group of fixed size, and in single mode a single
 * string. loadImage with a palette number recolours an image from pal.bin.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped texts and palettes, read through the game's own loaders. */
public class ResourcesTest {
    static GameRunner run;

    @BeforeClass
    public static void start() {
        run = GameRunner.start();
    }

    @Test
    public void loadTextsReadsGroupsAndSingleStrings() {
        // Expected string counts for groups 0 to 5; no string in any group may be empty.
        int[] sizes = {121, 98, 276, 50, 36, 24};
        for (int group = 0; group < sizes.length; group++) {
            String[] texts = run.game.loadTexts(true, group);
            assertEquals(sizes[group], texts.length);
            for (String text : texts) {
                assertTrue(text.length() > 0);
            }
        }
        // Group 1 is the set the game already holds as dialogText.
        assertEquals(run.game.dialogText[0], run.game.loadTexts(true, 1)[0]);
        // single mode: the same string as the group, bracelets with their suffix
        String[] items = run.game.loadTexts(true, 0);
        // Single mode with an item number gives the same string as that entry of group 0.
        assertEquals(items[45], run.game.loadTexts(false, 45)[0]);
        assertTrue(run.game.loadTexts(false, 21)[0].endsWith("手镯"));
        assertEquals(items[21], run.game.loadTexts(false, 21)[0]);
    }

    @Test
    public void paletteSwapTakesPalBinColours() throws Exception {
        DataInputStream pal = new DataInputStream(getClass().getResourceAsStream("/pal.bin"));
        byte[] entry = new byte[52];
        // Entries are 52 bytes each; skipping four reads the fifth, which is the one palette 5
        // uses.
        pal.skipBytes(52 * 4);
        pal.readFully(entry);
        Image own = run.game.loadImage("/role0.png", (byte) 0);
        Image swapped = run.game.loadImage("/role0.png", (byte) 5);
        assertNotNull(swapped);
        int[] before = new int[own.getWidth() * own.getHeight()];
        int[] after = new int[before.length];
        own.getRGB(before, 0, own.getWidth(), 0, 0, own.getWidth(), own.getHeight());
        swapped.getRGB(after, 0, own.getWidth(), 0, 0, own.getWidth(), own.getHeight());
        // colour index 14 fills the stand frame facing right (images.txt)
        int pixel = 12 * own.getWidth() + 12;
        // Colour index 14 is the RGB triple at bytes 42 to 44 of the entry, packed as 0xRRGGBB.
        int expected = (entry[14 * 3] & 0xFF) << 16 | (entry[14 * 3 + 1] & 0xFF) << 8 | (entry[14 * 3 + 2] & 0xFF);
        assertEquals(expected, after[pixel] & 0xFFFFFF);
        assertTrue(before[pixel] != after[pixel]);
        // index 0 stays transparent
        assertEquals(0, after[0] >>> 24);
    }
}
