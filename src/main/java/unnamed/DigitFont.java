/*
 * Draws an integer right-aligned, using glyphs cut from a single-row strip. init must run and the
 * static graphics must be set before draw is called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws numbers from a strip of glyphs w x h, gap px apart, on the static graphics. x is the
 * right edge of the number.
 */
final class DigitFont
{
    static Graphics graphics = null;
    private String glyphs;
    private int width;
    private int height;
    private int gap;
    private Image image;

    final void init(final String glyphs, final int width, final int height, final int gap, final Image image) {
        this.glyphs = glyphs;
        this.width = width;
        this.height = height;
        this.gap = gap;
        this.image = image;
    }

    final void draw(final int value, final int x, final int y) {
        final String text = String.valueOf(value);
        // Each character takes width plus gap px, so "120" with width 8 and gap 1 starts 27 px
        // left of x.
        int left = x - text.length() * (this.width + this.gap);
        for (int i = 0; i < text.length(); ++i) {
            final int glyph = this.glyphs.indexOf(text.charAt(i));
            // A character that is not in glyphs draws nothing but still takes up its space.
            if (glyph >= 0) {
                DigitFont.graphics.drawRegion(this.image, glyph * (this.width + this.gap), 0, this.width, this.height, Sprite.TRANS_NONE, left, y, Graphics.TOP | Graphics.LEFT);
            }
            left += this.width + this.gap;
        }
    }
}
