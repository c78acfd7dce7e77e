package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One shot in flight: b its position (the bottom for the player's, the top for the enemies'),
 * c its velocity. While it has a target d and h is false it turns toward d; h is set once it
 * has passed the target or the target is gone.
 */
final class Missile
{
    short a;
    Vector2 b = new Vector2();
    Vector2 c = new Vector2();
    Shot d;
    boolean e;
    Weapon f;
    boolean g;
    boolean h;
    short l;

    final void a() {
        if (this.d != null && !this.h) {
            if (!this.d.c || this.d.b.position.y.value > this.b.y.value) {
                this.h = true;
            }
            else {
                final long dx = this.d.b.position.x.value - this.b.x.value;
                final long dy = this.d.b.position.y.value - this.b.y.value;
                final long cross = this.c.x.value * dy - this.c.y.value * dx;
                this.c.rotate((short)(cross > 0 ? this.f.e[4] : -this.f.e[4]));
            }
        }
        this.b.add(this.c);
        final int x = this.b.x.get();
        final int y = this.b.y.get();
        if (x < -16 || x > 256 || y < -16 || y > 336) {
            this.e = false;
        }
    }

    final void b() {
        this.e = false;
    }

    final void a(final int[] box) {
        box[2] = this.f.e[2];
        box[3] = this.f.e[3];
        box[0] = this.b.x.get() - box[2] / 2;
        box[1] = this.g ? this.b.y.get() - box[3] : this.b.y.get();
    }

    final void a(final Graphics graphics, final int anchor) {
        final Image image = GameScreen.instance.loadImage(this.f.image);
        final int w = this.f.e[2];
        graphics.drawRegion(image, GameScreen.angleIndex(this.c) * w, 0, w, this.f.e[3], 0, this.b.x.get(), this.b.y.get(), anchor);
    }
}
