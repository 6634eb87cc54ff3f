/*
 * Tests of the title menu, each starting the MIDlet in MicroEmulator through Phone.startToMenu
 * with a descriptor and keeping it in the midlet field. The @After method stop destroys that
 * MIDlet only while Phone.running still reports it alive. The static start and texts helpers are
 * shared with InfoServerAddressTest, which makes its own instance and calls stop itself. The
 * settings and language tests call stop partway through and start again, so what they check is
 * what a fresh start reads back.
 */
package cz.galrotix.game.maumau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import unnamed.BaseMidlet;
import unnamed.InfoForm;
import unnamed.MainMenu;

/** The title menu's jobs, each from a start of the MIDlet in MicroEmulator. */
public class MauMauTest {

    /**
     * Set by start and read by stop and the exit and destroy tests; it stays null until a test
     * calls start.
     */
    private MauMau midlet;

    /** Starts the MIDlet and passes its splash with a key. */
    static MainMenu start(MauMauTest test, String jad) throws Exception {
        // The MIDlet is stored on the instance passed in rather than on this one, so that
        // instance's stop later ends the same MIDlet.
        test.midlet = Phone.startToMenu(jad);
        return (MainMenu) Phone.current();
    }

    private MainMenu start(String jad) throws Exception {
        return start(this, jad);
    }

    @After
    public void stop() {
        // The check makes a second stop harmless: after exitEndsTheMidlet, or a stop called
        // partway through a test, destroyApp is not called again.
        if (Phone.running(midlet)) {
            midlet.destroyApp(true);
        }
    }

    /**
     * Every item is cast to StringItem, so a form holding a gauge or choice group would throw
     * ClassCastException; the settings form is read through get instead.
     */
    static String[] texts(Form form) {
        String[] texts = new String[form.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ((StringItem) form.get(i)).getText();
        }
        return texts;
    }

    @Test
    public void startShowsTheSplashThenTheTitleMenuWithItsIcons() throws Exception {
        MainMenu menu = start(Phone.JAD);
        String[] expected = {"On-line", "Settings", "About", "Česky", "Info", "Exit"};
        assertEquals(expected.length, menu.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], menu.getString(i));
            assertNotNull(menu.getImage(i));
        }
        assertEquals("Mau-Mau", menu.getTitle());
    }

    @Test
    public void aboutShowsItsTextAndBackReturnsToTheMenu() throws Exception {
        MainMenu menu = start(Phone.JAD);
        Phone.select(menu, "About");
        InfoForm about = Phone.await(InfoForm.class);
        assertEquals("About", about.getTitle());
        assertTrue(texts(about)[0].startsWith("Mau-Mau for two players."));
        Phone.press(about, "Back");
        Phone.await(MainMenu.class, menu);
    }

    @Test
    public void infoListsTheProgramAndTheDevice() throws Exception {
        MainMenu menu = start(Phone.JAD);
        Phone.select(menu, "Info");
        String[] info = texts(Phone.await(InfoForm.class));
        assertEquals("Mau-Mau", info[0]);
        assertEquals("Version: 1.0.0", info[2]);
        assertEquals("Vendor: Galrotix", info[3]);
        assertEquals("Client: 2.1.10", info[4]);
        assertEquals("Server: http://localhost:18080/", info[5]);
        assertTrue(info[6].startsWith("Platform: "));
        assertTrue(info[7].matches("Total memory: \\d+"));
        assertTrue(info[9].startsWith("Encoding: "));
        assertTrue(info[10].startsWith("Locale: "));
        // the settings record was read at the start
        assertEquals("App ID: YOUR_APP_ID", info[11]);
    }

    @Test
    public void settingsAreSavedOnLeavingAndShownAtTheNextStart() throws Exception {
        Phone.select(start(Phone.JAD), "Settings");
        InfoForm settings = Phone.await(InfoForm.class);
        ((Gauge) settings.get(0)).setValue(25);
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(1, true);
        // Back is what leaves the form; the second start below must see 25 and index 1, so the
        // values are stored on leaving.
        Phone.press(settings, "Back");
        Phone.await(MainMenu.class);
        // Ending this run makes the next start read the settings back instead of reusing the live
        // MIDlet.
        stop();

        Phone.select(start(Phone.JAD), "Settings");
        settings = Phone.await(InfoForm.class);
        assertEquals(25, ((Gauge) settings.get(0)).getValue());
        assertEquals(1, ((ChoiceGroup) settings.get(1)).getSelectedIndex());
        // an empty gauge keeps the floor of 10000 credits
        ((Gauge) settings.get(0)).setValue(0);
        Phone.press(settings, "Back");
        Phone.await(MainMenu.class);
        // With the gauge at 0 the coins still come out at 10000; choice index 1, chosen in the
        // first run and kept since, leaves soundOn false.
        assertEquals(10000L, MauMau.coins);
        assertFalse(MauMau.soundOn);
    }

    @Test
    public void languageSwitchesEveryTextAndIsKeptForTheNextStart() throws Exception {
        MainMenu menu = start(Phone.JAD);
        Phone.select(menu, "Česky");
        menu = Phone.await(MainMenu.class, menu);
        assertEquals("Nastavení", menu.getString(1));
        assertEquals("English", menu.getString(3));
        // the portal's built-in labels follow
        assertEquals("Přerušit", BaseMidlet.getLabel(4));
        // Stopping here shows that the Czech choice, not just the open menu, survives into the
        // next start.
        stop();

        menu = start(Phone.JAD);
        assertEquals("O hře", menu.getString(2));
        Phone.select(menu, "English");
        assertEquals("About", Phone.await(MainMenu.class, menu).getString(2));
        assertEquals("Abort", BaseMidlet.getLabel(4));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.select(start(Phone.JAD), "Exit");
        // Polls every 50 ms, at most 100 times (about 5 seconds), before asserting the MIDlet has
        // stopped.
        for (int i = 0; i < 100 && Phone.running(midlet); i++) {
            Thread.sleep(50);
        }
        assertFalse(Phone.running(midlet));
    }

    @Test
    public void destroyingTheMidletOnTheTitleMenuEndsItsRunThread() throws Exception {
        start(Phone.JAD);
        // The run thread is read from the MIDlet's private field before destroyApp, then given up
        // to 2000 ms to finish.
        Thread run = (Thread) Phone.field(midlet, "thread");
        midlet.destroyApp(true);
        run.join(2000);
        assertFalse(run.isAlive());
    }
}
