import org.junit.Test;

import static org.junit.Assert.*;

public class HighScoreOfflineTest {
    @Test
    public void withoutAServerTheTableStillWorksAndShowsNoConnection() throws Exception {
        HighScoreTest.startWithScoreUrl(HighScoreTest.freePort());
        NetClient screen = HighScoreTest.finishAGame(700);
        Host.key(Host.FIRE);                               // A
        Host.key(Host.SOFT_LEFT);                          // done
        Host.key(Host.SOFT_LEFT);                          // submit
        Host.waitFor("no connection", () -> HighScoreTest.status(screen) == 6);
        assertFalse(screen.submitted[0][screen.entryIndex]);
        NetClient reopened = new NetClient("Felix2", MainMidlet.gameCanvas, TextRenderer.font, -6, -7, 1, 0, 0, 200, 200);
        assertEquals("A", reopened.playerNames[0][0]);     // kept in the local table
        assertFalse(reopened.submitted[0][0]);
    }
}
