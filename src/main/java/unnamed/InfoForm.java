/*
 * Builds one of three screens chosen by mode: 0 lists application, platform and memory details, 1
 * shows a single text, and 2 lets the player set coins and sound. Any command in mode 2 writes the
 * gauge and choice back to MauMau's static settings and saves them. The back command then sets the
 * game's state to 2 and wakes a thread waiting on the game object. A busy flag makes commandAction
 * act on only the first command it receives for this form.
 */
package unnamed;

import cz.galrotix.game.maumau.MauMau;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class InfoForm extends Form
    implements CommandListener
{

    public InfoForm(MauMau game, int mode)
    {
        // The title is set per mode in the switch below.
        super("");
        this.game = game;
        this.mode = mode;
        setCommandListener(this);
        // Every mode adds this command, and commandAction treats it as the
        // signal to leave the screen.
        backCommand = new Command(Strings.getText(14), Command.BACK, 0);
        // Mode values other than 0, 1 and 2 leave the form with no items, no title and no back
        // command.
        switch(mode)
        {
        case 0:
            setTitle(Strings.getText(1));
            StringItem item = new StringItem(null, game.getAppProperty("MIDlet-Name"));
            // Each detail sits on its own line.
            item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            append(item);
            item = new StringItem(null, Strings.getText(2));
            item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            append(item);
            item = new StringItem(null, Strings.getText(3) + game.getAppProperty("MIDlet-Version"));
            item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            append(item);
            item = new StringItem(null, Strings.getText(4) + game.getAppProperty("MIDlet-Vendor"));
            item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            append(item);
            item = new StringItem(null, Strings.getText(5) + MauMau.getVersion());
            item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            append(item);
            // Show the server address only up to its ".com" part
            String serverUrl = game.getAppProperty("Galrotix-Server-URL");
            int k = serverUrl.indexOf(".com");
            // When ".com" is absent, the full property value is shown unchanged.
            if(k != -1)
                serverUrl = serverUrl.substring(0, k + ".com".length());
            item = new StringItem(null, Strings.getText(6) + serverUrl);
            item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            append(item);
            item = new StringItem(null, Strings.getText(8) + System.getProperty("microedition.platform"));
            item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            append(item);
            item = new StringItem(null, Strings.getText(9) + Runtime.getRuntime().totalMemory());
            item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            append(item);
            item = new StringItem(null, Strings.getText(10) + Runtime.getRuntime().freeMemory());
            item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            append(item);
            item = new StringItem(null, Strings.getText(11) + System.getProperty("microedition.encoding"));
            item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            append(item);
            item = new StringItem(null, Strings.getText(12) + System.getProperty("microedition.locale"));
            item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            append(item);
            // The application id line appears only once a stored record has been loaded.
            if(MauMau.recordLoaded)
            {
                item = new StringItem(null, Strings.getText(13) + game.getAppId());
                item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                append(item);
            }
            addCommand(backCommand);
            break;

        case 1:
            setTitle(Strings.getText(15));
            StringItem about = new StringItem(null, Strings.getText(16));
            about.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE);
            append(about);
            addCommand(backCommand);
            break;
        case 2:
            setTitle(Strings.getText(45));
            // The gauge works in thousands of coins, from 0 to 60; 25,500 coins starts it at 25,
            // because the division truncates the remainder.
            coinsGauge = new Gauge(Strings.getText(46), true, 60, (int)(MauMau.getCoins() / 1000L));
            // Item 0 stands for sound on, so the append order must match the
            // mapping in commandAction.
            soundChoice = new ChoiceGroup(Strings.getText(49), Choice.EXCLUSIVE);
            soundChoice.append(Strings.getText(24), null);
            soundChoice.append(Strings.getText(25), null);
            soundChoice.setSelectedIndex(MauMau.soundOn ? 0 : 1, true);
            append(coinsGauge);
            append(soundChoice);
            addCommand(backCommand);
        }
    }

    public final void commandAction(Command c, Displayable dis)
    {
        // The check and the set of busy happen under the form's lock, so two commands delivered
        // together cannot both pass.
        synchronized(this)
        {
            if(busy)
                return;
            busy = true;
        }
        switch(mode)
        {
        case 2:
            // Gauge values from 0 to 10 all store the 10,000 floor; a value of 25 stores 25,000
            // coins.
            MauMau.coins = Math.max(10000L, coinsGauge.getValue() * 1000L);
            MauMau.soundOn = soundChoice.getSelectedIndex() == 0;
            MauMau.saveSettings();
            break;
        }
        if(c.equals(backCommand))
        {
            // The state change happens while holding the game's monitor, as notify requires, so a
            // thread in game.wait() resumes and reads state 2.
            synchronized(game)
            {
                game.state = 2;
                game.notify();
            }
            return;
        }
    }

    private MauMau game;
    private int mode;
    /**
     * This is only created in mode 2, and commandAction only reads it in that mode.
     */
    private Gauge coinsGauge;
    private ChoiceGroup soundChoice;
    /**
     * The first command sets this, and nothing in this class clears it.
     */
    private boolean busy;
    private Command backCommand;
}
