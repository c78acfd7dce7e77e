package unnamed;

/**
 * The boss in play: a its phase (0 firing, 1 attacking, 2 firing the second weapon), b its
 * body (b.c on the centre line), c 123 while the attack hurts, d its kind, e beaten, f its slot
 * shot. It comes down from above the screen to the y it holds, then sways from side to side.
 */
final class BossTurret
{
    int a;
    Body b = new Body();
    int c;
    BossSet d;
    boolean e;
    Shot f;
    private int hitPoints;
    private int ticks;
    private int fireTimer;
    private static final Vector2 aim = new Vector2();

    final void a(final BossSet set, final byte phase) {
        this.d = set;
        this.a = phase;
        this.hitPoints = set.hitPoints;
        this.e = false;
        this.c = 0;
        this.ticks = 0;
        this.fireTimer = set.pattern[2];
        this.b.position.set((short)120, (short)(-60));
        this.b.velocity.set((short)0, set.speed);
        this.place();
    }

    final void a() {
        final byte[] pattern = this.d.pattern;
        final boolean entering = this.b.position.y.get() < pattern[7];
        if (!entering && this.b.velocity.y.value != 0) {
            this.b.velocity.set(this.d.speed, (short)0);
        }
        this.b.move();
        final int x = this.b.position.x.get();
        if ((x < 60 && this.b.velocity.x.value < 0) || (x > 180 && this.b.velocity.x.value > 0)) {
            this.b.velocity.x.negate();
        }
        ++this.ticks;
        if (this.a == 0 && this.ticks >= pattern[0]) {
            this.a = 1;
            this.c = 123;
            this.d.j.restart();
        }
        else if (this.a == 1 && this.d.j.d) {
            this.a = 2;
            this.c = 0;
            this.ticks = 0;
        }
        else if (this.a == 2 && this.ticks >= pattern[1]) {
            this.a = 0;
            this.ticks = 0;
        }
        if (!entering && this.a != 1 && --this.fireTimer <= 0) {
            this.fireTimer = pattern[2];
            this.fire(this.d.weapons[(this.a == 0) ? 0 : this.d.weapons.length - 1]);
        }
        this.place();
    }

    /**
     * Keeps the body, the attack and the slot shot on the boss's position.
     */
    private void place() {
        final int x = this.b.position.x.get();
        final int y = this.b.position.y.get();
        this.d.i.b = x;
        this.d.i.c = y;
        this.d.j.b = x;
        this.d.j.c = y + 26;
        if (this.f != null) {
            this.f.body.position.set(this.b.position);
        }
    }

    private void fire(final Weapon weapon) {
        final byte[] pattern = this.d.pattern;
        final Player player = GameScreen.instance.player;
        final short x = (short)this.b.position.x.get();
        final short y = (short)(this.b.position.y.get() + 26);
        for (int n = 0; n < pattern[3]; ++n) {
            BossTurret.aim.set((short)(player.centerX() - x), (short)(player.centerY() - y));
            BossTurret.aim.scale(pattern[5]);
            if (pattern[3] > 1) {
                BossTurret.aim.rotate((short)(n * pattern[4] / (pattern[3] - 1) - pattern[4] / 2));
            }
            GameScreen.instance.acquireEnemyMissile(weapon, x, y, pattern[6], BossTurret.aim.x, BossTurret.aim.y);
        }
    }

    final void a(final short damage) {
        if (this.e) {
            return;
        }
        this.hitPoints -= damage;
        if (this.hitPoints <= 0) {
            this.e = true;
            if (this.f != null) {
                this.f.active = false;
            }
            GameScreen.instance.spawnEffect((byte)2, (short)this.b.position.x.get(), (short)this.b.position.y.get());
            GameScreen.instance.onBossDefeated();
        }
    }

    /**
     * The bomb's extra damage, taken hits times.
     */
    final void a(final short damage, final byte hits) {
        for (int n = 0; n < hits; ++n) {
            this.a(damage);
        }
    }
}
