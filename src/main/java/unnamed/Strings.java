/*
 * Loads the game's bundled resources. When the class is initialized, it reads the prefix and name
 * headers of the two language files and decodes the images and cards resources into arrays.
 * setLanguage must run before getText returns non-null text, since it fills the 62 texts from the
 * chosen language file and passes seven of them to BaseMidlet as labels. Each loader swallows I/O
 * failures and closes its stream through MauMau.closeQuietly, so a damaged resource leaves nulls
 * behind instead of an exception.
 */
package unnamed;

import cz.galrotix.game.maumau.MauMau;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Strings
{

    private static final void loadImages()
    {
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(BaseMidlet.getInstance().getClass().getResourceAsStream("/images"));
            // Resource layout is an int count, then one block per image read by
            // BaseMidlet.readBytes. An IOException leaves images unset or partly filled, so
            // getImage may return null or throw NullPointerException.
            int count = in.readInt();
            images = new Image[count];
            for(int i = 0; i < count; i++)
            {
                byte data[] = BaseMidlet.readBytes(in);
                images[i] = Image.createImage(data, 0, data.length);
            }
        }
        catch(IOException e) { }
        finally
        {
            MauMau.closeQuietly(in);
        }
    }

    private static final void loadCards()
    {
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(BaseMidlet.getInstance().getClass().getResourceAsStream("/cards"));
            int count = in.readInt();
            cards = new Image[count];
            for(int i = 0; i < count; i++)
            {
                byte data[] = BaseMidlet.readBytes(in);
                cards[i] = Image.createImage(data, 0, data.length);
            }
        }
        catch(IOException e) { }
        finally
        {
            MauMau.closeQuietly(in);
        }
    }

    public static final Image getImage(int index)
    {
        // The index must be below the count read from the resource, or the array lookup throws.
        return images[index];
    }

    public static final Image getCard(int index)
    {
        return cards[index];
    }

    public static final void setLanguage(String locale)
    {
        // Only two languages exist, so index 0 loads the default file and any other index switches
        // to lng_locale; either way strings 55 to 61 go to BaseMidlet as labels.
        langIndex = findLanguage(locale);
        if(langIndex == 0)
        {
            loadStrings("lng_default");
        } else
        {
            loadStrings("lng_locale");
        }
        String translatedLabels[] = {
            getText(55), getText(56), getText(57), getText(58), getText(59), getText(60), getText(61)
        };
        BaseMidlet.setLabels(translatedLabels);
    }

    public static final String getText(int index)
    {
        return texts[index];
    }

    public static final int findLanguage(String locale)
    {
        if(locale == null)
            return 0;
        int selectedIndex = 0;
        // Prefixes compare case-insensitively and the first match wins: if langPrefixes[1] is
        // "de", locale "DE-at" gives 1, and a locale matching nothing falls back to 0.
        for(int i = 0; i < langPrefixes.length; i++)
        {
            if(locale.toLowerCase().startsWith(langPrefixes[i].toLowerCase()))
            {
                selectedIndex = i;
                break;
            }
        }

        return selectedIndex;
    }

    private static final void loadStrings(String name)
    {
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(BaseMidlet.getInstance().getClass().getResourceAsStream("/" + name));
            // The first two strings are the prefix and name headers already read by the static
            // initializer, so they are skipped here.
            in.readUTF();
            in.readUTF();
            // Exactly 62 entries are written into texts in place; a short file ends the loop early
            // and leaves the previous language's strings or nulls in the remaining slots.
            for(int i = 0; i < 62; i++)
                texts[i] = in.readUTF();
        }
        catch(IOException e) { }
        finally
        {
            MauMau.closeQuietly(in);
        }
    }

    public static final Image[] loadIcons()
    {
        BaseMidlet helper = BaseMidlet.getInstance();
        // The icons resource has no count header, so exactly nine blocks are expected; any
        // failure, including an undecodable image, returns the array with the later slots null.
        Image icons[] = new Image[9];
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(helper.getClass().getResourceAsStream("/icons"));
            for(int i = 0; i < 9; i++)
            {
                byte data[] = BaseMidlet.readBytes(in);
                icons[i] = Image.createImage(data, 0, data.length);
            }

            return icons;
        }
        catch(Exception exception)
        {
            return icons;
        }
        catch(Throwable throwable)
        {
            return icons;
        }
        finally
        {
            MauMau.closeQuietly(in);
        }
    }

    public static boolean isDefaultLanguage()
    {
        if(langIndex == 0)
            return true;
        else
            return false;
    }

    public static String langPrefixes[];
    public static String langNames[];
    private static Image images[];
    private static Image cards[];
    /**
     * The array reference is final, but each loadStrings call rewrites its slots.
     */
    public static final String texts[] = new String[62];
    private static int langIndex;

    static 
    {
        // BaseMidlet.getInstance() is dereferenced here, so it must return an instance before this
        // class is first used.
        BaseMidlet helper = BaseMidlet.getInstance();
        DataInputStream in = null;
        langPrefixes = new String[2];
        langNames = new String[2];
        try
        {
            // Each file's second entry fills the other file's slot in langNames
            in = new DataInputStream(helper.getClass().getResourceAsStream("/lng_default"));
            langPrefixes[0] = in.readUTF();
            langNames[1] = in.readUTF();
            // The first stream is closed before the variable is reassigned, because the finally
            // block only closes the second one.
            in.close();
            in = new DataInputStream(helper.getClass().getResourceAsStream("/lng_locale"));
            langPrefixes[1] = in.readUTF();
            langNames[0] = in.readUTF();
        }
        catch(IOException e) { }
        finally
        {
            MauMau.closeQuietly(in);
        }
        loadImages();
        loadCards();
    }
}
