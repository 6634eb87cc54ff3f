/*
 * Drives the MIDlet's on-line portal end to end against a StandIn server that is started once for
 * the class. The server's URL is written into a copy of the descriptor before the MIDlet is
 * started to its title menu. Each test reaches the portal's home list through home(), which works
 * from the title menu or, through exit(), from a later screen, so a test can begin wherever the
 * one before it left the phone. Other players are StandIn.Player objects that call the server's
 * pages directly, so a match, a name or a score is set up before the phone looks. Private fields
 * are read to check what a canvas only draws.
 */
package cz.galrotix.game.maumau;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BaseMidlet;
import unnamed.Game;
import unnamed.GameCanvas;
import unnamed.MainMenu;
import unnamed.SplashCanvas;

/** The on-line portal's jobs, with the server stand-in as the server. */
public class PortalTest {

    private static StandIn server;
    private static MauMau midlet;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandIn(600000);
        // jadFor writes a temporary descriptor whose server URL is this server's, so the MIDlet's
        // requests reach it; startToMenu passes the splash, so the first test finds the title menu
        // showing.
        midlet = Phone.startToMenu(Phone.jadFor(server.url));
    }

    @AfterClass
    public static void stop() {
        midlet.destroyApp(true);
        server.stop();
    }

    /** On-line from the title menu, or the portal's home from anywhere else, as exit() leads there. */
    private static List home() throws Exception {
        // The screen shown before is passed to the await as the one to ignore, so a Galrotix list
        // already showing is not returned in place of the new one.
        Displayable before = Phone.current();
        if (before instanceof MainMenu) {
            Phone.select((MainMenu) before, "On-line");
        } else {
            // exit() is relied on to lead back to the portal's home from any later screen, such as
            // a game, a notice or a wait page.
            midlet.exit();
        }
        return Phone.await(List.class, "Galrotix", before);
    }

    /** The deck that a -112 answer hands a player. */
    private static String deckOf(DataInputStream game) throws IOException {
        // Reads a -112 answer up to its deck: the code byte, an int count of player names each
        // read as UTF, then 4 + 1 + 1 + 8 + 8 + 1 = 23 bytes skipped unchecked, and last the deck
        // as a length-prefixed byte string.
        assertEquals(-112, game.readByte());
        for (int n = game.readInt(); n > 0; n--) {
            game.readUTF();
        }
        game.skipBytes(4 + 1 + 1 + 8 + 8 + 1);
        return new String(BaseMidlet.readBytes(game));
    }

    /** The wait page: a SplashCanvas in its mode 3, other than the one given. */
    private static SplashCanvas awaitWaitPage(Object other) throws Exception {
        for (int i = 0; i < 300; i++) {
            Displayable d = Phone.current();
            // A wait page is told apart from other SplashCanvas screens only by its private mode
            // field; the connecting screen, for one, is mode 2.
            if (d instanceof SplashCanvas && d != other && ((Integer) Phone.field(d, "mode")).intValue() == 3) {
                return (SplashCanvas) d;
            }
            Thread.sleep(50);
        }
        // Reached after 300 polls of 50 ms, the same 15 s that Phone.await allows.
        throw new AssertionError("no wait page, but " + Phone.current());
    }

    @Test
    public void onLineShowsThePortalsListWithItsImage() throws Exception {
        List home = home();
        assertEquals(3, home.size());
        assertEquals("Play", home.getString(0));
        assertEquals("Name", home.getString(1));
        assertEquals("Scores", home.getString(2));
        assertNotNull(home.getImage(0));
    }

    @Test
    public void aNameIsSavedAndShownInTheNextMatch() throws Exception {
        List home = home();
        Phone.select(home, "Name");
        Form name = Phone.await(Form.class, "Name", null);
        ((TextField) name.get(0)).setString("");
        Phone.press(name, "Save");
        // The empty name is refused with a notice whose title is also Name, so the entry form is
        // passed as the screen to ignore.
        Form notice = Phone.await(Form.class, "Name", name);
        assertEquals("A name cannot be empty.", ((StringItem) notice.get(0)).getText());
        Phone.press(notice, "Exit");

        // Exit on the notice leads back to the home list; passing the old home list makes the
        // await wait for a newly built one.
        Phone.select(Phone.await(List.class, "Galrotix", home), "Name");
        name = Phone.await(Form.class, "Name", notice);
        ((TextField) name.get(0)).setString("Ann");
        Phone.press(name, "Save");
        Alert saved = Phone.await(Alert.class);
        assertEquals("You play as Ann.", saved.getString());
        Phone.press(saved, "OK");

        // a player waits, and Ann comes second
        StandIn.Player other = server.new Player();
        // Bob names himself and posts a new game to play.aspx, so he is the waiting player and
        // Ann, choosing Play, joins as the second, at seat 1.
        other.act("save.aspx", null, "name", "Bob");
        other.act("play.aspx", Game.newGame().toString().getBytes());
        Phone.select(Phone.await(List.class, "Galrotix", null), "Play");
        GameCanvas game = Phone.awaitGame(null);
        // The names come in seat order, the waiting player first.
        assertArrayEquals(new String[] {"Bob", "Ann"}, (String[]) Phone.field(game, "playerNames"));
        assertEquals(1, game.localIndex);
    }

    @Test
    public void scoresListEachPlayersResultsAndAnImage() throws Exception {
        StandIn.Player amy = server.new Player();
        StandIn.Player ben = server.new Player();
        amy.act("save.aspx", null, "name", "Amy");
        ben.act("save.aspx", null, "name", "Ben");
        amy.act("play.aspx", Game.newGame().toString().getBytes());
        ben.act("play.aspx", null);
        // Amy opens the match, Ben joins it and then reports a result; the expected lines below
        // count that result as a win for Amy and a loss for Ben.
        ben.result(new byte[] {0, 1}, 5, new byte[0]);

        Phone.select(home(), "Scores");
        Form scores = Phone.await(Form.class, "Scores", null);
        String amysLine = null, bensLine = null;
        boolean image = false;
        // Items are matched by label and not by position, since players from other tests of this
        // class share the same server and may be listed too.
        for (int i = 0; i < scores.size(); i++) {
            if (scores.get(i) instanceof ImageItem) {
                image = true;
            } else if ("Amy".equals(scores.get(i).getLabel())) {
                amysLine = ((StringItem) scores.get(i)).getText();
            } else if ("Ben".equals(scores.get(i).getLabel())) {
                bensLine = ((StringItem) scores.get(i)).getText();
            }
        }
        assertEquals("1 won, 0 lost, 0 drawn", amysLine);
        assertEquals("0 won, 1 lost, 0 drawn", bensLine);
        assertTrue(image);
    }

    @Test
    public void theFirstPlayerWaitsUntilTheSecondComesAndBothGetTheFirstPlayersDeck() throws Exception {
        Phone.select(home(), "Play");
        SplashCanvas wait = awaitWaitPage(null);
        assertEquals("Cancel", Phone.field(wait, "message"));
        assertEquals("Waiting for an opponent", ((String[]) Phone.field(wait, "lines"))[0]);
        // after its delay the page spins and polls, and the answer is the next wait page
        assertEquals(Boolean.FALSE, Phone.field(wait, "showSpinner"));
        // The poll's answer builds a new wait page, so finding one other than the first shows a
        // poll took place; by then the first page's showSpinner is true.
        SplashCanvas next = awaitWaitPage(wait);
        assertEquals(Boolean.TRUE, Phone.field(wait, "showSpinner"));
        assertEquals("Waiting for an opponent", ((String[]) Phone.field(next, "lines"))[0]);

        StandIn.Player other = server.new Player();
        other.act("save.aspx", null, "name", "Cid");
        // Cid joins without posting a game, and the deck in his -112 answer is compared with the
        // phone's deal, so both players hold the deck of the one who waited.
        String deck = deckOf(other.act("play.aspx", null));
        GameCanvas game = Phone.awaitGame(null);
        // The phone waited first, so it sits at seat 0 and plays first.
        assertEquals(0, game.localIndex);
        assertEquals(0, Phone.field(game, "turnPlayer"));
        assertEquals("Cid", ((String[]) Phone.field(game, "playerNames"))[1]);
        assertEquals(deck, Phone.field(game, "deal").toString());
    }
}
