/*
 * Combines four roles in one class, chosen by mode. Mode 0 is the single background worker that
 * takes queued upload requests one at a time, 1 is an upload request that posts its data in
 * chunks, 2 is the progress screen shown during an upload, and 3 is a timed message page started
 * by BaseMidlet.showAdPage. Each instance's work runs on a thread of its own through run, which
 * switches on mode, and cancel stops it using that mode's lock. An upload is queued by enqueue,
 * given its full URL and owner by the worker in prepareRequest, and sent chunk by chunk through
 * postChunk with retries. On success it passes the last response body to the dispatcher and then
 * frees the worker for the next request.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {
    /**
     * Taken from BaseMidlet.getInstance when this class loads, so the BaseMidlet constructor must
     * have run by then.
     */
    private static final BaseMidlet midlet;
    /**
     * Set by cancel and polled by each mode's loop; for modes 1 and 3, cancel writes it under the
     * lock that the final checks hold.
     */
    public boolean stopped;
    private int mode;
    /**
     * Upload requests waiting for the worker; only the mode 0 instance has one, and it is guarded
     * by lock.
     */
    private Vector queue;
    /**
     * Guards instance and queue, and is the monitor the worker waits on.
     */
    private static Object lock;
    /**
     * Read by the worker loop and cleared by the upload thread through clearCurrent; volatile lets
     * the loop see that change.
     */
    private volatile SplashCanvas current;
    private static SplashCanvas instance;
    /**
     * The worker that started this request, set in prepareRequest.
     */
    private SplashCanvas owner;
    private String url;
    private byte[] data;
    private long storeId;
    private boolean showAd;
    private boolean reportEnabled;
    private int retries;
    /**
     * Makes cancel and the end of upload exclusive, so once cancel returns a request starts no UI
     * build and shows no error.
     */
    private Object responseLock;
    /**
     * Body of the latest chunk answered with 200; only the last chunk's body reaches buildUi.
     */
    private byte[] response;
    private HttpConnection connection;
    /**
     * Offsets of the eight spinner dots, one for each colour.
     */
    private int[][] dotPositions = new int[][]{{6, -2}, {12, 0}, {14, 6}, {12, 12}, {6, 14}, {0, 12}, {-2, 6}, {0, 0}};
    /**
     * Sets which colour each dot gets; run lowers it by one each frame, wrapping from 0 to 7.
     */
    private int spinnerOffset;
    private static final int[] spinnerColors;
    /**
     * Makes the first -7 key act only once.
     */
    private boolean exiting = false;
    private Image adImage;
    private long delay;
    private String message;
    private Hashtable params;
    private String[] lines;
    /**
     * Set once the page's delay has passed without a cancel.
     */
    private boolean showSpinner;
    /**
     * Shared with BaseMidlet.wrapText, so wrapped lines are measured with the font that paint
     * draws them in.
     */
    public static final Font font;


    static {

        midlet = BaseMidlet.getInstance();
        lock = new Object();

        spinnerColors = new int[]{-14271911, -13153946, -12035981, -10391418, -8681574, -5327423, -2367773, -1};

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public final void cancel() {
        switch (mode) {

            // The spinner loop sees the flag within one 60 ms frame; nothing wakes it.
            case 2:

                stopped = true;

                return;

            // Taken under responseLock so that it cannot fall between upload's final stopped check
            // and the work that check guards.
            case 1:

                synchronized (responseLock) {
                    stopped = true;
                }

                break;

            // Clears the singleton first, so the next getInstance builds a fresh worker, then
            // wakes the loop so it exits without waiting out its 100 ms.
            case 0:

                synchronized (lock) {
                    instance = null;

                    stopped = true;

                    lock.notifyAll();
                }

                break;
            // Wakes the delay or frame wait in run, and also stops the upload worker.
            case 3:
                synchronized (BaseMidlet.lock) {
                    stopped = true;

                    BaseMidlet.lock.notifyAll();

                    getInstance().cancel();
                }
                break;
        }
    }

    public final void run() {

        switch (mode) {

            case 1:
                upload();

                return;

            // On each pass, if the worker is idle, it takes the oldest queued request and starts
            // it through prepareRequest; otherwise it waits up to 100 ms, which releases lock so
            // enqueue and cancel can get in.
            case 0:
                synchronized (lock) {

                    while (!stopped) {

                        if (current == null) {

                            if (queue.size() > 0) {
                                current = (SplashCanvas) queue.elementAt(0);
                                queue.removeElementAt(0);
                                current.prepareRequest(this);
                                continue;
                            }

                        }
                        try {
                            lock.wait(100);
                        } catch (Exception e) {
                        }

                    }

                    // A request still running when the worker stops is cancelled along with it.
                    if (current != null) {
                        current.cancel();
                    }

                    return;
                }
            case 2:

                while (!stopped) {
                    // Adding the length keeps the remainder non-negative: offset 0 becomes 7, then
                    // 6.
                    spinnerOffset = (spinnerColors.length + spinnerOffset - 1) % spinnerColors.length;
                    repaint();

                    // A timed wait on itself serves as a 60 ms pause between frames.
                    synchronized (this) {

                        try {
                            wait(60);
                        } catch (Exception e) {
                        }
                    }

                }
                break;
            case 3:
                // Waits out delay unless cancel wakes it first; a delay of 0 waits until
                // cancelled, since Object.wait(0) has no timeout.
                synchronized (BaseMidlet.lock) {
                    if (!stopped) {
                        try {
                            BaseMidlet.lock.wait(delay);
                        } catch (Exception e) {
                        }
                    }

                    if (!stopped) {
                        showSpinner = true;

                        new ScreenLoader(8);
                    }
                }

                // Animates until stopped, checking the flag under BaseMidlet.lock, where cancel
                // sets it; the 60 ms wait releases the lock between frames.
                while (true) {

                    spinnerOffset = (spinnerColors.length + spinnerOffset - 1) % spinnerColors.length;
                    repaint();
                    try {

                        synchronized (BaseMidlet.lock) {
                            if (stopped) {

                                break;

                            }

                            BaseMidlet.lock.wait(60);
                        }

                    } catch (Exception e) {
                    }
                }

                break;

        }
    }

    /**
     * Builds the queue worker and starts its loop at once; reached only through getInstance.
     */
    private SplashCanvas() {
        queue = new Vector();

        mode = 0;

        BaseMidlet.runAsync(this);

    }

    /**
     * Lets the worker take the next request; the request calls this when it ends.
     */
    private void clearCurrent() {
        this.current = null;


    }

    /**
     * Only queues the request; the worker loop picks it up within 100 ms.
     */
    public final void enqueue(final SplashCanvas s) {
        synchronized (lock) {

            queue.addElement(s);
        }

    }

    /**
     * Creates and starts a worker when none exists, including after cancel has cleared it.
     */
    public static SplashCanvas getInstance() {
        synchronized (lock) {

            if (instance == null) {
                instance = new SplashCanvas();
            }

            return instance;
        }

    }


    /**
     * A mode 1 request does nothing until the worker calls prepareRequest, which starts its
     * thread.
     */
    public SplashCanvas(String url, byte[] data, long storeId, boolean reportEnabled, boolean showAd, int retries) {
        this.url = url;
        this.data = data;
        this.storeId = storeId;
        this.reportEnabled = reportEnabled;
        this.showAd = showAd;
        this.retries = retries;

        this.responseLock = new Object();

        this.mode = 1;


    }

    /**
     * Runs on the worker thread while it holds lock. With reporting on, the payload, store id and
     * short url are saved to records first. The full URL adds to the server base from an
     * application attribute, after ? or & depending on whether url already has a query, a gd value
     * made of the install id and the base-62 store id, last-upload time and current time, joined
     * by -, then the app id. A store id of 62 gives the part 10.
     */
    private void prepareRequest(SplashCanvas owner) {
        this.owner = owner;

        if (reportEnabled) {

            midlet.setRecord(BaseMidlet.RI_IMS, data);

            midlet.setLongRecord(BaseMidlet.RI_LIS, storeId);
            midlet.setRecord(BaseMidlet.RI_LMR, url.getBytes());
        }

        final StringBuffer b = new StringBuffer(midlet.getAppProperty("Galrotix-Server-URL"));

        b.append(url);

        int index = url.indexOf('?');

        if (index == -1) {
            b.append('?');
        } else {
            b.append('&');
        }

        b.append("gd=").append(new String(midlet.getRecord(BaseMidlet.RI_GID)));
        b.append("-").append(BaseMidlet.toBase62(storeId));

        b.append("-").append(BaseMidlet.toBase62(midlet.getLongRecord(BaseMidlet.RI_TIE)));
        b.append("-").append(BaseMidlet.toBase62(System.currentTimeMillis()));
        b.append("-").append(midlet.getAppId());


        url = b.toString();

        BaseMidlet.runAsync(this);
    }

    private void upload() {

        SplashCanvas adPage = null;

        try {

            int currentState;

            int chunkIndex;

            final StringBuffer b = new StringBuffer();

            do {

                // A restart at a halved chunk size keeps the screen it already shows.
                if (showAd && adPage == null) {
                    adPage = new SplashCanvas(this);

                    midlet.show(adPage);
                }

                // The chunk size is read again on every pass, so a halving from the previous pass
                // takes effect.
                int maxLength = (int) midlet.getLongRecord(BaseMidlet.RI_PSL);

                // Rounds up: 40000 bytes at 16384 give 2 full chunks plus 7232 bytes, so 3 chunks.
                // Empty data gives 0 chunks and finishes at once without a request.
                int chunkCount = data.length / maxLength;

                if ((data.length % maxLength) != 0) {
                    chunkCount += 1;
                }

                int offset = 0;

                currentState = 0;

                for (chunkIndex = 0; chunkIndex < chunkCount; chunkIndex++) {
                    final int adjustedSize = Math.min(data.length - offset, maxLength);

                    b.setLength(0);

                    // Each request carries its chunk index and the chunk count in the query.
                    b.append("&pi=").append(chunkIndex).append("&pc=").append(chunkCount);

                    // A cancel between chunks is handled like a stopped result.
                    if (stopped) {
                        currentState = 2;
                    } else {
                        currentState = postChunk(url + b, data, offset, adjustedSize, retries);
                    }

                    switch (currentState) {

                        case 0:

                            offset += maxLength;

                            break;

                        // Stopped: cancelling the worker also ends its loop, so no further queued
                        // request runs.
                        case 2:
                            owner.cancel();

                            owner.clearCurrent();

                            return;

                        // The server asked for smaller chunks: the halved size is kept for later
                        // uploads, chunkIndex is pushed past the end to leave the for loop, and
                        // the do loop starts over from the first chunk, so 16384 becomes 8192.
                        case 1:
                            maxLength /= 2;

                            midlet.setLongRecord(BaseMidlet.RI_PSL, maxLength);

                            chunkIndex = chunkCount;

                            break;
                        // Any other code, whether an HTTP status, -1 or -2, ends the upload; the
                        // error is shown only if no cancel came first.
                        default:
                            synchronized (responseLock) {

                                if (!stopped) {
                                    owner.cancel();

                                    BaseMidlet.getDispatcher().showErrorCode(currentState);
                                }

                                return;
                            }
                    }

                }

            } while (currentState != 0);


            // On success, the saved payload record is emptied and the last-upload time refreshed
            // before the UI is built.
            midlet.setRecord(BaseMidlet.RI_IMS, null);

            midlet.setLongRecord(BaseMidlet.RI_TIE, System.currentTimeMillis());

            synchronized (responseLock) {
                if (!stopped) {
                    BaseMidlet.getDispatcher().buildUi(this.response);
                }

                owner.clearCurrent();
            }
        } finally {
            // The progress screen ends on every exit path, including early returns and exceptions.
            if (adPage != null) {
                adPage.cancel();
            }
        }
    }

    /**
     * Returns 0 on success, 1 when the server answers 100, 2 when stopped, -1 on an exception, -2
     * when no connection opens, or else the HTTP status. retries counts attempts in all: 3 allows
     * up to three, and 1 or less allows one.
     */
    private int postChunk(String url, byte[] data, int off, int len, int retries) {
        OutputStream out = null;
        InputStream in = null;

        int errorCode = 0;

        try {
            // The third argument asks the platform for timeout exceptions, which end up in the
            // catch as -1.
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);

            if (connection == null) {
                errorCode = -2;
            } else {
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Language", "en-US");
                connection.setRequestProperty("Accept", "application/octet-stream");
                connection.setRequestProperty("Accept-Charset", "*");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Connection", "close");

                out = connection.openOutputStream();

                out.write(data, off, len);

                final int responseCode = connection.getResponseCode();

                switch (responseCode) {

                    // Any status other than 100 and 200 becomes the result as it is, for example
                    // 404.
                    default:
                        errorCode = responseCode;
                        break;

                    case 100: // Continue: MIDP 2.0 names no constant for it
                        // the chunk size is halved by the caller
                        return 1;

                    case HttpConnection.HTTP_OK:

                        in = connection.openInputStream();

                        // Reads the body to its end in 128-byte steps.
                        byte[] b = new byte[128];
                        int n;

                        ByteArrayOutputStream bao = new ByteArrayOutputStream();

                        while ((n = in.read(b)) != -1) {
                            bao.write(b, 0, n);

                        }

                        this.response = bao.toByteArray();


                        break;
                }
            }
        } catch (Exception e) {

            errorCode = -1;

        } finally {

            BaseMidlet.closeQuietly(in);

            BaseMidlet.closeQuietly(out);

            BaseMidlet.closeQuietly(connection);

        }

        // A cancel overrides any result, even a 200, and stops retrying; a 100 never reaches here,
        // so it is neither retried nor turned into 2.
        if (stopped) {
            errorCode = 2; // Stopped
        } else if (errorCode != 0 && retries > 1) {
            return postChunk(url, data, off, len, retries - 1);
        }

        return errorCode;

    }

    /**
     * Builds the progress screen shown during an upload. Its animation thread starts at once, and
     * a missing /adImage.png leaves the image null so that paint skips it.
     */
    private SplashCanvas(SplashCanvas parent) {

        this.mode = 2;

        BaseMidlet.runAsync(this);

        setFullScreenMode(true);

        try {
            adImage = Image.createImage("/adImage.png");
        } catch (Exception e) {
        }
    }


    public SplashCanvas(long delay, String message, Hashtable parameters, String[] lines) {


        this.mode = 3;

        this.delay = delay;

        // Concatenation turns a null message into the text "null", so drawString always gets a
        // string.
        this.message = message + "";

        this.params = parameters;

        this.lines = lines;

        setFullScreenMode(true);

    }

    /**
     * Anchors text at the bottom right of a 128 by 160 layout, two pixels in from each edge.
     */
    private final static void drawBottomRight(Graphics g, String text) {
        g.drawString(text, 126, 158, Graphics.RIGHT | Graphics.BOTTOM);

    }

    /**
     * Dot i takes colour (i + spinnerOffset) mod 8, so as run lowers the offset the colours step
     * from dot to dot. Each dot is a 4-pixel circle shifted by 4.
     */
    private void drawSpinner(Graphics g) {
        for (int i = 0; i < spinnerColors.length; i++) {
            int color = spinnerColors[(i + spinnerOffset) % spinnerColors.length];
            g.setColor(color);
            g.fillArc(4 + dotPositions[i][0], 4 + dotPositions[i][1], 4, 4, 0, 360);
        }
    }

    /**
     * Draws into a fixed 128 by 160 area whatever the screen size; only modes 2 and 3 draw
     * anything beyond the background and image.
     */
    public final void paint(Graphics g) {

        g.setColor(0x263A59);
        g.fillRect(0, 0, 128, 160);

        if (adImage != null) {
            g.drawImage(adImage, 64, 90, Graphics.VCENTER | Graphics.HCENTER);
        }

        g.setColor(0xffffff);


        switch (mode) {

            case 2:
                drawBottomRight(g, BaseMidlet.getLabel(BaseMidlet.TE_CON));

                drawSpinner(g);

                return;
            case 3:
                drawBottomRight(g, message);

                if (showSpinner) {
                    drawSpinner(g);
                }

                g.setColor(0xffffff);

                g.setFont(font);

                if (lines != null) {

                    for (int i = 0; i < lines.length; i++) {
                        // Lines are 12 pixels apart and centred as a block: 3 lines start at y 62,
                        // since (160 - 36) / 2 is 62, and continue at 74 and 86.
                        g.drawString(lines[i], 64, (160 - (lines.length * 12)) / 2 + (i * 12), Graphics.TOP | Graphics.HCENTER);

                    }
                }

                break;
        }

    }

    public final void keyPressed(int code) {

        if (exiting) {
            return;
        }

        switch (mode) {

            case 2:
                switch (code) {
                    // On the progress screen, key -7 stops all background work through shutdown
                    // and builds ScreenLoader(5).
                    case -7:
                        exiting = true;

                        BaseMidlet.shutdown();

                        new ScreenLoader(5);

                        break;

                }
                return;
            case 3:

                switch (code) {
                    // On a message page, key -7 cancels the page, which also stops the upload
                    // worker, then passes the page's parameters to the dispatcher if there are
                    // any.
                    case -7:
                        exiting = true;

                        cancel();

                        if (params != null) {

                            BaseMidlet.getDispatcher().dispatch(params);

                        }

                        return;

                }
                return;
        }

    }


    /**
     * Clearing the field when the page leaves the screen lets showAdPage show a new page even if
     * this one has stopped.
     */
    public final void hideNotify() {
        switch (mode) {

            case 3:
                synchronized (BaseMidlet.lock) {
                    midlet.splash = null;
                }

                return;
        }
    }


}
