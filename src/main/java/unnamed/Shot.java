package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One enemy on screen, of the kind a, at b.c, drawn centred. Its shot type picks the path:
 * 0 straight down, 1 toward where the player was when it came, 2 weaving down, 3 down, a
 * halt, then down again, 4 across to the right, 5 across to the left. No enemy fires until
 * e, counted down from the stage start, has run out.
 */
final class Shot
{
    static short e = 0;
    Unit a;
    Body b = new Body();
    boolean c;
    boolean d;
    private short hitPoints;
    private short type;
    private int ticks;
    private int fireTimer;
    private static final Vector2 aim = new Vector2();

    final void a(final Unit unit, final short type) {
        this.a = unit;
        this.type = type;
        this.c = true;
        this.hitPoints = (short)((unit.b[0] & 0xFF) << 4);
        this.ticks = 0;
        this.fireTimer = unit.b[4];
        this.b.velocity.set((short)0, (short)0);
    }

    final void a() {
        final short speed = this.a.b[1];
        final Vector2 velocity = this.b.velocity;
        final int x = this.b.position.x.get();
        final int y = this.b.position.y.get();
        final Player player = GameScreen.instance.player;
        if (this.ticks == 0) {
            switch (this.type) {
                case 1: {
                    velocity.set((short)(player.e() - x), (short)(player.f() - y));
                    velocity.scale(speed);
                    break;
                }
                case 2: {
                    velocity.set((short)0, speed);
                    velocity.rotate((short)(-30));
                    break;
                }
                case 4: {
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
        this.b.move();
        if (this.a.weapon != null && Shot.e <= 0 && --this.fireTimer <= 0 && y > 0 && y < 300) {
            this.fireTimer = this.a.b[4];
            Shot.aim.set((short)(player.e() - x), (short)(player.f() - y));
            Shot.aim.scale(this.a.b[5]);
            GameScreen.instance.acquireEnemyMissile(this.a.weapon, (short)x, (short)y, this.a.b[6], Shot.aim.x, Shot.aim.y);
        }
        if (x < -64 || x > 304 || y < -96 || y > 352) {
            this.c = false;
        }
    }

    final void a(final int[] box) {
        final Image image = GameScreen.instance.loadImage(this.a.d);
        box[2] = image.getWidth();
        box[3] = image.getHeight();
        box[0] = this.b.position.x.get() - box[2] / 2;
        box[1] = this.b.position.y.get() - box[3] / 2;
    }

    final void a(final short damage) {
        this.hitPoints -= damage;
        if (this.hitPoints <= 0 && this.c) {
            this.c = false;
            GameScreen.instance.fireShot(this);
        }
    }

    final void a(final Graphics graphics) {
        graphics.drawImage(GameScreen.instance.loadImage(this.a.d), this.b.position.x.get(), this.b.position.y.get(), 3);
    }
}
