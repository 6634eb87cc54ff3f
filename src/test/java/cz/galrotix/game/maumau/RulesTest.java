/*
 * Checks the card rules by starting games straight from -112 answers that Answers builds, with no
 * server answering: the descriptor points at a port where nothing listens, so polls fail and the
 * Board stays as the rules and the replayed scripts leave it. Each test reads the Board from the
 * canvas's private round field and asks isLegalPlay, resolveTop and the scripts' moves, or drives
 * the canvas with keys, or feeds an opponent's move through onData. A deck lists seat 0's hand,
 * seat 1's hand, the card that starts the pile, then the cards to draw. Each canvas's tasks are
 * stopped after its test.
 */
package cz.galrotix.game.maumau;

import static cz.galrotix.game.maumau.Answers.ACE;
import static cz.galrotix.game.maumau.Answers.JACK;
import static cz.galrotix.game.maumau.Answers.KING;
import static cz.galrotix.game.maumau.Answers.NINE;
import static cz.galrotix.game.maumau.Answers.QUEEN;
import static cz.galrotix.game.maumau.Answers.SEVEN;
import static cz.galrotix.game.maumau.Answers.TEN;
import static cz.galrotix.game.maumau.Answers.card;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Board;
import unnamed.BoardSquare;
import unnamed.Game;
import unnamed.GameCanvas;
import unnamed.TableView;

/** The rules of the table, through Board as GameCanvas builds it from a game's start. */
public class RulesTest {

    /**
     * leadSuit is compared with CLUBS directly, so these must be the suit numbers the Board itself
     * keeps.
     */
    private static final int HEARTS = 1, SPADES = 2, CLUBS = 3;

    private static MauMau midlet;
    private GameCanvas canvas;

    @BeforeClass
    public static void startOffline() throws Exception {
        // nothing answers there: the polls fail, and the table stays as the rules leave it
        midlet = Phone.start(Phone.jadFor("http://localhost:1/"));
    }

    @After
    public void leave() {
        // Stops only the canvas in the field; a test that builds two tables stops the first
        // itself.
        canvas.stopTasks();
    }

    /** Starts a game as a -112 answer does and waits until its scripts are replayed. */
    private Board table(int ownSeat, int seatToPlay, String deck, String... scripts) throws Exception {
        // Phone.game returns once the canvas has left its first state, so the scripts are already
        // replayed when the Board is read.
        canvas = Phone.game(ownSeat, seatToPlay, deck, scripts);
        return (Board) Phone.field(canvas, "round");
    }

    private static BoardSquare square(int suit, int column) {
        return BoardSquare.get(card(suit, column));
    }

    @Test
    public void aCardFollowsSuitOrRankAndAQueenGoesOnAnything() throws Exception {
        Board board = table(0, 0, Answers.deck(
            new int[] {card(HEARTS, NINE), card(SPADES, TEN), card(CLUBS, KING), card(CLUBS, QUEEN)},
            new int[] {card(SPADES, NINE), card(SPADES, SEVEN), card(CLUBS, NINE), card(CLUBS, TEN)},
            card(HEARTS, TEN)));
        // On the hearts ten: the hearts nine follows suit, the spades ten follows rank, the clubs
        // king follows neither, and the clubs queen is legal anyway.
        assertTrue(board.isLegalPlay(square(HEARTS, NINE)));
        assertTrue(board.isLegalPlay(square(SPADES, TEN)));
        assertFalse(board.isLegalPlay(square(CLUBS, KING)));
        assertTrue(board.isLegalPlay(square(CLUBS, QUEEN)));
        // a card of the other hand, and any card out of turn
        assertFalse(board.isLegalPlay(square(SPADES, NINE)));
        // With the turn moved to seat 1, even a card of seat 0's own hand is refused.
        board.currentSeat = 1;
        assertFalse(board.isLegalPlay(square(HEARTS, NINE)));
    }

    @Test
    public void aFreshSevenIsAnsweredOnlyWithASeven() throws Exception {
        // Seen from seat 1 with seat 0 to play: seat 0's script replays the hearts seven, and seat
        // 1's script is null, so after it the turn is seat 1's with the seven unanswered.
        Board board = table(1, 0, Answers.deck(
            new int[] {card(HEARTS, SEVEN), card(SPADES, NINE), card(SPADES, TEN), card(SPADES, KING)},
            new int[] {card(SPADES, SEVEN), card(HEARTS, QUEEN), card(HEARTS, NINE), card(CLUBS, KING)},
            card(HEARTS, TEN)), "[j2me-1.0.0]" + Answers.text(card(HEARTS, SEVEN)) + "||", null);
        assertEquals(card(HEARTS, SEVEN), board.topCard().index);
        assertEquals(1, board.currentSeat);
        // Only a seven answers: the hearts queen, otherwise legal on anything, and the hearts
        // nine, which follows suit, are both refused.
        assertTrue(board.isLegalPlay(square(SPADES, SEVEN)));
        assertFalse(board.isLegalPlay(square(HEARTS, QUEEN)));
        assertFalse(board.isLegalPlay(square(HEARTS, NINE)));
    }

    @Test
    public void aStackOfSevensIsDrawnTwoCardsForEachSeven() throws Exception {
        // Seat 0's script plays the hearts and clubs sevens, seat 1's answers with the spades
        // seven, so three sevens stand on the pile and seat 1 keeps 3 cards.
        Board board = table(1, 0, Answers.deck(
            new int[] {card(HEARTS, SEVEN), card(CLUBS, SEVEN), card(SPADES, TEN), card(SPADES, KING)},
            new int[] {card(SPADES, SEVEN), card(HEARTS, QUEEN), card(HEARTS, NINE), card(CLUBS, KING)},
            card(HEARTS, TEN)),
            "[j2me-1.0.0]" + Answers.text(card(HEARTS, SEVEN)) + "," + Answers.text(card(CLUBS, SEVEN)) + "||",
            "[j2me-1.0.0]" + Answers.text(card(SPADES, SEVEN)) + "||");
        assertEquals(3, board.hands[1].size());
        board.resolveTop();
        // Two cards for each of the three sevens: 3 + 2 × 3 = 9; seat 1's script records a move of
        // type 2 and the turn passes to seat 0.
        assertEquals(9, board.hands[1].size());
        assertEquals(2, board.scripts[1].lastMove(0).type);
        assertEquals(0, board.currentSeat);
        // the seven is spent: the next seat draws one card, no more
        board.currentSeat = 1;
        // A further move in seat 0's script with seat 1 to play; resolveTop now adds one card, 9 +
        // 1 = 10.
        board.scripts[0].addMove(0, new unnamed.Move(null, 1, 0));
        board.resolveTop();
        assertEquals(10, board.hands[1].size());
    }

    @Test
    public void anAceMakesTheNextSeatWait() throws Exception {
        Board board = table(1, 0, Answers.deck(
            new int[] {card(HEARTS, ACE), card(SPADES, NINE), card(SPADES, TEN), card(SPADES, KING)},
            new int[] {card(SPADES, SEVEN), card(HEARTS, QUEEN), card(HEARTS, NINE), card(CLUBS, KING)},
            card(HEARTS, TEN)));
        // the opponent's move, as a -111 answer hands it on
        midlet.onData(("[j2me-1.0.0]" + Answers.text(card(HEARTS, ACE)) + "||").getBytes(), 1, 0, 60000);
        // The ace hands the turn straight back to seat 0, and seat 1's script records a move of
        // type 3 with the text asserted.
        assertEquals(0, board.currentSeat);
        assertEquals(3, board.scripts[1].lastMove(0).type);
        assertEquals("[j2me-1.0.0]*E||", board.scripts[1].toString());
        TableView view = (TableView) Phone.field(canvas, "table");
        // The table view's flash is polled for up to 40 × 50 ms = 2 s.
        for (int i = 0; i < 40 && !view.flashing; i++) {
            Thread.sleep(50);
        }
        assertTrue(view.flashing);
    }

    @Test
    public void aQueenNamesTheSuitThatMustFollowOnBothSides() throws Exception {
        Board board = table(0, 0, Answers.deck(
            new int[] {card(HEARTS, QUEEN), card(SPADES, NINE), card(SPADES, TEN), card(SPADES, KING)},
            new int[] {card(SPADES, SEVEN), card(CLUBS, QUEEN), card(HEARTS, NINE), card(CLUBS, NINE)},
            card(HEARTS, TEN)));
        // Fire plays the selected queen, and the picker takes Right, Right, Fire: clubs, suit 3
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        // The picker keys are pressed only after screenState reaches 18, waited for up to 100 × 50
        // ms after Fire.
        for (int i = 0; i < 100 && ((Integer) Phone.field(canvas, "screenState")).intValue() != 18; i++) {
            Thread.sleep(50);
        }
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        // Choosing the suit ends seat 0's turn, so the loop waits until currentSeat leaves 0.
        for (int i = 0; i < 100 && board.currentSeat == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(CLUBS, board.leadSuit);
        // Seat 0's script text ends in the named suit, 3, after the queen's card.
        assertEquals("[j2me-1.0.0]6!3||", board.scripts[0].toString());
        // Stopped here, since the second table call replaces the canvas that the After method
        // stops.
        canvas.stopTasks();

        // the other side, where the queen comes in the opponent's script
        board = table(1, 0, Answers.deck(
            new int[] {card(HEARTS, QUEEN), card(SPADES, NINE), card(SPADES, TEN), card(SPADES, KING)},
            new int[] {card(SPADES, SEVEN), card(CLUBS, KING), card(HEARTS, NINE), card(CLUBS, NINE)},
            card(HEARTS, TEN)), "[j2me-1.0.0]6!3||", null);
        assertEquals(CLUBS, board.leadSuit);
        assertTrue(board.isLegalPlay(square(CLUBS, NINE)));
        assertFalse(board.isLegalPlay(square(HEARTS, NINE)));
    }

    @Test
    public void anEmptiedHandEndsTheRoundAndTheOtherHandScoresItsPoints() throws Exception {
        // Seat 0's script plays its four cards while seat 1's three moves each draw one, as the
        // three drawn cards in the score below show, so seat 0 empties its hand first.
        Board board = table(1, 1, Answers.deck(
            new int[] {card(HEARTS, NINE), card(HEARTS, TEN), card(HEARTS, KING), card(HEARTS, SEVEN + 1)},
            new int[] {card(SPADES, SEVEN), card(SPADES, ACE), card(CLUBS, NINE), card(CLUBS, KING)},
            card(HEARTS, JACK), card(SPADES, SEVEN + 1), card(SPADES, TEN), card(SPADES, JACK)),
            "[j2me-1.0.0]3,4,7,2||", "[j2me-1.0.0]0,0,0||");
        assertEquals(1, board.round);
        assertEquals(0, board.scripts[0].score);
        // 7 + 11 + 9 + 4, and the drawn 8, 10 and jack: 8 + 10 + 2
        assertEquals(51, board.scripts[1].score);
        // the seat after the emptied hand opens the next round, dealt anew
        assertEquals(1, board.currentSeat);
        // The new round deals four cards each; seat 0's fresh hand is valued by Game.pointsOf with
        // the same card values as the score, 9 + 10 + 4 + 8 = 31.
        assertEquals(4, board.hands[1].size());
        assertEquals(9 + 10 + 4 + 8, Game.pointsOf(board.hands[0]));
    }
}
