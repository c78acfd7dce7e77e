/*
 * Plays the frame strip of one effect kind once at a point: restart starts it, tick advances it,
 * and draw shows the current frame centred on (x, y).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One effect playing at (x, y); idle is true once its frames are done.
 */
final class Effect
{
    SpawnPoint kind;
    short x;
    short y;
    boolean idle = true;
    private int frame;
    private int ticks;

    final void restart() {
        this.frame = 0;
        this.ticks = 0;
        this.idle = false;
    }

    final void tick() {
        // With kind.ticks 2 and kind.frames 3, idle is set after the sixth tick.
        if (++this.ticks >= this.kind.ticks) {
            this.ticks = 0;
            if (++this.frame >= this.kind.frames) {
                this.idle = true;
            }
        }
    }

    final void draw(final Graphics graphics) {
        // The image is fetched by name through loadImage on every draw.
        graphics.drawRegion(GameScreen.instance.loadImage(this.kind.image), this.frame * this.kind.width, 0, this.kind.width, this.kind.height, Sprite.TRANS_NONE, this.x, this.y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
