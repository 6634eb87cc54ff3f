/*
 * Starts a StandIn process, drives the phone through the main menu to the on-line "Galrotix" list,
 * kills the process, then expects choosing Scores to end in a "Communication error" form with code
 * -1 and an Exit command.
 */
package cz.galrotix.game.maumau;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import unnamed.MainMenu;

/** A request to a stand-in that has stopped. */
public class ServerDownTest {

    @Test
    public void aRequestThatFailsEndsInTheNoticeWithTheErrorCode() throws Exception {
        StandIn server = new StandIn(60000);
        MauMau midlet = Phone.startToMenu(Phone.jadFor(server.url));
        Phone.select(Phone.await(MainMenu.class), "On-line");
        List home = Phone.await(List.class, "Galrotix", null);
        server.stop();
        // Process.destroy returns without waiting for the process to exit, so the pause gives it
        // time to stop listening before Scores is chosen.
        Thread.sleep(500);

        Phone.select(home, "Scores");
        Form notice = Phone.await(Form.class, "Communication error", null);
        assertEquals("An error occurred during communication: -1", ((StringItem) notice.get(0)).getText());
        assertEquals("Exit", ((Command) Phone.commands(notice).get(0)).getLabel());
        midlet.destroyApp(true);
    }
}
