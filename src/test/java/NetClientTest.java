/*
 * Checks NetClient with no server: encoding and signing of requests, splitting of replies, and the
 * ordered score table. One table, built after startup, is shared by both tests, and table 0 is
 * selected before the inserts.
 */
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class NetClientTest {
    static NetClient table;

    @BeforeClass
    public static void start() {
        Host.startToMenu();
        table = new NetClient("Felix2", MainMidlet.gameCanvas, TextRenderer.font, -6, -7, 1, 10, 20, 200, 200);
    }

    // what the score server does with a request: checksum, hex, XOR with the game id
    static String decode(String signed) {
        StringBuffer chars = new StringBuffer();
        int sum = 0;
        for (int i = 0; i + 4 < signed.length(); i += 4) {
            char c = (char) Integer.parseInt(signed.substring(i, i + 4), 16);
            sum = (sum * 31 + c) & 0xFFFF;
            chars.append((char) (c ^ "Felix2".charAt(i / 4 % 6)));
        }
        assertEquals(Integer.toHexString(sum), Integer.toHexString(Integer.parseInt(signed.substring(signed.length() - 4), 16)));
        return chars.toString();
    }

    @Test
    public void requestsRoundTripAndRepliesSplit() {
        String command = "record,ANNA,1200," + table.getTableKey();
        String signed = NetClient.sign(NetClient.encode(command.toCharArray()));
        assertTrue(signed.matches("[0-9a-f]+"));
        assertEquals(command, decode(signed));

        Vector rows = NetClient.split("1,ANNA,1200|2,BO,900", '|');
        assertEquals(2, rows.size());
        assertEquals("2,BO,900", rows.elementAt(1));
        assertEquals(3, NetClient.split("1,ANNA,1200", ',').size());
        // An empty string yields no fields, not one empty field.
        assertEquals(0, NetClient.split("", ',').size());
    }

    @Test
    public void insertKeepsScoresInOrderAndFollowsTheOwnRow() {
        table.selectTable(0);
        table.insertEntry(7, "BO", "", 500, false, true);
        table.insertEntry(8, "CY", "", 300, false, true);
        // An own row (id -1, flag true) of 400 goes between 500 and 300, at index 1, and
        // entryIndex follows it; after DI's 450 it moves to 2.
        table.insertEntry(-1, "ME", "", 400, true, false);
        assertEquals(1, table.entryIndex);
        assertEquals("400", table.entryScore);
        table.insertEntry(9, "DI", "", 450, false, true);
        assertEquals(2, table.entryIndex);
        assertEquals("ME", table.playerNames[0][2]);
        assertEquals(0, table.findSlot(7));
        assertEquals(-1, table.findSlot(42));
        for (int i = 0; i < 5; i++)
            table.insertEntry(10 + i, "X", "", 100 + i, false, true);
        // full: a downloaded score below the last row stays out, an own one takes the last row
        assertEquals(-1, table.insertEntry(20, "LOW", "", 50, false, true));
        assertTrue(table.isHighScore(60));
        assertFalse(table.isHighScore(0));
        assertEquals(8, table.insertEntry(-1, "ME", "", 60, true, false));
        assertEquals(8, table.entryIndex);
        assertEquals(2, table.getOwnRowCount());
    }
}
