/*
 * Wraps a string into start/end offset pairs for paged display and tracks a scroll position over
 * the resulting lines. layoutText measures characters with GameUtil.charWidth and breaks lines at
 * maxWidth or at line breaks. It records the widest line in contentHeight and the line count in
 * maxScroll, and scroll then moves scrollPos within those lines.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class WrappedText {
    int margin = 4;
    int scrollTop;
    int rowHeight = 7;
    int innerMargin = this.margin - 2;
    int innerRowHeight = this.rowHeight - 2;
    String text = null;
    int width;
    int height;
    int maxWidth;
    int contentHeight;
    int pageHeight;
    boolean dirty = false;
    int topPadding = 0;
    int lineSpacing = 0;
    int pageStep;
    int scrollPos;
    int maxScroll;
    int pageRows = 0;
    /**
     * Entry 2n is the offset where line n starts in text and entry 2n+1 where it ends, exclusive.
     */
    int[] lineOffsets = null;
    int textColor = 0xFFFFFF;
    int highlightColor = 0xFF0000;

    public final void scroll(boolean direction) {
        if (direction) {
            if (this.scrollPos > 0) {
                --this.scrollPos;
            }
        } else if (this.scrollPos + this.pageRows < this.maxScroll) {
            ++this.scrollPos;
        }
    }

    public final void layoutText(String text, int width, int height, int maxWidth, int pageHeight, int maxWidth2, int color, int align) {
        this.text = text;
        this.width = width;
        this.height = height;
        this.maxWidth = maxWidth;
        this.contentHeight = 0;
        this.pageHeight = pageHeight;
        this.lineSpacing = 20;
        this.maxScroll = 0;
        this.scrollPos = 0;
        this.pageStep = 1;
        // Rows are 19 pixels tall, so a pageHeight of 100 gives 5 rows.
        this.pageRows = pageHeight / 19;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        int i = 0;
        int lineWidth = 0;
        int lineStart = 0;
        // each wrapped line is stored as a pair of start/end offsets
        try {
            while (i < text.length()) {
                int charWidth = GameUtil.charWidth(text.charAt(i));
                char breakChar = text.charAt(i);
                boolean lineBreak = breakChar == '\n' || breakChar == '\r';
                int extraSkip = 0;
                // A literal backslash followed by n also breaks the line, and extraSkip skips the
                // n after the backslash.
                if (i + 1 < text.length() && breakChar == '\\' && text.charAt(i + 1) == 'n') {
                    extraSkip = 1;
                    lineBreak = true;
                }
                if ((lineWidth += charWidth) <= this.maxWidth && !lineBreak) {
                    ++i;
                    continue;
                }
                dos.writeInt(lineStart);
                // The break character ends the line without being drawn; a following CR or LF of
                // the other kind is skipped with it, so CR LF counts as one break.
                if (lineBreak) {
                    dos.writeInt(i);
                    if (++i < text.length()) {
                        char next = text.charAt(i);
                        if (breakChar != next && (next == '\r' || next == '\n')) {
                            ++i;
                        }
                    }
                    i += extraSkip;
                } else {
                    lineWidth -= charWidth;
                    dos.writeInt(--i);
                }
                // contentHeight keeps the widest line width counted, not a height, and is clamped
                // after wrapping.
                if (lineWidth > this.contentHeight) {
                    this.contentHeight = lineWidth;
                }
                lineWidth = 0;
                lineStart = i;
            }
            // Text left after the last break forms a final line ending at the end of the string.
            if (lineWidth > 0) {
                dos.writeInt(lineStart);
                dos.writeInt(text.length());
            }
        } catch (Exception e) {
        }
        byte[] bytes = bos.toByteArray();
        // Each int takes four bytes and each line two ints, so maxScroll is the line count; if
        // wrapping stopped on an exception, only the pairs already written are kept.
        this.lineOffsets = new int[bytes.length / 4];
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            for (int n = 0; n < bytes.length / 4; ++n) {
                this.lineOffsets[n] = dis.readInt();
            }
            this.maxScroll = this.lineOffsets.length / 2;
        } catch (Exception e) {
            this.lineOffsets = null;
        }
        // Centres the rows vertically: a pageHeight of 100 with 5 rows gives (100 - 95 + 1) / 2 =
        // 3.
        this.topPadding = (pageHeight - this.pageRows * 19 + 1) / 2;
        // A width of zero, as for empty text, or one over maxWidth falls back to maxWidth.
        if (this.contentHeight == 0 || this.contentHeight > this.maxWidth) {
            this.contentHeight = this.maxWidth;
        }
    }
}
