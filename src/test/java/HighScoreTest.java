/*
 * Plays a game to the score screen and takes it through name entry, local storage, submit and
 * update against a score server run as a separate java process. Static helpers find a free port,
 * write a JAD whose Score-URL points there, read NetClient's private status, and end a game with a
 * chosen score; HighScoreOfflineTest reuses them. The server process is kept in a static field so
 * the class teardown can destroy it.
 */
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.Test;

import static org.junit.Assert.*;

// The score screen after a qualifying game, against the stand-in score server (stubs/ScoreServer.java)
public class HighScoreTest {
    static Process server;

    /**
     * Binding port 0 lets the system choose an unused port. The socket closes on return, so the
     * port stays free only until something else takes it.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    // starts the host with a JAD whose Score-URL points at this machine's port
    static void startWithScoreUrl(int port) throws Exception {
        File jad = File.createTempFile("program", ".jad");
        try (FileWriter w = new FileWriter(jad)) {
            // MIDlet-1 names MainMidlet as the class to run. Score-URL ends in "d=" so that the
            // signed request is appended as that query value.
            w.write("MIDlet-1: Program,,MainMidlet\nScore-URL: http://127.0.0.1:" + port + "/score?d=\n");
        }
        Host.startToMenu("--propertiesjad", jad.getPath());
    }

    static int status(NetClient screen) {
        try {
            // status is private in NetClient, so it is read by reflection; any reflection failure
            // becomes an AssertionError that fails the test.
            Field f = NetClient.class.getDeclaredField("status");
            f.setAccessible(true);
            return f.getInt(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // a game that ends with this score: game over, FIRE -> finishGame
    static NetClient finishAGame(int score) {
        Host.newGame();
        Player2 player = Host.player();
        player.score = score;
        player.lives = 1;
        // With lives at 1, this direct call loses the last life, and the wait below expects game
        // over without any play.
        player.loseLife();                                 // the last life lost
        Host.waitFor("game over", () -> MainGameCanvas.gameState == 17);
        Host.key(Host.FIRE);
        Host.waitFor("the score screen", () -> Display.getDisplay(MainMidlet.instance).getCurrent() instanceof NetClient);
        return (NetClient) Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null)
            server.destroy();
    }

    @Test
    public void aQualifyingScoreIsEnteredStoredSubmittedAndSyncedBack() throws Exception {
        int port = freePort();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + port)
                .redirectErrorStream(true).start();
        // Blocks until the process writes its first byte, so no request goes out before it
        // listens; -1 would mean the process ended with no output.
        assertTrue(server.getInputStream().read() != -1);    // it prints a line once it listens
        startWithScoreUrl(port);
        NetClient screen = finishAGame(1200);
        // another player's score on the server
        assertTrue(NetClient.request(screen.baseUrl + NetClient.sign(NetClient.encode("record,ZED,9000,Felix2_0".toCharArray())), false).startsWith("OK"));
        assertEquals(2, screen.mode);
        Host.key(Host.FIRE);                               // A
        Host.key(Host.RIGHT);
        Host.key(Host.FIRE);                               // B
        Host.key(Host.SOFT_LEFT);                          // done: stored
        assertEquals(0, screen.mode);
        assertEquals("AB", screen.playerNames[0][screen.entryIndex]);

        Host.key(Host.SOFT_LEFT);                          // submit
        Host.waitFor("sent", () -> screen.submitted[0][screen.entryIndex]);
        Host.waitFor("done", () -> status(screen) == 2);
        Host.key(Host.FIRE);                               // dismiss
        Host.key(Host.SOFT_LEFT);                          // update
        Host.waitFor("the online list", () -> screen.findSlot(1) == 0 && status(screen) == 2);
        assertEquals("ZED", screen.playerNames[0][0]);
        assertEquals(2, screen.ranks[0][screen.entryIndex]);        // AB's world rank

        Host.key(Host.FIRE);
        Host.key(Host.SOFT_RIGHT);                         // back to the title
        Host.waitFor("main menu", () -> MainGameCanvas.gameState == 4 && Display.getDisplay(MainMidlet.instance).getCurrent() == MainMidlet.gameCanvas);
        NetClient reopened = new NetClient("Felix2", MainMidlet.gameCanvas, TextRenderer.font, -6, -7, 1, 0, 0, 200, 200);
        // A new NetClient reads its table from the record store, so finding AB in row 0 with
        // submitted set shows that both the name and the sent flag were saved.
        assertEquals("AB", reopened.playerNames[0][0]);    // from the record store
        assertTrue(reopened.submitted[0][0]);
    }
}
