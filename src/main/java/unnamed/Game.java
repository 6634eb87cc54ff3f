/*
 * Holds one 32-card deck order per round and serves cards to Board by round and position. newGame
 * fills each of the three rounds with a random permutation from shuffledHand. parse reads the
 * bracket-prefixed text that toString writes, with rounds split by '|' and cards by ','. pointsOf
 * totals a hand from the cardPoints table.
 */
package unnamed;

import java.util.Random;

/**
 * Holds the shuffled decks, one for each round.
 */
public final class Game {  
    private static Random random = new Random();
    private Hand[] hands;    

    /**
     * Indexed by card.row - 1 and card.column - 1, so rows run 1 to 4 and columns 1 to 8; all rows
     * are equal, so points depend only on the column, e.g. column 8 scores 11.
     */
    private static final int[][] cardPoints = {
        {   7,  8,  9,  10, 2,   3,      4,    11 } , 
        {   7,  8,  9,  10, 2,   3,      4,    11 } ,
        {   7,  8,  9,  10, 2,   3,      4,    11 } ,
        {   7,  8,  9,  10, 2,   3,      4,    11 }        
    }; 

    private Game(Hand[] h) {
        hands = h;
    }

    public static Game newGame() {
        Hand[] hands = new Hand[Game.roundCount()];
        for (int i = 0; i < Game.roundCount(); i++) {
            hands[i] = shuffledHand();
        }

        return new Game(hands);
    }

    // parses textual description in game.toString format
    public static Game parse(String text) {
        Hand[] hands = new Hand[Game.roundCount()];

        try {
            int index;
            // Drops everything up to the first ']', the header toString writes.
            if ((index = text.indexOf(']')) != -1) {
                text = text.substring(index + 1);
            }

            // The trailing '|' lets indexOf find the last round like the others, and the ','
            // appended to each token does the same for its last card.
            text += '|';

            for (int i = 0; i < Game.roundCount(); i++) {
                index = text.indexOf('|');
                String token = text.substring(0, index) + ',';
                text = text.substring(index + 1);
                        
                hands[i] = new Hand();
                // Exactly 32 cards are read per round; extra entries are ignored, and fewer make
                // indexOf return -1, so substring throws and the catch below turns that into
                // IllegalArgumentException.
                for (int j = 0; j < 32; j++) {
                    index = token.indexOf(',');
                    BoardSquare card;
                    if ((card = BoardSquare.parse(token.substring(0, index)))
                        == null)
                    { 
                        throw new IllegalArgumentException(); 
                    }
                    hands[i].addCard(card);
                    token = token.substring(index+1);
                }  
            }        
        } catch (Exception e) {
            // Every parse failure, including an unknown card, is reported as
            // IllegalArgumentException.
            throw new IllegalArgumentException();
        }        

        return new Game(hands);
    }

    private Hand handOf(int index) {
        return hands[index];
    }

    public final BoardSquare cardAt(int index, int which) {
        return handOf(index).cardAt(which);
    }
 
    public static int pointsOf(Hand hand) {
        int sum = 0, 
            len = hand.size(); 
        BoardSquare card;
        for (int i = 0; i < len; i++) {
            card = hand.cardAt(i);
            sum += cardPoints[card.row - 1][card.column - 1];
        }

        return sum;
    }

    public static int roundCount() {
        return 3; 
    }    

    private static Hand shuffledHand() {
        int[] set = new int[32];

        Hand h = new Hand();
        for (int i = 0; i < 32; i++) {
            for (;;) {
                // Card i goes to a random empty slot, retrying until one is free; resize pads the
                // Vector with nulls so setCardAt can fill any of the 32 positions.
                int index = Math.abs(random.nextInt()) % 32; 
                if (set[index] != 0x1) {
                    h.resize(32);
                    h.setCardAt(index, BoardSquare.get(i));
                    set[index] = 0x1;
                    break;
                } 
            }
        }

        // Position 23 becomes the first top card in Board.deal with two seats, so it is swapped
        // with random slots until its column is none of 1, 8 and 6; a swap with slot 23 itself
        // just repeats the loop.
        int col;
        // prevent any of these cards to appear first
        while ((col = (h.cardAt(23)).column) == 1
            || col == 8
            || col == 6) 
        {
            int slot = Math.abs(random.nextInt()) % 32;
            BoardSquare tmp = h.cardAt(23);
            h.setCardAt(23, h.cardAt(slot));
            h.setCardAt(slot, tmp);
        }

        return h;
    }      
    
    // dumps to textual representation on the games format
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        // The header that parse skips up to ']'.
        sb.append('[').append("j2me-1.0.0").append(']');

        for (int i = 0; i < Game.roundCount(); i++) {        
            for (int j= 0; j < 32; j++) {
                sb.append(cardAt(i, j).toString()).append(',');           
            }

            // Drops the comma after the last card of the round before adding the round separator.
            sb.setLength(sb.length() - 1);
            sb.append('|');
        }

        // we remove the last separator
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }     
}
