/*
 * Runs the score screen first against a port where nothing listens, then against an in-process
 * HttpServer on that same port. With no server, submit ends in status 6, the entry stays unsent,
 * and a new NetClient still reads "A" from its local table. With the server up, submit succeeds.
 * An update whose ranks request gets "ERR" must still fill the online list and end in status 2.
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import static org.junit.Assert.*;

public class HighScoreOfflineTest {
    @Test
    public void withoutAServerOrWithAFailingRanksRequestTheTableStillWorksAndTheScreenFinishes() throws Exception {
        int port = HighScoreTest.freePort();
        HighScoreTest.startWithScoreUrl(port);
        NetClient screen = HighScoreTest.finishAGame(700);
        Host.key(Host.FIRE);                               // A
        Host.key(Host.SOFT_LEFT);                          // done
        Host.key(Host.SOFT_LEFT);                          // submit
        Host.waitFor("no connection", () -> HighScoreTest.status(screen) == 6);
        assertFalse(screen.submitted[0][screen.entryIndex]);
        NetClient reopened = new NetClient("Felix2", MainMidlet.gameCanvas, TextRenderer.font, -6, -7, 1, 0, 0, 200, 200);
        assertEquals("A", reopened.playerNames[0][0]);     // kept in the local table
        assertFalse(reopened.submitted[0][0]);

        // a server that takes the score and lists the table, but answers the ranks request with an error
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            // The query is "d=" followed by the signed request, so substring(2) drops "d=". Each
            // four hex digits form one char. The last group is left out, which in NetClientTest's
            // decode is the checksum; that gives length / 4 - 1 chars. The result of encode is
            // matched by prefix to choose the reply.
            String hex = ex.getRequestURI().getQuery().substring(2);
            char[] command = new char[hex.length() / 4 - 1];
            for (int i = 0; i < command.length; i++)
                command[i] = (char) Integer.parseInt(hex.substring(4 * i, 4 * i + 4), 16);
            String c = NetClient.encode(command);
            byte[] reply = (c.startsWith("getpos") ? "ERR" : c.startsWith("synchronize") ? "OK1,ZED,9000" : c.startsWith("record") ? "OK5" : "OK").getBytes();
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            Host.key(Host.FIRE);                           // dismiss
            Host.key(Host.SOFT_LEFT);                      // submit
            Host.waitFor("sent", () -> screen.submitted[0][screen.entryIndex] && HighScoreTest.status(screen) == 2);
            Host.key(Host.FIRE);
            Host.key(Host.SOFT_LEFT);                      // update: the ranks request fails
            Host.waitFor("the online list, done", () -> screen.findSlot(1) != -1 && HighScoreTest.status(screen) == 2);
        } finally {
            server.stop(0);
        }
    }
}
