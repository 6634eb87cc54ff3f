/*
 * Runs card rounds for several seats from a pre-shuffled Game, keeping one Hand per seat, a shared
 * pile and one Script of recorded actions per seat. Actions of the seat mySeat (play, playCard,
 * resolveTop, askDraw, passTurn, answerYes, answerNo) first require currentSeat to equal mySeat.
 * They record into that seat's script and the moves list, then advance the seat or finish the
 * turn. Other seats' turns arrive through setScript, and runScripts re-applies stored scripts with
 * replaying set so that no card animations run. When a hand empties, nextRound scores every hand,
 * deals the next round from the Game and reports round or game end to the GameCanvas.
 */
package unnamed;

import java.util.Vector;

public final class Board  
{     
    /**
     * Seat whose turn it is; at the start of each later round it is set to the seat after the one
     * that emptied its hand.
     */
    public int currentSeat;
    
    private int mySeat;    
    private Game deal;
    public Script[] scripts;
    public Hand[] hands;    
    /**
     * Index 0 is the end cards are drawn from, and the last element is the face-up top card.
     */
    private Hand pile;    
    public int leadSuit;     
    /**
     * This round's moves from all seats in order; drawCards reads it backwards, and deal replaces
     * it with a new empty Vector.
     */
    private Vector moves;
    public int round;    
    /**
     * True only while runScripts is running; it suppresses animations and lets runScripts call
     * nextRound itself.
     */
    private boolean replaying;    
    private int playerCount;
    
    private GameCanvas view;
    public TableView observer;
    
    public Board(GameCanvas view, Game deal, Script[] scripts, int mySeat) {
        this.view = view;
        this.deal = deal;
        this.scripts = scripts;
        this.mySeat = mySeat;
                
        round = 0;
        currentSeat = 0;
        replaying = false;
        
        playerCount = scripts.length;        
        hands = new Hand[playerCount];
        
        // Deals round 0 with seat 0 receiving the first four cards.
        deal(round);
    }    
        
    public final boolean isLegalPlay(BoardSquare card) {
        if (!isMyTurn()) return false;
        
        Hand hand = hands[mySeat];               
        if (!hand.contains(card)) return false;        
                
        BoardSquare top = topCard();
        switch (top.column) {
            case 1:
                // previousSeat is computed from mySeat, which equals currentSeat here because of
                // the turn check above.
                Script script = scriptOf(previousSeat());
                Move lastMove = script.lastMove(round);
                if (lastMove != null) {
                    // the top card was just played: only the same column answers it
                    if (lastMove.type == 0 
                        && lastMove.card.index == top.index)
                    {
                        if (card.column == 1)
                            return true;
                        
                        return false;
                    }
                    
                    // Otherwise, when the top card was not just played, any column 1 card, column
                    // 6 card or card whose row is leadSuit is accepted.
                    if (card.column != 1 
                        && card.column != 6 
                        && card.row != leadSuit)
                    {
                        return false;
                    }
                    return true;
                }
                
                // Reached when the previous seat has no Move in this round; if its last entry is a
                // draw request (2) or pass (5) nothing may be played, and any other type throws.
                int lastType = script.lastType(round);                
                switch (lastType) {
                    case 2:
                    case 5:
                        return false;
                        
                    case 0:
                    case 3:
                    case 4:
                        { /*ASSERT*/ throw new IllegalStateException(); }
                    case 1:
                        { /*ASSERT*/ throw new IllegalStateException(); }
                    default:
                        { /*ASSERT*/ throw new IllegalStateException(); }
                }
                
            // check if the selected card matches the top card or the lead suit
            default:
                // Against any other top card, a play is legal when the card is column 6, has
                // leadSuit as its row, or shares the top card's column; e.g. a top card in column
                // 3 with lead suit 2 rejects a column 5 card of row 4.
                if (card.column != 6 
                    && card.row != leadSuit
                    && card.column != top.column)
                {
                    return false;
                }
        }
        
        return true;
    }     
    
    /**
     * If the previous seat just played this column 1 top card, the current seat draws the whole
     * penalty via drawCards and records a type 2 move. Otherwise it draws a single card and
     * records type 1, but only when the pile holds more than the top card; with just the top card
     * left, nothing is recorded and the turn does not move.
     */
    public final void resolveTop() {
        BoardSquare top = pile.cardAt(pile.size() - 1);                
        Script script = scripts[previousSeat()];
        Move last = script.lastMove(round);
        Hand hand = hands[currentSeat];
        Move move;
        if (top.column == 1 
            && last != null 
            && last.type == 0 
            && top.index == last.card.index)
        {
            drawCards(hand);
            move = new Move(null, 2, 0);
            recordMove(move);                    
            finishTurn(move);
        }
        else {    
            if (pile.size() > 1) {
                drawCard(hand);
                move = new Move(null, 1, 0);
                recordMove(move);
                finishTurn(move);                
            }
        }
    }
    
    public final void playCard(BoardSquare card, int value) {        
        // Completes a column 6 play after the suit picker; the chosen value becomes leadSuit and
        // is stored in a type 4 move.
        leadSuit = value;
        moveCard(hands[currentSeat], card);        
        Move move = new Move(card, 4, value);
        recordMove(move);
        finishTurn(move);
    }                  
    
    public final BoardSquare topCard() {
        return pile.cardAt(pile.size() - 1);        
    }
    
    // stores the script received for the current seat and applies its last entry
    public final void setScript(Script script) {
        // The incoming script starts with its own score, so the score kept by the script it
        // replaces is added to it first.
        script.addScore(scriptOf(currentSeat).score);
        scripts[currentSeat] = script;
        
        // A Move as the last entry is applied to the board, a marker entry only passes the turn,
        // and an empty round (type 0) throws.
        switch (script.lastType(round)) {
            case 1:
                applyMove(script.lastMove(round));
                break;
                
            case 2: 
            case 3: 
            case 4: 
            case 5: 
                advanceSeat(); 
                break;               
                
            default: { /*ASSERT*/ throw new IllegalStateException(); }
        }
    }
    
    public final void askDraw() {
        if (!isMyTurn()) { /*ASSERT*/ throw new IllegalStateException(); }
        scriptOf(mySeat).addAskDraw(round);
        advanceSeat();        
    }
    
    // player passes without drawing
    public final void passTurn() {
        if (!isMyTurn()) { /*ASSERT*/ throw new IllegalStateException(); }
        scriptOf(mySeat).addPass(round);
        advanceSeat();
    }

    public final void answerYes() {
        if (!isMyTurn()) { /*ASSERT*/ throw new IllegalStateException(); }
        scriptOf(mySeat).addYes(round);
        advanceSeat();
    }
    
    public final void answerNo() {
        if (!isMyTurn()) { /*ASSERT*/ throw new IllegalStateException(); }
        scriptOf(mySeat).addNo(round);
        advanceSeat();
    }
    
    private Hand handOf(int seat) {
        return hands[seat];        
    }

    private void applyMove(Move move) {
        // Applies a move by currentSeat, which is also the seat advanced to at the end unless an
        // early return skips that.
        Hand hand = handOf(currentSeat);
        
        switch (move.type) {
            case 1: {
                // the pile must not be drawn down to its last card
                if (pile.size() != 1) {
                    drawCard(hand); 
                }
                else {
                    { /*ASSERT*/ throw new IllegalStateException(); }
                }
            } break;
            
            case 2: {
                // Draws the penalty for the chain of column 1 plays that ends the moves list.
                drawCards(hand); 
            } break;
            
        // play and specify are both placements, here they are treated the same
            case 4:
            case 0: {
                // For type 4 this is the named suit, and for type 0 it is the card's row.
                leadSuit = move.getValue();
                moveCard(hand, move.card);
                
                // An emptied hand ends the round before the seat advances. Outside replay the
                // round is scored and dealt here; during replay, runScripts notices the empty hand
                // and calls nextRound instead.
                if (hand.size() == 0) {
                    moves.addElement(move);
                
                    if (!replaying) { 
                        nextRound(); // otherwise this is called in runScripts
                        notifyRoundFinished(currentSeat);
                    }                    
                    return;
                }
                
                // A column 8 card with mySeat next adds a type 3 entry to that seat's script, then
                // advances the seat and lets finishTurn advance it again, so mySeat's turn is
                // skipped; e.g. with two seats and mySeat 0, seat 1 plays, currentSeat goes to 0
                // and then back to 1.
                if (move.card.column == 8
                    && nextSeat() == mySeat)
                {
                    Script script = scriptOf(mySeat);
                    // During replay, a script that still has entries for this round already holds
                    // that seat's reply, so the move is handled like any other.
                    if (replaying && script.hasMore(round)) {
                        // my answer is already in the script being replayed
                        break;
                    }
                    
                    Move wait = new Move(null, 3, 0);
                    script.addMove(round, wait);
                    advanceSeat();                    
                    finishTurn(wait);
                    view.startFlashTask();
                    return;
                }
            } break;
                    
            default: break;
        }                    

        // Normal path: pass the turn and keep the move so later penalty counts can see it.
        advanceSeat();
        moves.addElement(move);                        
    } 
    
    private void recordMove(Move move) {
        // Only mySeat's script is written here, so this is valid only on that seat's turn.
        if (!isMyTurn()) { /*ASSERT*/ throw new IllegalStateException(); }
        scripts[mySeat].addMove(round, move);
        moves.addElement(move);
    }
    
    // replays the stored scripts until the current one runs out
    public final void runScripts() {
        replaying = true;

        Script script;
        boolean finished = false;
        while (!finished) {            
            script = scriptOf(currentSeat);
            // Type 0 means the position has passed the end of this seat's entries for the round,
            // which ends the replay.
            switch (script.currentType(round)) {
                case 1:
                    applyMove(script.currentMove(round));
                    break;
                    
                case 2:
                case 3:
                case 4:
                case 5:
                    advanceSeat();
                    break;
                
                    // SCRIPT END
                case 0:
                    finished = true;
                    break;
            }
            // The position advances even on the end case, after the entry has been applied.
            script.advance(round);   
                  
            // Catches an empty hand left by applyMove, which skips nextRound while replaying.
            if (isCurrentHandEmpty())
              nextRound();
        }

        replaying = false;
    }    
    
    // user selects a card, visual movement happens
    // and the script is recorded
    public final void play(BoardSquare card) {
        if (!isMyTurn()) { /*ASSERT*/ throw new IllegalStateException(); }
        if (!isLegalPlay(card)) 
        { 
            throw new IllegalArgumentException();
        }
          
        Hand hand = handOf(mySeat);
        Move move;

        // The last card is played directly, even a column 6 card, with no suit picker and leadSuit
        // taken from its row.
        if (hand.size() == 1) {
            moveCard(hand, card);
            leadSuit = card.row;
            move = new Move(card, 0, 0);
            recordMove(move);
            finishTurn(move);
            return;
        }

        // A column 6 card with other cards still in hand only opens the suit picker; nothing moves
        // until playCard is called with the chosen suit.
        if (card.column == 6) {
            view.showSuitPicker();
            return;
        }        
        
        moveCard(hand, card);
        leadSuit = card.row;
        
        move = new Move(card, 0, 0);
        recordMove(move);        
        finishTurn(move);
    }
    
    private void moveCard(Hand hand, BoardSquare card) {
        // The animation starts before the card leaves the hand, and appending to the pile makes
        // the card the new top card.
        if (!replaying) observer.animateCardIn(hand, card);        
        hand.removeCard(card);        
        pile.addCard(card);
    }    
    
    private void drawCard(Hand hand) {
        // Draws from index 0, the bottom end of the pile, so the top card at the end stays in
        // place.
        BoardSquare top = pile.cardAt(0);
        hand.addCard(top);
        pile.removeCardAt(0);
        
        if (!replaying) observer.animateCardOut(hand, top);
    }
    
    private void drawCards(Hand hand) {
        int numCards;
        // Counts back over consecutive type 0 column 1 plays at the end of the moves list, 2 cards
        // each; e.g. two such plays in a row mean 4 cards, and any other move stops the count.
        int index = moves.size() - 1;
        Move move;
        
        for (numCards = 0; index >= 0;) {
            move = (Move)moves.elementAt(index);
            if (move.type == 0 
                && move.card.column == 1)
            {
                numCards += 2;
                index--;
            }
            else  
                break;                
        }
        
        for (int i = 0; i < numCards; i++) {
            // Drawing stops when only the top card is left, so the penalty can come out smaller
            // than counted.
            if (pile.size() > 1) {
                drawCard(hand);
            } else break;
        }
    }       
    
    private void deal(int round) { 
        for (int i = 0; i < playerCount; i++) { 
            hands[i] = new Hand(); 
        }
        pile = new Hand(); // empty Hand

        // Each seat gets 4 cards from deck positions 31 downwards, starting with currentSeat, e.g.
        // with two seats currentSeat gets 31 to 28 and the other seat 27 to 24.
        int len = playerCount * 4;
        for (int i = 0; i < playerCount; i++) {
            for (int j = 0; j < 4; j++) {
                int index = (currentSeat + i) % playerCount;
                BoardSquare card;
                if ((card = deal.cardAt(round, 31 - j - i * 4)) == null) {
                    { /*ASSERT*/ throw new IllegalStateException(); }
                }
                handOf(index).addCard(card);
            }
        }
        
        int pileSize =  32 - len;
        // The remaining positions go onto the pile in reverse, so pile index 0 holds deck position
        // pileSize - 1 and the last pile card holds position 0.
        for (int i = 0; i < pileSize; i++) { 
            BoardSquare card;
            if ((card = deal.cardAt(round, pileSize - 1 - i)) != null) 
                pile.addCard(card); 
            else { 
                { /*ASSERT*/ throw new IllegalStateException(); }
            } 
        }
        
        // the first card of the pile becomes the top card
        pile.addCard(pile.cardAt(0)); 
        // Moves pile index 0 to the end, so with two seats deck position 23 becomes the starting
        // top card, the slot Game.shuffledHand keeps free of columns 1, 6 and 8.
        pile.removeCardAt(0);
        
        // The lead suit starts as the row of the turned-up card.
        leadSuit = pile.cardAt(pile.size() - 1).row;

        moves = new Vector();
    }
    
    // scores the finished round and deals the next one, if any is left
    private boolean nextRound() {
        // Incremented first so that deal uses the new round index and lastMove(round - 1) below
        // refers to the round just ended.
        round++;

        int roundWinner = -1;
        int score;
        for (int i = 0; i < playerCount; i++) {
            score = Game.pointsOf(handOf(i));
            // No cardPoints entry is 0, so only an empty hand scores 0; the seat after it starts
            // the next round, e.g. seat 1 of 2 emptying its hand gives seat 0.
            if (score == 0) {
                roundWinner = (i + 1) % playerCount;
            }                        
            // Every seat adds the points left in its hand to its script's running score.
            scriptOf(i).addScore(score);
        }

        // Game.roundCount returns 3, so rounds 0 to 2 are dealt and the game ends after the third.
        if (round < Game.roundCount()) {
            currentSeat = roundWinner;
            deal(round);
            return true;
        }   

        System.out.println("round: " + round);
        notifyGameFinished(scriptOf(currentSeat).lastMove(round - 1));
        return false;
    } 
 
    private boolean isHandEmpty(int seat) {
        if (handOf(seat).size() == 0) {
            return true;
        }

        return false;
    } 
    
    private boolean isCurrentHandEmpty() {
        return isHandEmpty(currentSeat);
    } 
    
    private Script scriptOf(int seat) {
        return scripts[seat];        
    }
    
    private void finishTurn(Move move) {
        // The emptied hand belongs to currentSeat, the seat that just moved, since the seat has
        // not advanced yet.
        if (handOf(currentSeat).size() == 0) {
            // When another round was dealt, the view gets the new starting seat; after the last
            // round nextRound has already sent the game-finished notice and a round-finished
            // notice follows.
            if (nextRound()) {
                view.sendTurnResult(currentSeat);
                notifyRoundFinished(currentSeat);
            }
            else if (round >= Game.roundCount())
                notifyRoundFinished(currentSeat);
        }
        else {
            // Advance before reporting, so the view receives the seat that moves next.
            advanceSeat();
            view.sendTurnResult(currentSeat);
        }
    }

    private int previousSeat() {
        // Taken from mySeat rather than currentSeat; adding playerCount keeps it non-negative,
        // e.g. seat 0 of 3 gives 2.
        return (mySeat - 1 + playerCount) % playerCount;
    } 
    
    private int nextSeat() {
        return (currentSeat + 1) % playerCount;
    }
    
    private void advanceSeat() {
        currentSeat = nextSeat();
    }
    
    private boolean isMyTurn() {
        return mySeat == currentSeat;
    }
    
    private void notifyRoundFinished(int winner) { 
        System.out.println("Board.roundFinished");
        view.onRoundFinished();
    }
    
    private void notifyGameFinished(Move finalMove) { 
        System.out.println("Turn.gameFinished");
        view.onGameFinished();
    }  
}
