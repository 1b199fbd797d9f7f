/*
 * Shows scrollable help text with a back icon in the bottom-right corner. init loads the icon and,
 * in modes 0 and 1, two UTF strings from /help.bin, then showPaged lays out one of them.
 * layoutText wraps the text into start/end offset pairs in lineOffsets, which drawContent reads to
 * draw the lines from firstLine on. scroll moves that window, handleKey maps keys to scrolling or
 * a return to the game screen, and drawScrollbar with drawThumb draws the bar when the text has
 * more lines than fit.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen
extends BaseCanvas {
    /**
     * Width in pixels of the scrollbar column; showPaged narrows the text by this much when a bar
     * is needed.
     */
    private int gutter;
    private int scrollUnit;
    /**
     * Height of the cap at each end of the scrollbar; drawThumb keeps the thumb between the two
     * caps.
     */
    private int barWidth;
    private int innerWidth;
    private int innerHeight;
    private String text;
    private int color;
    private int x;
    private int y;
    private int width;
    private int maxLineWidth;
    private int height;
    private boolean scrollable;
    private int textTopPad;
    private int align;
    private int lineSpacing;
    /**
     * Index of the first wrapped line drawn; scroll keeps it between 0 and lineCount -
     * visibleLines.
     */
    private int firstLine;
    int lineCount;
    private int visibleLines;
    /**
     * Entry 2n is the offset where line n starts in text and entry 2n+1 where it ends, exclusive.
     */
    private int[] lineOffsets;
    private String helpText;
    private String subtitle;
    private int imageHeight;
    private int imageWidth;
    private Image icon;
    int mode;

    public HelpScreen() {
        this.gutter = 8;
        this.barWidth = 7;
        // Marker sizes come from the bar sizes: 8 - 2 = 6 wide and 7 - 2 = 5 high.
        this.innerWidth = this.gutter - 2;
        this.innerHeight = this.barWidth - 2;
        this.text = null;
        this.scrollable = false;
        this.textTopPad = 0;
        this.align = 0;
        this.visibleLines = 0;
        this.lineOffsets = null;
    }

    public final void init() {
        try {
            this.icon = Image.createImage("/c.png");
            this.imageHeight = this.icon.getHeight();
            this.imageWidth = this.icon.getWidth();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("err:").append(exception).toString());
            // This fallback size reserves space under the text and sizes the framed label that
            // paint draws when the icon failed to load.
            this.imageHeight = 20;
            this.imageWidth = 40;
        }
        try {
            // Only modes 0 and 1 read the resource; mode 2 lays out whatever helpText already
            // holds.
            if (this.mode == 0 || this.mode == 1) {
                InputStream inputStream = this.getClass().getResourceAsStream("/help.bin");
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                this.helpText = dataInputStream.readUTF();
                this.subtitle = dataInputStream.readUTF();
                dataInputStream.close();
            }
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("help:").append(exception).toString());
        }
        if (this.mode == 0 || this.mode == 2) {
            // The text area stops above the icon: a 20-pixel icon gives a height of 315 - 20 =
            // 295, so 295 / 19 = 15 lines are visible. Align 6 sets bit 2, so short text is
            // centred vertically, but not bit 1, so lines start at x 5.
            this.showPaged(this.helpText, 0, 2, 239, 315 - this.imageHeight, 1, 0xFFFFFF, 6, true);
            return;
        }
        if (this.mode == 1) {
            this.showPaged(this.subtitle, 0, 2, 239, 315 - this.imageHeight, 1, 0xFFFFFF, 6, true);
        }
    }

    public final void showText(String text, int x, int y, int width, int height, int align) {
        // Only text, height and align are used: the layout always starts at x 0, y 2 and uses the
        // full 240-pixel width.
        this.showPaged(text, 0, 2, 240, height, 1, 0xFFFFFF, align, true);
    }

    public final void scroll(boolean up) {
        if (up) {
            // Example: with 20 lines and 15 visible, firstLine stays between 0 and 5.
            if (this.firstLine > 0) {
                --this.firstLine;
            }
        } else if (this.firstLine + this.visibleLines < this.lineCount) {
            ++this.firstLine;
        }
    }

    /**
     * After this, paint draws the framed fallback label until init loads the icon again.
     */
    public final void leave() {
        this.icon = null;
        this.helpText = null;
        this.subtitle = null;
    }

    public final void paint(Graphics graphics) {
        this.drawContent(graphics);
        // The clip is widened again because drawContent left it on the text box.
        graphics.setClip(0, 0, 240, 320);
        if (this.icon != null) {
            // Anchor 20 is TOP | LEFT, so the icon sits one pixel in from the right edge and flush
            // with the bottom.
            graphics.drawImage(this.icon, 240 - this.icon.getWidth() - 1, 320 - this.icon.getHeight(), 20);
        } else {
            graphics.setColor(255, 255, 255);
            // Without the icon, a box of the fallback size is outlined, filled black and labelled
            // in its place.
            graphics.drawRect(240 - this.imageWidth - 1, 320 - this.imageHeight - 2, this.imageWidth, this.imageHeight);
            graphics.setColor(0);
            graphics.fillRect(240 - this.imageWidth, 320 - this.imageHeight - 1, this.imageWidth - 2, this.imageHeight - 2);
            graphics.setColor(255, 255, 255);
            graphics.drawString("\u8fd4\u56de", 240 - this.imageWidth + 1, 320 - this.imageHeight, 20);
        }
    }

    public final void handleKey(int keyCode) {
        int action = this.mapKey(keyCode);
        // mapKey's result 1 scrolls up, 6 scrolls down and -7 leaves for the game screen; any
        // other value does nothing.
        if (action == 1) {
            this.scroll(true);
            return;
        }
        if (action == 6) {
            this.scroll(false);
            return;
        }
        if (action == -7) {
            this.canvas.setScreen(this.canvas.gameScreen);
        }
    }

    public final void drawContent(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // The background and white frame are drawn under the full-screen clip before the clip
        // narrows to the text box, so text outside the box is cut off.
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xA0A0FF);
        graphics.fillRect(0, 0, 239, 319);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(0, 0, 239, 319);
        graphics.setClip(this.x, this.y, this.width, this.height);
        graphics.setFont(ErrorLog.font);
        graphics.setColor(this.color);
        int lineY = this.y + this.textTopPad;
        int lineX = 5;
        // Align bit 1 centres the block by half the spare width and each line by half its
        // shortfall from maxLineWidth, e.g. width 239, maxLineWidth 200 and a 150-pixel line give
        // x = 19 + 25 = 44.
        if ((this.align & 1) != 0) {
            lineX = this.x + (this.width - this.maxLineWidth) / 2;
        }
        int line = this.firstLine;
        // Both bounds are needed because the window of visibleLines can run past lineCount near
        // the end.
        while (line < this.firstLine + this.visibleLines && line < this.lineCount) {
            String row = this.text.substring(this.lineOffsets[line << 1], this.lineOffsets[(line << 1) + 1]);
            int rowWidth = ErrorLog.font.stringWidth(row);
            graphics.drawString(row, lineX + ((this.align & 1) != 0 ? (this.maxLineWidth - rowWidth) / 2 : 0), lineY, 20);
            // The line pitch is 18 + lineSpacing, which layoutText sets to 1, matching the
            // 19-pixel rows used for visibleLines and textTopPad.
            lineY += 18 + this.lineSpacing;
            ++line;
        }
        if (this.scrollable && this.lineCount > 0) {
            // The bar's right edge lies gutter - 1 pixels past the right of the text box.
            int right = this.x + this.width + this.gutter - 1;
            int top = this.y;
            int barHeight = this.height;
            // Position and size are passed as percentages: firstLine 5 with 15 of 20 lines visible
            // gives thumbPos 5 * 100 / 20 + 1 = 26 and thumbSize 75.
            int thumbPos = this.firstLine * 100 / this.lineCount + 1;
            int thumbSize = this.visibleLines * 100 / this.lineCount;
            this.drawScrollbar(graphics, right, top, barHeight, thumbPos, thumbSize);
        }
    }

    // thumbPos and thumbSize are percentages of the track
    private void drawScrollbar(Graphics graphics, int right, int top, int barHeight, int thumbPos, int thumbSize) {
        int left = right - this.gutter;
        // drawThumb reads the bar height from scrollUnit, so it must be stored before the thumb is
        // drawn.
        this.scrollUnit = barHeight;
        graphics.setClip(0, 0, 240, 320);
        int oldColor = graphics.getColor();
        graphics.setColor(GameUtil.red(GameUtil.barColor), GameUtil.green(GameUtil.barColor), GameUtil.blue(GameUtil.barColor));
        graphics.fillRect(left, top, this.gutter, barHeight);
        graphics.setColor(GameUtil.red(GameUtil.arrowColor), GameUtil.green(GameUtil.arrowColor), GameUtil.blue(GameUtil.arrowColor));
        int centerX = left + this.gutter / 2;
        // The end markers and thumb are drawn first, then the outline and separators on top, so
        // the thumb cannot cover them.
        GameUtil.drawSlantedBar(graphics, centerX, top + 2, this.innerWidth, this.innerHeight, 1);
        GameUtil.drawSlantedBar(graphics, centerX, top + barHeight - 2, this.innerWidth, this.innerHeight, 2);
        this.drawThumb(graphics, left, top, thumbPos, thumbSize);
        graphics.setColor(GameUtil.red(GameUtil.barColor), GameUtil.green(GameUtil.barColor), GameUtil.blue(GameUtil.barColor));
        graphics.drawRect(left, top, this.gutter, barHeight);
        // The separators sit barWidth + 1 pixels from each end and bound the track that drawThumb
        // uses.
        int upperY = top + this.barWidth + 1;
        graphics.drawLine(left, upperY, left + this.gutter, upperY);
        int lowerY = top + this.scrollUnit - this.barWidth - 1;
        graphics.drawLine(left, lowerY, left + this.gutter, lowerY);
        // The caller's colour is restored so drawing after this call is unaffected.
        graphics.setColor(oldColor);
    }

    private void drawThumb(Graphics graphics, int left, int top, int thumbPos, int thumbSize) {
        int oldColor = graphics.getColor();
        // The track excludes both caps: a 295-pixel bar leaves 295 - 14 = 281, so thumbPos 26 puts
        // the thumb 73 pixels below the upper cap and thumbSize 75 makes it 210 tall.
        int track = this.scrollUnit - (this.barWidth << 1);
        int thumbY = top + this.barWidth + Math.max(1, thumbPos * track / 100);
        int thumbHeight = thumbSize * track / 100;
        // A thumb that rounds to zero is still drawn 2 pixels tall, and one taller than the track
        // is cut to the track's height.
        if (thumbHeight == 0) {
            thumbHeight = 2;
        } else if (thumbHeight > track) {
            thumbHeight = track;
        }
        graphics.setColor(GameUtil.red(GameUtil.thumbColor), GameUtil.green(GameUtil.thumbColor), GameUtil.blue(GameUtil.thumbColor));
        graphics.fillRect(left + 1, thumbY, this.gutter - 1, thumbHeight);
        graphics.setColor(oldColor);
    }

    /**
     * The x, y and spacing arguments are not read: the box is fixed at 0, 2 and the line spacing
     * at 1.
     */
    private void layoutText(String string, int x, int y, int width, int height, int spacing, int color, int align) {
        this.text = string;
        this.color = color;
        this.x = 0;
        this.y = 2;
        this.width = width;
        this.maxLineWidth = 0;
        this.height = height;
        this.align = align;
        this.lineCount = 0;
        this.firstLine = 0;
        this.lineSpacing = 1;
        // Rows are 19 pixels tall, e.g. 295 / 19 = 15 visible lines.
        this.visibleLines = height / 19;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        int lineWidth = 0;
        int lineStart = 0;
        int index = 0;
        // each wrapped line is stored as a pair of start/end offsets
        try {
            // Widths add up character by character until the line is too wide or a break is met;
            // either case writes the line's pair and restarts lineWidth at 0.
            while (index < string.length()) {
                char ch;
                int charWidth = ErrorLog.font.charWidth(string.charAt(index));
                boolean lineBreak = (ch = string.charAt(index)) == '\n' || ch == '\r';
                int extraSkip = 0;
                // A literal backslash followed by n also breaks the line, and extraSkip skips the
                // n along with the backslash.
                if (index + 1 < string.length() && ch == '\\' && string.charAt(index + 1) == 'n') {
                    extraSkip = 1;
                    lineBreak = true;
                }
                if ((lineWidth += charWidth) <= this.width && !lineBreak) {
                    ++index;
                    continue;
                }
                dataOutputStream.writeInt(lineStart);
                // On a break the end offset is the break character itself, so it is not drawn; a
                // following CR or LF of the other kind is skipped as well, so CR LF gives one
                // break while LF LF gives an empty line.
                if (lineBreak) {
                    dataOutputStream.writeInt(index);
                    if (++index < string.length()) {
                        char next = string.charAt(index);
                        if (ch != next && (next == '\r' || next == '\n')) {
                            ++index;
                        }
                    }
                    index += extraSkip;
                } else {
                    lineWidth -= charWidth;
                    dataOutputStream.writeInt(--index);
                }
                // maxLineWidth keeps the widest width counted, which drawContent uses for
                // horizontal centring.
                if (lineWidth > this.maxLineWidth) {
                    this.maxLineWidth = lineWidth;
                }
                lineStart = index;
                lineWidth = 0;
            }
            // Text left after the last break or wrap becomes a final line ending at the end of the
            // string.
            if (lineWidth > 0) {
                dataOutputStream.writeInt(lineStart);
                dataOutputStream.writeInt(string.length());
            }
        } catch (Exception exception) {
            // empty catch block
        }
        // Each written int takes four bytes, so the array holds two entries per line and lineCount
        // is half its length; if wrapping stopped on an exception, only the pairs written so far
        // are kept.
        this.lineOffsets = new int[byteArrayOutputStream.toByteArray().length / 4];
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
        try {
            int offset = 0;
            while (offset < byteArrayOutputStream.toByteArray().length / 4) {
                this.lineOffsets[offset] = dataInputStream.readInt();
                ++offset;
            }
            this.lineCount = this.lineOffsets.length / 2;
        } catch (Exception exception) {
            this.lineOffsets = null;
        }
        int rows = this.visibleLines;
        // With align bit 2, short text is centred on its own lines: 3 lines in a 295-pixel box
        // give (295 - 57 + 1) / 2 = 119 pixels of top padding instead of (295 - 285 + 1) / 2 = 5.
        if ((align & 2) != 0 && rows > this.lineCount) {
            rows = this.lineCount;
        }
        this.textTopPad = (height - rows * 19 + 1) / 2;
        // A zero width, as for empty text, or one wider than the box falls back to the box width.
        if (this.maxLineWidth == 0 || this.maxLineWidth > this.width) {
            this.maxLineWidth = this.width;
        }
    }

    // lays the text out again with room for a scrollbar when it does not fit
    private void showPaged(String string, int x, int y, int width, int height, int spacing, int color, int align, boolean wrap) {
        this.scrollable = false;
        this.layoutText(string, 0, 2, width, height, 1, color, align);
        // The second pass is gutter pixels narrower to make room for the bar; scrollable is set
        // before it, and visibleLines stays the same because the height does not change.
        if (this.visibleLines < this.lineCount) {
            this.scrollable = true;
            this.layoutText(string, 0, 2, width - this.gutter, height, 1, color, align);
        }
    }
}
