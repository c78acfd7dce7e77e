/*
 * Plays level 0 of the shared game from its start banner and checks play: waves arriving on the
 * stage timer, unit deaths with their score and effects, ship movement by keys and taps, lost
 * health and lives, pickups, bombs, the pause menu, and the end of a game with and without a
 * placing score. Each test starts through Game.play, which returns to the menu and starts again,
 * so state such as a pause or a game over does not carry over. Enemy units are found in
 * GameScreen's shots array, whose last slot belongs to the boss.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

public class PlayTest
{
    private GameScreen screen;
    private Player player;

    @Before
    public void play() throws Exception {
        this.screen = Game.start();
        Game.play();
        // Fetched after play, so it is the player of the new game.
        this.player = Game.player();
    }

    private Shot[] shots() throws Exception {
        return (Shot[])Game.get(this.screen, "shots");
    }

    interface ShotTest
    {
        boolean holds(Shot shot);
    }

    private Shot findShot(final ShotTest test, final String what) throws Exception {
        // A one-element array lets the anonymous Condition hand the match back. If nothing
        // matches, waitFor throws instead.
        final Shot[] found = new Shot[1];
        Game.waitFor(what, 30000, new Game.Condition() {
            public boolean holds() throws Exception {
                final Shot[] shots = PlayTest.this.shots();
                // Stops before the last slot so the boss is never picked.
                for (int i = 0; i < shots.length - 1; ++i) {
                    found[0] = shots[i];
                    if (shots[i].active && test.holds(shots[i])) {
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    @Test
    public void wavesComeAtTheirTimesFireAndDie() throws Exception {
        Game.shield();
        assertTrue("banner", Game.num("stageTicks") < 60);
        this.screen.keyPressed(-2);
        final StageData stage = this.screen.stage;
        // Wave records are walked downward from firstWave, 8 bytes each: stageOffset drops by 8
        // when a wave arrives. Each record's first byte is its time in 20-tick units, so a byte of
        // 3 means tick 60, and stageTimer then holds the next record's time.
        final int first = stage.firstWave();
        assertEquals(first, Game.num("stageOffset"));
        Game.waitFor("the first wave", 10000, new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.num("stageOffset") == first - 8;
            }
        });
        assertTrue(Game.num("stageTicks") >= stage.waves[first] * 20);
        assertEquals(stage.waves[first - 8] * 20, Game.num("stageTimer"));
        // The byte after a record's time indexes stage.units.
        final Unit unit = stage.units[stage.waves[first + 1]];
        boolean carrier = false;
        for (final Shot shot : this.shots()) {
            carrier |= shot.active && shot.unit == unit && shot.carriesDrop;
        }
        assertTrue("a lone unit of kind 0 carries a drop", carrier);
        // The first points scored show the ship's fire has reached something.
        Game.waitFor("a kill", 20000, new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.num("score") > 0;
            }
        });
        final Effect[] effects = (Effect[])Game.get(this.screen, "effects");
        boolean exploding = false;
        for (final Effect effect : effects) {
            // A unit's stats[2] picks its effect through stage.effectKinds.
            exploding |= !effect.idle && effect.kind == stage.effectKinds[unit.stats[2]];
        }
        assertTrue("the unit's effect plays", exploding);
        Game.waitFor("the second wave", 10000, new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.num("stageOffset") == first - 16;
            }
        });
        // For the second record at first - 8: first - 7 is the unit, first - 6 the count, first -
        // 5 the x step and first - 2 half the starting x.
        final Unit second = stage.units[stage.waves[first - 7]];
        int placed = 0;
        for (final Shot shot : this.shots()) {
            if (shot.active && shot.unit == second) {
                // For half-x 10 and step 30, units stand at 20, 50 and 80, so each x minus 20 is a
                // multiple of 30.
                final int step = shot.body.position.x.get() - 2 * stage.waves[first - 2];
                assertEquals("x steps on from x/2 doubled", 0, step % stage.waves[first - 5]);
                ++placed;
            }
        }
        assertEquals(stage.waves[first - 6], placed);
        // from the bottom left corner the ship's fire misses the next wave and no pickup reaches it
        this.screen.keyPressed(-3);
        final Missile[] fire = (Missile[])Game.get(this.screen, "enemyMissiles");
        Game.waitFor("enemy fire", 20000, new Game.Condition() {
            public boolean holds() {
                for (final Missile missile : fire) {
                    if (missile.active) {
                        return true;
                    }
                }
                return false;
            }
        });
        final Shot leaving = this.findShot(new ShotTest() {
            public boolean holds(final Shot shot) {
                // Below 330, a unit is past the 320 px screen.
                return shot.body.position.y.get() > 330;
            }
        }, "a unit below the screen");
        Game.waitFor("the unit to leave", 5000, new Game.Condition() {
            public boolean holds() {
                return !leaving.active;
            }
        });
    }

    @Test
    public void aWaveLeavesTheBossSlotAlone() throws Exception {
        Game.shield();
        // Pausing first keeps the game from moving the shots while they are filled.
        this.screen.keyPressed(-6);
        Game.ticks(1);
        final StageData stage = this.screen.stage;
        final int offset = Game.num("stageOffset");
        final Shot[] shots = this.shots();
        // Every slot but the boss's is made active with the next wave's unit, 16 px apart at y 40,
        // so a new wave finds no free slot but the last.
        for (int i = 0; i < shots.length - 1; ++i) {
            shots[i].start(stage.units[stage.waves[offset + 1]], (short)3);
            shots[i].body.position.set((short)(16 * i), (short)40);
        }
        // Matching stageTicks to stageTimer makes the wave due at once, and -7 resumes play.
        Game.set(this.screen, "stageTicks", Game.num("stageTimer"));
        this.screen.keyPressed(-7);
        Game.waitFor("the wave", 5000, new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.num("stageOffset") == offset - 8;
            }
        });
        assertFalse("the boss slot stays free", shots[shots.length - 1].active);
    }

    @Test
    public void aUnitDiesOnlyWhenItsHitPointsRunOut() throws Exception {
        final Unit unit = this.screen.stage.units[2];
        // Unsigned stats[0] times 16 gives the hit points. For example, 5 gives 80, so a hit of 79
        // leaves the unit alive and the next hit of 1 kills it.
        final int hitPoints = (unit.stats[0] & 0xFF) << 4;
        // The shot is not in the screen's array, yet its death still adds stats[23] to the
        // screen's score and an effect at its position.
        final Shot shot = new Shot();
        shot.start(unit, (short)0);
        shot.body.position.set((short)100, (short)100);
        final int score = Game.num("score");
        shot.hit((short)(hitPoints - 1));
        assertTrue(shot.active);
        assertEquals(score, Game.num("score"));
        shot.hit((short)1);
        assertFalse(shot.active);
        assertEquals(score + unit.stats[23], Game.num("score"));
        boolean exploding = false;
        for (final Effect effect : (Effect[])Game.get(this.screen, "effects")) {
            exploding |= !effect.idle && effect.x == 100 && effect.y == 100 && effect.kind == this.screen.stage.effectKinds[unit.stats[2]];
        }
        assertTrue(exploding);
    }

    @Test
    public void keysAndTapsMoveTheShipWithinTheScreen() throws Exception {
        Game.shield();
        final int x = this.player.centerX();
        // -3 moves the ship left. After release, one tick lets it stop, and it must then stay put.
        this.screen.keyPressed(-3);
        Game.ticks(5);
        assertTrue(this.player.centerX() < x);
        this.screen.keyReleased(-3);
        Game.ticks(1);
        final int stopped = this.player.centerX();
        Game.ticks(3);
        assertEquals(stopped, this.player.centerX());
        this.screen.keyPressed(Canvas.KEY_NUM4);
        this.screen.keyPressed(Canvas.KEY_NUM2);
        // 80 ticks of up and left pin the ship against the top left edges: centre x at half the
        // ship's width and y at 0.
        Game.ticks(80);
        assertEquals(this.player.config.ship.getWidth() / 2, this.player.centerX());
        assertEquals(0, this.player.y.get());
        this.screen.keyReleased(Canvas.KEY_NUM4);
        this.screen.keyReleased(Canvas.KEY_NUM2);
        // A tap near the bottom right steers toward it, and 80 ticks reach the right edge, 240
        // less half the ship's width.
        this.screen.pointerPressed(230, 290);
        Game.ticks(3);
        assertTrue("steers right", this.player.moving[3]);
        assertTrue("steers down", this.player.moving[1]);
        Game.ticks(80);
        assertEquals(240 - this.player.config.ship.getWidth() / 2, this.player.centerX());
        this.screen.pointerReleased(230, 290);
        Game.ticks(1);
        assertFalse(this.player.moving[1] || this.player.moving[3]);
    }

    @Test
    public void hitsTakeDotsAndTheLastDotALife() throws Exception {
        // No shield here, so the enemies' own fire must land.
        final int dots = this.player.config.healthDots();
        final int lives = this.player.lives;
        Game.waitFor("a hit", 60000, new Game.Condition() {
            public boolean holds() {
                return PlayTest.this.player.health < dots;
            }
        });
        assertEquals(lives, this.player.lives);
        assertTrue("safe a moment", this.player.safeTicks > 0);
        final int power = this.player.levels[2];
        // One health dot left makes the next hit take a life, after which health refills to the
        // full count.
        this.player.health = 1;
        Game.waitFor("a lost life", 60000, new Game.Condition() {
            public boolean holds() {
                return PlayTest.this.player.lives < lives;
            }
        });
        assertEquals(lives - 1, this.player.lives);
        assertEquals(dots, this.player.health);
        assertTrue("blinking and safe", this.player.safeTicks > 20);
        // Either the P dropped on losing a life is already collected, or delayTicks is still
        // counting.
        assertTrue("its P drop", this.player.levels[2] == power + 1 || Game.num("delayTicks") > 0);
    }

    @Test
    public void pickupsRaiseBombsAndPowerUpToTheirCaps() throws Exception {
        Game.shield();
        final PlayerConfig config = this.player.config;
        // The bomb cap depends on levels[4].
        final byte cap = config.bombCap(this.player.levels[4]);
        while (this.player.bombs < cap) {
            Game.drop(0);
        }
        int score = Game.num("score");
        // A kind 0 pickup at the cap keeps bombs there and pays at least 1000 instead.
        Game.drop(0);
        assertEquals(cap, this.player.bombs);
        assertTrue(Game.num("score") >= score + 1000);
        Game.drop(1);
        // The first kind 1 pickup on a new game takes levels[2] from 0 to 1 and sets the shot
        // values checked here.
        assertEquals(1, this.player.levels[2]);
        assertEquals(config.settings[16], this.player.shotCount);
        assertEquals(64, this.player.shotDamage);
        assertEquals(16, this.player.spread);
        assertEquals(2, this.player.homingCount);
        while (this.player.levels[2] < config.settings[14] - 1) {
            Game.drop(1);
        }
        score = Game.num("score");
        // A kind 1 pickup at the cap of settings[14] - 1 leaves levels[2] there, puts levels[3] at
        // settings[25] - 1, and pays at least 1000.
        Game.drop(1);
        assertEquals(config.settings[14] - 1, this.player.levels[2]);
        assertEquals(config.settings[25] - 1, this.player.levels[3]);
        assertTrue(Game.num("score") >= score + 1000);
    }

    @Test
    public void aBombHurtsWhatIsInItsBox() throws Exception {
        Game.shield();
        final Shot target = this.findShot(new ShotTest() {
            public boolean holds(final Shot shot) {
                return shot.body.position.y.get() > 20 && shot.body.position.y.get() < 200;
            }
        }, "an enemy on screen");
        final int bombs = this.player.bombs;
        // NUM0 asks for a bomb. The target picked is within y 20 to 200, on screen, so the blast
        // reaches it.
        this.screen.keyPressed(Canvas.KEY_NUM0);
        Game.ticks(2);
        assertEquals(bombs - 1, this.player.bombs);
        assertFalse("the bomb goes off", this.player.config.bomb.idle);
        Game.waitFor("the enemy to die", 5000, new Game.Condition() {
            public boolean holds() {
                return !target.active;
            }
        });
        Game.waitFor("the bomb to end", 10000, new Game.Condition() {
            public boolean holds() {
                return PlayTest.this.player.config.bomb.idle;
            }
        });
        while (this.player.bombs > 0) {
            // A tap at the bottom right also asks for a bomb. Each bomb must end and its request
            // clear before the next tap, so no tap is lost while one runs.
            this.screen.pointerPressed(200, 310);
            Game.waitFor("the bomb to end", 10000, new Game.Condition() {
                public boolean holds() {
                    return PlayTest.this.player.config.bomb.idle && !PlayTest.this.player.bombAsked;
                }
            });
        }
        // With no bombs left, NUM0 neither goes below 0 nor starts the bomb.
        this.screen.keyPressed(Canvas.KEY_NUM0);
        Game.ticks(2);
        assertEquals(0, this.player.bombs);
        assertTrue("no bomb without bombs", this.player.config.bomb.idle);
    }

    @Test
    public void pauseStopsPlayAndItsMenuChooses() throws Exception {
        this.screen.keyPressed(-6);
        assertTrue((Boolean)Game.get(this.screen, "paused"));
        final int ticks = Game.num("stageTicks");
        // Ticks still advance while paused, but the stage clock stays put.
        Game.ticks(5);
        assertEquals(ticks, Game.num("stageTicks"));
        this.screen.keyPressed(Canvas.KEY_NUM8);
        this.screen.keyPressed(Canvas.KEY_NUM8);
        // Two NUM8 steps reach index 2, and a third wraps to 0.
        assertEquals(2, Game.num("pauseIndex"));
        this.screen.keyPressed(Canvas.KEY_NUM8);
        assertEquals(0, Game.num("pauseIndex"));
        this.screen.keyPressed(Canvas.KEY_NUM2);
        this.screen.keyPressed(-5);
        assertEquals(39, Game.num("subState"));
        this.screen.keyPressed(-7);
        assertEquals(33, Game.num("subState"));
        assertTrue((Boolean)Game.get(this.screen, "paused"));
        // Two taps on the same spot: the first highlights, and the second resumes play.
        this.screen.pointerPressed(120, 120);
        assertTrue("a first tap only highlights", (Boolean)Game.get(this.screen, "paused"));
        this.screen.pointerPressed(120, 120);
        assertFalse((Boolean)Game.get(this.screen, "paused"));
        Game.ticks(3);
        assertTrue(Game.num("stageTicks") > ticks);
        final Display display = Display.getDisplay(GameMidlet.instance);
        // Showing another Displayable pauses the game, and -7 after the canvas is back resumes it.
        display.setCurrent(new Form("other"));
        Game.waitFor("hiding to pause", 5000, new Game.Condition() {
            public boolean holds() throws Exception {
                return (Boolean)Game.get(PlayTest.this.screen, "paused");
            }
        });
        display.setCurrent(this.screen);
        Game.waitFor("the canvas back", 5000, new Game.Condition() {
            public boolean holds() {
                return PlayTest.this.screen.isShown();
            }
        });
        this.screen.keyPressed(-7);
        assertFalse((Boolean)Game.get(this.screen, "paused"));
        // A tap at the bottom centre pauses again, and NUM8 then -5 leave to the menu.
        this.screen.pointerPressed(120, 310);
        assertTrue((Boolean)Game.get(this.screen, "paused"));
        this.screen.keyPressed(Canvas.KEY_NUM8);
        this.screen.keyPressed(-5);
        Game.waitState(2, 23);
    }

    private void loseTheLastLife(final int score) throws Exception {
        // With no lives in reserve and one health dot, the next hit ends the game. 90 s allows for
        // it, and the game ends on name entry (38) or game over (36).
        Game.set(this.screen, "score", score);
        this.player.lives = 0;
        this.player.health = 1;
        Game.waitFor("the game to end", 90000, new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.num("subState") == 36 || Game.num("subState") == 38;
            }
        });
    }

    @Test
    public void aPlacingScoreIsNamedAndKept() throws Exception {
        final ScoreTable table = ScoreBoard.get().table;
        final int[] before = table.scores.clone();
        this.loseTheLastLife(before[3] + 1);
        // Read after the game ends, since hits made after the score was set still add to it. One
        // above row 3's old score must place.
        final int score = Game.num("score");
        assertEquals(38, Game.num("subState"));
        assertEquals(table.rankOf(score), Game.num("editRow"));
        this.screen.keyPressed(Canvas.KEY_NUM8);
        this.screen.keyPressed(Canvas.KEY_NUM6);
        this.screen.keyPressed(Canvas.KEY_NUM2);
        this.screen.keyPressed(Canvas.KEY_NUM2);
        this.screen.pointerPressed(150, 250);
        // The first tap at (150, 250) moves the edit column to 2.
        assertEquals(2, Game.num("editCol"));
        this.screen.pointerPressed(150, 250);
        this.screen.pointerPressed(200, 250);
        final int row = Game.num("editRow");
        assertEquals("BYB", table.names[row]);
        assertEquals(score, table.scores[row]);
        // Rows below the new entry shift down one, so the old score at this row is now one lower.
        assertEquals("the rows below move down", before[row], table.scores[row + 1]);
        // Clearing the static board makes ScoreBoard.get load again, so the name must come back
        // from the record store.
        Game.set(ScoreBoard.class, "board", null);
        assertEquals("kept in the record store", "BYB", ScoreBoard.get().table.names[row]);
        this.screen.keyPressed(-7);
        assertEquals(36, Game.num("subState"));
        // -6 is pressed only once the game-over animation is loaded. It starts a new game at level
        // 0 with score 0.
        Game.waitFor("the game-over screen", 5000, new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.get(PlayTest.this.screen, "gameOverAnim") != null;
            }
        });
        this.screen.keyPressed(-6);
        Game.waitState(3, 33);
        assertEquals(0, Game.num("score"));
        assertEquals(0, Game.num("level"));
    }

    @Test
    public void aScoreThatDoesNotPlaceGoesStraightToGameOver() throws Exception {
        // A score of 0 cannot place, so the game goes straight to game over, and -7 returns to the
        // menu.
        this.loseTheLastLife(0);
        assertEquals(36, Game.num("subState"));
        this.screen.keyPressed(-7);
        Game.waitState(2, 23);
    }
}
