/*
 * Runs the high-score screen as a full-screen Canvas over parallel per-table, per-row arrays
 * sorted by score, where a score of -1 marks an empty row. The constructor loads the player's own
 * rows from record 1 of the record store, and insertEntry places a row by score. In mode 2, name
 * entry edits playerName on the letter grid until finish saves. In the table view a key starts a
 * worker thread that either submits the pending own row or, after dropping downloaded rows, syncs.
 * recordScore, request, encode, sign and split build and send the HTTP requests, and busy() and
 * status gate key handling while a worker runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// High-score screen: the local score table (kept in the record store named after the game id),
// name entry on a letter grid, and the online score client (submit: ScoreSubmitThread,
// sync: SyncThread, over HTTP to the "Score-URL" of the MIDlet).
final class NetClient extends Canvas {
    /**
     * Rows per table; every per-row array is sized by it, and a full table drops its lowest row.
     */
    static final int ROWS = 9;
    private static final int MAX_NAME = 10;
    // '<' = delete, '>' = done; never ',' or '|' (the protocol separators)
    private static final String[] GRID = {"ABCDEFG", "HIJKLMN", "OPQRSTU", "VWXYZ-.", "0123456", "789 <>"};
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    private static String xorKey;       // XOR key of encode() = the game id

    private final String gameId;
    private final MainGameCanvas owner;
    private final Font font;
    private final int leftSoftKey;
    private final int rightSoftKey;
    private final int tableCount;

    // layout, set by the ctor and adjusted by MainGameCanvas
    int titleX, listX, listWidth, entryX, inputX, inputWidth, topY;
    int textColor, borderColor, highlightX, highlightWidth, highlightColor;
    /**
     * Top-left corner of each letter cell, filled by setListTop; 7 columns fit the widest grid
     * row.
     */
    int[][] cellX = new int[GRID.length][7];
    int[][] cellY = new int[GRID.length][7];
    int row, column;                    // letter-grid cursor
    int mode;                           // 0 = table view, 2 = name entry

    String playerName = "";
    String entryScore;                  // score text of the pending own row
    int tableIndex;
    int entryIndex = -1;                // pending own row of tableIndex, -1 = none
    // per row [table][row]; an empty row has scores, serverIds and ranks == -1
    String[][] playerNames, scoreTexts;
    int[][] serverIds;                  // server id, -1 = not on the server
    int[][] ranks;                      // world rank (1-based), -1 = unknown
    boolean[][] submitted;
    private int[][] scores;
    private boolean[][] own;            // the player's row (saved); else downloaded

    String baseUrl;                     // null = online off
    String expectedReply = "OK";        // not final: as a constant, javac puts java.util.Objects (not in CLDC) into its users

    private int listTop, cellW, cellH, cursorX, cursorY;
    private int status;                 // 0 = idle, else the getMenuLabel id of the message
    private Thread worker;

    NetClient(String gameId, MainGameCanvas owner, Font font, int leftSoftKey, int rightSoftKey,
              int tableCount, int x, int y, int width, int height) {   // height: unused, the list has ROWS rows
        // A static key shared by encode, so the last NetClient built decides it.
        xorKey = gameId;
        this.gameId = gameId;
        this.owner = owner;
        this.font = font;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.tableCount = tableCount;
        titleX = listX = entryX = inputX = x;
        listWidth = inputWidth = width;
        topY = y;
        // A missing or blank Score-URL property leaves baseUrl null and the screen offline.
        String url = MainMidlet.instance == null ? null : MainMidlet.instance.getAppProperty("Score-URL");
        if (url != null && url.trim().length() > 0)
            baseUrl = url.trim();
        // load needs tableCount already set, as clearTables sizes the arrays by it.
        load();
    }

    void setListTop(int y) {
        // The grid starts one cell plus 8 px below listTop, under the name box; a font height of
        // 16 gives cellH 20 and puts row r at listTop + 28 + 20r.
        listTop = y;
        cellH = font.getHeight() + 4;
        cellW = listWidth / 7;
        for (int r = 0; r < GRID.length; r++) {
            for (int c = 0; c < GRID[r].length(); c++) {
                cellX[r][c] = listX + c * cellW;
                cellY[r][c] = listTop + cellH + 8 + r * cellH;
            }
        }
        moveCursor(cellX[row][column], cellY[row][column], 0);
    }

    void show() {
        setFullScreenMode(true);
        repaint();
    }

    /**
     * Only the player's own rows count: fewer than ROWS of them, or any scoring below value,
     * qualifies. Zero and negative scores never do.
     */
    boolean isHighScore(int value) {
        if (value <= 0)
            return false;
        if (getOwnRowCount() < ROWS)
            return true;
        for (int i = 0; i < ROWS; i++)
            if (own[tableIndex][i] && scores[tableIndex][i] < value)
                return true;
        return false;
    }

    void selectTable(int table) {
        tableIndex = table;
        entryIndex = -1;
        repaint();
    }

    /**
     * Keeps rows sorted high to low and returns the new row, or -1. When the table is full, a
     * downloaded score must beat the last row, while an own score always goes in and pushes the
     * last row out.
     */
    synchronized int insertEntry(int id, String name, String text, int value, boolean mine, boolean sent) {
        int t = tableIndex;
        int last = ROWS - 1;
        if (scores[t][last] != -1) {
            if (!mine && value <= scores[t][last])
                return -1;
            scores[t][last] = -1;       // drop the last row (the shift below overwrites it)
            if (entryIndex == last)
                entryIndex = -1;
        }
        int p = 0;
        // Empty rows score -1, so the scan stops at the first row scoring less than value; ties go
        // below the rows already there.
        while (scores[t][p] >= value)
            p++;
        // Opens row p by moving rows p.. one down; a pending own row at or below p moves with it.
        shiftRows(t, p, p + 1);
        if (entryIndex >= p)
            entryIndex++;
        serverIds[t][p] = id;
        playerNames[t][p] = name;
        scoreTexts[t][p] = text;
        ranks[t][p] = -1;
        own[t][p] = mine;
        submitted[t][p] = sent;
        scores[t][p] = value;
        // The new own row becomes the pending one, and the grid cursor returns to the first
        // letter.
        if (mine) {
            entryIndex = p;
            entryScore = String.valueOf(value);
            row = column = 0;
        }
        return p;
    }

    void moveCursor(int x, int y, int steps) {
        cursorX = x;
        cursorY = y;
        repaint();
    }

    void setStatus(int s) {
        status = s;
        repaint();
    }

    void finish() {
        // save writes only own rows, so downloaded rows last only until the next load.
        save();
        repaint();
    }

    void close() {
        // With worker cleared, busy() reports idle and keys act again.
        worker = null;
        repaint();
    }

    /**
     * Returns -1 without a reply, 1 when the reply lacks the expected prefix, else 0. The text
     * "record,name,score,key" is scrambled by encode, hex-signed by sign, appended to baseUrl and
     * sent as POST.
     */
    int recordScore(int entry) {
        int t = tableIndex;
        String reply = request(new StringBuffer(baseUrl).append(sign(encode(new StringBuffer("record,")
                .append(playerNames[t][entry]).append(',').append(scoreTexts[t][entry]).append(',').append(getTableKey())
                .toString().toCharArray()))).toString(), false);
        if (reply == null)
            return -1;
        if (!reply.startsWith(expectedReply))
            return 1;
        try {
            // The rest of the reply is the server id, so "OK42" stores 42; an unparsable rest
            // leaves the id unchanged but still returns 0.
            serverIds[t][entry] = Integer.parseInt(reply.substring(expectedReply.length()));
        } catch (NumberFormatException x) {
        }
        return 0;
    }

    String getTableKey() {
        return new StringBuffer(gameId).append('_').append(tableIndex).toString();
    }

    int getOwnRowCount() {
        return ownRows(tableIndex);
    }

    int findSlot(int id) {
        for (int i = 0; i < ROWS; i++)
            if (scores[tableIndex][i] != -1 && serverIds[tableIndex][i] == id)
                return i;
        return -1;
    }

    // step 1: reversible scramble (XOR with the game id)
    static String encode(char[] chars) {
        // The key repeats along the text, so applying encode twice restores the input.
        for (int i = 0; i < chars.length; i++)
            chars[i] ^= xorKey.charAt(i % xorKey.length());
        return new String(chars);
    }

    // step 2: 4 hex digits per char, then 4 hex digits of the checksum
    static String sign(String s) {
        StringBuffer out = new StringBuffer();
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Setting bit 16 and then dropping the first digit pads each char to 4 hex digits,
            // e.g. 'A' becomes "0041".
            out.append(Integer.toHexString(0x10000 | c).substring(1));
            // The checksum runs mod 65536: for "AB", 65, then 65*31+66 = 2081, so "AB" signs as
            // "004100420821".
            sum = (sum * 31 + c) & 0xFFFF;
        }
        return out.append(Integer.toHexString(0x10000 | sum).substring(1)).toString();
    }

    // blocking: only the worker threads call it; null = no answer
    static String request(String url, boolean get) {
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(get ? HttpConnection.GET : HttpConnection.POST);
            // Any status other than 200 counts as no answer.
            if (c.getResponseCode() != HttpConnection.HTTP_OK)
                return null;
            in = c.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            // Reads until end of stream; the body is decoded as UTF-8 and trimmed, so a trailing
            // newline does not spoil the prefix test.
            for (int n; (n = in.read(buf)) > 0; )
                body.write(buf, 0, n);
            return new String(body.toByteArray(), "UTF-8").trim();
        } catch (Throwable e) {
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (c != null)
                    c.close();
            } catch (Throwable e) {
            }
        }
    }

    static Vector split(String s, char sep) {
        Vector v = new Vector();
        // Empty fields between separators are kept, but a trailing separator adds none: "a,,b"
        // gives a, "", b; "a," gives a; "" gives an empty Vector.
        for (int start = 0, end; start < s.length(); start = end + 1) {
            end = s.indexOf(sep, start);
            if (end < 0)
                end = s.length();
            v.addElement(s.substring(start, end));
        }
        return v;
    }

    protected void paint(Graphics g) {
        owner.drawMenuBackground(g);
        g.setFont(font);
        int t = tableIndex;
        int h = font.getHeight();
        g.setColor(textColor);
        if (mode == 0) {
            g.drawString(owner.getMenuLabel(10), titleX, topY, TOP_LEFT);
            // An empty first row means the table is empty, so a placeholder label is centred
            // instead.
            if (scores[t][0] == -1)
                g.drawString(owner.getMenuLabel(9), listX + listWidth / 2, listTop, Graphics.TOP | Graphics.HCENTER);
            // Names start after the width of a four-digit rank and a space.
            int nameX = listX + font.stringWidth("0000 ");
            // Rows are packed from the top, so the first empty row ends the list.
            for (int i = 0; i < ROWS && scores[t][i] != -1; i++) {
                int y = listTop + i * (h + 2);
                g.translate(highlightX, 0);
                owner.drawMenuItem(g, 0, y, highlightWidth, h + 2, i == entryIndex, false);
                g.translate(-highlightX, 0);
                // Unknown or non-positive ranks show as "-".
                g.drawString(ranks[t][i] > 0 ? String.valueOf(ranks[t][i]) : "-", listX, y + 1, TOP_LEFT);
                g.drawString(playerNames[t][i], nameX, y + 1, TOP_LEFT);
                // An empty score text falls back to the numeric score.
                g.drawString(scoreTexts[t][i].length() > 0 ? scoreTexts[t][i] : String.valueOf(scores[t][i]),
                        listX + listWidth, y + 1, Graphics.TOP | Graphics.RIGHT);
            }
            // While the pending own row is unsent the label is 11, else 12, matching the submit or
            // sync branch in keyPressed; it is hidden offline or while a worker runs.
            if (baseUrl != null && !busy())
                owner.drawLeftSoftKeyLabel(g, owner.getMenuLabel(entryIndex >= 0 && !submitted[t][entryIndex] ? 11 : 12));
        } else {
            g.drawString(owner.getMenuLabel(4), titleX, topY, TOP_LEFT);
            owner.drawBox(g, inputX, listTop, inputWidth, cellH);
            g.setColor(textColor);
            g.drawString(playerName.concat("_"), entryX + 3, listTop + 2, TOP_LEFT);
            g.setColor(highlightColor);
            g.fillRect(cursorX, cursorY, cellW, cellH);
            g.setColor(borderColor);
            g.drawRect(cursorX, cursorY, cellW, cellH);
            g.setColor(textColor);
            for (int r = 0; r < GRID.length; r++)
                for (int c = 0; c < GRID[r].length(); c++)
                    g.drawString(GRID[r].substring(c, c + 1), cellX[r][c] + cellW / 2, cellY[r][c] + 2,
                            Graphics.TOP | Graphics.HCENTER);
            owner.drawLeftSoftKeyLabel(g, owner.getMenuLabel(1));
        }
        owner.drawRightSoftKeyLabel(g, owner.getMenuLabel(0));
        if (status != 0) {
            String s = owner.getMenuLabel(status);
            int w = font.stringWidth(s) + 16;
            // The status box is centred on a fixed 240 x 320 area.
            owner.drawBox(g, (240 - w) / 2, (320 - h) / 2 - 4, w, h + 8);
            g.setColor(textColor);
            g.drawString(s, 120, (320 - h) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        // Soft keys match by absolute value, so either sign of the code counts.
        boolean left = Math.abs(keyCode) == Math.abs(leftSoftKey);
        boolean right = Math.abs(keyCode) == Math.abs(rightSoftKey);
        // While a worker runs, only the right soft key acts, closing the screen.
        if (busy()) {
            if (right)
                owner.closeScoreScreen();
            return;
        }
        // A status message on show swallows the next key, which dismisses it.
        if (status != 0) {
            setStatus(0);
            return;
        }
        int action = 0;
        // Keys 2, 8, 4, 6 and 5 map directly; soft keys skip getGameAction, and codes it rejects
        // leave action 0.
        if (keyCode == KEY_NUM2)
            action = UP;
        else if (keyCode == KEY_NUM8)
            action = DOWN;
        else if (keyCode == KEY_NUM4)
            action = LEFT;
        else if (keyCode == KEY_NUM6)
            action = RIGHT;
        else if (keyCode == KEY_NUM5)
            action = FIRE;
        else if (!left && !right) {
            try {
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
            }
        }
        int t = tableIndex;
        if (mode == 2) {
            char ch = GRID[row].charAt(column);
            // Confirming needs a non-blank name and a pending row, since the name is written to
            // row entryIndex.
            if (left || action == FIRE && ch == '>') {
                if (playerName.trim().length() > 0) {
                    playerNames[t][entryIndex] = playerName;
                    mode = 0;
                    finish();
                }
            } else if (right || action == FIRE && ch == '<') {
                if (playerName.length() > 0)
                    playerName = playerName.substring(0, playerName.length() - 1);
            } else if (action == FIRE) {
                if (playerName.length() < MAX_NAME)
                    playerName = playerName.concat(String.valueOf(ch));
            } else {
                if (action == UP || action == DOWN)
                    row = (row + (action == UP ? GRID.length - 1 : 1)) % GRID.length;
                int n = GRID[row].length();
                // Clamps into shorter rows: column 6 becomes 5 on the six-key last row, then LEFT
                // or RIGHT wraps within the row.
                column = Math.min(column, n - 1);
                if (action == LEFT || action == RIGHT)
                    column = (column + (action == LEFT ? n - 1 : 1)) % n;
            }
            moveCursor(cellX[row][column], cellY[row][column], 0);
        } else if (right) {
            owner.closeScoreScreen();
        } else if ((left || action == FIRE) && baseUrl != null) {
            // An unsent own row is submitted; otherwise the table is synced.
            if (entryIndex >= 0 && !submitted[t][entryIndex]) {
                worker = new ScoreSubmitThread(this);
            } else {
                // sync: drop the downloaded rows and ask again for the ranks of the own rows
                for (int i = ROWS - 1; i >= 0; i--) {
                    // Walking bottom-up means a removal only shifts rows already checked.
                    if (own[t][i]) {
                        ranks[t][i] = -1;
                    } else {
                        shiftRows(t, i + 1, i);
                        // The vacated last row is emptied, and entryIndex follows its row up.
                        clearRow(t, ROWS - 1);
                        if (entryIndex > i)
                            entryIndex--;
                    }
                }
                // Message 8 shows while syncing; busy() changes it to 2 if the worker ends without
                // close().
                setStatus(8);
                worker = new SyncThread(this);
            }
            // worker is set before start, so busy() already sees it.
            worker.start();
        } else if ((action == LEFT || action == RIGHT) && tableCount > 1) {
            // LEFT and RIGHT cycle tables with wrap-around, e.g. LEFT on table 0 of 3 goes to 2.
            selectTable((t + (action == LEFT ? tableCount - 1 : 1)) % tableCount);
        }
    }

    // a worker that died without close() (e.g. a malformed reply) must not keep the screen busy
    private boolean busy() {
        Thread w = worker;
        if (w != null && !w.isAlive()) {
            worker = null;
            if (status == 3 || status == 5 || status == 8)
                status = 2;
        }
        return worker != null;
    }

    private int ownRows(int t) {
        int n = 0;
        for (int i = 0; i < ROWS; i++)
            if (own[t][i])
                n++;
        return n;
    }

    // shifts rows from..ROWS-1 of table t to start at row to (to = from +/- 1); scores last,
    // so that a row with a score always has its other fields
    private void shiftRows(int t, int from, int to) {
        Object[] columns = {serverIds[t], ranks[t], playerNames[t], scoreTexts[t], own[t], submitted[t], scores[t]};
        for (int i = 0; i < columns.length; i++)
            System.arraycopy(columns[i], from, columns[i], to, ROWS - 1 - Math.min(from, to));
    }

    private void clearRow(int t, int i) {
        // Names and score texts are left as they are; only score, id, rank and flags are reset.
        scores[t][i] = serverIds[t][i] = ranks[t][i] = -1;
        own[t][i] = submitted[t][i] = false;
    }

    private void clearTables() {
        playerNames = new String[tableCount][ROWS];
        scoreTexts = new String[tableCount][ROWS];
        serverIds = new int[tableCount][ROWS];
        ranks = new int[tableCount][ROWS];
        scores = new int[tableCount][ROWS];
        submitted = new boolean[tableCount][ROWS];
        own = new boolean[tableCount][ROWS];
        for (int t = 0; t < tableCount; t++)
            for (int i = 0; i < ROWS; i++)
                clearRow(t, i);
    }

    // no record (first run) or a bad one: empty tables and playerName ""
    private void load() {
        clearTables();
        try {
            // Opening with false throws when the store does not exist, which ends in empty tables.
            RecordStore rs = RecordStore.openRecordStore(gameId, false);
            byte[] data;
            try {
                // Only record 1 is used, and the store is closed even if reading fails.
                data = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            String name = in.readUTF();
            // Record: name, table count, then per table a row count and each row's id, rank, name,
            // score text, score and sent flag; more tables or rows than the arrays hold throws and
            // also empties the tables.
            for (int t = 0, tables = in.readByte(); t < tables; t++) {
                for (int i = 0, n = in.readByte(); i < n; i++) {
                    serverIds[t][i] = in.readInt();
                    ranks[t][i] = in.readInt();
                    playerNames[t][i] = in.readUTF();
                    scoreTexts[t][i] = in.readUTF();
                    scores[t][i] = in.readInt();
                    submitted[t][i] = in.readBoolean();
                    // Every stored row is an own row, since save writes only those.
                    own[t][i] = true;
                }
            }
            // The name is taken only after the whole record has parsed.
            playerName = name;
        } catch (Throwable e) {
            clearTables();
        }
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(playerName);
            out.writeByte(tableCount);
            for (int t = 0; t < tableCount; t++) {
                // Own rows are written packed in table order, so load puts them back at the top
                // rows.
                out.writeByte(ownRows(t));
                for (int i = 0; i < ROWS; i++) {
                    if (own[t][i]) {
                        out.writeInt(serverIds[t][i]);
                        out.writeInt(ranks[t][i]);
                        out.writeUTF(playerNames[t][i]);
                        out.writeUTF(scoreTexts[t][i]);
                        out.writeInt(scores[t][i]);
                        out.writeBoolean(submitted[t][i]);
                    }
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(gameId, true);
            try {
                // The first save adds record 1 and later saves overwrite it; any failure is
                // ignored, leaving the old record.
                if (rs.getNumRecords() == 0)
                    rs.addRecord(data, 0, data.length);
                else
                    rs.setRecord(1, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
