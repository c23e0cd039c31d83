import javax.microedition.lcdui.Graphics;

// a text pop-up shown for a time
public final class Panel {
    private byte style;
    private int marginX;
    private int marginY;
    private int width;
    private int height;
    private int duration;
    private String text;
    private int x;
    private int y;
    private byte textStyle;
    private int time;

    public Panel(byte style, int marginX, int marginY, int width, int height, int duration) {
        this.style = style;
        this.marginX = marginX;
        this.marginY = marginY;
        this.width = width;
        this.height = height;
        this.duration = duration;
    }

    /**
     * time can fall below zero. Both paint and showText treat any value up to 0 as expired.
     */
    final void update(int ms) {
        if (time > 0) {
            time -= ms;
        }
    }

    // a translucent box of the panel's size centred on the point, its border in the panel's style, the text in its middle
    final void paint(Graphics graphics) {
        if (time > 0 && text != null) {
            int left = x - (width >> 1);
            int top = y - (height >> 1);
            Engine.fillShade(graphics, left, top, width, height, 0, 160);
            graphics.setColor(Engine.colorFor(style));
            // The border is inset by the margins on both sides. Width 100 and marginX 4 give
            // drawRect width 91, which covers 92 px.
            graphics.drawRect(left + marginX, top + marginY, width - (marginX << 1) - 1, height - (marginY << 1) - 1);
            Engine.canvas.setFont(Engine.getFont(textStyle));
            graphics.setColor(Engine.colorFor(textStyle));
            // Anchor 17 is TOP | HCENTER. Raising y by half the font height centres the text on
            // the point.
            Engine.canvas.drawString(graphics, text, x, y - (Engine.canvas.getFontHeight() >> 1), 17);
        }
    }

    // shows the text centred on (x + offsetX, y + offsetY) for ms (the panel's own time when 0);
    // without replace, a text still shown stays
    final void showText(String text, int x, int y, int offsetX, int offsetY, byte style, int anchor, int ms, boolean replace) {
        if (replace || time <= 0) {
            this.text = text;
            this.x = x + offsetX;
            this.y = y + offsetY;
            textStyle = style;
            time = ms > 0 ? ms : duration;
        }
    }
}
