/*
 * Runs a MIDlet for a networked card game. A background thread steps through screens by the int
 * state, and callbacks from the base class create, feed and tear down the GameCanvas that holds a
 * match. onStart loads settings, shows the splash and starts the thread. The loop then shows the
 * screen for the current state and waits on this object until stopGame or onInit notifies it. Game
 * callbacks such as onData, onEvent and onMessage reach game only while it is non-null, and coins
 * and the sound flag persist as one record in the "settings" record store.
 */
package cz.galrotix.game.maumau;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import unnamed.BaseMidlet;
import unnamed.Game;
import unnamed.GameCanvas;
import unnamed.InfoForm;
import unnamed.MainMenu;
import unnamed.SplashScreen;
import unnamed.Strings;

public class MauMau extends BaseMidlet implements Runnable {
    /**
     * coins and soundOn are written to record 1 of the settings store; vibrate is never saved, and
     * recordLoaded turns true only after loadSettings reads the record without an exception.
     */
    public static long coins;
    public static boolean soundOn, vibrate, recordLoaded;
    /**
     * Read by run: 1 is the timed splash, 2 the main menu, 4, 5 and 6 info pages, 7 shuts the
     * MIDlet down and 8 calls exit.
     */
    public int state;
    private GameCanvas game;
    private Thread thread;
    /**
     * stopRequested ends the run loop; onInit sets it and onStart clears it before the thread
     * starts.
     */
    private boolean stopRequested, paused = false;
    
    public final void onInit() {
        // notify may only be called while holding game's monitor, so it is nested in synchronized
        // (game). The run loop waits on this MauMau, so it is woken too and sees stopRequested.
        synchronized (this) {
            stopRequested = true;
            if (game != null) {
                synchronized (game) {
                    game.stopTasks();
                    game.notify();
                }
            }
            notify();
        }
    }
    
    /**
     * A message that arrives during a match is shown inside the game screen; otherwise a separate
     * screen is built from all three strings.
     */
    public final void onPrompt(String sender, String message, final String details) {
        if (game != null) {
            game.showMessage(message);
        } else {
            show(createScreen(sender, message, details));
        }
    }
    
    public void run() {
        // Each exception inside a step is swallowed, so the loop ends only through stopRequested.
        while (!stopRequested) {
            try {
                switch (state) {
                case 1:
                    synchronized (this) {
                        // The splash stays up for at most 5 s, or less if this object is notified,
                        // and the main menu always follows.
                        wait(5000);
                    }
                    state = 2;
                    break;
                case 2:
                    synchronized (this) {
                        show(new MainMenu(this, 0));
                        // wait() has no timeout, so the menu stays until a notify, as from
                        // stopGame or onInit; if state is unchanged when the loop comes round, the
                        // same screen is built and shown again.
                        wait();
                    }
                    break;
                case 4:
                    synchronized (this) {
                        show(new InfoForm(this, 1));
                        wait();
                    }
                    break;
                case 5:
                    synchronized (this) {
                        show(new InfoForm(this, 2));
                        wait();
                    }
                    break;
                case 6:
                    synchronized (this) {
                        show(new InfoForm(this, 0));
                        wait();
                    }
                    break;
                case 8:
                    synchronized (this) {
                        exit();
                        wait();
                    }
                    break;
                case 7:
                    destroyApp(true);
                    notifyDestroyed();
                    break;
                }
            } catch (Exception e) {}
        }
    }
    
    public final String getAppId() {
        return "YOUR_APP_ID";
    }
    
    public final long getTimestamp() {
        return 300000;
    }
    
    /**
     * Synchronized so that notify is legal; dropping game and setting state 2 makes the woken run
     * loop show the main menu.
     */
    public final synchronized void stopGame() {
        if (game != null) {
            game.stopTasks();
            game = null;
        }
        state = 2;
        notify();
    }
    
    /**
     * Stops and drops the game like stopGame, but leaves state alone and wakes no thread.
     */
    public final void beforeExit() {
        if (game != null) {
            game.stopTasks();
            game = null;
        }
    }
    
    public final void onResult(final int roundNumber, final int turnPlayer, final int localIndex, final long timeLeftMs, final long turnTimeMs, final byte[] deal, final byte[][] stateScripts, final String[] names) {
        try {
            // If the canvas cannot be built, stopGame sends the player back to the main menu
            // instead of leaving a broken screen.
            game = new GameCanvas(this, roundNumber, turnPlayer, localIndex, timeLeftMs, turnTimeMs, deal, stateScripts, names);
            show(game);
        } catch (Exception ex) {
            ex.printStackTrace();
            stopGame();
        }
    }
    
    public final void onCompleted() {
        stopGame();
    }
    
    public final void onEvent(final int stage) {
        if (game != null) {
            game.setSessionStage(stage);
        }
    }
    
    public final void onMessage(final String message) {
        if (game != null) {
            game.postMessage(message);
        }
    }
    
    public final void onPause() {
        // onPause and onDestroy both end in onInit, so either one stops the run loop and the
        // game's tasks.
        onDestroy();
    }
    
    public final boolean checkLicense() {
        return paused;
    }
    
    public final void onDestroy() {
        onInit();
    }
    
    public final void onData(final byte[] script, final int roundNumber, final int seat, final long timeLeftMs) {
        if (game != null) {
            game.onRemoteRound(timeLeftMs, script, roundNumber);
        }
    }
    
    public final void onStart() {
        try {
            // Class.forName throws when the Nokia class is absent, which skips the backlight call
            // on other devices.
            Class.forName("com.nokia.mid.ui.DeviceControl");
            DeviceControl.setLights(0, 100);
        } catch (Exception ex) {}
        // initSettings must come first so that record 1 exists before loadSettings reads it on a
        // first run.
        initSettings();
        loadSettings();
        Strings.setLanguage(this.getLocale());
        show(new SplashScreen(this, 0));
        // state and stopRequested are set before the thread starts, so run begins at the splash
        // wait.
        state = 1;
        stopRequested = false;
        (thread = new Thread(this)).start();
    }
    
    public final byte[] getKey() {
        return Game.newGame().toString().getBytes();
    }
    
    public final void sendPacket(final long localScore, final long opponentScore, final byte[] script, final int roundNumber, final int opponentIndex) {
        // the host's score always goes first
        long[] scores;
        // Needs an active game from onResult, since isHost is called on it.
        if (game.isHost()) {
            scores = new long[] { localScore, opponentScore };
        } else {
            scores = new long[] { opponentScore, localScore };
        }
        this.startBatch(scores, script, roundNumber, opponentIndex);
    }
    
    /**
     * Creates the store when needed and, only when it has no records, writes the default record of
     * 10000 coins and sound on; any failure leaves it as it was.
     */
    public static void initSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() == 0) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeLong(10000L);
                dataOutputStream.writeBoolean(true);
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                store.addRecord(byteArray, 0, byteArray.length);
            }
        } catch (Exception ex) {} finally {
            closeQuietly(store);
        }
    }
    
    public static void saveSettings() {
        RecordStore store = null;
        try {
            // Opens without create, so nothing is saved until initSettings has made the store, and
            // setRecord replaces record 1 in place.
            store = RecordStore.openRecordStore("settings", false);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeLong(coins);
            dataOutputStream.writeBoolean(soundOn);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            store.setRecord(1, byteArray, 0, byteArray.length);
        } catch (Exception ex) {} finally {
            closeQuietly(store);
        }
    }
    
    public static void loadSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("settings", false);
            // Fields are read in the order saveSettings writes them: a long, then a boolean; on
            // any failure coins and soundOn keep their current values.
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            coins = dataInputStream.readLong();
            soundOn = dataInputStream.readBoolean();
            recordLoaded = true;
        } catch (Exception ex) {} finally {
            closeQuietly(store);
        }
    }
    
    public static long getCoins() {
        return coins;
    }

    /**
     * How long, in ms, the game screen waits between two polls of the server.
     */
    public static long tickInterval() {
        return 3000;
    }
}
