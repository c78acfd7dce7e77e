package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One effect playing at (b, c); d is true once its frames are done.
 */
final class Effect
{
    SpawnPoint a;
    short b;
    short c;
    boolean d = true;
    private int frame;
    private int ticks;

    final void a() {
        this.frame = 0;
        this.ticks = 0;
        this.d = false;
    }

    final void b() {
        if (++this.ticks >= this.a.ticks) {
            this.ticks = 0;
            if (++this.frame >= this.a.frames) {
                this.d = true;
            }
        }
    }

    final void a(final Graphics graphics) {
        graphics.drawRegion(GameScreen.instance.loadImage(this.a.image), this.frame * this.a.width, 0, this.a.width, this.a.height, 0, this.b, this.c, 3);
    }
}
