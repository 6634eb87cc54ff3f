package unnamed;

public final class Move {

    // type 0 plays a card, 4 plays a card and names a suit;
    // types 1, 2 and 3 carry no card
    public int type;
    public BoardSquare card;
    private int value;
    
    /**
     * For types 0 and 4, card must not be null, because value and getValue read card.row.
     */
    public Move(BoardSquare card, int type, int value) {
        this.type = type;
        switch (type) {
            case 0:
                this.value = card.row;
                break;
            case 4:
                this.value = value;
                break;
            default: this.value = 0;
        } 
        this.card = card;
    }
    
    /**
     * Only meaningful for types 0 and 4; the other types are built with a null card.
     */
    public final int getValue() {
        if (type == 4) return value;
        else return card.row;
    }
    
    // parses textual move description
    public static Move parse(String s) {
        int index;
        // Form "<n>!<c>": n is a 1-based index for BoardSquare.get, and the last character goes
        // through BoardSquare.toSuit into value. For example, "5!..." selects
        // BoardSquare.get(4).
        if ((index = s.indexOf('!')) != -1) {
            int suit = BoardSquare.toSuit(s.charAt(s.length() - 1));
            int card = Integer.parseInt(s.substring(0, index)) - 1;
            return new Move(BoardSquare.get(card), 
                    4, suit);
        }
        
        int card = Integer.parseInt(s) - 1;
        // "0" parses to -1 and becomes a draw (type 1), matching the '0' that toString writes.
        if (card == -1)
            return new Move(null, 1, 0);
        else
            return new Move(BoardSquare.get(card), 0, 0);
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        switch (type) {
            case 0: sb.append(card.toString()); break;
            case 1: sb.append('0'); break;
            case 2: sb.append("*T"); break;
            case 3: sb.append("*E"); break;
            case 4:
                sb.append(card.toString()).append('!').append(value);
                break;
            default: break;
        }
        return sb.toString();
    }
}
