/*
 * Tests how the client turns the portal's binary answers into screens and what its requests carry,
 * with the test acting as the server through a Wire whose requests are taken one at a time and
 * answered or failed by hand. Answers are written with Answers.Records as a chain of tag bytes and
 * values and handed straight to the dispatcher's buildUi, so screens are checked without a request
 * being sent. Other tests press commands and read the request bodies back with a DataInputStream.
 * Since nothing answers unless a test does, each request a test causes, including the hello that
 * an Exit sends, is answered within that test.
 */
package cz.galrotix.game.maumau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BaseMidlet;
import unnamed.Game;
import unnamed.MainMenu;
import unnamed.SplashCanvas;

/** How the client reads the portal's answers and what it sends, against a server the test plays. */
public class ScreenLoaderTest {

    private static Wire wire;
    private static MauMau midlet;

    @BeforeClass
    public static void start() throws Exception {
        wire = new Wire();
        // The MIDlet's requests reach the Wire through the descriptor's server URL, and
        // startToMenu leaves the title menu showing.
        midlet = Phone.startToMenu(Phone.jadFor(wire.url));
    }

    private static Displayable show(Answers.Records answer) throws Exception {
        Displayable before = Phone.current();
        // buildUi takes the finished bytes as if they were an answer; the loop returns the first
        // screen that differs from the one before, after up to 100 × 20 ms = 2 s, or the old
        // screen if none appears.
        BaseMidlet.getDispatcher().buildUi(answer.done());
        for (int i = 0; i < 100 && Phone.current() == before; i++) {
            Thread.sleep(20);
        }
        return Phone.current();
    }

    private static Command command(Displayable screen, int index) throws Exception {
        // Commands are taken by their position on the screen, read through Displayable's private
        // getCommands.
        return (Command) Phone.commands(screen).get(index);
    }

    @Test
    public void abortOnTheConnectingScreenSendsAFreshHello() throws Exception {
        Displayable menu = Phone.current();
        // On-line is reached from the title menu, or from any other screen through exit(); either
        // way the first request is a hello to base.aspx.
        if (menu instanceof MainMenu) {
            Phone.select((MainMenu) menu, "On-line");
        } else {
            midlet.exit();
        }
        Wire.Request first = wire.take();
        assertEquals("base.aspx", first.page);
        assertEquals(2, first.body[0]);
        SplashCanvas connecting = Phone.await(SplashCanvas.class);
        assertEquals(2, Phone.field(connecting, "mode"));
        // Key -7 on the connecting screen aborts, which shows as the second hello that follows.
        connecting.keyPressed(-7);
        Wire.Request again = wire.take();
        assertEquals("base.aspx", again.page);
        // The second hello is answered first with the home list, then the first with an empty
        // answer, and the Home list still shows afterwards.
        again.answer(Answers.home());
        first.answer(new byte[0]);
        Phone.await(List.class, "Home", null);
    }

    @Test
    public void aFailedRequestIsTriedThreeTimesAndEndsInItsCode() throws Exception {
        midlet.exit();
        for (int i = 0; i < 3; i++) {
            // Each of three tries is failed with status 503 in turn; the notice then shows that
            // code.
            wire.take().fail(503);
        }
        Form notice = Phone.await(Form.class, "Communication error", null);
        assertEquals("An error occurred during communication: 503", ((StringItem) notice.get(0)).getText());
        // poll(500) returning null shows no fourth try is made within half a second.
        assertNull(wire.poll(500));
        Phone.press(notice, "Exit");
        // Exit on the notice sends a new request, answered here so it is not left for another
        // test.
        wire.take().answer(new byte[0]);
    }

    @Test
    public void eachRecordOfAFormBuildsItsPart() throws Exception {
        Answers.Records r = new Answers.Records();
        // A title, a string item, an image, a Back command, two text fields and a Save command,
        // then four records whose values the assertions read from the record stores 15, 19, 5 and
        // 2.
        r.tag(5).utf("Form").tag(1).utf("Label").utf("Text").tag(2).writeInt(3);
        r.bytes(Answers.png()).tag(4).utf("Back").action("base.aspx", "", false, 0, false);
        r.tag(3).utf("name").utf("Name").writeInt(10);
        r.writeInt(0);
        // The second text field has length 0, so it adds no item: the form holds three items, not
        // four.
        r.utf("Ann").tag(3).utf("none").utf("None").writeInt(0);
        r.writeInt(0);
        r.utf("").tag(4).utf("Save").action("save.aspx", "p", true, 1, true).tag(7).writeLong(1234);
        r.tag(8).bytes(new byte[] {1, 2}).tag(10).utf("i9").tag(12).bytes("s9".getBytes());
        Form form = (Form) show(r);
        assertEquals("Form", form.getTitle());
        // a text field of length 0 adds nothing
        assertEquals(3, form.size());
        assertEquals("Text", ((StringItem) form.get(0)).getText());
        assertTrue(form.get(1) instanceof ImageItem);
        assertEquals("Ann", ((TextField) form.get(2)).getString());
        // the first command is BACK; after a text field they are OK
        assertEquals(Command.BACK, command(form, 0).getCommandType());
        assertEquals(Command.OK, command(form, 1).getCommandType());
        // The record values are checked after the form shows, as they are stored while the answer
        // is read.
        assertEquals(1234, midlet.getLongRecord(15));
        assertEquals(2, midlet.getRecord(19).length);
        assertEquals("i9", new String(midlet.getRecord(5)));
        assertEquals("s9", new String(midlet.getRecord(2)));
    }

    @Test
    public void aListTakesItsEntriesImagesAndCommandsBehindAnAlert() throws Exception {
        Answers.Records r = new Answers.Records();
        r.tag(9).writeBoolean(false);
        r.writeShort(4);
        // The first entry carries a PNG and the second none, which the image checks below match.
        r.bytes(Answers.png()).tag(0).utf("A").action("a.aspx", "", false, 1, false).writeShort(4);
        r.tag(0).utf("B").action("b.aspx", "", false, 1, false).writeShort(-1);
        r.tag(4).utf("Back").action("base.aspx", "", false, 0, false).tag(4).utf("More")
            .action("more.aspx", "", false, 1, false).tag(6).utf("Note").utf("Text").writeByte(2);
        Alert alert = (Alert) show(r);
        assertEquals("Text", alert.getString());
        // The alert shows over the list, which is the alert's private nextDisplayable, the screen
        // that follows once it is dismissed.
        List list = (List) Phone.field(alert, "nextDisplayable");
        assertNotNull(list.getImage(0));
        assertNull(list.getImage(1));
        assertEquals(Command.BACK, command(list, 0).getCommandType());
        // More, a second command on a list with no text field, gets type SCREEN, not the OK seen
        // after a text field.
        assertEquals(Command.SCREEN, command(list, 1).getCommandType());
    }

    @Test
    public void anActionCarriesTheKeyAndTheFieldsWhereItsFlagsSayso() throws Exception {
        Answers.Records r = new Answers.Records();
        r.tag(5).utf("Act").tag(12).bytes("s1".getBytes()).tag(3).utf("name").utf("Name").writeInt(10);
        r.writeInt(0);
        r.utf("Ann").tag(4).utf("Back").action("base.aspx", "", false, 0, false);
        // Save's flags are true and Plain's false; only Save's request carries the key s1 and the
        // name field.
        r.tag(4).utf("Save").action("save.aspx", "post", true, 1, true);
        r.tag(4).utf("Plain").action("plain.aspx", "post", false, 1, false);
        Form form = (Form) show(r);

        Phone.press(form, "Save");
        Wire.Request save = wire.take();
        assertEquals("save.aspx", save.page);
        DataInputStream in = save.body();
        // Save's body in order: tag 3 with the key, tag 4 with as many |-separated parts as
        // Game.roundCount(), tag 0 with the post value, tag 1 with the field's name and value, and
        // nothing after.
        assertEquals(3, in.readByte());
        assertEquals("s1", new String(BaseMidlet.readBytes(in)));
        assertEquals(4, in.readByte());
        assertEquals(Game.roundCount(), new String(BaseMidlet.readBytes(in)).split("\\|").length);
        assertEquals(0, in.readByte());
        assertEquals("post", new String(BaseMidlet.readBytes(in)));
        assertEquals(1, in.readByte());
        assertEquals("name", in.readUTF());
        assertEquals("Ann", in.readUTF());
        assertEquals(0, in.available());
        save.answer(new byte[0]);

        // Waits until the dispatcher's private busy flag clears after Save's answer, for up to 100
        // × 20 ms, before Plain is pressed.
        for (int i = 0; i < 100 && (Boolean) Phone.field(BaseMidlet.getDispatcher(), "busy"); i++) {
            Thread.sleep(20);
        }
        Phone.press(form, "Plain");
        in = wire.take().body();
        // Plain's body has one record before the post value and none after it, so neither the
        // field nor the second of Save's leading records is sent.
        in.readByte();
        BaseMidlet.readBytes(in);
        assertEquals(0, in.readByte());
        BaseMidlet.readBytes(in);
        assertEquals(0, in.available());
    }

    @Test
    public void aCodeSeenBeforeDropsTheRestOfTheAnswer() throws Exception {
        // empty, as before any game
        midlet.setRecord(22, null);
        Answers.Records r = new Answers.Records();
        r.tag(-107).writeInt(7);
        r.tag(5).utf("Seven").tag(1).utf("a").utf("b");
        // The first answer with code 7 is shown, its form titled Seven.
        Displayable seven = show(r);
        assertEquals("Seven", seven.getTitle());
        r = new Answers.Records();
        r.tag(-107).writeInt(7);
        r.tag(5).utf("Again").tag(1).utf("a").utf("b");
        // The same code 7 again, so this form is dropped: after 300 ms the Seven form still shows,
        // and record 22 holds 7.
        BaseMidlet.getDispatcher().buildUi(r.done());
        Thread.sleep(300);
        assertSame(seven, Phone.current());
        assertEquals(7, midlet.getLongRecord(22));
    }

    @Test
    public void aCutAnswerShowsTheErrorOnAFormWhoseExitSendsAFreshHello() throws Exception {
        Answers.Records r = new Answers.Records();
        r.tag(0).utf("A").action("a.aspx", "", false, 1, false).writeShort(-1);
        // an image of 100 bytes, cut off after one
        r.tag(2).writeInt(3);
        r.writeInt(100);
        r.writeByte(1);
        // The finished bytes are kept to read their tail again below.
        byte[] cut = r.done();
        // the form is shown first, then the error over it
        show(r);
        Alert error = Phone.await(Alert.class);
        assertEquals(BaseMidlet.getLabel(6), error.getString());
        // dismissed, the error gives way to the form
        Form form = (Form) Phone.field(error, "nextDisplayable");
        // The form's command with label 3 sends a fresh hello to base.aspx, answered with the home
        // list.
        Phone.press(form, BaseMidlet.getLabel(3));
        Wire.Request hello = wire.take();
        assertEquals("base.aspx", hello.page);
        hello.answer(Answers.home());
        Phone.await(List.class, "Home", null);
        try {
            // The last five bytes are the int length 100 and the single byte after it, 4 + 1 = 5,
            // so readBytes runs out of input and throws EOFException.
            BaseMidlet.readBytes(new DataInputStream(new ByteArrayInputStream(cut, cut.length - 5, 5)));
            fail("read past the end");
        } catch (EOFException e) {
            // the stream ended within the record
        }
    }

    @Test
    public void aWaitPagesTextBreaksAWordTooLongForALineAfterANewline() throws Exception {
        Answers.Records r = new Answers.Records();
        // A -109 wait page: a long, two booleans, its text and a match key.
        r.tag(-109).writeLong(600000);
        r.writeBoolean(false);
        r.writeBoolean(true);
        String word = "wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww";
        // The text is Wait, a newline, then a 40-letter word with no space, too long for one line.
        SplashCanvas wait = (SplashCanvas) show(r.utf("Wait\n" + word).bytes("match".getBytes()));
        String[] lines = (String[]) Phone.field(wait, "lines");
        assertEquals("Wait", lines[0]);
        assertTrue(lines.length > 2);
        // The word spans two or more lines after Wait, and joined back it equals the word, so no
        // letter is lost or added at the breaks.
        assertEquals(word, String.join("", java.util.Arrays.copyOfRange(lines, 1, lines.length)));
        // Key -7 leaves the wait page, as it aborts the connecting screen.
        wait.keyPressed(-7);
    }
}
