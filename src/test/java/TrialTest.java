import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/** NPC 3's stone trial (screens 20-26) against the stand-in server, forms driven like a user. */
public class TrialTest {
    private GameRunner run;

    @Test
    public void stoneTrialThroughTheFormsAndAgainWithoutThem() throws Exception {
        HttpServer server = TrialServer.start(0);
        System.setProperty("Trial-Gateway", "127.0.0.1:" + server.getAddress().getPort());
        GameScreen2 m = toTrial(2);
        String[] server1 = TrialServer.WORLD[0][2]; // area 0, its second server, a role, its prize
        run.key(GameRunner.FIRE);
        Form form = form(22);
        assertEquals(TrialServer.WORLD[1][0][0], m.areaChoice.getString(1));
        m.areaChoice.setSelectedIndex(0, true);
        command(form, Command.OK);
        form(24);
        assertEquals(2, m.serverChoice.size());
        m.serverChoice.setSelectedIndex(1, true);
        command(form, Command.OK);
        form(25);
        command(form, Command.OK); // empty role name: the form stays open
        run.frames(10);
        assertEquals(25, m.screenState);
        assertSame(form, Display.getDisplay(run.midlet).getCurrent());
        m.nameField.setString(server1[1]);
        command(form, Command.OK);
        run.waitFor(() -> m.screenState == 20 && m.trialDone);
        assertEquals(server1[0], m.selectedGroup);
        assertEquals(server1[2], m.resultText);
        assertEquals(1, run.game.stones);
        run.waitFor(() -> run.game == Display.getDisplay(run.midlet).getCurrent());
        // the next trial goes straight to the check with the kept role; the last stone is used
        run.key(GameRunner.FIRE);
        run.waitFor(() -> run.game.stones == 0 && m.screenState == 20);
        assertEquals(server1[2], m.resultText);
        server.stop(0);
    }

    @Test
    public void cancelStepsBackAndNoReplyKeepsTheStone() throws Exception {
        HttpServer server = TrialServer.start(0);
        System.setProperty("Trial-Gateway", "127.0.0.1:" + server.getAddress().getPort());
        GameScreen2 m = toTrial(1);
        run.key(GameRunner.FIRE);
        Form form = form(22);
        command(form, Command.OK);
        form(24);
        command(form, Command.CANCEL);
        form(22);
        command(form, Command.CANCEL);
        run.waitFor(() -> m.screenState == 20 && Display.getDisplay(run.midlet).getCurrent() == run.game);
        server.stop(0); // the server goes down: no reply
        run.key(GameRunner.FIRE);
        run.waitFor(() -> m.screenState == 20 && !m.worker.isAlive());
        assertEquals(1, run.game.stones);
        assertEquals(false, m.trialDone);
        assertNull(m.resultText);
        run.key(GameRunner.RIGHT_SOFT);
        assertEquals(1, run.game.screenState);
        assertEquals(1, run.game.mapScreen.state);
    }

    /** A new game on the field, next to NPC 3 facing it, with stones; talks and opens screen 20. */
    private GameScreen2 toTrial(int stones) {
        run = GameRunner.start();
        GameScreen2 m = run.game.menuScreen;
        MapScreen b = run.newGame();
        b.playerX = 242;
        b.playerY = 290;
        run.game.facing = 3;
        run.game.stones = (byte) stones;
        run.key('5');
        assertEquals(103, b.dialogAction);
        run.key(GameRunner.FIRE);
        assertEquals(20, m.screenState);
        return m;
    }

    private Form form(int screen) {
        run.waitFor(() -> run.game.menuScreen.screenState == screen && Display.getDisplay(run.midlet).getCurrent() instanceof Form);
        return (Form) Display.getDisplay(run.midlet).getCurrent();
    }

    /** Fires the form's own command of that type through the emulator, as the soft key would. */
    private void command(Displayable d, int type) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getCommandType() == type) {
                MIDletBridge.getMIDletAccess(run.midlet).getDisplayAccess().commandAction((Command) c, d);
            }
        }
    }
}
