/*
 * Builds an implicit list of six localized, iconed entries and, on selection, writes a numeric
 * next-state code into the shared game object or switches the language. It then wakes a thread
 * waiting on the game's monitor. A busy flag, checked and set under the menu's own lock, lets the
 * first action through and drops later ones.
 */
package unnamed;

import cz.galrotix.game.maumau.MauMau;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Displays the main menu. Upon user selection sets the game's next state (or
 * switches the language) and wakes up the waiting game.
 */
public final class MainMenu extends List implements CommandListener {

	private MauMau game;
	private int menuType;
	private Command actionCommand;
	private boolean busy;
	/**
	 * Holds the language name shown as the toggle entry, since that label is matched by value
	 * rather than through a text key.
	 */
	private String toggleItem;

	public MainMenu(MauMau game, int menuType) {
		super("", List.IMPLICIT);

		this.game = game;
		this.menuType = menuType;

		setCommandListener(this);

		switch (menuType) {
		case 0:
			Image[] icons = Strings.loadIcons();

			setTitle(game.getAppProperty("MIDlet-Name"));
			append(Strings.getText(41), icons[5]);
			append(Strings.getText(45), icons[7]);
			append(Strings.getText(15), icons[2]);
			// The list shows the name of the current locale's language.
			toggleItem = Strings.langNames[Strings.findLanguage(game
					.getLocale())];
			append(toggleItem, (Strings.isDefaultLanguage()) ? icons[4]
					: icons[3]);
			append(Strings.getText(1), icons[0]);
			append(Strings.getText(43), icons[8]);
			actionCommand = new Command(Strings.getText(44), Command.SCREEN,
					0);
			addCommand(actionCommand);

			for (int i = 0; i < size(); i++) {
				setFont(i, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						Font.SIZE_MEDIUM));
			}
			break;
		}
	}

	public final void commandAction(Command c, Displayable s) {
		synchronized (this) { // reject successive actions until current action
								// completed
			if (busy)
				return;
			busy = true;
		}
		String selection;
		switch (menuType) {
		case 0:
			// Both the added screen command and the implicit select reach this branch.
			if (c.equals(actionCommand) || c.equals(List.SELECT_COMMAND)) {
				selection = getString(getSelectedIndex());
				if (selection.equals(Strings.getText(41))) {
					game.state = 8;
				} else if (selection.equals(Strings.getText(15))) {
					game.state = 4;
				} else if (selection.equals(Strings.getText(45))) {
					game.state = 5;
				} else if (selection.equals(toggleItem)) {
					// cycle to the next available language
					int index = Strings.findLanguage(game.getLocale());
					// The index wraps around: with three prefixes and index 2, (2 + 1) % 3 gives
					// 0, the first language.
					String lang = Strings.langPrefixes[(index + 1)
							% Strings.langPrefixes.length];
					Strings.setLanguage(lang);
					game.setLocale(lang);
				} else if (selection.equals(Strings.getText(1))) {
					game.state = 6;
				} else if (selection.equals(Strings.getText(43))) {
					game.state = 7;
				}
				// Calling notify requires holding the game's monitor. The toggle entry also
				// notifies without setting a new state.
				synchronized (game) {
					game.notify();
				}
			}
			break;
		}
	}
}
