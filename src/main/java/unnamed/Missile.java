/*
 * Moves one projectile each tick, steering it toward a target shot while homing, and turns it off
 * once it leaves the screen plus a 16 px margin. getBox and draw take its size from its weapon's
 * stats, and draw picks the sprite column from its heading.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One shot in flight: its position (the bottom for the player's, the top for the enemies') and
 * velocity. While it has a target and homingDone is false it turns toward the target;
 * homingDone is set once it has passed the target or the target is gone.
 */
final class Missile
{
    short damage;
    Vector2 position = new Vector2();
    Vector2 velocity = new Vector2();
    Shot target;
    boolean active;
    Weapon weapon;
    boolean fromPlayer;
    boolean homingDone;
    short flags;

    final void tick() {
        if (this.target != null && !this.homingDone) {
            if (!this.target.active || this.target.body.position.y.value > this.position.y.value) {
                this.homingDone = true;
            }
            else {
                // long arithmetic keeps the cross product of the velocity and the offset, both in
                // 1/256 px, from overflowing an int. Its sign picks which way to turn by
                // weapon.stats[4] on this tick.
                final long dx = this.target.body.position.x.value - this.position.x.value;
                final long dy = this.target.body.position.y.value - this.position.y.value;
                final long cross = this.velocity.x.value * dy - this.velocity.y.value * dx;
                this.velocity.rotate((short)(cross > 0 ? this.weapon.stats[4] : -this.weapon.stats[4]));
            }
        }
        this.position.add(this.velocity);
        final int x = this.position.x.get();
        final int y = this.position.y.get();
        // The bounds are the 240 by 320 screen plus 16 px on every side.
        if (x < -16 || x > 256 || y < -16 || y > 336) {
            this.active = false;
        }
    }

    final void end() {
        this.active = false;
    }

    final void getBox(final int[] box) {
        box[2] = this.weapon.stats[2];
        box[3] = this.weapon.stats[3];
        box[0] = this.position.x.get() - box[2] / 2;
        // The box is centred on x; a player shot's box runs up from its position and an enemy's
        // runs down.
        box[1] = this.fromPlayer ? this.position.y.get() - box[3] : this.position.y.get();
    }

    final void draw(final Graphics graphics, final int anchor) {
        final Image image = GameScreen.instance.loadImage(this.weapon.image);
        final int w = this.weapon.stats[2];
        // The column is angleIndex times the sprite width, which picks the frame for the current
        // heading.
        graphics.drawRegion(image, GameScreen.angleIndex(this.velocity) * w, 0, w, this.weapon.stats[3], Sprite.TRANS_NONE, this.position.x.get(), this.position.y.get(), anchor);
    }
}
