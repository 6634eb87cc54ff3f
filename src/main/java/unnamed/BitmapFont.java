/*
 * Loads glyph images from a resource stream and draws uppercase text by placing one image per
 * character from left to right. The constructor reads a count and then that many encoded images,
 * recording each image's width. idx maps a character to a glyph slot, width adds up those widths,
 * and drawText uses the total to shift the start point for the anchor before drawing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Indexed by idx; charWidths holds the matching widths at the same positions.
     */
    private Image[] glyphs;
    private int[] charWidths;
    /**
     * Taken from glyph 0 only, so every glyph is placed as if it had that height.
     */
    private int charHeight;

    public BitmapFont(String src) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(src));
            // The stream holds an int count followed by that many image blobs, each fetched with
            // BaseMidlet.readBytes.
            int len = stream.readInt();            
            
            glyphs = new Image[len];
            charWidths = new int[len];
            byte[] buffer;
            for (int i = 0; i < len; i++) {
                buffer = BaseMidlet.readBytes(stream);
                glyphs[i] = Image.createImage(buffer, 0, buffer.length);
                charWidths[i] = glyphs[i].getWidth();
            }
        }
        catch (IOException e) { }
        finally {
            // The stream is closed whether reading succeeded or an IOException was dropped by the
            // empty catch.
            BaseMidlet.closeQuietly(stream);
        }
                    
        // Vertical anchoring in drawText depends on this value, so at least the first glyph must
        // have loaded.
        charHeight = glyphs[0].getHeight();
    }
    
    // glyph index of a character: five symbols, ten digits, then letters;
    // 41 is the fallback glyph
    private int idx(char c) {
        switch (c) {
            case ' ': return 0;
            case ':': return 1;
            case '+': return 2;
            case ',': return 3;
            case '-': return 4;                        
            case '_': return 41;
                
            default:                   
            int index;
            if (c <= '9' && c >= '0') {
                // Digits take slots 5 to 14, for example '7' gives 5 + 7 = 12.
                index = 5 + c - '0';
            }
            else {
                // Letters start at slot 15, so 'A' is 15 and 'Z' is 40; drawText uppercases first
                // so lowercase input lands here too.
                index = 15 + c - 'A';
            }
            
            // Any index at or past the number of loaded glyphs falls back to the glyph in slot 41.
            if (index < -1 || index >= glyphs.length) {                
                index = 41;
            }
        
            return index;
        }
    }
    
    private int width(String s) {
        int w = 0,
            index;
        
        for (int i = 0, len = s.length(); i < len; i++) {
            index = idx(s.charAt(i));
            w += charWidths[index];
        }
        
        return w;
    }
    
    public final void drawText(Graphics gr, String s, int x, int y, int anchor)
    {
        s = s.toUpperCase();
       
        int textLength = s.length(),
            xOffs = 0,
            textWidth = width(s);
    
        // A RIGHT anchor moves the start left by the full text width and HCENTER by half, e.g.
        // width 30 at x = 100 starts at 70 or at 85.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth;
        }
        else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth / 2;
        }
        
        // BOTTOM and BASELINE are treated alike and lift the text by the whole glyph height.
        if ((anchor & Graphics.BOTTOM) != 0 
            || (anchor & Graphics.BASELINE) != 0)
        {
            y -= charHeight;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= charHeight / 2;
        }
        
        int idx;
        for (int i = 0; i < textLength; i++) {                    
            idx = idx(s.charAt(i));
            // Each glyph is drawn from its top-left corner, and xOffs advances by that glyph's own
            // width.
            gr.drawImage(glyphs[idx], x + xOffs, y, 
                         Graphics.TOP | Graphics.LEFT);
            xOffs += charWidths[idx];
        }
    }
}
