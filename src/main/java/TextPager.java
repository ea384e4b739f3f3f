/*
 * Shows paged text in a dialog: load reads a text resource into textBuffer, init sets up a
 * TextList with five inline images, sizes the dialog and starts a LayoutThread given this pager,
 * and paint draws the current page of lines. The dialog opens through
 * MainGameCanvas.transitionTime, which init sets to 1000 and each paint lowers by 35; text is
 * drawn once the value has left 1000, slides in while it is above 500, and page markers appear at
 * 150 or below. release drops the TextList and the images.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextPager {
    /**
     * Laid-out rows; paint skips the text while this is null and draws rows only from the first
     * size() - 2 elements.
     */
    Vector lines;
    /**
     * Rows per page; currentPage times this gives the first row shown.
     */
    int linesPerPage;
    String path = "";
    int currentPage;
    int pageCount;
    /**
     * Draws the centered continue marker; init sets it to true.
     */
    boolean showContinueMarker;
    private Image[] inlineImages = new Image[5];
    private Thread layoutThread = null;
    TextList textList = null;
    StringBuffer textBuffer = new StringBuffer();

    public final void release() {
        // Only acts when a TextList exists, so a second call does nothing.
        if (textList != null) {
            MainGameCanvas.messageShown = false;
            for (int i = inlineImages.length - 1; i >= 0; i--)
                inlineImages[i] = null;
            textList.reset();
            textList = null;
            System.gc();
        }
    }

    final void init(int availH, boolean showWhenDone) {
        lines = null;
        // Drops the old lines and collects garbage before the five images are loaded.
        App.collectGarbage();
        inlineImages[0] = App.loadImage("/hp0.png");
        inlineImages[1] = App.loadImage("/hp1.png");
        inlineImages[2] = App.loadImage("/hp2.png");
        inlineImages[3] = App.loadImage("/hp3.png");
        inlineImages[4] = App.loadImage("/hp4.png");
        textList = new TextList();
        textList.items = null;
        textList.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textList.images = inlineImages;
        textList.mode = 2;
        textList.reset();
        showContinueMarker = true;
        // With no text no layout runs and transitionTime is left unchanged.
        if (textBuffer.length() == 0)
            return;
        int lineH = textList.font.getHeight();
        // E.g. availH 200 and a 15-pixel font give 13 rows per page, so dialogHeight becomes two
        // panel caps plus 195.
        linesPerPage = availH / lineH;
        MainGameCanvas.dialogHeight = GameAssets.panelCapHeight * 2 + linesPerPage * lineH;
        layoutThread = new LayoutThread(this, showWhenDone);
        layoutThread.start();
        Thread.yield();
        // Set after the thread starts; paint keeps the text hidden until this drops below 1000.
        MainGameCanvas.transitionTime = 1000;
    }

    final void load(String path, int availH, boolean showWhenDone) {
        this.path = path;
        // readResourceText clears textBuffer and fills it with the decoded file.
        TextRenderer.readResourceText(path, textBuffer);
        init(availH, showWhenDone);
    }

    final void paint(Graphics g) {
        MainMidlet.gameCanvas.drawTransition(g, MainGameCanvas.dialogHeight);
        g.setColor(0x504A46);
        int yOffset = 0;
        // Text is skipped on the first frame of a transition and whenever no lines exist yet.
        if (MainGameCanvas.transitionTime != 1000 && lines != null) {
            int pageIdx = currentPage * linesPerPage;
            int lineH = textList.font.getHeight();
            g.setClip(MainGameCanvas.dialogX + 6, MainGameCanvas.dialogY + 6,
                      MainGameCanvas.dialogWidth - 12, MainGameCanvas.dialogHeight - 12);
            // Slide the text in while the transition is in its first half
            if (MainGameCanvas.transitionTime > 500) {
                // 12800 is 50 << 8, so the factor is ((t - 500) / 10) / 50 in 8.8 fixed point
                // times half the dialog height; e.g. t 965 gives 46 * 65536 / 12800 = 235, and
                // with height 200 that is 235 * 25600 >> 16 = 91 added to dialogY.
                yOffset = MainGameCanvas.dialogY + (((MainGameCanvas.transitionTime - 500) / 10 << 8 << 8) / 12800
                        * ((MainGameCanvas.dialogHeight / 2) << 8) >> 8 >> 8);
                if (MainGameCanvas.level != null)
                    MainGameCanvas.level.hudDirty = true;
            }
            // The visible band shrinks by yOffset at top and bottom and is clamped at 0, so a
            // large offset hides every row.
            int clipH = MainGameCanvas.dialogHeight - 2 * (GameAssets.panelCapHeight + yOffset);
            if (clipH < 0) clipH = 0;
            g.setClip(0, MainGameCanvas.dialogY + yOffset + GameAssets.panelCapHeight, 240, clipH);
            int xPos = MainGameCanvas.dialogX + 12;
            int yPos = MainGameCanvas.dialogY + yOffset + GameAssets.panelCapHeight;
            textList.visibleRows = (MainGameCanvas.dialogHeight - 2 * GameAssets.panelCapHeight) / lineH;
            int total = lines.size() - 2;
            lines.elementAt(lines.size() - 1).toString();
            g.setFont(textList.font);
            // With at least a full dialog of rows, shows up to visibleRows starting at the page's
            // first row and stops at the last text row; otherwise it loops over all total rows
            // offset by pageIdx.
            if (total >= textList.visibleRows) {
                for (int i = 0; i < textList.visibleRows; i++) {
                    int row = i + pageIdx;
                    if (row >= total) break;
                    if (textList.selectable) {
                        textList.drawItem(lines.elementAt(row).toString(), xPos, yPos, i - pageIdx, i, pageIdx, g);
                    } else if (!textList.selectable) {
                        TextList.drawText(lines.elementAt(row).toString(), xPos, yPos, g);
                    }
                    yPos += lineH;
                }
            } else {
                for (int i = 0; i < total; i++) {
                    if (textList.selectable) {
                        textList.drawItem(lines.elementAt(i + pageIdx).toString(), xPos, yPos, i - pageIdx, i, pageIdx, g);
                    } else if (!textList.selectable) {
                        TextList.drawText(lines.elementAt(i + pageIdx).toString(), xPos, yPos, g);
                    }
                    yPos += lineH;
                }
            }
            g.setFont(textList.font);
            if (GameAssets.padImage != null) {
                // The pad image goes below the page's last row, only if the height left exceeds
                // its own height minus 4.
                int py = (lines.size() - 1 - pageIdx) * lineH;
                if (MainGameCanvas.dialogHeight - (GameAssets.panelCapHeight << 1) - py > GameAssets.padImage.getHeight() - 4)
                    g.drawImage(GameAssets.padImage, 120, MainGameCanvas.dialogY + yOffset + GameAssets.panelCapHeight + py, Graphics.HCENTER | Graphics.TOP);
            }
            // Restores the full 240 by 320 clip before the markers are drawn.
            g.setClip(0, 0, 240, 320);
            int arrowY = MainGameCanvas.dialogY + MainGameCanvas.dialogHeight - 2 * GameAssets.markerHeight;
            // Markers appear once the transition is nearly done; from 1000 that is the 25th paint.
            if (MainGameCanvas.transitionTime <= 150) {
                if (currentPage < pageCount - 1) {
                    // Frame 11 is drawn when a later page exists, and frame 2 is stacked one
                    // marker higher when an earlier page exists.
                    GameAssets.markerSprite.setFrame(11);
                    GameAssets.markerSprite.setPosition(240 - GameAssets.markerWidth, arrowY);
                    GameAssets.markerSprite.paint(g);
                    arrowY -= GameAssets.markerHeight + 1;
                }
                if (currentPage > 0) {
                    GameAssets.markerSprite.setFrame(2);
                    GameAssets.markerSprite.setPosition(240 - GameAssets.markerWidth, arrowY);
                    GameAssets.markerSprite.paint(g);
                }
                if (showContinueMarker) {
                    GameAssets.markerSprite.setFrame(8);
                    GameAssets.markerSprite.setPosition((240 - GameAssets.markerWidth) / 2, MainGameCanvas.dialogY + MainGameCanvas.dialogHeight - GameAssets.markerHeight);
                    GameAssets.markerSprite.paint(g);
                }
            }
        }
        // Counts down 35 per paint and clamps at 0; from 1000 it reaches 0 on the 29th paint.
        if (MainGameCanvas.transitionTime > 0)
            MainGameCanvas.transitionTime -= 35;
        if (MainGameCanvas.transitionTime < 0)
            MainGameCanvas.transitionTime = 0;
    }
}
