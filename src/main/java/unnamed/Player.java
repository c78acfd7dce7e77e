/*
 * Moves, fires and takes damage for the player's ship, all driven by one call to tick per frame.
 * init stores the config and does a fresh reset. reset recomputes the volley from the power and
 * homing levels, so a change to levels takes effect only at the next reset. Movement comes from
 * the moving flags, positions are kept in Coord fixed point, and shots and bombs go out through
 * GameScreen.instance and the config's bomb animation.
 */
package unnamed;

/**
 * The player's ship: x its centre, y its top, the health dots and lives left, levels[2] shot
 * power, levels[3] homing level, levels[4] the bomb cap in use, the safe ticks, the up, down,
 * left and right moving flags, bomb damage a tick and a bomb asked for. A volley holds
 * shotCount shots of shotDamage fanned over spread degrees, and homingCount homing shots.
 */
final class Player
{
    Coord x = new Coord();
    Coord y = new Coord();
    byte health;
    byte bombs;
    byte lives;
    byte[] levels = new byte[5];
    short safeTicks;
    PlayerConfig config;
    boolean[] moving = new boolean[4];
    short shotDamage;
    short shotCount;
    short homingCount;
    short spread;
    short bombDamage;
    boolean bombAsked;
    /**
     * While leaving, the ship only flies up; it cannot be hit and does not fire.
     */
    private boolean leaving;
    /**
     * Starts at 0, so the first tick fires at once.
     */
    private int fireTimer;
    private final Coord low = new Coord();
    private final Coord high = new Coord();
    /**
     * Shared scratch for shot velocities, overwritten for each shot.
     */
    private static final Vector2 velocity = new Vector2();

    final void init(final PlayerConfig config) {
        this.config = config;
        this.reset(true);
    }

    /**
     * Readies the ship for a stage; fresh also resets lives, bombs and power.
     */
    final void reset(final boolean fresh) {
        if (fresh) {
            this.lives = this.config.settings[1];
            this.bombs = this.config.settings[2];
            // A fresh start sets all levels back to zero.
            this.levels = new byte[5];
        }
        this.x.set((short)120);
        this.y.set((short)260);
        this.health = this.config.settings[0];
        this.safeTicks = 0;
        this.bombDamage = this.config.settings[6];
        this.bombAsked = false;
        this.leaving = false;
        for (int n = 0; n < this.moving.length; ++n) {
            this.moving[n] = false;
        }
        // Power level 2 gives 48 + 32 = 80 damage a shot, settings[17] shots and a 32-degree
        // spread.
        this.shotDamage = (short)(48 + (this.levels[2] << 4));
        this.shotCount = this.config.settings[15 + this.levels[2]];
        this.spread = (short)(this.levels[2] << 4);
        this.homingCount = this.config.settings[26 + this.levels[3]];
    }

    final short centerX() {
        return (short)this.x.get();
    }

    final short centerY() {
        // The ship image must already be loaded, since its height is read here.
        return (short)(this.y.get() + this.config.ship.getHeight() / 2);
    }

    /**
     * Writes the box of the running bomb; false when none runs.
     */
    final boolean getBombBox(final int[] box) {
        if (this.config.bomb.idle) {
            return false;
        }
        // overlaps is used only to write the bomb's rectangle into box. Its result is dropped, and
        // any running bomb counts.
        this.config.bomb.overlaps(box, box);
        return true;
    }

    final boolean canBeHit() {
        // lives below 0 means no lives are left; tick then also skips the ship.
        return this.lives >= 0 && this.safeTicks <= 0 && !this.leaving;
    }

    final void hit(final short damage) {
        if (!this.canBeHit()) {
            return;
        }
        // Every hit starts settings[7] safe ticks. Losing the last dot instead costs a life,
        // refills health and gives settings[5] safe ticks. With 3 dots and a hit of 3, lives drop
        // by one.
        this.health -= damage;
        this.safeTicks = this.config.settings[7];
        if (this.health <= 0) {
            --this.lives;
            GameScreen.instance.onLifeLost();
            this.health = this.config.settings[0];
            this.safeTicks = this.config.settings[5];
        }
    }

    final void collide() {
        this.hit((short)1);
    }

    final void leave() {
        this.leaving = true;
        this.bombAsked = false;
    }

    final void tick() {
        // Safe ticks keep running out even after the last life is gone.
        if (this.safeTicks > 0) {
            --this.safeTicks;
        }
        if (this.lives < 0) {
            return;
        }
        final int speed = this.config.settings[3];
        if (this.leaving) {
            this.y.value -= speed << 8;
            return;
        }
        // moving[3] is right, [2] left, [1] down and [0] up, and opposite flags cancel each other.
        // speed << 8 converts px to Coord units.
        this.x.value += (((this.moving[3] ? 1 : 0) - (this.moving[2] ? 1 : 0)) * speed) << 8;
        this.y.value += (((this.moving[1] ? 1 : 0) - (this.moving[0] ? 1 : 0)) * speed) << 8;
        final int width = this.config.ship.getWidth();
        // low and high are reused as the bounds passed to clampTo: x runs from half the ship width
        // to 240 minus that, then y runs from 0 to 320 minus the ship height.
        this.low.set((short)(width / 2));
        this.high.set((short)(240 - width / 2));
        GameScreen.clampTo(this.low, this.x, this.high);
        this.low.set((short)0);
        this.high.set((short)(320 - this.config.ship.getHeight()));
        GameScreen.clampTo(this.low, this.y, this.high);
        if (--this.fireTimer <= 0) {
            this.fireTimer = this.config.settings[4];
            this.fire();
        }
        // A bomb request is always cleared, even when no bomb is left or one is already running.
        if (this.bombAsked) {
            this.bombAsked = false;
            if (this.bombs > 0 && this.config.bomb.idle) {
                --this.bombs;
                // Each bomb plays centred at (120, 160).
                this.config.bomb.x = 120;
                this.config.bomb.y = 160;
                this.config.bomb.restart();
            }
        }
    }

    private void fire() {
        final short x = this.centerX();
        final short y = (short)this.y.get();
        final Weapon shot = this.config.shot;
        for (int n = 0; n < this.shotCount; ++n) {
            Player.velocity.set((short)0, (short)(-shot.stats[1]));
            if (this.shotCount > 1) {
                // For shotCount 3 and spread 32 the turns are -16, 0 and 16; with one shot it
                // flies straight up.
                Player.velocity.rotate((short)(n * this.spread / (this.shotCount - 1) - this.spread / 2));
            }
            final Missile missile = GameScreen.instance.acquireMissile(shot, x, y, this.shotDamage, Player.velocity.x, Player.velocity.y);
            if (missile != null) {
                missile.flags = 0;
            }
        }
        final Weapon homing = this.config.homing;
        for (int n = 0; n < this.homingCount; ++n) {
            // Homing shots alternate sides, first 10 px left and then right, starting 12 px below
            // the ship's top and drifting outward by 2 in x.
            final short side = (short)((n % 2 == 0) ? -1 : 1);
            Player.velocity.set((short)(side * 2), (short)(-homing.stats[1]));
            final Missile missile = GameScreen.instance.acquireMissile(homing, (short)(x + side * 10), (short)(y + 12), homing.stats[0], Player.velocity.x, Player.velocity.y);
            if (missile != null) {
                // Each homing shot locks onto whatever findNearestShot returns at launch. flags 4
                // marks a homing shot, and 0 marks a main shot.
                missile.target = GameScreen.instance.findNearestShot();
                missile.flags = 4;
            }
        }
    }
}
