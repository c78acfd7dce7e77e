package unnamed;

/**
 * The player's ship: a the centre x, b the top y, c health dots left, d bombs, e lives left,
 * f[2] shot power, f[3] homing level, f[4] the bomb cap in use, g safe ticks, i the up, down,
 * left and right flags, p bomb damage a tick, q a bomb asked for. A volley holds k shots of
 * damage j_2 fanned over m degrees, and l homing shots.
 */
final class Player
{
    Coord a = new Coord();
    Coord b = new Coord();
    byte c;
    byte d;
    byte e;
    byte[] f = new byte[5];
    short g;
    PlayerConfig h;
    boolean[] i = new boolean[4];
    short j_2;
    short k;
    short l;
    short m;
    short p;
    boolean q;
    private boolean leaving;
    private int fireTimer;
    private final Coord low = new Coord();
    private final Coord high = new Coord();
    private static final Vector2 velocity = new Vector2();

    final void a(final PlayerConfig config) {
        this.h = config;
        this.a(true);
    }

    /**
     * Readies the ship for a stage; fresh also resets lives, bombs and power.
     */
    final void a(final boolean fresh) {
        if (fresh) {
            this.e = this.h.b[1];
            this.d = this.h.b[2];
            this.f = new byte[5];
        }
        this.a.set((short)120);
        this.b.set((short)260);
        this.c = this.h.b[0];
        this.g = 0;
        this.p = this.h.b[6];
        this.q = false;
        this.leaving = false;
        for (int n = 0; n < this.i.length; ++n) {
            this.i[n] = false;
        }
        this.j_2 = (short)(48 + (this.f[2] << 4));
        this.k = this.h.b[15 + this.f[2]];
        this.m = (short)(this.f[2] << 4);
        this.l = this.h.b[26 + this.f[3]];
    }

    final short e() {
        return (short)this.a.get();
    }

    final short f() {
        return (short)(this.b.get() + this.h.a.getHeight() / 2);
    }

    /**
     * Writes the box of the running bomb; false when none runs.
     */
    final boolean a(final int[] box) {
        if (this.h.d.d) {
            return false;
        }
        this.h.d.a(box, box);
        return true;
    }

    final boolean a() {
        return this.e >= 0 && this.g <= 0 && !this.leaving;
    }

    final void a(final short damage) {
        if (!this.a()) {
            return;
        }
        this.c -= damage;
        this.g = this.h.b[7];
        if (this.c <= 0) {
            --this.e;
            GameScreen.instance.dropBombs();
            this.c = this.h.b[0];
            this.g = this.h.b[5];
        }
    }

    final void b() {
        this.a((short)1);
    }

    final void c() {
        this.leaving = true;
        this.q = false;
    }

    final void d() {
        if (this.g > 0) {
            --this.g;
        }
        if (this.e < 0) {
            return;
        }
        final int speed = this.h.b[3];
        if (this.leaving) {
            this.b.value -= speed << 8;
            return;
        }
        this.a.value += (((this.i[3] ? 1 : 0) - (this.i[2] ? 1 : 0)) * speed) << 8;
        this.b.value += (((this.i[1] ? 1 : 0) - (this.i[0] ? 1 : 0)) * speed) << 8;
        final int width = this.h.a.getWidth();
        this.low.set((short)(width / 2));
        this.high.set((short)(240 - width / 2));
        GameScreen.clampTo(this.low, this.a, this.high);
        this.low.set((short)0);
        this.high.set((short)(320 - this.h.a.getHeight()));
        GameScreen.clampTo(this.low, this.b, this.high);
        if (--this.fireTimer <= 0) {
            this.fireTimer = this.h.b[4];
            this.fire();
        }
        if (this.q) {
            this.q = false;
            if (this.d > 0 && this.h.d.d) {
                --this.d;
                this.h.d.b = 120;
                this.h.d.c = 160;
                this.h.d.restart();
            }
        }
    }

    private void fire() {
        final short x = this.e();
        final short y = (short)this.b.get();
        final Weapon shot = this.h.shot;
        for (int n = 0; n < this.k; ++n) {
            Player.velocity.set((short)0, (short)(-shot.stats[1]));
            if (this.k > 1) {
                Player.velocity.rotate((short)(n * this.m / (this.k - 1) - this.m / 2));
            }
            final Missile missile = GameScreen.instance.acquireMissile(shot, x, y, this.j_2, Player.velocity.x, Player.velocity.y);
            if (missile != null) {
                missile.flags = 0;
            }
        }
        final Weapon homing = this.h.homing;
        for (int n = 0; n < this.l; ++n) {
            final short side = (short)((n % 2 == 0) ? -1 : 1);
            Player.velocity.set((short)(side * 2), (short)(-homing.stats[1]));
            final Missile missile = GameScreen.instance.acquireMissile(homing, (short)(x + side * 10), (short)(y + 12), homing.stats[0], Player.velocity.x, Player.velocity.y);
            if (missile != null) {
                missile.target = GameScreen.instance.findNearestShot();
                missile.flags = 4;
            }
        }
    }
}
