/*
 * Stand-in for the game's server, which is not part of this project. It answers the MIDlet's
 * requests as the client's code reads them: players, names, the waiting player, matches, each
 * player's newest script, chat lines and results, all kept in memory.
 *
 *     java stubs/server/GalrotixServer.java [port] [turn time in ms]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class GalrotixServer {

    static final class Player {
        final String installId;
        final String session;
        String name;
        byte[] waitingDeck;
        Match match;
        int seat;
        boolean started;
        int won, lost, drawn;

        Player(int number) {
            installId = "i" + number;
            session = "s" + number;
            name = "Player " + number;
        }
    }

    static final class Match {
        final String token;
        final Player[] players;
        final byte[] deck;
        final byte[][] scripts = new byte[2][];
        final boolean[] handedOn = {true, true};
        final List<List<String>> chat = List.of(new ArrayList<>(), new ArrayList<>());
        int ply;
        int toMove;
        long deadline;
        boolean recorded;

        Match(String token, Player first, Player second, byte[] deck, long deadline) {
            this.token = token;
            this.players = new Player[] {first, second};
            this.deck = deck;
            this.deadline = deadline;
        }
    }

    private final long turnTime;
    private final Map<String, Player> byInstall = new HashMap<>();
    private final Map<String, Player> bySession = new HashMap<>();
    private final Map<String, Match> matches = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> chunks = new HashMap<>();
    private final List<Player> ranked = new ArrayList<>();
    private Player waiting;
    private final byte[] image = png(16, 16, 0xffcc33);
    private final byte[] scoresImage = png(64, 16, 0x33ccff);

    GalrotixServer(long turnTime) {
        this.turnTime = turnTime;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        GalrotixServer server = new GalrotixServer(args.length > 1 ? Long.parseLong(args[1]) : 60000);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("stand-in server on port " + port);
    }

    /** One chunk of a request; the answer to the last chunk is the one built from the whole body. */
    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer = new byte[0];
        try {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            String gd = query.getOrDefault("gd", "");
            int index = Integer.parseInt(query.getOrDefault("pi", "0"));
            int count = Integer.parseInt(query.getOrDefault("pc", "1"));
            byte[] chunk = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                ByteArrayOutputStream body = chunks.computeIfAbsent(gd, k -> new ByteArrayOutputStream());
                body.write(chunk);
                if (index == count - 1) {
                    chunks.remove(gd);
                    String path = exchange.getRequestURI().getPath();
                    answer = answer(path.substring(path.lastIndexOf('/') + 1), gd.split("-")[0],
                        new DataInputStream(new ByteArrayInputStream(body.toByteArray())));
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        if (answer.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    private byte[] answer(String page, String installId, DataInputStream in) throws IOException {
        Answer out = new Answer();
        if (page.equals("base.aspx")) {
            Player player = byInstall.get(installId);
            if (player == null) {
                player = new Player(byInstall.size() + 1);
                byInstall.put(player.installId, player);
                bySession.put(player.session, player);
            }
            out.tag(12).bytes(player.session.getBytes());
            out.tag(10).utf(player.installId);
            home(out);
            return out.toByteArray();
        }
        in.readByte();
        Player player = bySession.get(new String(readBytes(in)));
        if (player == null) {
            out.tag(13).utf("Galrotix").utf("Your session has ended.").utf("Exit");
            return out.toByteArray();
        }
        if (page.equals("turn.aspx")) {
            turn(player, in.readByte(), in, out);
            return out.toByteArray();
        }
        // an action: the key behind byte 4, the post behind byte 0, then the text fields
        byte[] key = null;
        Map<String, String> fields = new HashMap<>();
        while (in.available() > 0) {
            switch (in.readByte()) {
            case 4:
                key = readBytes(in);
                break;
            case 0:
                readBytes(in);
                break;
            default:
                fields.put(in.readUTF(), in.readUTF());
            }
        }
        switch (page) {
        case "play.aspx":
            play(player, key, out);
            break;
        case "cancel.aspx":
            if (waiting == player) {
                waiting = null;
            }
            if (player.match == null || player.started) {
                home(out);
            } else {
                start(player, out);
            }
            break;
        case "name.aspx":
            out.tag(5).utf("Name");
            out.tag(3).utf("name").utf("Name").writeInt(16);
            out.writeInt(0);
            out.utf(player.name);
            out.tag(4).utf("Back").action("base.aspx", false, 0, false);
            out.tag(4).utf("Save").action("save.aspx", false, 1, true);
            break;
        case "save.aspx":
            String name = fields.getOrDefault("name", "").trim();
            if (name.isEmpty()) {
                out.tag(13).utf("Name").utf("A name cannot be empty.").utf("Exit");
            } else {
                player.name = name;
                home(out);
                out.tag(6).utf("Name").utf("You play as " + name + ".").writeByte(2);
            }
            break;
        case "scores.aspx":
            out.tag(5).utf("Scores");
            for (Player p : ranked) {
                out.tag(1).utf(p.name).utf(p.won + " won, " + p.lost + " lost, " + p.drawn + " drawn");
            }
            out.tag(2).writeInt(3);
            out.bytes(scoresImage);
            out.tag(4).utf("Back").action("base.aspx", false, 0, false);
            break;
        default:
            out.tag(13).utf("Galrotix").utf("Unknown page " + page).utf("Exit");
        }
        return out.toByteArray();
    }

    private void home(Answer out) throws IOException {
        out.tag(5).utf("Galrotix");
        out.tag(9).writeBoolean(false);
        out.writeShort(1);
        out.bytes(image);
        out.tag(0).utf("Play").action("play.aspx", true, 1, false).writeShort(1);
        out.tag(0).utf("Name").action("name.aspx", false, 1, false).writeShort(1);
        out.tag(0).utf("Scores").action("scores.aspx", false, 1, false).writeShort(1);
    }

    /** The first player waits with the deck that Play uploaded; the next one is matched with him. */
    private void play(Player player, byte[] deck, Answer out) throws IOException {
        if (waiting == null || waiting == player) {
            waiting = player;
            player.waitingDeck = deck;
            player.match = null;
            waitPage(out);
            return;
        }
        Player first = waiting;
        waiting = null;
        Match match = new Match("m" + (matches.size() + 1), first, player, first.waitingDeck,
            System.currentTimeMillis() + turnTime);
        matches.put(match.token, match);
        first.match = player.match = match;
        first.seat = 0;
        player.seat = 1;
        first.started = player.started = false;
        start(player, out);
    }

    private void waitPage(Answer out) throws IOException {
        out.tag(-109).writeLong(3000);
        out.writeBoolean(true);
        out.utf("Cancel").action("cancel.aspx", false, 1, false);
        out.writeBoolean(true);
        out.utf("Waiting for an opponent");
        out.bytes("wait".getBytes());
    }

    private void start(Player player, Answer out) throws IOException {
        Match match = player.match;
        player.started = true;
        out.tag(-112).writeInt(2);
        out.utf(match.players[0].name).utf(match.players[1].name).writeInt(match.ply);
        out.writeByte(match.toMove);
        out.writeByte(player.seat);
        out.writeLong(Math.max(0, match.deadline - System.currentTimeMillis()));
        out.writeLong(turnTime);
        out.writeBoolean(true);
        out.bytes(match.deck).writeInt(2);
        for (byte[] script : match.scripts) {
            out.writeBoolean(script != null);
            if (script != null) {
                out.bytes(script);
            }
        }
        out.writeInt(0);
        out.writeInt(0);
        out.bytes(match.token.getBytes());
    }

    private void turn(Player player, byte tag, DataInputStream in, Answer out) throws IOException {
        Match match = player.match;
        int seat = player.seat;
        long now = System.currentTimeMillis();
        switch (tag) {
        case -109:
            // the wait page's poll
            if (match != null && !player.started) {
                start(player, out);
            } else if (waiting == player) {
                waitPage(out);
            } else {
                home(out);
            }
            return;
        case -110: {
            // a move: the own script, the scores, the ply and the opponent's seat
            byte[] script = in.readBoolean() ? readBytes(in) : null;
            skipLongs(in);
            int ply = in.readInt();
            if (match != null) {
                match.scripts[seat] = script;
                match.handedOn[seat] = false;
                match.ply = ply;
                match.toMove = 1 - seat;
                match.deadline = now + turnTime;
            }
            return;
        }
        case -111: {
            // a result: the marker, the own script, the scores, who won and the end code
            if (in.readBoolean()) {
                readBytes(in);
            }
            byte[] script = in.readBoolean() ? readBytes(in) : null;
            skipLongs(in);
            byte[] ranks = new byte[in.readInt()];
            in.readFully(ranks);
            if (match != null) {
                if (script != null) {
                    match.scripts[seat] = script;
                    match.handedOn[seat] = false;
                    match.ply++;
                }
                if (!match.recorded) {
                    match.recorded = true;
                    for (int i = 0; i < 2; i++) {
                        Player p = match.players[i];
                        if (ranks[0] == ranks[1]) {
                            p.drawn++;
                        } else if (ranks[i] == 0) {
                            p.won++;
                        } else {
                            p.lost++;
                        }
                        if (!ranked.contains(p)) {
                            ranked.add(p);
                        }
                    }
                }
                player.match = null;
            }
            home(out);
            return;
        }
        case -108:
            if (match != null) {
                match.chat.get(1 - seat).add(in.readUTF());
            }
            return;
        case -112:
            if (match == null) {
                home(out);
                return;
            }
            for (String line : match.chat.get(seat)) {
                out.tag(-108).utf(line).writeLong(now);
            }
            match.chat.get(seat).clear();
            int other = 1 - seat;
            if (!match.handedOn[other]) {
                match.handedOn[other] = true;
                out.tag(-111).writeInt(match.ply);
                out.writeByte(seat);
                out.writeLong(Math.max(0, match.deadline - now));
                out.writeBoolean(true);
                out.bytes(match.scripts[other]);
            } else if (!match.recorded && now > match.deadline) {
                out.tag(-110).writeByte(match.toMove == seat ? 1 : 2);
            } else {
                out.tag(-110).writeByte(0);
            }
            out.bytes(match.token.getBytes());
            return;
        default:
            out.tag(13).utf("Galrotix").utf("Unknown request " + tag).utf("Exit");
        }
    }

    private static void skipLongs(DataInputStream in) throws IOException {
        in.skipBytes(8 * in.readInt());
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    /** A plain image of one colour. */
    private static byte[] png(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Tagged records, as ScreenLoader.buildUi reads them. */
    static final class Answer extends DataOutputStream {
        Answer() {
            super(new ByteArrayOutputStream());
        }

        Answer tag(int tag) throws IOException {
            writeByte(tag);
            return this;
        }

        Answer utf(String text) throws IOException {
            writeUTF(text);
            return this;
        }

        Answer bytes(byte[] b) throws IOException {
            writeInt(b.length);
            write(b);
            return this;
        }

        /** An action: its url, an empty post, the send-key flag, its type and the send-fields flag. */
        Answer action(String url, boolean sendKey, int type, boolean sendFields) throws IOException {
            utf(url).bytes(new byte[0]).writeBoolean(sendKey);
            writeByte(type);
            writeBoolean(sendFields);
            return this;
        }

        byte[] toByteArray() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }
}
