/*
 * Round-trips the text forms of Game, Script and Move: each is parsed back from its own toString
 * output, or from a fixed string, and must print unchanged. A few parsed fields are also checked
 * against fixed values.
 */
package cz.galrotix.game.maumau;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Game;
import unnamed.Move;
import unnamed.Script;

/** The text forms that decks and scripts travel in, read back as written. */
public class TextFormsTest {

    @Test
    public void aDeckReadsBackAsWritten() {
        Game game = Game.newGame();
        String text = game.toString();
        assertEquals(text, Game.parse(text).toString());
        // the card that opens each round's pile is never a 7, a queen or an ace
        for (int round = 0; round < Game.roundCount(); round++) {
            int column = game.cardAt(round, 23).column;
            assertEquals(false, column == 1 || column == 6 || column == 8);
        }
    }

    @Test
    public void aScriptReadsBackWithItsMovesAndMarkers() {
        String text = "[j2me-1.0.0]3,0,6!3,*E|*D?,*DY,*T|*DN,*G";
        Script script = Script.parse(Game.newGame(), text);
        // Comparing the whole string means every marker such as ? or *DY must survive the parse,
        // not only the moves.
        assertEquals(text, script.toString());
        assertEquals(1, script.lastType(0));
        assertEquals(3, script.lastMove(0).type);
        assertEquals(1, script.lastType(1));
        assertEquals(2, script.lastMove(1).type);
        assertEquals(5, script.lastType(2));
        // An empty script made from a null argument still prints its version prefix and two
        // separators.
        assertEquals("[j2me-1.0.0]||", Script.createEmpty(null).toString());
    }

    @Test
    public void aMoveReadsBackWithTheSuitItNames() {
        Move move = Move.parse("6!3");
        assertEquals(4, move.type);
        assertEquals(5, move.card.index);
        assertEquals(3, move.getValue());
        assertEquals("6!3", move.toString());
        assertEquals(1, Move.parse("0").type);
        assertEquals(2, Move.parse("14").card.row);
    }
}
