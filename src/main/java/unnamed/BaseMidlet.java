/*
 * Serves as the shared base of the application: it keeps a numbered record store of settings,
 * turns the MIDlet lifecycle into abstract hooks, and passes network and screen work on to
 * ScreenLoader and SplashCanvas. The constructor records the single instance and runs initStore,
 * which pads the store to at least 23 records and fills each empty one with a default. After that,
 * settings are read and written one record at a time, each call opening and closing the store,
 * with numbers kept as decimal text. Callbacks such as finish and handleData clear the chunk
 * buffers set up by startTask and startBatch before handing results to subclass hooks.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public abstract class BaseMidlet extends MIDlet {

    /**
     * Set by the constructor before initStore runs; SplashCanvas reads it once when that class is
     * first loaded, so a BaseMidlet must be built before SplashCanvas is touched.
     */
    private static BaseMidlet instance;

    /**
     * Built on first use by getDispatcher and dropped by shutdown, so the first call after a pause
     * builds a fresh one.
     */
    private static ScreenLoader dispatcher;

    private static Display display;

    /**
     * The message page that showAdPage currently shows; it is read and replaced under lock, and
     * that page's hideNotify clears it.
     */
    public SplashCanvas splash;

    /**
     * Guards splash and also serves as the monitor a message page waits on for its delay and
     * frames, so cancel can wake it with notifyAll.
     */
    public static final Object lock = new Object();

    /**
     * Guards the dispatcher field and the stopping of the upload worker in shutdown.
     */
    private static final Object stateLock = new Object();

    public final String storeName;

    public BaseMidlet() {
        // getAppId runs here before the subclass constructor body, so its result must not depend
        // on fields set there; applications with different ids get different stores.
        storeName = "_galrotix" + getAppId();

        BaseMidlet.instance = this;

        initStore();
    }

    /**
     * An index into messages for getLabel, not a record id.
     */
    public static final int TE_CON = 4;

    /**
     * Record ids for the store; each one lies in 1 to 23, the range that initStore creates.
     */
    public static final int RI_IMS = 8;

    public static final int RI_GID = 5;

    public static final int RI_PSL = 20;

    public static final int RI_LIS = 9;

    public static final int RI_LMR = 10;

    public static final int RI_TIE = 18;

    public final static int RI_AIL = 21;

    public final static int RI_URL = 17;


    /**
     * Default texts for getLabel, indexed by id; setLabels must supply the same number of entries.
     */
    private static final String[] messages = new String[]{"On - line", "Communication error", "An error occured durring communication: ", "Exit", "Abort", "Critical Error", "Malformed server data"};

    /**
     * Holds the store's format marker; initStore wipes the store when this record holds any other
     * value.
     */
    private static final int RI_RUN = 1;

    public static final int RI_LAN = 4;

    public static final int RI_LET = 6;

    public static final int RI_LOC = 7;

    public static final int RI_LTC = 15;

    public static final int RI_NIT = 16;


    /**
     * Padding comes first so that every fixed id exists, because setRecord can only overwrite a
     * record. Each default is then written only when its record is empty, except RI_TIE, which is
     * reset on every start.
     */
    private void initStore() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);

            int count = store.getNumRecords();

            // Adds empty records until there are 23, which are ids 1 to 23 in a fresh store; with
            // 5 records present it adds 18, and with 23 or more it adds none.
            for (int i = 1 + count; i < 24; i++) {
                store.addRecord(null, 0, 0);
            }

        } catch (Exception e) {
        } finally {
            BaseMidlet.closeQuietly(store);
        }

        // An empty RI_RUN means a new store, so the marker is written; any other value deletes the
        // store and rebuilds it through a recursive call.
        if (isRecordMissing(RI_RUN)) {
            setLongRecord(RI_RUN, 131335L);

        } else if (getLongRecord(RI_RUN) != 131335L) {

            BaseMidlet.closeQuietly(store);
            try {
                RecordStore.deleteRecordStore(storeName);

                initStore();

                return;
            } catch (Exception e) {
            }
        }

        if (isRecordMissing(RI_GID)) {

            // The install id comes from an application descriptor attribute, or is 0 when that
            // attribute is absent.
            String gd = getAppProperty("Galrotix-IID");

            if (gd == null) {
                gd = "0";
            }

            setRecord(RI_GID, gd.getBytes());

        }

        if (isRecordMissing(RI_LET)) {

            setLongRecord(RI_LET, System.currentTimeMillis());
        }

        if (isRecordMissing(RI_LOC)) {
            // Falls back to en-US when the platform reports no locale.
            String locale = System.getProperty("microedition.locale");

            if (locale == null) {
                locale = "en-US";
            }

            setRecord(RI_LOC, locale.getBytes());
        }

        if (isRecordMissing(RI_LIS)) {
            setLongRecord(RI_LIS, 0);
        }

        if (isRecordMissing(RI_LAN)) {
            setLongRecord(RI_LAN, 0);
        }

        if (isRecordMissing(RI_LTC)) {
            setLongRecord(RI_LTC, 86400000L);
        }
        if (isRecordMissing(RI_NIT)) {
            setLongRecord(RI_NIT, 0);
        }
        // Unlike the other records, this time is rewritten on every start; prepareRequest sends
        // it, and upload resets it after each finished upload.
        setLongRecord(RI_TIE, System.currentTimeMillis());
        if (isRecordMissing(RI_PSL)) {
            // Default chunk size in bytes for upload, which is 16384; upload halves this value and
            // stores it when a server answers 100.
            setLongRecord(RI_PSL, 16 * 1024);
        }

    }

    public final void startApp() {
        onStart();
    }

    /**
     * A pause ends background work the same way a destroy does: the subclass hook runs first, then
     * shutdown stops the upload queue and drops the dispatcher.
     */
    public final void pauseApp() {
        onPause();

        shutdown();
    }

    public final void destroyApp(boolean unconditional) {
        onDestroy();

        shutdown();
    }

    public abstract void onStart();

    public abstract void onPause();

    public abstract void onDestroy();

    public final void exit() {

        beforeExit();

        getDispatcher().sendStats();

    }

    public abstract void beforeExit();


    public static final BaseMidlet getInstance() {
        return instance;
    }

    public abstract void onInit();

    /**
     * The Display is looked up once and cached in a static field.
     */
    public final void show(Displayable d) {

        if (display == null) {
            display = Display.getDisplay(this);
        }

        display.setCurrent(d);

    }

    public abstract byte[] getKey();

    public abstract String getAppId();

    /**
     * Cancelling the queue worker clears SplashCanvas's singleton and ends its loop, and the loop
     * then cancels any upload still running; getDispatcher builds a new dispatcher afterwards.
     */
    public static void shutdown() {
        synchronized (stateLock) {

            SplashCanvas.getInstance().cancel();

            dispatcher = null;
        }
    }

    /**
     * Returns the RI_LAN value plus 20. With a stored 0 it gives 20, and finish lowers the stored
     * value only while this is above 0, so through finish it stops at -20.
     */
    public final int getCounter() {
        return (int) (getLongRecord(RI_LAN) + 20);
    }

    public final void setLocale(String locale) {
        setRecord(RI_LOC, locale.getBytes());
    }

    public abstract boolean checkLicense();

    /**
     * Uses the platform default encoding, the same one setLocale uses.
     */
    public final String getLocale() {
        return new String(getRecord(RI_LOC));
    }

    public static final ScreenLoader getDispatcher() {

        // Checked again under stateLock so that concurrent first callers build only one
        // dispatcher. The result is kept apart, so a shutdown in between cannot make it null.
        ScreenLoader result = dispatcher;
        if (result == null) {
            synchronized (stateLock) {

                if (dispatcher == null) {

                    dispatcher = new ScreenLoader(0);
                }
                result = dispatcher;
            }
        }
        return result;
    }

    public static final void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static final void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    public static final void closeQuietly(RecordStore s) {
        if (s != null) {
            try {
                s.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    public static void closeQuietly(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stores null as an empty record, which getRecord then reports as null. The store must already
     * exist, since it is opened without creating it. Errors such as a full store or an id beyond
     * the padded range are dropped without notice.
     */
    public final void setRecord(int id, byte[] value) {

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(storeName, false);

            store.setRecord(id, value == null ? new byte[0] : value, 0, value == null ? 0 : value.length);

        } catch (RecordStoreFullException e) {
        } catch (RecordStoreException e) {
        } finally {
            closeQuietly(store);

        }

    }

    /**
     * Numbers are kept as decimal text, so -1 becomes the two bytes of "-1".
     */
    public final void setLongRecord(int id, long data) {
        setRecord(id, Long.toString(data).getBytes());
    }

    /**
     * Text that is not a decimal long, and an empty record, read as 0.
     */
    public final long getLongRecord(int id) {
        final byte[] value = getRecord(id);
        try {

            return value == null ? 0 : Long.parseLong(new String(value));

        } catch (NumberFormatException e) {

            return 0;
        }
    }

    /**
     * Returns null both for an empty record and when the store or record cannot be read, so
     * callers cannot tell these cases apart.
     */
    public final byte[] getRecord(int id) {

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);

            return store.getRecord(id);

        } catch (RecordStoreException e) {
        } finally {
            closeQuietly(store);
        }

        return null;

    }

    public abstract void onResult(int roundNumber, int turnPlayer, int localIndex, long timeLeftMs, long turnTimeMs, byte[] deal, byte[][] stateScripts, String[] names);

    /**
     * Clears the buffers set by startTask and startBatch, then forwards to onResult. The chunks
     * parameter hides the field, so the field is cleared while the caller's array is passed on.
     * extractedDataValues must not be null, and its null entries become empty strings in place.
     */
    public final void finish(int rc, int status, int sessionId, long counter, long fileId, byte[] result, byte[][] chunks, byte[][] extractedData, String[] extractedDataValues, boolean fromCache) {

        this.pendingData = null;
        this.chunks = this.pendingChunks = null;

        for (int i = 0; i < extractedDataValues.length; i++) {
            if (extractedDataValues[i] == null) {
                extractedDataValues[i] = "";
            }
        }

        // Only a live result with rc 0 lowers RI_LAN, and only while getCounter is above 0; a
        // stored 0 becomes -1.
        if (fromCache == false && rc == 0 && getCounter() > 0) {
            setLongRecord(RI_LAN, (getLongRecord(RI_LAN) - 1));
        }

        onResult(rc, status, sessionId, counter, fileId, result, chunks, extractedDataValues);

    }

    /**
     * Because the brackets come after the names, chunks and pendingChunks are byte[][] while
     * pendingData is a plain byte[].
     */
    public byte[] chunks[], pendingData, pendingChunks[];

    public final void startTask(long scores[], byte[] script, byte[] marker, byte[] results, int endCode) {
        // results.length sizes both arrays and must be at least 1, since slot 0 is filled at
        // once.
        this.chunks = new byte[results.length][];

        this.chunks[0] = marker;

        this.pendingChunks = new byte[results.length][];
        this.pendingChunks[0] = script;
        // A non-zero RI_AIL sets the transparent flag passed to ScreenLoader.
        boolean isTransparent = (instance.getLongRecord(RI_AIL) != 0);

        new ScreenLoader(scores, results, endCode, isTransparent);

    }


    /**
     * scores needs at least one entry, since it sizes pendingChunks and slot 0 is filled. RI_AIL
     * decides which ScreenLoader constructor runs, and only the zero case passes getTimestamp.
     */
    public final void startBatch(long scores[], byte[] script, int roundNumber, int opponentIndex) {
        boolean isTransparent = (instance.getLongRecord(RI_AIL) != 0);

        this.pendingChunks = new byte[scores.length][];

        if (isTransparent) {
            this.pendingChunks[0] = script;
            new ScreenLoader(scores, roundNumber, opponentIndex);

            return;
        } else {
            this.pendingChunks[0] = script;
            new ScreenLoader(roundNumber, opponentIndex, instance.getTimestamp());
        }
    }

    /**
     * Drops any buffers left by startTask or startBatch before calling onData, as finish does.
     */
    public final void handleData(byte[] script, int roundNumber, int seat, long timeLeftMs) {
        this.pendingData = null;
        this.chunks = this.pendingChunks = null;

        this.onData(script, roundNumber, seat, timeLeftMs);

    }

    public abstract void onData(byte[] script, int roundNumber, int seat, long timeLeftMs);

    public abstract void onCompleted();

    /**
     * Reads a length-prefixed block as written by writeBytes: a four-byte big-endian count from
     * readInt, then that many bytes. A negative count fails when the array is created.
     */
    public static final byte[] readBytes(DataInputStream in) throws IOException {
        return readFully(in, in.readInt());
    }

    public static final byte[] readFully(InputStream in, int length) throws IOException {

        byte[] b = new byte[length];

        // read may return fewer bytes than asked, so it is called until the buffer is full; an
        // end of stream before that is an EOFException.
        for (int c = 0, n; c < length; ) {
            if ((n = in.read(b, c, length - c)) == -1) {
                throw new EOFException();
            }
            c += n;
        }

        return b;
    }

    /**
     * Counterpart of readBytes; value must not be null.
     */
    public static final void writeBytes(DataOutputStream out, byte[] value) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }


    /**
     * Replacement texts installed by setLabels; null until then.
     */
    private static String[] labels;

    /**
     * Requires exactly as many entries as messages. The array itself is kept, not copied, so later
     * changes to it show through getLabel.
     */
    public static final void setLabels(String[] replacements) throws IndexOutOfBoundsException {
        if (messages.length != replacements.length) {
            throw new IndexOutOfBoundsException();
        }

        BaseMidlet.labels = replacements;
    }

    /**
     * Each id falls back to its built-in text on its own, so a replacement array may leave some
     * entries null; an id outside the messages range throws.
     */
    public static final String getLabel(int id) {
        if (labels == null || labels[id] == null) {
            return messages[id];
        }

        return labels[id];
    }

    /**
     * True only when RI_URL is empty or cannot be read.
     */
    public final boolean isEnabled() {

        if (isRecordMissing(RI_URL)) {
            return true;
        }

        return false;
    }

    /**
     * The request is queued on the worker singleton, which is created and started here if none
     * exists, and it runs after any requests queued before it.
     */
    public static void submit(final String url, byte[] data, final long storeId, final boolean cacheIds, final boolean showSplashScreen, final int retries) {
        SplashCanvas.getInstance().enqueue(new SplashCanvas(url, data, storeId, cacheIds, showSplashScreen, retries));

    }


    public abstract void onMessage(String message);

    public static void submitText(String message) {
        new ScreenLoader(message);
    }

    public abstract void onEvent(int code);

    /**
     * Digits 0 to 9 stay digits, 10 to 35 map to a to z because 'W' + 10 is 'a', and 36 to 61 map
     * to A to Z. So 62 gives "10" and 3843 gives "ZZ". Zero gives "0" and a negative value gives
     * an empty string.
     */
    public static final String toBase62(long value) {
        final StringBuffer buf = new StringBuffer();

        if (value == 0) {
            buf.append('0');
        }

        while (value > 0) {
            final int digit = (int) (value % 62);

            if (digit <= 9) {
                buf.insert(0, (char) ('0' + digit));
            } else if (digit <= 35) {
                buf.insert(0, (char) ('W' + digit));
            } else {
                buf.insert(0, (char) ('A' - 36 + digit));
            }

            value /= 62;
        }

        return buf.toString();
    }

    public abstract long getTimestamp();

    public static void tick() {
        new ScreenLoader(7);
    }

    public final boolean isRecordMissing(int id) {

        if (getRecord(id) == null) {
            return true;
        }

        return false;
    }

    /**
     * Starts a new thread for each call; nothing keeps or joins it.
     */
    public static void runAsync(final Runnable r) {
        new Thread(r).start();
    }

    /**
     * Under lock, a current page that has already stopped blocks the new one until its hideNotify
     * clears splash. Otherwise the old page is cancelled, which also cancels the upload worker,
     * and the new page is shown and started. The text is wrapped to 128 pixels, the width paint
     * uses.
     */
    public final void showAdPage(final long delay, final String message, final Hashtable action, String text) {

        synchronized (lock) {
            if (splash != null) {

                if (splash.stopped) {
                    return;
                }

                splash.cancel();
            }


            splash = new SplashCanvas(delay, message, action, wrapText(text, 128, SplashCanvas.font));

            show(splash);

            BaseMidlet.runAsync(splash);
        }
    }

    /**
     * Splits text into lines measured against maxWidth, breaking at the last space or, if there is
     * none, inside a word; a newline forces a break and is dropped. "ab\n" gives "ab" and a
     * trailing empty line, and an empty string gives one empty line.
     */
    public static final String[] wrapText(final String string, final int maxWidth, final Font font) {

        if (string.length() == 0) {
            return new String[]{string};
        }

        // Only a plain space counts as a break point.
        final byte sepChar = ' ';

        final Vector v = new Vector(8);

        final char[] chars = string.toCharArray();

        int width = 0;

        // Index of the last character; reaching it ends the loop.
        final int len = string.length() - 1;

        int i = 0;

        int lineStart = 0;

        int sepIndex = -1;

        char c;

        while (true) {
            c = chars[i];

            if (c == sepChar) {
                sepIndex = i;
            } else if (c == '\n') {

                // A newline ends the line and is left out of it; the new line has no separator yet.
                v.addElement(string.substring(lineStart, i));

                lineStart = i + 1;

                sepIndex = -1;

                width = 0;
            }

            width += font.charWidth(chars[i]);

            if (i == len) {
                // end, finish up
                v.addElement(string.substring(lineStart));

                final String[] result = new String[v.size()];

                v.copyInto(result);

                return result;
            }

            // For example, with every character 10 wide and maxWidth 35, "ab cd" overflows at c
            // with width 40, so "ab" is added and the next line starts at c.
            if (width > maxWidth) {
                // break at the last separator, or at the current character if there is none;
                // the current character is measured again on the new line
                final int breakIndex = sepIndex != -1 ? sepIndex : i;

                v.addElement(string.substring(lineStart, breakIndex));

                width = font.stringWidth(string.substring(breakIndex, i));

                lineStart = breakIndex;

                // Skips the space itself so that it does not lead the next line.
                if (sepIndex != -1) {
                    lineStart++;
                }

                sepIndex = -1;

                continue;
            }

            i++;
        }
    }

    public abstract void onPrompt(String title, String message, String label);

    public static String getVersion() {
        final StringBuffer b = new StringBuffer();

        // Builds the fixed string 2.1.10.
        b.append(2).append('.').append(1).append('.').append(10);

        return b.toString();
    }

    /**
     * Delegates to the dispatcher, building it first if needed.
     */
    public static Displayable createScreen(String url, String data, String conf) {
        return getDispatcher().createForm(url, data, conf);
    }
}
