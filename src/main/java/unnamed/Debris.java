/*
 * A plain record for one pickup; only fitInBox acts on its fields here. free marks a pool slot as
 * unused.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A pickup: its kind (0 bomb, 1 power), position, velocity and two frames, the bounds it
 * bounces in, its bounce and entry ticks, and free, true while the slot is free.
 */
final class Debris
{
    byte kind;
    Vector2 position = new Vector2();
    Vector2 velocity = new Vector2();
    Image[] frames = new Image[2];
    short[] bounds = new short[4];
    short bounceTicks;
    boolean free = true;
    short entryTicks;

    /**
     * Once placed, the piece starts inside the bounce box's width.
     */
    final void fitInBox() {
        // Clamps only x, to the range bounds[0] through bounds[2]; y is left as placed.
        if (this.position.x.get() < this.bounds[0]) {
            this.position.x.set(this.bounds[0]);
        }
        if (this.position.x.get() > this.bounds[2]) {
            this.position.x.set(this.bounds[2]);
        }
    }
}
