/*
 * Wraps a Vector of cards kept in insertion order and serves as a seat's hand, the pile and each
 * Game deck. contains, removeCard and indexOfCard use the Vector's equals-based search. resize
 * pads with nulls so setCardAt can fill slots by position.
 */
package unnamed;

import java.util.Vector;

public final class Hand {

    private Vector cards;
    
    public Hand() {
        cards = new Vector();
    }
    
    public final void addCard(BoardSquare card) {
        cards.addElement(card);        
    }
    
    public final boolean contains(BoardSquare card) {
        return cards.contains(card);
    }
    
    public final boolean removeCard(BoardSquare card) {
        return cards.removeElement(card);
    }
    
    public final void removeCardAt(int index) {
        cards.removeElementAt(index);
    }
    
    public final BoardSquare cardAt(int index) {
        return (BoardSquare)cards.elementAt(index);
    }
    
    public final int size() {
        return cards.size();
    }
    
    public final void setCardAt(int index, BoardSquare card) {
        cards.setElementAt(card, index);
    }
    
    public final void resize(int size) {
        cards.setSize(size); 
    }
    
    public final int indexOfCard(BoardSquare card) {
        return cards.indexOf(card);
    }
}
