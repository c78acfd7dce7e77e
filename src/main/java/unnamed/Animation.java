package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one sheet, a. The data is a frame count, a loop flag, then per frame the
 * region x, y, w, h in the sheet, its offset from (b, c) and the ticks it shows. A looping
 * animation runs from the start; a one-shot one stays idle (d true) until restart, and holds
 * its last frame once done.
 */
final class Animation
{
    Image a;
    int b;
    int c;
    boolean d = true;
    private short[][] frames = new short[0][];
    private boolean loop;
    private int frame;
    private int ticks;

    final void a(final InputStream stream) {
        try {
            final DataInputStream in = new DataInputStream(stream);
            this.frames = new short[in.readUnsignedByte()][7];
            this.loop = in.readByte() == 1;
            for (int i = 0; i < this.frames.length; ++i) {
                for (int j = 0; j < 7; ++j) {
                    this.frames[i][j] = in.readShort();
                }
            }
            this.d = !this.loop;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    final void restart() {
        this.frame = 0;
        this.ticks = 0;
        this.d = false;
    }

    final void a(final Graphics graphics) {
        this.a(graphics, this.frame);
        if (this.d) {
            return;
        }
        if (++this.ticks >= this.frames[this.frame][6]) {
            this.ticks = 0;
            if (++this.frame >= this.frames.length) {
                if (this.loop) {
                    this.frame = 0;
                }
                else {
                    this.frame = this.frames.length - 1;
                    this.d = true;
                }
            }
        }
    }

    final void a(final Graphics graphics, final int index) {
        final short[] f = this.frames[index];
        graphics.drawRegion(this.a, f[0], f[1], f[2], f[3], 0, this.b + f[4], this.c + f[5], 20);
    }

    final boolean a(final int[] box, final int[] scratch) {
        final short[] f = this.frames[this.frame];
        scratch[0] = this.b + f[4];
        scratch[1] = this.c + f[5];
        scratch[2] = f[2];
        scratch[3] = f[3];
        return GameScreen.rectsOverlap(box, scratch);
    }
}
