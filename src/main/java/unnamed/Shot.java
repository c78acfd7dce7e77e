/*
 * Runs one enemy: start readies it from its unit kind, tick steers it along its path, fires aimed
 * shots and drops it when far off screen, and hit takes damage. The caller places body.position
 * after start. fireDelay is static, so one counter holds back firing for every enemy at once, and
 * the static aim vector is overwritten for each shot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One enemy on screen, of its unit kind, at body.position, drawn centred. Its shot type picks
 * the path: 0 straight down, 1 toward where the player was when it came, 2 weaving down, 3
 * down, a halt, then down again, 4 across to the right, 5 across to the left. No enemy fires
 * until fireDelay, counted down from the stage start, has run out.
 */
final class Shot
{
    static short fireDelay = 0;
    Unit unit;
    Body body = new Body();
    boolean active;
    boolean carriesDrop;
    private short hitPoints;
    private short type;
    private int ticks;
    private int fireTimer;
    private static final Vector2 aim = new Vector2();

    final void start(final Unit unit, final short type) {
        this.unit = unit;
        this.type = type;
        this.active = true;
        // stats[0] is read unsigned and counted in 16s, so 5 gives 80 hit points.
        this.hitPoints = (short)((unit.stats[0] & 0xFF) << 4);
        this.ticks = 0;
        this.fireTimer = unit.stats[4];
        this.body.velocity.set((short)0, (short)0);
    }

    final void tick() {
        final short speed = this.unit.stats[1];
        final Vector2 velocity = this.body.velocity;
        final int x = this.body.position.x.get();
        final int y = this.body.position.y.get();
        final Player player = GameScreen.instance.player;
        // The path is set on the first tick only, from the position at that moment.
        if (this.ticks == 0) {
            switch (this.type) {
                case 1: {
                    velocity.set((short)(player.centerX() - x), (short)(player.centerY() - y));
                    velocity.scale(speed);
                    break;
                }
                case 2: {
                    velocity.set((short)0, speed);
                    // A weaving enemy starts turned by 30 degrees, then turns 3 degrees a tick and
                    // changes direction every 20 ticks.
                    velocity.rotate((short)(-30));
                    break;
                }
                case 4: {
                    // The y of 1 gives a slight downward drift while the enemy crosses.
                    velocity.set(speed, (short)1);
                    break;
                }
                case 5: {
                    velocity.set((short)(-speed), (short)1);
                    break;
                }
                default: {
                    velocity.set((short)0, speed);
                    break;
                }
            }
        }
        else if (this.type == 2) {
            velocity.rotate((short)((this.ticks / 20 % 2 == 0) ? 3 : -3));
        }
        else if (this.type == 3 && this.ticks == 30) {
            velocity.set((short)0, (short)0);
        }
        else if (this.type == 3 && this.ticks == 90) {
            velocity.set((short)0, speed);
        }
        ++this.ticks;
        this.body.move();
        // The timer counts down only while firing is allowed, but the screen test comes after it.
        // A timer that ran out above the screen therefore fires on the first tick the enemy is
        // between y 0 and 300. x and y are the position before this tick's move.
        if (this.unit.weapon != null && Shot.fireDelay <= 0 && --this.fireTimer <= 0 && y > 0 && y < 300) {
            this.fireTimer = this.unit.stats[4];
            Shot.aim.set((short)(player.centerX() - x), (short)(player.centerY() - y));
            Shot.aim.scale(this.unit.stats[5]);
            GameScreen.instance.acquireEnemyMissile(this.unit.weapon, (short)x, (short)y, this.unit.stats[6], Shot.aim.x, Shot.aim.y);
        }
        // The enemy is turned off once it is 64 px past either side, 96 px above or 32 px below
        // the 240 by 320 screen.
        if (x < -64 || x > 304 || y < -96 || y > 352) {
            this.active = false;
        }
    }

    final void getBox(final int[] box) {
        final Image image = GameScreen.instance.loadImage(this.unit.image);
        box[2] = image.getWidth();
        box[3] = image.getHeight();
        box[0] = this.body.position.x.get() - box[2] / 2;
        box[1] = this.body.position.y.get() - box[3] / 2;
    }

    final void hit(final short damage) {
        this.hitPoints -= damage;
        // hitPoints may go negative; the active test makes onShotKilled run only once.
        if (this.hitPoints <= 0 && this.active) {
            this.active = false;
            GameScreen.instance.onShotKilled(this);
        }
    }

    final void draw(final Graphics graphics) {
        graphics.drawImage(GameScreen.instance.loadImage(this.unit.image), this.body.position.x.get(), this.body.position.y.get(), Graphics.HCENTER | Graphics.VCENTER);
    }
}
