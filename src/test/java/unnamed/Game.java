/*
 * Boots the game once on a daemon host thread, then reaches into GameScreen by reflection. num and
 * get read fields by name, set writes them, and waitFor polls a Condition every 10 ms until it
 * holds or a deadline throws AssertionError. waitState, ticks and toMenu build on waitFor, while
 * play and drop build on toMenu and the private spawnDebris. Every helper goes through the static
 * screen, so start must have run first.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the game once in the headless host and drives it as a player would.
 */
final class Game
{
    /**
     * Static, so every test class run in the same JVM shares one game.
     */
    static GameScreen screen;

    /**
     * Synchronized so two callers cannot start two hosts.
     */
    static synchronized GameScreen start() throws Exception {
        if (Game.screen == null) {
            final Thread host = new Thread() {
                public void run() {
                    // The 240 by 320 screen size is what the tests' tap coordinates and edge
                    // checks assume. Records are kept in memory only.
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "unnamed.GameMidlet"});
                }
            };
            // A daemon thread does not keep the JVM alive once the tests finish.
            host.setDaemon(true);
            host.start();
            final long end = System.currentTimeMillis() + 30000;
            // Both statics must be set before the screen can be driven. Polls every 50 ms for up
            // to 30 s.
            while (GameMidlet.instance == null || GameScreen.instance == null) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the host did not start the game");
                }
                Thread.sleep(50);
            }
            Game.screen = GameScreen.instance;
        }
        return Game.screen;
    }

    /**
     * getDeclaredField sees only fields declared in that exact class, so the loop climbs
     * superclasses. Past Object it rethrows the NoSuchFieldException.
     */
    static Object get(final Object owner, final String name) throws Exception {
        Class<?> type = owner.getClass();
        Field field = null;
        while (field == null) {
            try {
                field = type.getDeclaredField(name);
            }
            catch (NoSuchFieldException ex) {
                type = type.getSuperclass();
                if (type == null) {
                    throw ex;
                }
            }
        }
        field.setAccessible(true);
        return field.get(owner);
    }

    static int num(final String name) throws Exception {
        // Any Number field (byte, short, int or long) comes back as an int.
        return ((Number)Game.get(Game.screen, name)).intValue();
    }

    static void set(final Object owner, final String name, final Object value) throws Exception {
        // A Class owner reaches a static field of that class. Unlike get, this does not search
        // superclasses.
        final Class<?> type = (owner instanceof Class) ? (Class<?>)owner : owner.getClass();
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(final String what, final long millis, final Condition condition) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void waitState(final int state, final int subState) throws Exception {
        Game.waitFor("state " + state + "/" + subState, 20000, new Condition() {
            public boolean holds() throws Exception {
                return Game.num("state") == state && Game.num("subState") == subState;
            }
        });
    }

    /**
     * The mask takes the difference modulo 32768. For example, start 32766 and now 1 give 3. The
     * deadline allows 200 ms a tick plus 5 s.
     */
    static void ticks(final int count) throws Exception {
        final int start = Game.num("frameTick");
        Game.waitFor(count + " ticks", count * 200L + 5000, new Condition() {
            public boolean holds() throws Exception {
                return ((Game.num("frameTick") - start) & 0x7FFF) >= count;
            }
        });
    }

    /**
     * Back to the main menu from wherever the game is.
     */
    static void toMenu() throws Exception {
        Game.start();
        for (int tries = 0; tries < 10; ++tries) {
            // Settled means any state 2 screen, or state 3 in any subState but 30.
            Game.waitFor("a settled state", 20000, new Condition() {
                public boolean holds() throws Exception {
                    return Game.num("state") == 2 || Game.num("state") == 3 && Game.num("subState") != 30;
                }
            });
            final int state = Game.num("state");
            final int subState = Game.num("subState");
            if (state == 2 && subState == 23) {
                return;
            }
            // In play, -6 pauses. If one tick later the game is not paused, the loop tries again.
            // Otherwise -2 and -5 pick a pause-menu entry.
            if (state == 3 && (subState == 33 || subState == 34 || subState == 35)) {
                Game.screen.keyPressed(-6);
                Game.ticks(1);
                if (!(Boolean)Game.get(Game.screen, "paused")) {
                    continue;
                }
                Game.screen.keyPressed(-2);
                Game.screen.keyPressed(-5);
            }
            else if (subState == 38 || subState == 27) {
                Game.screen.keyPressed(-5);
                Game.screen.keyPressed(-7);
            }
            else {
                Game.screen.keyPressed(-7);
            }
            // Three ticks let the press take effect before the next check. After ten tries,
            // waitState fails unless the menu was reached.
            Game.ticks(3);
        }
        Game.waitState(2, 23);
    }

    /**
     * Menu option 0: level 0, or the level set beforehand.
     */
    static void play() throws Exception {
        Game.toMenu();
        // Option 1 is stepped over, so stepping with -3 reaches 0 from any option.
        while (Game.num("optionIndex") != 0) {
            Game.screen.keyPressed(-3);
        }
        Game.screen.keyPressed(-5);
        Game.waitState(3, 33);
    }

    static Player player() throws Exception {
        return (Player)Game.get(Game.screen, "player");
    }

    /**
     * The safe ticks the ship gets after a lost life, made long, for tests about something else.
     */
    static void shield() throws Exception {
        // 30000 ticks outlasts any one test.
        Game.player().safeTicks = 30000;
    }

    /**
     * A pickup of the kind dropped on the ship, as a dying enemy drops it.
     */
    static void drop(final int kind) throws Exception {
        // Spawning at the ship's centre puts the pickup on the ship, and two ticks let the game
        // collect it.
        final Method spawn = GameScreen.class.getDeclaredMethod("spawnDebris", short.class, short.class, short.class);
        spawn.setAccessible(true);
        final Player player = Game.player();
        spawn.invoke(Game.screen, player.centerX(), player.centerY(), (short)kind);
        Game.ticks(2);
    }
}
