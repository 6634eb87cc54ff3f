/*
 * Keeps, for each round, an ordered list mixing Move objects with marker strings ("*D?", "*DY",
 * "*DN", "*G"), plus a per-round read position and a running score. Board appends its own actions
 * through addMove and the add methods for markers, and reads the newest entry with lastMove and
 * lastType. It replays received scripts by stepping currentType, currentMove and advance. parse
 * and toString convert to and from bracket-headed text where '|' splits rounds and ',' splits
 * entries.
 */
package unnamed;

import java.util.Vector;

/**
 * Holds a player's moves for each round and their text representation.
 */
public final class Script {    

    private Vector[] movesByRound;
    /**
     * One read position per round, starting at 0 and changed only by advance.
     */
    private int[] positions;    
    /**
     * Starts at 0 even for parsed scripts; Board carries the earlier score into a replacing
     * script.
     */
    public int score;  
    
    private Script(Game dist, Vector[] vectors) {
        this.movesByRound = vectors;        
        score = 0;
        positions = new int[Game.roundCount()];
        for (int i = 0; i < Game.roundCount(); i++) {
            positions[i] = 0;
        }
    }
    
    private Vector movesFor(int round) {
        return movesByRound[round];
    }
    
    public static Script createEmpty(Game dist) {
        Vector[] vectors = new Vector[Game.roundCount()];
        for (int i = 0; i < Game.roundCount(); i++) {
            vectors[i] = new Vector();
        }
        
        return new Script(dist, vectors);
    }
    
    // parses textual description in the moves format
    public static Script parse(Game dist, 
                                     String text) 
    {       
        Vector[] vectors = new Vector[Game.roundCount()];            
        for (int i = 0; i < Game.roundCount(); i++) {
            vectors[i] = new Vector();
        }            

        try {
            int index;
            // Skips the header up to ']' as written by toString.
            if ((index = text.indexOf(']')) != -1) {
                text = text.substring(index + 1);
            }

            text += '|';

            // for each round
            String token;
            String move;
            for (int i = 0; i < vectors.length; i++) {
                // get the series of moves for this round
                index = text.indexOf('|');
                // The appended ',' ends the last entry like the others; the inner loop stops at
                // the first empty entry (index 0), so an empty round such as "||" yields no
                // entries.
                token = text.substring(0, index) + ',';
                text = text.substring(index + 1);

                // for each move of this round
                for (index = token.indexOf(','); index > 0; 
                     index = (token = token.substring(index + 1)).indexOf(',')) 
                {
                    // get a move
                    move = token.substring(0, index);
                    Vector vector = vectors[i];
                    // "*E" and "*T" become Moves of types 3 and 2, the other star entries stay
                    // strings for typeAt, and everything else goes through Move.parse.
                    if (move.charAt(0) == '*') {
                        if (move.equals("*E"))  {
                            vector.addElement(new Move(null, 3, 0));
                        }
                        else if (move.equals("*T"))  {
                            vector.addElement(new Move(null, 2, 0));
                        }
                        else {
                            vector.addElement(move);
                        }
                    }   
                    else {
                        vector.addElement(Move.parse(move));
                    }    
                }                
            }                  
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
        
        return new Script(dist, vectors);
    }    
    
    public final void addMove(int round, Move move) {
        movesFor(round).addElement(move);
    }

    // returns the move at the current position, or null for a marker
    public final Move currentMove(int round) {
        Object obj;
        // The position must be below the round's size; callers check currentType or hasMore first.
        if ((obj = movesFor(round).elementAt(positions[round]))
            instanceof Move)
        {
            return (Move)obj;
        }
        else return null;        
    }
    
    // returns the last move of the given round
    public final Move lastMove(int round) {
        // findMove walks back from the last entry past marker strings, e.g. [move, "*D?"] returns
        // the move, and returns null when the round holds no Move.
        return (Move)findMove(round, movesFor(round).size() - 1);   
    }
    
    private Move findMove(int round, int index) {
        if (index < 0) return null;
        Object obj;
        if ((obj = movesFor(round).elementAt(index)) instanceof Move)
            return (Move)obj;
        else 
            return findMove(round, index - 1);
    }  
    
    public final int currentType(int round) {
        // Returns 0 once the position has passed the last entry, which runScripts treats as the
        // end.
        return typeAt(round, positions[round]);
    }
    
    public final void advance(int round) {
        positions[round]++;
    }
    
    // returns the type of the last entry of the given round
    public final int lastType(int round) {
        int size;
        if ((size = movesFor(round).size()) == 0) {
            return 0;
        }
        
        return typeAt(round, size - 1);            
    }
    
    // 0 none, 1 move, 2 "*D?", 3 "*DY", 4 "*DN", 5 "*G"
    private int typeAt(int round, int index) {
        // Any index past the end reports 0, the same value lastType gives for an empty round.
        if (index >= movesFor(round).size()) return 0;
        
        Object obj;
        if ((obj = movesFor(round).elementAt(index)) instanceof Move)
            return 1;
        else {
            String s = (String)obj;
       
            if (s.equals("*D?"))
                return 2;
            else if (s.equals("*DY"))
                return 3;
            else if (s.equals("*DN"))
                return 4;
            else if (s.equals("*G"))
                return 5;
            else { /*ASSERT*/ throw new IllegalStateException(); }
        } 
    }  
    
    public final boolean hasMore(int round) {
        return positions[round] < movesFor(round).size();
    }    
    
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('[').append("j2me-1.0.0").append(']');
        
        int size;
        Vector vector;
        for (int i = 0; i < movesByRound.length; i++) {            
            vector = movesFor(i);
            size = vector.size();
            for (int j = 0; j < size; j++) { 
                // Marker strings are written as stored, and Moves use Move.toString.
                sb.append(vector.elementAt(j).toString()).append(","); 
            }           
            
            // An empty round adds no comma, so only the separator is written for it.
            if (vector.size() > 0) sb.setLength(sb.length() - 1);
            sb.append("|");
        }       
        
        // Removes the '|' written after the last round.
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    public final void addAskDraw(int round) {
        movesFor(round).addElement("*D?");
    }

    public final void addPass(int round) {
        movesFor(round).addElement("*G");
    }

    public final void addYes(int round) {
        movesFor(round).addElement("*DY");
    }

    public final void addNo(int round) {
        movesFor(round).addElement("*DN");
    }
    
    public final void addScore(int score) {
        this.score += score;
    }
}
