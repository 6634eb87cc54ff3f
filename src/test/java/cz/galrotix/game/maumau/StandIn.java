/*
 * Launches the server from stubs/server/GalrotixServer.java in a separate JVM on a free local
 * port, and offers a Player that speaks its protocol over plain HTTP. A Player registers through
 * base.aspx when constructed. Then act and result open each body with the session it got, and post
 * sends each body as the only chunk and reads the whole answer.
 */
package cz.galrotix.game.maumau;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import unnamed.BaseMidlet;

/** The server stand-in in a process of its own, and players that speak to it without a MIDlet. */
final class StandIn {

    final String url;
    private final Process process;

    StandIn(long turnTime) throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket closes at once so that the server
        // process can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        url = "http://localhost:" + port + "/";
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/GalrotixServer.java",
            Integer.toString(port), Long.toString(turnTime)).redirectErrorStream(true)
            .redirectOutput(new File("target/stand-in-" + port + ".log")).start();
        // Up to 300 connects, 100 ms apart, give the process about 30 seconds to start listening.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stand-in did not start");
    }

    void stop() {
        process.destroy();
    }

    /** A second player, speaking the client's protocol by hand. */
    final class Player {
        /**
         * "0" matches none of the ids the server hands out ("i" plus a number), so each new Player
         * is registered as a new player.
         */
        private String install = "0";
        private byte[] session;

        Player() throws IOException {
            // The two readByte calls skip the tags 12 and 10 that the server writes before the
            // session and the install id.
            DataInputStream in = post("base.aspx", new byte[] {2});
            in.readByte();
            session = BaseMidlet.readBytes(in);
            in.readByte();
            install = in.readUTF();
        }

        /** An action with the session, the key behind byte 4, and fields behind byte 1. */
        DataInputStream act(String page, byte[] key, String... fields) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(3);
            BaseMidlet.writeBytes(out, session);
            if (key != null) {
                out.writeByte(4);
                BaseMidlet.writeBytes(out, key);
            }
            out.writeByte(0);
            out.writeInt(0);
            for (int i = 0; i < fields.length; i += 2) {
                out.writeByte(1);
                out.writeUTF(fields[i]);
                out.writeUTF(fields[i + 1]);
            }
            return post(page, bytes.toByteArray());
        }

        /** A result from this player's seat: who won, as GameCanvas.pairBytes gives it, and the code. */
        void result(byte[] ranks, int code, byte[] match) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(3);
            BaseMidlet.writeBytes(out, session);
            // -111 marks a result; the two false flags mean no marker and no script, and int 0 is
            // an empty score list for the server to skip.
            out.writeByte(-111);
            out.writeBoolean(false);
            out.writeBoolean(false);
            out.writeInt(0);
            out.writeInt(ranks.length);
            out.write(ranks);
            out.writeByte(code);
            BaseMidlet.writeBytes(out, match);
            post("turn.aspx", bytes.toByteArray());
        }

        private DataInputStream post(String page, byte[] body) throws IOException {
            // The server keys chunks by gd and takes the install id from it up to the first '-';
            // pi=0 with pc=1 makes this body the only chunk, so it is answered at once.
            HttpURLConnection c = (HttpURLConnection) new URL(url + page + "?gd=" + install + "-0-0-0-test&pi=0&pc=1")
                .openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            try (InputStream in = c.getInputStream()) {
                return new DataInputStream(new ByteArrayInputStream(in.readAllBytes()));
            }
        }
    }
}
