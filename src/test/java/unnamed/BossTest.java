/*
 * Drives level play in the shared headless game through a boss fight. It waits for the boss,
 * checks its slot, fire and attack, steers the ship beneath it until it is beaten, then follows
 * the fly-up into the next level. Other tests read each stage and boss file straight from
 * resources, and play level 4's four bosses through to the win screen and the ranking entry.
 * Steering comes from fightUntil, which re-checks a condition every 10 ms and re-presses the left
 * or right key on each pass.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class BossTest
{
    private GameScreen screen;

    @Before
    public void start() throws Exception {
        // Game.start boots the host only once, so every test gets the same screen in whatever
        // state the last test left it.
        this.screen = Game.start();
    }

    private BossTurret boss() throws Exception {
        // Read by reflection on each call because the screen's boss can change between stages.
        // Callers check it for null.
        return (BossTurret)Game.get(this.screen, "boss");
    }

    /**
     * Keeps the ship under the boss, as a player would, until the condition holds.
     */
    private void fightUntil(final String what, final Game.Condition condition) throws Exception {
        // Capped at 90 s. Each pass re-reads the boss and ship, then sleeps 10 ms.
        final long end = System.currentTimeMillis() + 90000;
        while (!condition.holds()) {
            assertTrue("timed out fighting until " + what, System.currentTimeMillis() < end);
            final BossTurret boss = this.boss();
            final Player player = Game.player();
            // Steers only during subState 35, the boss fight, with a 3 px dead zone so the ship
            // settles under the boss. Example: boss x 120 and ship centre 110 give dx 10 > 3, so
            // -3 is released and -4 pressed, never both held.
            if (boss != null && player != null && Game.num("subState") == 35) {
                final int dx = boss.body.position.x.get() - player.centerX();
                if (dx < -3) {
                    this.screen.keyReleased(-4);
                    this.screen.keyPressed(-3);
                }
                else if (dx > 3) {
                    this.screen.keyReleased(-3);
                    this.screen.keyPressed(-4);
                }
                else {
                    this.screen.keyReleased(-3);
                    this.screen.keyReleased(-4);
                }
            }
            Thread.sleep(10);
        }
        // Both keys are released on the way out so the next step or test does not start with the
        // ship moving.
        this.screen.keyReleased(-3);
        this.screen.keyReleased(-4);
    }

    @Test
    public void aBeatenBossLeadsToTheNextLevel() throws Exception {
        Game.play();
        Game.shield();
        // Read before the wait so the check below compares the stage clock against this stage's
        // boss time.
        final long bossTime = this.screen.stage.bossTime;
        Game.waitFor("the boss", 60000, new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.num("subState") == 35;
            }
        });
        assertTrue(Game.num("stageTicks") >= bossTime);
        final BossTurret boss = this.boss();
        final Shot[] shots = (Shot[])Game.get(this.screen, "shots");
        // The boss takes the shots array's last slot, which PlayTest's wave checks expect a wave
        // to leave free.
        assertSame("the boss takes the last slot", shots[shots.length - 1], boss.slotShot);
        assertTrue(boss.slotShot.active);
        // 120 is half the 240 px width the host is started with.
        assertEquals(120, boss.body.position.x.get());
        final int hitPoints = boss.set.hitPoints;
        // away from the boss's centre line while it shows what it does
        this.screen.keyPressed(-3);
        final Missile[] fire = (Missile[])Game.get(this.screen, "enemyMissiles");
        Game.waitFor("the boss's fire", 30000, new Game.Condition() {
            public boolean holds() {
                for (final Missile missile : fire) {
                    // Either the set's first or its last weapon counts as the boss's fire.
                    if (missile.active && (missile.weapon == boss.set.weapons[0] || missile.weapon == boss.set.weapons[boss.set.weapons.length - 1])) {
                        return true;
                    }
                }
                return false;
            }
        });
        Game.waitFor("the boss's attack", 30000, new Game.Condition() {
            public boolean holds() {
                return boss.phase == 1 && boss.attackState == 123 && !boss.set.attack.idle;
            }
        });
        this.screen.keyReleased(-3);
        // Taken once the ship stops moving away. The later check needs more than this plus
        // set.score, so the hits must pay as well as the boss.
        final int score = Game.num("score");
        this.fightUntil("the boss is beaten", new Game.Condition() {
            public boolean holds() {
                return boss.beaten;
            }
        });
        assertFalse("its slot is freed", boss.slotShot.active);
        assertTrue("the hits and the boss pay", Game.num("score") > score + boss.set.score);
        // After the win, state 3 subState 34 takes over. Five ticks later the ship's centre must
        // be higher on screen.
        Game.waitState(3, 34);
        final Player player = Game.player();
        final int y = player.centerY();
        Game.ticks(5);
        assertTrue("the ship flies up", player.centerY() < y);
        final int kept = Game.num("score");
        // Level 1 at subState 33 marks the next stage's banner.
        Game.waitFor("the next level", 30000, new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.num("state") == 3 && Game.num("subState") == 33 && Game.num("level") == 1;
            }
        });
        assertTrue("the banner shows", Game.num("stageTicks") < 60);
        assertTrue("the score is kept", Game.num("score") >= kept);
        // Bosses are told apart only by their sets' hit points.
        assertTrue("another boss", this.boss().set.hitPoints != hitPoints);
    }

    @Test
    public void eachStageFileNamesItsOwnBossAndWaves() throws Exception {
        final List<String> bosses = new ArrayList<String>();
        final List<String> waves = new ArrayList<String>();
        // Stages 1 to 4 load from the classpath root. Each needs a wave, a boss file that exists,
        // and a boss file and wave bytes no other stage has.
        for (int n = 1; n <= 4; ++n) {
            final StageData stage = new StageData();
            stage.load(GameScreen.class.getResourceAsStream("/stage" + n + ".bin"));
            assertTrue("at least one wave", stage.firstWave() >= 0);
            assertTrue(GameScreen.class.getResourceAsStream(stage.bossFile) != null);
            assertFalse(bosses.contains(stage.bossFile));
            // ISO-8859-1 maps each byte to one char, so wave bytes compare by content whatever
            // their values.
            assertFalse(waves.contains(new String(stage.waves, "ISO-8859-1")));
            bosses.add(stage.bossFile);
            waves.add(new String(stage.waves, "ISO-8859-1"));
        }
    }

    /**
     * Level 4 from the menu, its four bosses beaten in turn; returns their hit points in order.
     */
    private List<Integer> playTheFinalLevel() throws Exception {
        // The level is written after toMenu and before play, because menu option 0 starts the
        // level set beforehand.
        Game.toMenu();
        Game.set(this.screen, "level", (byte)4);
        Game.play();
        Game.shield();
        // Four kind 1 pickups raise the ship's power level before the fights.
        for (int i = 0; i < 4; ++i) {
            Game.drop(1);
        }
        final List<Integer> bosses = new ArrayList<Integer>();
        // clearCount is static, so the check compares against its value at the start of this run.
        final int clears = GameScreen.clearCount;
        this.fightUntil("the win screen", new Game.Condition() {
            public boolean holds() throws Exception {
                final BossTurret boss = BossTest.this.boss();
                // Records each boss once: when bossIndex equals the count recorded so far, the
                // current boss is new. The size check stops at four.
                if (boss != null && boss.set != null && Game.num("bossIndex") == bosses.size() && bosses.size() < 4) {
                    bosses.add((int)boss.set.hitPoints);
                }
                return Game.num("subState") == 32;
            }
        });
        assertEquals(clears + 1, GameScreen.clearCount);
        return bosses;
    }

    @Test
    public void theFinalLevelRunsFourBossesThenTheWinScreen() throws Exception {
        final List<Integer> bosses = this.playTheFinalLevel();
        final List<Integer> files = new ArrayList<Integer>();
        for (int n = 1; n <= 4; ++n) {
            final BossSet set = new BossSet();
            // With no leading slash, boss1.bin to boss4.bin resolve beside the unnamed package's
            // classes, unlike the root-level stage files.
            set.load(GameScreen.class.getResourceAsStream("boss" + n + ".bin"));
            files.add((int)set.hitPoints);
        }
        assertEquals("boss1 to boss4 in turn", files, bosses);
        final int score = Game.num("score");
        // rankOf gives -1 for a score that does not place, so this score must reach the table.
        final int rank = ScoreBoard.get().table.rankOf(score);
        assertTrue(rank >= 0);
        // From the win screen, -7 opens the ranking at subState 27 with the edit row on this
        // score's rank. After -5 that row holds the score, and -7 returns to the menu.
        this.screen.keyPressed(-7);
        Game.waitState(2, 27);
        assertEquals(rank, Game.num("editRow"));
        this.screen.keyPressed(-5);
        assertEquals(score, ScoreBoard.get().table.scores[rank]);
        this.screen.keyPressed(-7);
        assertEquals(23, Game.num("subState"));

        // A second run leaves the win screen with -6 instead, which starts level 0 again with the
        // score carried over.
        this.playTheFinalLevel();
        final int kept = Game.num("score");
        this.screen.keyPressed(-6);
        Game.waitState(3, 33);
        assertEquals(0, Game.num("level"));
        assertTrue("the score is kept", Game.num("score") >= kept);
    }
}
