/*
 * Draws a two-player card table on a 240-pixel-wide screen and moves a cursor over the local
 * player's hand. The constructor registers the view as match.observer. paint draws the opponent's
 * hand at the top, the deck and the discard pile in the middle and the player's hand at the
 * bottom, using one shared CardSprite per card index. The move and activate methods change
 * selection, where -1 marks the deck, and hand plays over to the Board. The animate methods slide
 * a sprite between a hand slot and the middle of the table while holding game.renderLock, and
 * stopAnimation cuts such a slide short.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TableView {
    /**
     * One sprite per card index, built once in the static block and shared by every TableView, so
     * sprite offsets and faceUp carry over between views.
     */
    private static CardSprite[] cardSprites;
    private Image tableImage, deckImage, selectImage, unavailableImage;
    private Board match;
    private GameCanvas game;
    /**
     * selection is the cursor: -1 means the deck, 0 and up index the local hand.
     */
    private int playerIndex, opponentIndex, selection;
    public boolean flashing;
    private boolean animationAborted;

    public TableView(final Board match, final GameCanvas game) {
        this.match = match;
        match.observer = this;
        this.game = game;
        playerIndex = game.localIndex;
        opponentIndex = game.opponentIndex;
        tableImage = Strings.getImage(0);
        deckImage = Strings.getImage(2);
        selectImage = Strings.getImage(7);
        unavailableImage = Strings.getImage(8);
    }

    public final void paint(final Graphics g) {
        g.drawImage(tableImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.drawTable(g);
    }
    
    private void drawTable(final Graphics g) {
        g.setColor(0);
        g.setFont(GameCanvas.font);
        g.drawString(Integer.toString(match.scripts[opponentIndex].score), 6, 92, Graphics.TOP | Graphics.LEFT);
        g.drawString(Integer.toString(match.scripts[playerIndex].score), 6, 164, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(String.valueOf(match.round + 1) + "/" + Game.roundCount(), 229, 164, Graphics.BOTTOM | Graphics.RIGHT);
        int spacing;
        final Hand hand = match.hands[playerIndex];
        final int handSize = hand.size();
        // cards overlap when the hand would be wider than 220 pixels
        if (handSize * 40 + 5 * (handSize - 1) > 220) {
            // 180 / (handSize - 1) only runs when the hand is wider than 220, which needs at least
            // 5 cards, so it never divides by zero. For 6 cards: 6*40 + 5*5 = 265 > 220, spacing
            // 36, left 10 + (220 - 220) / 2 = 10; for 1 card spacing is 45 and left is 10 + 180/2
            // = 100.
            spacing = 180 / (handSize - 1);
        }
        else {
            spacing = 45;
        }
        final int left = 10 + (220 - (40 + spacing * (handSize - 1))) / 2;
        CardSprite cardSprite = TableView.cardSprites[match.topCard().index];
        cardSprite.draw(g, 130, 98);
        g.drawImage(deckImage, 70, 98, Graphics.TOP | Graphics.LEFT);
        // Only while the deck is selected does it get a frame, whose image depends on whether it
        // is the local player's turn.
        if (selection == -1) {
            if (playerIndex == this.match.currentSeat) {
                g.drawImage(this.selectImage, 69, 97, Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawImage(this.unavailableImage, 69, 97, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < handSize; ++i) {
            cardSprite = TableView.cardSprites[hand.cardAt(i).index];
            final int x = i * spacing + left;
            // The selected card is skipped here and drawn afterwards 8 pixels higher, so it lies
            // on top of its neighbours.
            if (i != selection) {
                cardSprite.draw(g, x, 178);
            }
        }
        if (selection >= 0 && selection < handSize) {
            cardSprite = TableView.cardSprites[hand.cardAt(selection).index];
            final int x = selection * spacing + left;
            cardSprite.draw(g, x, 170);
            if (match.isLegalPlay(cardSprite.getCard())) {
                g.drawImage(selectImage, x + cardSprite.x - 1, 169 + cardSprite.y, Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawImage(unavailableImage, x - 1, 169, Graphics.TOP | Graphics.LEFT);
            }
        }
        final Hand opponentHand = match.hands[opponentIndex];
        final int opponentSize = opponentHand.size();
        if (opponentSize * 40 + 5 * (opponentSize - 1) > 220) {
            spacing = 180 / (opponentSize - 1);
        }
        else {
            spacing = 45;
        }
        final int opponentLeft = 10 + (220 - (40 + spacing * (opponentSize - 1))) / 2;
        for (int j = opponentSize - 1; j >= 0; --j) {
            final int x = j * spacing + opponentLeft;
            // Slot j shows card size-1-j, so the opponent's hand appears mirrored; drawing from
            // the right slot to the left one puts the left cards on top.
            final CardSprite opponentSprite = TableView.cardSprites[opponentHand.cardAt(opponentSize - j - 1).index];
            if (opponentSprite.faceUp) {
                opponentSprite.draw(g, x, 15);
            }
            else {
                opponentSprite.drawBack(g, x, 15);
            }
        }
        cardSprite = TableView.cardSprites[match.topCard().index];
        // When the top card's column is 6, an image picked by match.leadSuit is drawn to the right
        // of the pile.
        if (cardSprite.getCard().column == 6) {
            g.drawImage(Strings.getImage(match.leadSuit + 8), 190, 98, Graphics.TOP | Graphics.LEFT);
        }
        if (flashing) {
            final String message = Strings.getText(54);
            final int height = GameCanvas.font.getHeight();
            // The box is 1.5 font heights tall and centred near y 47; with a 16-pixel font it is
            // 24 high from y 35, and the text starts at y 41.
            final int boxHeight = height * 3 / 2;
            final int boxWidth = 24 + GameCanvas.font.stringWidth(message);
            final int boxX = (240 - boxWidth) / 2;
            final int boxY = 47 - height * 3 / 4;
            g.setColor(0);
            g.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 12, 12);
            g.setColor(0xffffff);
            g.drawRoundRect(boxX, boxY, boxWidth, boxHeight, 12, 12);
            g.drawString(message, 120, boxY + height / 4 + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    public final void moveLeft() {
        // Stepping left from the deck (-1) wraps to the last card, e.g. with 3 cards -1 becomes 2.
        if (--selection < -1) {
            selection = match.hands[playerIndex].size() - 1;
        }
    }
    
    public final void moveRight() {
        // Stepping right past the last card goes back to the deck; Math.max(1, ...) keeps the
        // limit at 1 for an empty hand, so selection can sit at 0 there for one step.
        if (++selection >= Math.max(1, match.hands[playerIndex].size())) {
            selection = -1;
        }
    }
    
    public final void moveDown() {
        selection = -1;
    }
    
    public final void selectFirst() {
        if (selection == -1) {
            selection = 0;
        }
    }
    
    public final void chooseSuit(final int suit) {
        // Plays the selected card with the chosen suit, so selection must point at a card.
        match.playCard(match.hands[playerIndex].cardAt(selection), suit);
    }
    
    public final void activateCard() {
        if (selection == -1) {
            match.resolveTop();
        }
        else {
            final BoardSquare card = match.hands[playerIndex].cardAt(selection);
            if (match.isLegalPlay(card)) {
                match.play(card);
                // After a play the cursor is clamped to the shorter hand: with 3 cards and
                // selection 2 it becomes 1, and an emptied hand leaves it at -1, the deck.
                selection = Math.min(selection, match.hands[playerIndex].size() - 1);
            }
        }
    }
    
    /**
     * The caller must hold game.renderLock, because wait needs that monitor. Fifteen 45 ms steps take
     * about 675 ms. The offset moves from 0 to 14/15 of (dx, dy), then resets to 0.
     */
    private void animateTo(final CardSprite cardSprite, final int dx, final int dy) {
        animationAborted = false;
        for (int i = 0; i < 15; ++i) {
            if (animationAborted) {
                break;
            }
            cardSprite.setPosition(dx * i / 15, dy * i / 15);
            // stopAnimation's notifyAll ends this wait early, and the flag then stops the loop,
            // so a cancelled animation snaps straight to its end state.
            try {
                game.renderLock.wait(45L);
            }
            catch (InterruptedException ex) {}
        }
        cardSprite.setPosition(0, 0);
        cardSprite.faceUp = false;
    }
    
    private void animateFrom(final CardSprite cardSprite, final int dx, final int dy) {
        // animationAborted is reset on entry, so only a stopAnimation during this slide can end it
        // early.
        animationAborted = false;
        for (int i = 0; i < 15; ++i) {
            if (animationAborted) {
                break;
            }
            // The offset starts at (dx, -dy) and shrinks toward zero, the reverse of animateTo.
            cardSprite.setPosition(dx - dx * i / 15, dy * i / 15 - dy);
            try {
                game.renderLock.wait(45L);
            }
            catch (InterruptedException ex) {}
        }
        cardSprite.setPosition(0, 0);
        cardSprite.faceUp = false;
    }
    
    /**
     * The slide runs from the deck at (70, 98) to the card's slot: for the local hand dy is 178 -
     * 98 = 80, and the start offset (70 - x, -80) puts the sprite at y 98.
     */
    public final void animateCardOut(final Hand hand, final BoardSquare card) {
        synchronized (game.renderLock) {
            final CardSprite cardSprite = TableView.cardSprites[card.index];
            cardSprite.faceUp = false;
            int x;
            int y;
            if (hand == match.hands[playerIndex]) {
                final int index = hand.indexOfCard(card);
                final int size = hand.size();
                int spacing;
                if (size * 40 + 5 * (size - 1) > 220) {
                    spacing = 180 / (size - 1);
                }
                else {
                    spacing = 45;
                }
                x = index * spacing + (10 + (220 - (spacing * (size - 1) + 40)) / 2);
                y = 178;
            }
            else {
                // Opponent cards are placed mirrored, so the slot index is counted from the end,
                // as in drawTable.
                final int index = hand.size() - 1 - hand.indexOfCard(card);
                final int size = hand.size();
                int spacing;
                if (size * 40 + 5 * (size - 1) > 220) {
                    spacing = 180 / (size - 1);
                }
                else {
                    spacing = 45;
                }
                x = index * spacing + (10 + (220 - (spacing * (size - 1) + 40)) / 2);
                y = 15;
            }
            // The sprite is face down during the slide and keeps faceUp false at the end.
            this.animateFrom(cardSprite, 70 - x, y - 98);
        }
    }
    
    public final void animateCardIn(final Hand hand, final BoardSquare card) {
        synchronized (game.renderLock) {
            final CardSprite cardSprite = TableView.cardSprites[card.index];
            // The card is shown face up while it slides from its slot to the pile at (130, 98);
            // -80 from y 178 and 83 from y 15 both end at y 98.
            cardSprite.faceUp = true;
            if (hand == match.hands[playerIndex]) {
                final int index = hand.indexOfCard(card);
                final int size = hand.size();
                int spacing;
                if (size * 40 + 5 * (size - 1) > 220) {
                    spacing = 180 / (size - 1);
                }
                else {
                    spacing = 45;
                }
                this.animateTo(cardSprite, 130 - (index * spacing + (10 + (220 - (spacing * (size - 1) + 40)) / 2)), -80);
            }
            else {
                final int size = hand.size();
                final int index = size - hand.indexOfCard(card) - 1;
                int spacing;
                if (size * 40 + 5 * (size - 1) > 220) {
                    spacing = 180 / (size - 1);
                }
                else {
                    spacing = 45;
                }
                this.animateTo(cardSprite, 130 - (index * spacing + (10 + (220 - (spacing * (size - 1) + 40)) / 2)), 83);
            }
        }
        // This cursor fix runs after renderLock is released; with 4 cards and selection 3 the
        // cursor moves to 2, so it stays on a card when the hand has one fewer.
        if (hand == match.hands[playerIndex]) {
            if (selection < hand.size() - 1) {
                return;
            }
            this.selection = hand.size() - 2;
        }
    }
    
    public final void stopAnimation() {
        // The lock is free to take here even during a slide, because the animating thread releases
        // it inside wait.
        synchronized (game.renderLock) {
            animationAborted = true;
            game.renderLock.notifyAll();
        }
    }
    
    static {
        // 32 sprites, one for each BoardSquare index from 0 to 31.
        TableView.cardSprites = new CardSprite[32];
        for (int i = 0; i < TableView.cardSprites.length; ++i) {
            TableView.cardSprites[i] = new CardSprite(BoardSquare.get(i));
        }
    }
}
