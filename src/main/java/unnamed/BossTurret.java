/*
 * Drives the boss each tick: it moves the body, cycles the firing and attack phases on tick
 * counts, fires aimed volleys and takes damage. init must be called with a loaded BossSet before
 * tick. place copies the position onto the set's shared animations and the slot shot after every
 * change. The static aim vector is shared by all turrets and is overwritten for each shot.
 */
package unnamed;

/**
 * The boss in play: its phase (0 firing, 1 attacking, 2 firing the second weapon), its body
 * (body.position on the centre line), attackState 123 while the attack hurts, its set, beaten,
 * and its slot shot. It comes down from above the screen to the y it holds, then sways from
 * side to side.
 */
final class BossTurret
{
    int phase;
    Body body = new Body();
    int attackState;
    BossSet set;
    boolean beaten;
    Shot slotShot;
    private int hitPoints;
    private int ticks;
    private int fireTimer;
    private static final Vector2 aim = new Vector2();

    final void init(final BossSet set, final byte phase) {
        this.set = set;
        this.phase = phase;
        this.hitPoints = set.hitPoints;
        this.beaten = false;
        this.attackState = 0;
        this.ticks = 0;
        // The first volley waits a full pattern[2] ticks.
        this.fireTimer = set.pattern[2];
        // Starts 60 px above the top at x 120 and falls at speed px a tick until it reaches
        // pattern[7].
        this.body.position.set((short)120, (short)(-60));
        this.body.velocity.set((short)0, set.speed);
        this.place();
    }

    final void tick() {
        final byte[] pattern = this.set.pattern;
        final boolean entering = this.body.position.y.get() < pattern[7];
        // The test on velocity y makes the switch to sideways motion happen only once, on the
        // first tick the boss is no longer entering.
        if (!entering && this.body.velocity.y.value != 0) {
            this.body.velocity.set(this.set.speed, (short)0);
        }
        this.body.move();
        final int x = this.body.position.x.get();
        // Reverses only while heading outward, so the boss sways between x 60 and 180 without
        // flipping again while it is already turning back.
        if ((x < 60 && this.body.velocity.x.value < 0) || (x > 180 && this.body.velocity.x.value > 0)) {
            this.body.velocity.x.negate();
        }
        ++this.ticks;
        // Leaving phase 0 does not reset ticks. Phase 1 ends when the one-shot attack animation
        // goes idle, not on a count.
        if (this.phase == 0 && this.ticks >= pattern[0]) {
            this.phase = 1;
            this.attackState = 123;
            this.set.attack.restart();
        }
        else if (this.phase == 1 && this.set.attack.idle) {
            this.phase = 2;
            this.attackState = 0;
            this.ticks = 0;
        }
        else if (this.phase == 2 && this.ticks >= pattern[1]) {
            this.phase = 0;
            this.ticks = 0;
        }
        // No firing while entering or attacking; phase 0 uses the first weapon and phase 2 the
        // last.
        if (!entering && this.phase != 1 && --this.fireTimer <= 0) {
            this.fireTimer = pattern[2];
            this.fire(this.set.weapons[(this.phase == 0) ? 0 : this.set.weapons.length - 1]);
        }
        this.place();
    }

    /**
     * Keeps the body, the attack and the slot shot on the boss's position.
     */
    private void place() {
        final int x = this.body.position.x.get();
        final int y = this.body.position.y.get();
        this.set.body.x = x;
        this.set.body.y = y;
        this.set.attack.x = x;
        this.set.attack.y = y + 26;
        if (this.slotShot != null) {
            this.slotShot.body.position.set(this.body.position);
        }
    }

    private void fire(final Weapon weapon) {
        final byte[] pattern = this.set.pattern;
        final Player player = GameScreen.instance.player;
        final short x = (short)this.body.position.x.get();
        // Shots leave 26 px below the centre, where the attack animation is drawn.
        final short y = (short)(this.body.position.y.get() + 26);
        // For pattern[3] 5 and pattern[4] 60, shot n turns by n*60/4 - 30, giving -30, -15, 0, 15
        // and 30 degrees; a single shot goes straight at the player.
        for (int n = 0; n < pattern[3]; ++n) {
            BossTurret.aim.set((short)(player.centerX() - x), (short)(player.centerY() - y));
            BossTurret.aim.scale(pattern[5]);
            if (pattern[3] > 1) {
                BossTurret.aim.rotate((short)(n * pattern[4] / (pattern[3] - 1) - pattern[4] / 2));
            }
            GameScreen.instance.acquireEnemyMissile(weapon, x, y, pattern[6], BossTurret.aim.x, BossTurret.aim.y);
        }
    }

    final void hit(final short damage) {
        // Once the boss is beaten, further hits do nothing, so the defeat effect and
        // onBossDefeated run only once.
        if (this.beaten) {
            return;
        }
        this.hitPoints -= damage;
        if (this.hitPoints <= 0) {
            this.beaten = true;
            // The slot shot is turned off together with the boss.
            if (this.slotShot != null) {
                this.slotShot.active = false;
            }
            GameScreen.instance.spawnEffect((byte)2, (short)this.body.position.x.get(), (short)this.body.position.y.get());
            GameScreen.instance.onBossDefeated();
        }
    }

    /**
     * The bomb's extra damage, taken hits times.
     */
    final void bombHit(final short damage, final byte hits) {
        // Each pass goes through hit, so any passes after the boss is beaten are ignored.
        for (int n = 0; n < hits; ++n) {
            this.hit(damage);
        }
    }
}
