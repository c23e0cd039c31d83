/*
 * Breaks a string into lines that fit a pixel width and draws them one per row. wrap must run
 * before paint or the line queries. It records each line as a start and length pair in lineRanges,
 * measures characters with the canvas font active at that moment, and stores the style that paint
 * later applies. paint walks those pairs from the first row inside the clip rectangle and stops
 * once it passes below it. A static helper does in-place substring replacement on a StringBuffer.
 */
import javax.microedition.lcdui.Graphics;

public final class TextBlock {
    /**
     * Characters a wrapped line may end at: a space is dropped at the break, the others stay at
     * the end of the line.
     */
    private static final char[] BREAK_CHARS = {' ', '@', '-'};
    private int pad;
    private String text;
    private short[] lineRanges;
    private char[] breakChars;
    private int width;
    /**
     * -1 means paint leaves the current font and colour unchanged.
     */
    private byte style;
    private int scroll;
    private int lineHeight;

    public TextBlock() {
        text = null;
        pad = 0;
        lineHeight = 0;
        width = 0;
        scroll = 0;
        lineRanges = null;
        style = -1;
        breakChars = BREAK_CHARS;
    }

    public final void paint(Graphics g, int x, int y, int align) {
        if (text != null) {
            if (style != -1) {
                Engine.canvas.setFont(style);
                g.setColor(Engine.colorFor(style));
            }
            int cursorY = y;
            int cursorX;
            // The anchor x moves to the block's centre or right edge, so drawStringAt can align
            // each line against it with the same flags.
            if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
                cursorX = x + (width >> 1);
            } else if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
                cursorX = x + width;
            } else {
                cursorX = x;
            }
            int clipY = g.getClipY();
            int clipHeight = g.getClipHeight();
            int height = getHeight();
            int clipEnd = clipY + clipHeight;
            int firstLine;
            // Rows above the clip are skipped by arithmetic: with y 0, clipY 50 and row height 12,
            // firstLine is 4 and drawing starts at y 48.
            if (y < clipY) {
                firstLine = (clipY - y) / height;
                cursorY += firstLine * height;
            } else {
                firstLine = 0;
            }
            int idx = firstLine << 1;
            int length = lineRanges.length;
            while (idx < length) {
                if (cursorY > clipEnd) {
                    break;
                }
                short start = lineRanges[idx];
                short len = lineRanges[idx + 1];
                // Empty lines, such as those from consecutive newlines, draw nothing but still
                // take up a row.
                if (len > 0) {
                    Engine.canvas.drawStringAt(g, text, start, len, cursorX, cursorY, align);
                }
                cursorY += height;
                idx += 2;
            }
        }
    }

    public final int wrap(String str, int lineWidth, byte style) {
        text = str;
        width = lineWidth;
        int length = str.length();
        lineHeight = Engine.canvas.getFontHeight();
        short[] ranges = null;
        // first pass counts the lines, second pass fills the ranges
        for (int pass = 0; pass < 2; pass++) {
            int rangeIdx = 0;
            int end;
            int hardBreak;
            // A hard break moves start one past end, which skips the newline or the space the line
            // ended before.
            for (int start = 0; start < length; start = end + (hardBreak != 0 ? 1 : 0)) {
                end = start;
                hardBreak = 0;
                int charWidth;
                for (int lineWidthAccum = 0; lineWidthAccum <= lineWidth && end < length; lineWidthAccum += charWidth, end++) {
                    char ch = str.charAt(end);
                    // A single space at the start of a line is skipped without being measured.
                    if (start == end && ch == ' ') {
                        start++;
                        end++;
                        if (end == length) {
                            break;
                        }
                        ch = str.charAt(end);
                    }
                    if (ch == '\n' || ch == '\r') {
                        hardBreak = 1;
                        break;
                    }
                    charWidth = Engine.canvas.measureChar(ch);
                    // end stops on the first character that would overflow, so that character is
                    // left out of the line.
                    if (lineWidthAccum + charWidth > lineWidth) {
                        break;
                    }
                }
                if (hardBreak == 0 && end < length) {
                    // lastIndexOf searches backward from end, inclusive, so the break character
                    // nearest the overflow point wins. If none lies strictly between start and
                    // end, the line is cut mid-word at the width limit.
                    int lastBreak = -1;
                    for (int bi = 0; bi < breakChars.length; bi++) {
                        lastBreak = Math.max(str.lastIndexOf(breakChars[bi], end), lastBreak);
                    }
                    // For "ab-cd" overflowing at 'c', lastBreak is 2 and end becomes 3, which
                    // keeps the hyphen on the first line.
                    if (lastBreak != -1 && lastBreak > start && lastBreak < end) {
                        end = lastBreak;
                        if (str.charAt(lastBreak) == ' ') {
                            hardBreak = 1;
                        } else {
                            end++;
                            hardBreak = 0;
                        }
                    }
                }
                if (ranges != null) {
                    // Offsets and lengths are stored as short, so they only hold values up to
                    // 32767.
                    ranges[rangeIdx] = (short) start;
                    ranges[rangeIdx + 1] = (short) (end - start);
                }
                rangeIdx += 2;
            }
            // After the counting pass the array is sized to exactly two entries per line. The
            // second pass makes the same decisions and fills it.
            if (ranges == null) {
                ranges = new short[rangeIdx];
            }
        }
        lineRanges = ranges;
        this.style = style;
        // Scroll is reset only when a real style is given.
        if (style != -1) {
            scroll = 0;
        }
        return getLineCount();
    }

    public final void setPadding(int padding) {
        pad = padding;
    }

    public final int getLineCount() {
        return lineRanges.length >> 1;
    }

    public final int getHeight() {
        return lineHeight + pad;
    }

    /**
     * Replaces each occurrence of target in place, and searching resumes after the inserted text,
     * so a replacement that contains the target is not matched again. For example, "a-b-c" with
     * "-" replaced by "--" becomes "a--b--c".
     */
    public static void replaceAll(StringBuffer buffer, String target, String replacement) {
        int replacementLength = replacement.length();
        int targetLength = target.length();
        int index = buffer.toString().indexOf(target);
        while (true) {
            if (index == -1) {
                break;
            }
            buffer.delete(index, index + targetLength);
            buffer.insert(index, replacement);
            int next = index + replacementLength;
            int found = buffer.toString().substring(next).indexOf(target);
            if (found == -1) {
                index = -1;
                continue;
            }
            index = next + found;
        }
    }

    public final String[] getLines() {
        String[] lines = new String[getLineCount()];
        for (int idx = 0; idx < lines.length; idx++) {
            // Each line is cut from the text by its stored start and length, so break spaces and
            // newlines skipped during wrapping are not included.
            lines[idx] = text.substring(lineRanges[idx * 2], lineRanges[idx * 2] + lineRanges[idx * 2 + 1]);
        }
        return lines;
    }
}
