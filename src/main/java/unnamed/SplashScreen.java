/*
 * Full-screen canvas with two modes. Mode 0 shows a splash image, or the midlet name on white if
 * the image fails to load, and a key press notifies any thread waiting on the midlet object. Mode
 * 1 shows two names and scores between rounds, then after a key press or 4 seconds switches to the
 * given GameCanvas. The score constructor starts run on another thread through
 * BaseMidlet.runAsync. run and keyPressed coordinate through this object's monitor and the keyHit
 * flag.
 */
package unnamed;

import cz.galrotix.game.maumau.MauMau;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Canvas implements Runnable {

    /**
     * 0 for the splash image, 1 for the score screen.
     */
    private int mode;
    
    private MauMau midlet;
    private Image splashImage;    
    
    private boolean keyHit;
    private GameCanvas nextScreen;    
    private long leftScore, rightScore;    
    private String leftName, rightName;    
    private int roundNumber;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    
    static {
        Image.createImage(5, 5);
    }
    
    // splash image
    public SplashScreen(MauMau midlet, int mode) {
        setFullScreenMode(true);        
        this.midlet = midlet;
        this.mode = mode;
        
        switch (mode) {
            case 1: break;
            case 0:
                // A failed load leaves splashImage null, and paint then draws the text fallback.
                try {
                    this.splashImage = Image.createImage("/splash.png");
                }
                catch (IOException ex) {
                }
                break;
        }
    }
    
    public SplashScreen(GameCanvas nextScreen, String leftName, 
            String rightName, long leftScore, long rightScore, int roundNumber)
    {
        setFullScreenMode(true);
        this.nextScreen = nextScreen;
        this.leftName = leftName;
        this.rightName = rightName;
        this.leftScore = leftScore;
        this.rightScore = rightScore;
        this.roundNumber = roundNumber;
        this.mode = 1;
                        
        BaseMidlet.runAsync(this);        
    }
    
    public final void paint(Graphics g) {
        switch (mode) {
            case 1:
                g.setFont(font); 
                g.setColor(0x000000);
                // Paints a fixed 128 by 160 area regardless of the canvas size.
                g.fillRect(0, 0, 128, 160);

                // The lower score is drawn green and the other orange; on a tie the left line is
                // orange and the right line green.
                int color = (leftScore < rightScore ? 0x00ff00 : 0xff8800);
                g.setColor(color);
                g.drawString(leftName, 4, 74, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(Long.toString(leftScore), 124, 74, 
                        Graphics.BOTTOM | Graphics.RIGHT);

                color = (leftScore < rightScore ? 0xff8800 : 0x00ff00);
                g.setColor(color);
                g.drawString(rightName, 4, 86, Graphics.TOP | Graphics.LEFT);
                g.drawString(Long.toString(rightScore), 124, 86, Graphics.TOP | Graphics.RIGHT);
                
                g.setColor(0xffffff);
                // After the final round (roundNumber equal to Game.roundCount) a fixed heading is
                // shown; otherwise heading text 52 followed by the round number.
                if (roundNumber == Game.roundCount()) {
                    g.drawString(Strings.getText(53),
                        64, 5, Graphics.TOP | Graphics.HCENTER);
                }
                else {
                    g.drawString(Strings.getText(52) + roundNumber, 
                        64, 5, Graphics.TOP | Graphics.HCENTER);
                }
                g.drawString(Strings.getText(51), 
                        64, 155, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 0:
                if (splashImage != null) {
                    g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 128, 160);
                    g.setColor(0x000000);
                    g.drawString(midlet.getAppProperty("MIDlet-Name"), 64, 80,
                            Graphics.BASELINE | Graphics.HCENTER);
                }
                               
                break;
        }
    }

    public final void run() {
        // Only the score screen waits and switches; a splash canvas returns at once.
        if (mode != 1) return;
        synchronized (this) {
            // A key pressed before this thread took the lock has already set keyHit, so the wait
            // is skipped; wait releases the monitor so keyPressed can set the flag and notify.
            if (!keyHit) {
                try {
                    this.wait(4000);
                }
                catch (InterruptedException ex) {
                }
            }            
            // Reached after a notify, the 4 second timeout or an interrupt, so the next screen is
            // always shown.
            BaseMidlet.getInstance().show(nextScreen);
        }
    }

    // a key press ends the waiting
    public final void keyPressed(int keyCode) {
        switch (mode) {
            case 1:
                // The flag is set under the same lock run uses, so a press before run starts
                // waiting is not lost.
                synchronized (this) {
                    keyHit = true;
                    this.notify();
                }
                return;
            case 0:
                synchronized (midlet) {                    
                    midlet.notify();
                }
                return;
        }
    }   
}
