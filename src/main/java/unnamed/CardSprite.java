package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardSprite {
	private int cardId;
	public int x;
	public int y;
	public boolean faceUp;
	private static final Image backImage = Strings.getImage(2);

	public CardSprite(BoardSquare addedCard) {
		this.cardId = addedCard.index;
	}

	/**
	 * The offset in x and y moves the card during animations. Its top-left corner is placed
	 * at the origin plus that offset.
	 */
	public final void draw(Graphics g, int originX, int originY) {
		g.drawImage(Strings.getCard(cardId), originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawBack(Graphics g, int originX, int originY) {
		g.drawImage(backImage, originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
	}

	public final BoardSquare getCard() {
		return BoardSquare.get(cardId);
	}

	public final void setPosition(int px, int py) {
		x = px;
		y = py;
	}
}
