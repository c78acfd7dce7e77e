/*
 * Plays a strip of frames cut from one sheet image, drawing and stepping it once per draw call.
 * load reads the frame table and sets idle from the loop flag, restart rewinds a one-shot
 * animation, and draw both renders the current frame and advances the tick count, so the frame
 * rate follows how often draw is called. The owner sets x and y before drawing. overlaps tests the
 * current frame's rectangle against a box.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one sheet, image. The data is a frame count, a loop flag, then per frame the
 * region x, y, w, h in the sheet, its offset from (x, y) and the ticks it shows. A looping
 * animation runs from the start; a one-shot one stays idle until restart, and holds its last
 * frame once done.
 */
final class Animation
{
    Image image;
    int x;
    int y;
    boolean idle = true;
    /**
     * Empty until load, so an unloaded animation has no frame to draw.
     */
    private short[][] frames = new short[0][];
    private boolean loop;
    private int frame;
    private int ticks;

    final void load(final InputStream stream) {
        try {
            final DataInputStream in = new DataInputStream(stream);
            // Each frame row holds seven shorts: sheet x, y, w, h, offset x, offset y and ticks.
            this.frames = new short[in.readUnsignedByte()][7];
            this.loop = in.readByte() == 1;
            for (int i = 0; i < this.frames.length; ++i) {
                for (int j = 0; j < 7; ++j) {
                    this.frames[i][j] = in.readShort();
                }
            }
            // A looping animation starts running at once; a one-shot one waits for restart.
            this.idle = !this.loop;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    final void restart() {
        this.frame = 0;
        this.ticks = 0;
        this.idle = false;
    }

    final void draw(final Graphics graphics) {
        this.drawFrame(graphics, this.frame);
        if (this.idle) {
            return;
        }
        // The frame is drawn before the count rises, so a frame with ticks 3 is drawn three times,
        // and ticks of 0 or 1 show it once. With ticks [3, 2] and looping, the draws show frames
        // 0, 0, 0, 1, 1, 0 and so on.
        if (++this.ticks >= this.frames[this.frame][6]) {
            this.ticks = 0;
            if (++this.frame >= this.frames.length) {
                if (this.loop) {
                    this.frame = 0;
                }
                else {
                    // A one-shot animation stays on its last frame and sets idle, so later draws
                    // repeat that frame without advancing.
                    this.frame = this.frames.length - 1;
                    this.idle = true;
                }
            }
        }
    }

    final void drawFrame(final Graphics graphics, final int index) {
        final short[] f = this.frames[index];
        graphics.drawRegion(this.image, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, this.x + f[4], this.y + f[5], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Writes the current frame's screen rectangle (x plus offset, y plus offset, w, h) into
     * scratch before the test, so scratch must hold four ints.
     */
    final boolean overlaps(final int[] box, final int[] scratch) {
        final short[] f = this.frames[this.frame];
        scratch[0] = this.x + f[4];
        scratch[1] = this.y + f[5];
        scratch[2] = f[2];
        scratch[3] = f[3];
        return GameScreen.rectsOverlap(box, scratch);
    }
}
