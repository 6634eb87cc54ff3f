package cz.galrotix.game.maumau;

import static cz.galrotix.game.maumau.Answers.ACE;
import static cz.galrotix.game.maumau.Answers.JACK;
import static cz.galrotix.game.maumau.Answers.KING;
import static cz.galrotix.game.maumau.Answers.NINE;
import static cz.galrotix.game.maumau.Answers.SEVEN;
import static cz.galrotix.game.maumau.Answers.TEN;
import static cz.galrotix.game.maumau.Answers.card;
import static cz.galrotix.game.maumau.Answers.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BaseMidlet;
import unnamed.Board;
import unnamed.GameCanvas;
import unnamed.Script;
import unnamed.SplashScreen;

/** A match on the game screen as MauMau builds it from a -112 answer, against a server the test plays. */
public class GameTest {

    private static final int HEARTS = 1, SPADES = 2, CLUBS = 3;
    /** Seat 0: 9 and 8 of hearts, 10 of spades, king of clubs; seat 1: 9 and 7 of spades, 9 and 10 of clubs. */
    private static final String DECK = Answers.deck(
        new int[] {card(HEARTS, NINE), card(SPADES, TEN), card(CLUBS, KING), card(HEARTS, SEVEN + 1)},
        new int[] {card(SPADES, NINE), card(SPADES, SEVEN), card(CLUBS, NINE), card(CLUBS, TEN)},
        card(HEARTS, TEN), card(SPADES, JACK), card(SPADES, KING), card(CLUBS, JACK));
    /** Seat 0 holds four hearts under the jack of hearts, and seat 1 draws 8, 10 and jack of spades. */
    private static final String HEARTS_DECK = Answers.deck(
        new int[] {card(HEARTS, NINE), card(HEARTS, TEN), card(HEARTS, KING), card(HEARTS, SEVEN + 1)},
        new int[] {card(SPADES, SEVEN), card(SPADES, ACE), card(CLUBS, NINE), card(CLUBS, KING)},
        card(HEARTS, JACK), card(SPADES, SEVEN + 1), card(SPADES, TEN), card(SPADES, JACK));

    private static Wire wire;
    private static MauMau midlet;
    private GameCanvas canvas;
    private Board board;

    @BeforeClass
    public static void start() throws Exception {
        wire = new Wire();
        midlet = Phone.startToMenu(Phone.jadFor(wire.url));
        // the session, as the portal's hello leaves it
        midlet.setRecord(2, "s1".getBytes());
    }

    /** Ends the game, and answers what it still sent. */
    @After
    public void leave() throws Exception {
        midlet.beforeExit();
        drain();
    }

    private static void drain() throws Exception {
        for (Wire.Request r = wire.poll(500); r != null; r = wire.poll(500)) {
            r.answer(new byte[0]);
        }
    }

    private void table(int ownSeat, int seatToPlay, String deck, String... scripts) throws Exception {
        drain();
        canvas = Phone.game(ownSeat, seatToPlay, deck, scripts);
        board = (Board) Phone.field(canvas, "round");
    }

    private int state() throws Exception {
        return ((Integer) Phone.field(canvas, "screenState")).intValue();
    }

    private void awaitState(int state) throws Exception {
        for (int i = 0; i < 200 && state() != state; i++) {
            Thread.sleep(25);
        }
        assertEquals(state, state());
    }

    /** Presses a key on the event thread, as the phone does, and waits until a card played by it has landed. */
    private void key(final int code) throws Exception {
        final boolean[] done = {false};
        Display.getDisplay(midlet).callSerially(() -> {
            canvas.keyPressed(code);
            done[0] = true;
        });
        for (int i = 0; i < 200 && (!done[0] || Phone.field(canvas, "renderTask") != null); i++) {
            Thread.sleep(25);
        }
    }

    private void action(int gameAction) throws Exception {
        key(canvas.getKeyCode(gameAction));
    }

    /** What the game sends next under this tag, answered with the answer given; polls get none. */
    private static DataInputStream sent(int tag, byte[] answer) throws Exception {
        while (true) {
            Wire.Request r = wire.take();
            DataInputStream in = r.body();
            if (in.readByte() == 3) {
                BaseMidlet.readBytes(in);
                if (in.readByte() == tag) {
                    r.answer(answer);
                    return in;
                }
            }
            r.answer(new byte[0]);
        }
    }

    private static String script(DataInputStream in) throws Exception {
        assertTrue(in.readBoolean());
        return new String(BaseMidlet.readBytes(in));
    }

    /** The result's script, who won, and its end code; the answer is the portal's home. */
    private static String result(byte[] ranks, int code) throws Exception {
        DataInputStream in = sent(-111, Answers.home());
        assertEquals(false, in.readBoolean());
        String script = script(in);
        in.skipBytes(8 * in.readInt());
        byte[] sentRanks = new byte[in.readInt()];
        in.readFully(sentRanks);
        assertArrayEquals(ranks, sentRanks);
        assertEquals(code, in.readByte());
        Phone.await(List.class, "Home", null);
        return script;
    }

    /** Waits for the hello, past the game's last polls, and answers with the portal's home. */
    private static void hello() throws Exception {
        Wire.Request r = wire.take();
        for (; !r.page.equals("base.aspx"); r = wire.take()) {
            r.answer(new byte[0]);
        }
        r.answer(Answers.home());
        Phone.await(List.class, "Home", null);
    }

    /** A -111 record: the opponent's script, as a poll's answer hands it on. */
    private static byte[] moved(String script) throws Exception {
        Answers.Records r = new Answers.Records();
        r.tag(-111).writeInt(1);
        r.writeByte(0);
        r.writeLong(600000);
        r.writeBoolean(true);
        return r.bytes(script.getBytes()).bytes("match".getBytes()).done();
    }

    /** The answer to the game's next poll. */
    private void feed(byte[] answer) throws Exception {
        sent(-112, answer);
    }

    private String shown() throws Exception {
        return ((String[]) Phone.field(canvas, "menuItems"))[0];
    }

    @Test
    public void aMoveGoesOutAndTheOpponentsComesInWithAPoll() throws Exception {
        table(0, 0, DECK);
        assertEquals(1, state());
        // the king of clubs may not be played and stays in hand
        action(Canvas.RIGHT);
        action(Canvas.RIGHT);
        action(Canvas.FIRE);
        assertEquals(4, board.hands[0].size());
        action(Canvas.LEFT);
        action(Canvas.FIRE);
        DataInputStream move = sent(-110, new byte[0]);
        assertEquals("[j2me-1.0.0]" + text(card(SPADES, TEN)) + "||", script(move));
        assertEquals(2, move.readInt());
        move.skipBytes(16 + 4);
        assertEquals(1, move.readByte());
        awaitState(2);

        // the next poll brings the opponent's nine of spades
        feed(moved("[j2me-1.0.0]" + text(card(SPADES, NINE)) + "||"));
        awaitState(1);
        assertEquals(card(SPADES, NINE), board.topCard().index);
        assertEquals(3, board.hands[1].size());
        // Down selects the deck, and Fire draws
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        assertEquals(4, board.hands[0].size());
        assertEquals("[j2me-1.0.0]" + text(card(SPADES, TEN)) + ",0||", script(sent(-110, new byte[0])));
    }

    @Test
    public void anOpponentsSevenIsDrawnForWithTwoCards() throws Exception {
        table(0, 0, DECK);
        action(Canvas.FIRE);
        sent(-110, new byte[0]);
        feed(moved("[j2me-1.0.0]" + text(card(SPADES, SEVEN)) + "||"));
        awaitState(1);
        // the nine of clubs neither answers a fresh seven nor leaves the hand
        action(Canvas.FIRE);
        assertEquals(3, board.hands[0].size());
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        assertEquals(5, board.hands[0].size());
        assertEquals("[j2me-1.0.0]" + text(card(HEARTS, NINE)) + ",*T||", script(sent(-110, new byte[0])));
    }

    @Test
    public void anEmptiedHandShowsTheScoresAndTheNextRoundOpensWithTheOtherSeat() throws Exception {
        table(0, 0, HEARTS_DECK, "[j2me-1.0.0]3,4,7||", "[j2me-1.0.0]0,0,0||");
        assertEquals(1, board.hands[0].size());
        action(Canvas.FIRE);
        assertEquals("[j2me-1.0.0]3,4,7,2||", script(sent(-110, new byte[0])));
        SplashScreen scores = Phone.await(SplashScreen.class);
        assertEquals(0L, Phone.field(scores, "leftScore"));
        assertEquals(51L, Phone.field(scores, "rightScore"));
        assertEquals(1, Phone.field(scores, "roundNumber"));
        scores.keyPressed(Canvas.KEY_NUM5);
        Phone.await(GameCanvas.class);
        assertEquals(2, state());
        assertEquals(1, board.round);
        assertEquals(1, board.currentSeat);
        assertEquals(4, board.hands[0].size());
    }

    @Test
    public void theThirdRoundEndsTheGameOnBothSidesAndTheResultLeadsHome() throws Exception {
        String mine = "[j2me-1.0.0]3,4,7,2|3,4,7,2|3,4,7";
        String theirs = "[j2me-1.0.0]0,0,0|0,0,0,0|0,0,0,0";
        // seat 1 opens the later rounds and is dealt first then, so those rounds deal the hands the other way
        String later = Answers.deck(
            new int[] {card(SPADES, SEVEN), card(SPADES, ACE), card(CLUBS, NINE), card(CLUBS, KING)},
            new int[] {card(HEARTS, NINE), card(HEARTS, TEN), card(HEARTS, KING), card(HEARTS, SEVEN + 1)},
            card(HEARTS, JACK), card(SPADES, SEVEN + 1), card(SPADES, TEN), card(SPADES, JACK)).split("\\|")[1];
        String deck = HEARTS_DECK.split("\\|")[0] + "|" + later + "|" + later;
        table(0, 0, deck, mine, theirs);
        action(Canvas.FIRE);
        SplashScreen scores = Phone.await(SplashScreen.class);
        assertEquals(3, Phone.field(scores, "roundNumber"));
        scores.keyPressed(Canvas.KEY_NUM5);
        Phone.await(GameCanvas.class);
        assertEquals(11, state());
        assertEquals("You won!", shown());
        action(Canvas.FIRE);
        assertEquals(mine + ",2", result(new byte[] {0, 1}, 5));

        // the other side gets that last card with the result and sees its own end
        table(1, 0, deck, mine, theirs);
        feed(moved(mine + ",2"));
        Phone.await(SplashScreen.class).keyPressed(Canvas.KEY_NUM5);
        Phone.await(GameCanvas.class);
        awaitState(12);
        assertEquals("You lost.", shown());
        action(Canvas.FIRE);
        result(new byte[] {0, 1}, 5);
    }

    @Test
    public void chatLinesAreTypedSentAndReceived() throws Exception {
        table(0, 0, DECK);
        key(Canvas.KEY_STAR);
        assertEquals(16, state());
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_POUND);
        key(Canvas.KEY_NUM3);
        assertEquals("bD", Phone.field(canvas, "inputText").toString());
        key(-8);
        key(-6);
        assertEquals("b", sent(-108, new byte[0]).readUTF());
        String[][] log = (String[][]) Phone.field(canvas, "messageLines");
        assertEquals("b", log[0][0]);

        key(Canvas.KEY_STAR);
        Answers.Records line = new Answers.Records();
        line.tag(-108).utf("hi").writeLong(0);
        feed(line.done());
        for (int i = 0; i < 100 && log[1] == null; i++) {
            Thread.sleep(25);
        }
        assertEquals("hi", log[1][0]);
        // the new line's icon blinks on the table
        assertNotNull(Phone.field(canvas, "iconTask"));

        // a log longer than the window shows its end, and Up and Down scroll it
        for (int i = 0; i < 10; i++) {
            canvas.postMessage("line " + i);
        }
        key(Canvas.KEY_STAR);
        int end = (Integer) Phone.field(canvas, "scrollLine");
        assertTrue(end > 0);
        action(Canvas.UP);
        assertEquals(end - 1, Phone.field(canvas, "scrollLine"));
        action(Canvas.DOWN);
        assertEquals(end, Phone.field(canvas, "scrollLine"));
        // a sent line shows at the log's end too
        key(Canvas.KEY_NUM2);
        key(-6);
        assertTrue((Integer) Phone.field(canvas, "scrollLine") > 0);

        // a word too long for a line breaks after a newline
        String word = "wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww";
        canvas.postMessage("a\n" + word);
        String[] lines = log[9];
        assertEquals("a", lines[0]);
        assertTrue(lines.length > 2);
        assertEquals(word, String.join("", java.util.Arrays.copyOfRange(lines, 1, lines.length)));
    }

    @Test
    public void aDrawOfferIsAcceptedAndBothSidesSendADraw() throws Exception {
        table(0, 0, DECK);
        key(-7);
        assertEquals(3, state());
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        assertEquals(5, state());
        action(Canvas.FIRE);
        assertEquals("[j2me-1.0.0]*D?||", script(sent(-110, new byte[0])));
        feed(moved("[j2me-1.0.0]*DY||"));
        awaitState(8);
        assertEquals("Your draw offer was accepted.", String.join(" ", (String[]) Phone.field(canvas, "popupLines")));
        action(Canvas.FIRE);
        result(new byte[] {0, 0}, 2);

        table(1, 0, DECK, "[j2me-1.0.0]*D?||", null);
        assertEquals(6, state());
        action(Canvas.FIRE);
        assertEquals("[j2me-1.0.0]*DY||", script(sent(-110, new byte[0])));
        assertEquals(7, state());
        action(Canvas.FIRE);
        result(new byte[] {0, 0}, 2);
    }

    @Test
    public void resigningIsConfirmedAndSentAsALoss() throws Exception {
        table(0, 0, DECK);
        key(-7);
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.FIRE);
        assertEquals(4, state());
        action(Canvas.FIRE);
        assertEquals("[j2me-1.0.0]*G||", script(sent(-110, new byte[0])));
        assertEquals(10, state());
        action(Canvas.FIRE);
        result(new byte[] {1, 0}, 3);
    }

    @Test
    public void aTurnTimeRunOutEndsTheGameOnBothSides() throws Exception {
        for (int stage = 1; stage <= 2; stage++) {
            table(0, 0, DECK);
            Answers.Records late = new Answers.Records();
            late.tag(-110).writeByte(stage);
            feed(late.bytes("match".getBytes()).done());
            awaitState(13 + stage);
            action(Canvas.FIRE);
            result(stage == 1 ? new byte[] {1, 0} : new byte[] {0, 1}, 4);
        }
    }

    @Test
    public void leavingAndANoticesOkLeadToThePortalsHome() throws Exception {
        table(0, 0, DECK);
        key(-7);
        // Up from the first item wraps to the last, Leave the game
        action(Canvas.UP);
        action(Canvas.FIRE);
        hello();

        table(0, 0, DECK);
        Answers.Records notice = new Answers.Records();
        feed(notice.tag(13).utf("Server").utf("The server stops.").utf("OK").done());
        awaitState(17);
        assertEquals("The server stops.", shown());
        action(Canvas.FIRE);
        hello();
    }

    @Test
    public void theNextStateFollowsTheLastEntriesOfBothScripts() throws Exception {
        table(0, 1, DECK);
        String[][] pairs = {{"*G", "*D?"}, {"0", "*D?"}, {"*D?", "*DY"}, {"*D?", "*DN"}, {"0", "*G"}, {"0", "0"},
            {"0", "*DY"}, {"0", "*DN"}};
        int[] states = {10, 6, 8, 1, 9, 2, -1, -1};
        Method next = GameCanvas.class.getDeclaredMethod("computeNextState");
        next.setAccessible(true);
        for (int i = 0; i < pairs.length; i++) {
            for (int seat = 0; seat < 2; seat++) {
                board.scripts[seat] = Script.parse(null, "[j2me-1.0.0]" + pairs[i][seat] + "||");
            }
            try {
                assertEquals(pairs[i][0] + " " + pairs[i][1], states[i], next.invoke(canvas));
            } catch (InvocationTargetException e) {
                // an answer to a draw offer that was never made
                assertEquals(-1, states[i]);
                assertTrue(e.getCause() instanceof IllegalStateException);
            }
        }
        // with no special entry, the turn decides
        board.scripts[1] = Script.parse(null, "[j2me-1.0.0]0||");
        java.lang.reflect.Field turn = GameCanvas.class.getDeclaredField("turnPlayer");
        turn.setAccessible(true);
        turn.setInt(canvas, 0);
        assertEquals(1, next.invoke(canvas));
    }

    @Test
    public void theTextInputCyclesALetterMovesItsCursorAndDeletes() throws Exception {
        table(0, 0, DECK);
        key(Canvas.KEY_STAR);
        for (int i = 0; i < 4; i++) {
            key(Canvas.KEY_NUM2);
        }
        StringBuffer input = (StringBuffer) Phone.field(canvas, "inputText");
        assertEquals("2", input.toString());
        // another key ends the letter, and the next digit starts at its first letter
        action(Canvas.RIGHT);
        key(Canvas.KEY_NUM3);
        assertEquals("2d", input.toString());
        key(-8);
        // after 1.5 s the same key starts a new letter
        Thread.sleep(1700);
        key(Canvas.KEY_NUM2);
        assertEquals("2a", input.toString());
        action(Canvas.LEFT);
        key(Canvas.KEY_NUM3);
        assertEquals("2da", input.toString());
        assertEquals(2, Phone.field(canvas, "cursorPos"));
        for (int i = 0; i < 3; i++) {
            action(Canvas.RIGHT);
        }
        assertEquals(3, Phone.field(canvas, "cursorPos"));
        for (int i = 0; i < 3; i++) {
            action(Canvas.LEFT);
        }
        // at the start the first letter goes, and the right soft key leaves an empty input
        key(-8);
        assertEquals("da", input.toString());
        key(-7);
        key(-7);
        key(-7);
        assertEquals(1, state());
    }
}
