package cz.galrotix.game.maumau;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.BaseMidlet;

/** Server answers in the wire format that ScreenLoader.buildUi reads, and decks for them. */
final class Answers {

    static final int SEVEN = 1, NINE = 3, TEN = 4, JACK = 5, QUEEN = 6, KING = 7, ACE = 8;

    private Answers() {
    }

    /** The portal's home: a list with one entry. */
    static byte[] home() throws IOException {
        Records home = new Records();
        home.tag(5).utf("Home").tag(0).utf("Play").action("play.aspx", "", true, 1, false).writeShort(-1);
        return home.done();
    }

    /** A plain PNG image for image records. */
    static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB),
            "png", out);
        return out.toByteArray();
    }

    /** Tagged records written one after another. */
    static final class Records extends DataOutputStream {
        Records() {
            super(new ByteArrayOutputStream());
        }

        Records tag(int tag) throws IOException {
            writeByte(tag);
            return this;
        }

        Records utf(String text) throws IOException {
            writeUTF(text);
            return this;
        }

        Records bytes(byte[] b) throws IOException {
            BaseMidlet.writeBytes(this, b);
            return this;
        }

        Records action(String url, String post, boolean sendKey, int type, boolean sendFields) throws IOException {
            utf(url).bytes(post.getBytes()).writeBoolean(sendKey);
            writeByte(type);
            writeBoolean(sendFields);
            return this;
        }

        byte[] done() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    /** The card of this suit (1 to 4) and column (1 for the 7 to 8 for the ace). */
    static int card(int suit, int column) {
        return (suit - 1) * 8 + column - 1;
    }

    /** A card's text form in decks and scripts. */
    static String text(int card) {
        return Integer.toString(card + 1);
    }

    /**
     * The same deck for each round: seat 0 is dealt hand0, seat 1 hand1, top lies face up and
     * the deck's first draws are drawn; every other card lies under them.
     */
    static String deck(int[] hand0, int[] hand1, int top, int... drawn) {
        Integer[] slots = new Integer[32];
        for (int j = 0; j < 4; j++) {
            slots[31 - j] = hand0[j];
            slots[27 - j] = hand1[j];
        }
        slots[23] = top;
        for (int j = 0; j < drawn.length; j++) {
            slots[22 - j] = drawn[j];
        }
        int free = 0;
        for (int c = 0; c < 32; c++) {
            if (!java.util.Arrays.asList(slots).contains(c)) {
                while (slots[free] != null) {
                    free++;
                }
                slots[free] = c;
            }
        }
        StringBuffer round = new StringBuffer();
        for (int i = 0; i < 32; i++) {
            round.append(i == 0 ? "" : ",").append(text(slots[i]));
        }
        return "[j2me-1.0.0]" + round + "|" + round + "|" + round;
    }

    /** A -112 record: a game starts with these names, seats, deck and scripts (none: all empty). */
    static byte[] game(String[] names, int seatToPlay, int ownSeat, long turnTime, String deck, String... scripts)
        throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(-112);
        out.writeInt(names.length);
        for (int i = 0; i < names.length; i++) {
            out.writeUTF(names[i]);
        }
        out.writeInt(0);
        out.writeByte(seatToPlay);
        out.writeByte(ownSeat);
        out.writeLong(turnTime);
        out.writeLong(turnTime);
        out.writeBoolean(true);
        BaseMidlet.writeBytes(out, deck.getBytes());
        if (scripts.length == 0) {
            scripts = new String[names.length];
        }
        out.writeInt(scripts.length);
        for (int i = 0; i < scripts.length; i++) {
            out.writeBoolean(scripts[i] != null);
            if (scripts[i] != null) {
                BaseMidlet.writeBytes(out, scripts[i].getBytes());
            }
        }
        out.writeInt(0);
        out.writeInt(0);
        BaseMidlet.writeBytes(out, "match".getBytes());
        return bytes.toByteArray();
    }
}
