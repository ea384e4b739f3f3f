/*
 * Wraps the holder's text into lines no wider than the dialog width minus 24, then widens the
 * spaces in each line so it fills that width, and finally sets the page count and resets to page
 * zero. The first pass reads one word at a time, up to the next space or newline. It grows
 * holder.textList.lineBuffer and keeps the longest prefix that fits in lastFit. For each emitted
 * line it appends to lines, spaceCounts, extraWidths, imageFlags and imageHeights, and it adds the
 * two count strings as the last two entries of lines. The second pass reads those trailing entries
 * to justify each line, and MainGameCanvas.messageShown is set only after the pages exist.
 */
import java.util.Vector;

final class LayoutThread extends Thread {
    /**
     * Copied into MainGameCanvas.messageShown as the very last step of run.
     */
    private final boolean showWhenDone;
    private final TextPager holder;

    LayoutThread(TextPager holder, boolean showWhenDone) {
        this.holder = holder;
        this.showWhenDone = showWhenDone;
    }

    public final void run() {
        TextList layout = holder.textList;
        String text = holder.textBuffer.toString();
        // Usable line width in pixels; for example, a dialog width of 200 gives 176.
        int maxWidth = MainGameCanvas.dialogWidth - 24;
        int lineHeight = layout.font.getHeight();
        // Number of blank lines reserved under a line that carries an image, so the image has
        // vertical room.
        int extraLines = 0;
        layout.maxWidth = maxWidth;
        int length = text.length();
        int position = 0;
        int segmentStart = 0;
        int wordEnd = 0;
        // Counts the spaces in the current line buffer; these are the gaps that justification
        // later widens.
        int spaceCount = 0;
        // End index of the last word that fit, used to rewind when the next word overflows.
        int lastWordEnd = 0;
        // Gap count and tag width captured together with lastFit, so an emitted line carries the
        // numbers that belong to it.
        int fitSpaceCount = 0;
        int fitTagWidth = 0;
        int tagWidth = 0;
        int imageHeight = 0;
        int lineBreak = 0;
        // Tag widths are measured once and later subtracted, because tag characters are in the
        // buffer but are not drawn as text.
        int boldTagWidth = layout.measure("~b");
        int underlineTagWidth = layout.measure("~u");
        int dTagWidth = layout.measure("~d");
        int lTagWidth = layout.measure("~l");
        int colorTagWidth = layout.measure("~c");
        layout.lineBuffer.setLength(0);
        if (length != 0) {
            while (position < length) {
                // The word ends at the nearer of the next newline or space; if neither exists, it
                // runs to the end of the text.
                int newline = text.indexOf('\n', position);
                int space = text.indexOf(' ', position);
                if (newline == -1 && space == -1) {
                    wordEnd = length;
                } else if (newline != -1 && space != -1) {
                    // A newline before the next space ends the paragraph, so lineBreak forces the
                    // line out once it fits.
                    if (newline < space) {
                        wordEnd = newline;
                        lineBreak = 1;
                    }
                    if (newline > space) {
                        wordEnd = space;
                        spaceCount++;
                    }
                }
                if (newline != -1 && space == -1) {
                    wordEnd = newline;
                    lineBreak = 1;
                }
                if (newline == -1 && space != -1) {
                    wordEnd = space;
                    spaceCount++;
                }
                // The delimiter is kept in the buffer (wordEnd + 1) so the space between words
                // stays in the line; the final word has no delimiter to take.
                if (newline == -1 && space == -1) {
                    layout.lineBuffer.append(text.substring(segmentStart, wordEnd));
                } else {
                    layout.lineBuffer.append(text.substring(segmentStart, wordEnd + 1));
                }
                tagWidth = 0;
                int searchFrom = 0;
                // Sum the widths of formatting tags so they do not count toward the line width
                while (layout.lineBuffer.toString().indexOf("~", searchFrom) != -1) {
                    int tagIndex = layout.lineBuffer.toString().indexOf("~", searchFrom);
                    // A '~' at the very end of the buffer reads as ' ' and falls to the default
                    // case, adding no width.
                    char tagChar = tagIndex + 1 < layout.lineBuffer.length() ? layout.lineBuffer.toString().charAt(tagIndex + 1) : ' ';
                    if (tagIndex != -1) {
                        switch (tagChar) {
                            case 'b':
                                tagWidth += boldTagWidth;
                                break;
                            case 'c':
                                // The 8 characters after "~c" are measured as tag width too, so at
                                // least eight characters must follow the tag in the buffer.
                                tagWidth += colorTagWidth + layout.measure(layout.lineBuffer.toString().substring(tagIndex + 2, tagIndex + 10));
                                break;
                            case 'd':
                                tagWidth += dTagWidth;
                                break;
                            case 'l':
                                tagWidth += lTagWidth;
                                break;
                            // Image tag: the three characters at tagIndex+3..+5 must be decimal
                            // digits indexing layout.images, and the whole tag spans 7 characters.
                            case 'p': {
                                lineBreak = 0;
                                layout.hasImage = false;
                                int imageIndex = Integer.parseInt(layout.lineBuffer.toString().substring(tagIndex + 3, tagIndex + 6));
                                if (layout.images[imageIndex] != null) {
                                    if ((imageHeight = layout.images[imageIndex].getHeight()) <= 0) {
                                        imageHeight = 1;
                                    }
                                    // A tag at the start of the line reserves height/lineHeight
                                    // blank lines; a later tag reserves one more for the text row.
                                    // For example, height 40 and lineHeight 12 give 3 or 4 lines.
                                    if (tagIndex == 0) {
                                        extraLines = imageHeight / lineHeight;
                                    }
                                    if (tagIndex > 1) {
                                        extraLines = imageHeight / lineHeight + 1;
                                    }
                                    // With an image present the line is forced out as a paragraph
                                    // end; when the image is missing, lineBreak stays 0 and
                                    // hasImage stays false.
                                    lineBreak = 1;
                                    layout.hasImage = true;
                                    break;
                                }
                                // The image is missing: strip every ~p tag from the line
                                String line = layout.lineBuffer.toString();
                                int scanFrom = 0;
                                int copyFrom = 0;
                                layout.tempBuffer.setLength(0);
                                while (line.indexOf('~', scanFrom) != -1) {
                                    int markIndex = line.indexOf('~', scanFrom);
                                    char markChar = line.charAt(markIndex + 1);
                                    scanFrom = markIndex + 1;
                                    switch (markChar) {
                                        case 'p':
                                            layout.tempBuffer.append(line.substring(copyFrom, markIndex));
                                            // Skips the 7 characters of the tag so that the text
                                            // after it is copied next.
                                            copyFrom = markIndex + 7;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (copyFrom < line.length()) {
                                    layout.tempBuffer.append(line.substring(copyFrom, line.length()));
                                }
                                String stripped = layout.tempBuffer.toString();
                                layout.lineBuffer.setLength(0);
                                layout.lineBuffer.append(stripped);
                                break;
                            }
                            case 'u':
                                tagWidth += underlineTagWidth;
                                break;
                            default:
                                break;
                        }
                        // Continues after this '~' so the same tag is not found again; after
                        // stripping, the search goes on in the shortened buffer.
                        searchFrom = tagIndex + 1;
                    }
                }
                // Handles a single word wider than the line. When the only counted space is the
                // trailing one (or there is none), the word cannot be split and is emitted as is.
                if (layout.measure(layout.lineBuffer.toString()) - tagWidth > maxWidth && (spaceCount == 0 || spaceCount == 1)) {
                    if (layout.lineBuffer.toString().charAt(layout.lineBuffer.toString().length() - 1) == ' ') {
                        spaceCount--;
                    }
                    if (spaceCount == 0) {
                        // Each emitted line adds one entry to lines, spaceCounts and extraWidths
                        // and one to imageFlags and imageHeights. The blank lines after an image
                        // add zero counts but no image entries.
                        layout.lines.addElement(layout.lineBuffer.toString());
                        layout.spaceCounts.append(" ").append(Integer.toString(fitSpaceCount));
                        layout.extraWidths.append(" ").append(Integer.toString(fitTagWidth));
                        if (layout.hasImage) {
                            layout.imageFlags.addElement(Integer.toString(1));
                            layout.imageHeights.addElement(Integer.toString(imageHeight));
                            for (int k = 0; k < extraLines; k++) {
                                layout.lines.addElement("");
                                layout.spaceCounts.append(" ").append(Integer.toString(0));
                                layout.extraWidths.append(" ").append(Integer.toString(0));
                            }
                        } else {
                            layout.imageFlags.addElement(Integer.toString(0));
                            layout.imageHeights.addElement(Integer.toString(0));
                        }
                        layout.hasImage = false;
                        imageHeight = 0;
                        layout.lineBuffer.setLength(0);
                        spaceCount = 0;
                    }
                }
                // The buffer fits, so it becomes the new lastFit. A leading space is dropped, and
                // a trailing space is not counted as a gap.
                if (layout.measure(layout.lineBuffer.toString()) - tagWidth <= maxWidth) {
                    layout.lastFit = layout.lineBuffer.toString();
                    fitSpaceCount = spaceCount;
                    fitTagWidth = tagWidth;
                    if (layout.lastFit.length() > 1 && layout.lastFit.charAt(0) == ' ') {
                        layout.lastFit = layout.lastFit.substring(1, layout.lastFit.length());
                        fitSpaceCount--;
                    }
                    if (layout.lastFit.length() != 0 && layout.lastFit.charAt(layout.lastFit.length() - 1) == ' ') {
                        fitSpaceCount--;
                    }
                    // At a paragraph end the last character (the delimiter) is cut off. A
                    // one-character lastFit becomes " " first, so the cut leaves an empty line.
                    if (lineBreak != 0) {
                        if (layout.lastFit.length() - 1 == 0) {
                            layout.lastFit = " ";
                        }
                        layout.lastFit = layout.lastFit.substring(0, layout.lastFit.length() - 1);
                        layout.lines.addElement(layout.lastFit);
                        if (layout.hasImage) {
                            layout.imageFlags.addElement(Integer.toString(1));
                            layout.imageHeights.addElement(Integer.toString(imageHeight));
                            for (int k = 0; k < extraLines; k++) {
                                layout.lines.addElement("");
                                layout.spaceCounts.append(" ").append(Integer.toString(0));
                                layout.extraWidths.append(" ").append(Integer.toString(0));
                            }
                        } else {
                            layout.imageFlags.addElement(Integer.toString(0));
                            layout.imageHeights.addElement(Integer.toString(0));
                        }
                        layout.hasImage = false;
                        imageHeight = 0;
                        // A paragraph's last line records zero gaps, so the justification pass
                        // leaves it unpadded.
                        layout.spaceCounts.append(" ").append(Integer.toString(0));
                        layout.extraWidths.append(" ").append(Integer.toString(0));
                        lineBreak = 0;
                        layout.lineBuffer.setLength(0);
                        layout.lastFit = "";
                        spaceCount = 0;
                    }
                    // Moves past the delimiter to read the next word into the same line.
                    lastWordEnd = wordEnd;
                    segmentStart = wordEnd + 1;
                    position = wordEnd + 1;
                    continue;
                }
                // The last word overflowed: emit the line as it was before that word
                layout.lines.addElement(layout.lastFit);
                layout.spaceCounts.append(" ").append(Integer.toString(fitSpaceCount));
                layout.extraWidths.append(" ").append(Integer.toString(fitTagWidth));
                if (layout.hasImage) {
                    layout.imageFlags.addElement(Integer.toString(1));
                    layout.imageHeights.addElement(Integer.toString(imageHeight));
                    for (int k = 0; k < extraLines; k++) {
                        layout.lines.addElement("");
                        layout.spaceCounts.append(" ").append(Integer.toString(0));
                        layout.extraWidths.append(" ").append(Integer.toString(0));
                    }
                } else {
                    layout.imageFlags.addElement(Integer.toString(0));
                    layout.imageHeights.addElement(Integer.toString(0));
                }
                layout.hasImage = false;
                imageHeight = 0;
                layout.lineBuffer.setLength(0);
                spaceCount = 0;
                // Rewinds to just after the last word that fit, so the overflowing word is read
                // again at the start of a fresh line.
                segmentStart = lastWordEnd + 1;
                position = lastWordEnd + 1;
            }
            // Flushes the text left in lastFit when the input runs out. Its counts come from the
            // current spaceCount and tagWidth rather than the fit snapshot.
            if (layout.lastFit.length() > 0) {
                layout.lines.addElement(layout.lastFit);
                if (layout.hasImage) {
                    for (int k = 0; k < extraLines; k++) {
                        layout.lines.addElement("");
                        layout.spaceCounts.append(" ").append(Integer.toString(fitSpaceCount));
                        layout.extraWidths.append(" ").append(Integer.toString(fitTagWidth));
                    }
                    layout.imageFlags.addElement(Integer.toString(1));
                    layout.imageHeights.addElement(Integer.toString(imageHeight));
                } else {
                    layout.imageFlags.addElement(Integer.toString(0));
                    layout.imageHeights.addElement(Integer.toString(0));
                }
                layout.hasImage = false;
                if (layout.lastFit.length() != 0 && layout.lastFit.charAt(layout.lastFit.length() - 1) == ' ') {
                    spaceCount--;
                }
                layout.spaceCounts.append(" ").append(Integer.toString(spaceCount));
                layout.extraWidths.append(" ").append(Integer.toString(tagWidth));
                layout.lineBuffer.setLength(0);
            }
            // These two strings become the last two entries of lines; the justification pass reads
            // them at size-2 and size-1.
            layout.lines.addElement(layout.spaceCounts.toString());
            layout.lines.addElement(layout.extraWidths.toString());
        }
        holder.lines = layout.lines;

        // Justify every line by spreading the free width over its spaces
        TextList justifier = holder.textList;
        Vector source = holder.lines;
        int width = MainGameCanvas.dialogWidth - 24;
        // Excludes the two trailing count strings from the lines to justify.
        int lineCount = source.size() - 2;
        int spaceWidth = justifier.measure(" ");
        String spaceCounts = source.elementAt(lineCount).toString();
        String extraWidths = source.elementAt(lineCount + 1).toString();
        for (int line = 0; line < lineCount; line++) {
            justifier.lastFit = source.elementAt(line).toString();
            // Counts how many space widths are left on the line, with tag widths added back. For
            // example, width 176, text 150 and tags 10 leave 36 pixels, which is 9 spaces of width
            // 4.
            int freeSpaces = (width - (justifier.measure(justifier.lastFit) - TextList.valueAt(extraWidths, line))) / spaceWidth;
            int gaps;
            // Lines with no gaps (paragraph ends, single words, image blanks) are kept unchanged.
            if ((gaps = TextList.valueAt(spaceCounts, line)) == 0) {
                justifier.justifiedLines.addElement(justifier.lastFit);
            } else {
                int perGap;
                if (gaps >= 0) {
                    // Spreads the free spaces evenly; for example, 9 free and 4 gaps give 2 per
                    // gap and a remainder of 1. A negative gap count gives 0, and both values are
                    // capped at maxExtraSpaces.
                    perGap = freeSpaces / gaps;
                } else {
                    perGap = 0;
                }
                if (perGap > justifier.maxExtraSpaces) {
                    perGap = justifier.maxExtraSpaces;
                }
                int remainder;
                if (gaps >= 0) {
                    remainder = freeSpaces % gaps;
                } else {
                    remainder = 0;
                }
                if (remainder > justifier.maxExtraSpaces) {
                    remainder = justifier.maxExtraSpaces;
                }
                // spaceBuffer starts with the original space, so each gap becomes 1 + perGap
                // spaces. replace is then called with the gap count and afterwards with the
                // remainder count, using a double space.
                TextList.spaceBuffer.append(" ");
                if (perGap != 0) {
                    for (int k = 0; k < perGap; k++) {
                        TextList.spaceBuffer.append(" ");
                    }
                    justifier.lastFit = TextList.replace(gaps, justifier.lastFit, " ", TextList.spaceBuffer.toString());
                    justifier.lastFit = TextList.replace(remainder, justifier.lastFit, " ", "  ");
                    justifier.justifiedLines.addElement(justifier.lastFit);
                }
                if (remainder != 0 && perGap == 0) {
                    justifier.lastFit = TextList.replace(remainder, justifier.lastFit, " ", "  ");
                    justifier.justifiedLines.addElement(justifier.lastFit);
                }
                if (perGap == 0 && remainder == 0) {
                    justifier.justifiedLines.addElement(justifier.lastFit);
                }
                // spaceBuffer is static and shared, so it is cleared after each padded line before
                // the next one builds its run.
                TextList.spaceBuffer.setLength(0);
            }
        }
        // Two placeholders keep the size-minus-two layout that the page count below relies on.
        justifier.justifiedLines.addElement("0");
        justifier.justifiedLines.addElement("0");
        holder.lines = justifier.justifiedLines;
        // Ceiling division over the real lines; for example, 23 lines at 10 per page give 2 + 1 =
        // 3 pages. linesPerPage must not be zero.
        holder.pageCount = (holder.lines.size() - 2) / holder.linesPerPage + ((holder.lines.size() - 2) % holder.linesPerPage > 0 ? 1 : 0);
        holder.currentPage = 0;
        MainGameCanvas.messageShown = showWhenDone;
    }
}
