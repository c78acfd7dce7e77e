/*
 * Checks the main menu of the shared game: the loaded menu images, stepping and picking options by
 * key and tap, and the help, about and ranking screens, each left back to subState 23. Every test
 * starts at the menu through Game.toMenu, and choose steps with -4 until the wanted option, then
 * selects it with -5. The last test checks ScoreTable.rankOf on a fresh table without the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest
{
    private GameScreen screen;

    @Before
    public void toMenu() throws Exception {
        this.screen = Game.start();
        Game.toMenu();
    }

    private void choose(final int option) throws Exception {
        while (Game.num("optionIndex") != option) {
            this.screen.keyPressed(-4);
        }
        this.screen.keyPressed(-5);
    }

    @Test
    public void startShowsTheMainMenu() throws Exception {
        final Image[] strips = (Image[])Game.get(this.screen, "menuFrames");
        for (int i = 0; i < strips.length; ++i) {
            // Each strip spans the full 240 px width the host is started with.
            assertEquals(240, strips[i].getWidth());
            assertEquals(40, strips[i].getHeight());
        }
        final Image[] images = (Image[])Game.get(this.screen, "images");
        assertNotNull("panel", images[6]);
        assertTrue("arrow", images[7].getWidth() >= 54);
        assertNotNull("labels", ((Animation)Game.get(this.screen, "menuAnim")).image);
    }

    @Test
    public void arrowsStepOverOptionOneAndWrap() throws Exception {
        // Steps to option 0 first so the sequence below starts from a known place.
        while (Game.num("optionIndex") != 0) {
            this.screen.keyPressed(-3);
        }
        // From 0, one step lands on 2, because option 1 is skipped.
        this.screen.keyPressed(-4);
        assertEquals(2, Game.num("optionIndex"));
        this.screen.keyReleased(-4);
        assertEquals("a release does not step", 2, Game.num("optionIndex"));
        this.screen.keyPressed(Canvas.KEY_NUM4);
        assertEquals(0, Game.num("optionIndex"));
        // From 0, -3 wraps to 5, and NUM6 from 5 wraps back to 0, so the options run 0 to 5.
        this.screen.keyPressed(-3);
        assertEquals(5, Game.num("optionIndex"));
        this.screen.keyPressed(Canvas.KEY_NUM6);
        assertEquals(0, Game.num("optionIndex"));
        // taps in the arrow row: right, left, then the middle selects
        this.screen.pointerPressed(180, 270);
        assertEquals(2, Game.num("optionIndex"));
        this.screen.pointerPressed(50, 270);
        assertEquals(0, Game.num("optionIndex"));
        this.screen.pointerPressed(120, 270);
        Game.waitState(3, 33);
    }

    @Test
    public void helpTurnsPagesClampedAtBothEnds() throws Exception {
        this.choose(3);
        // helpLines may still be null after subState 21 is set, so the test waits for it.
        Game.waitState(2, 21);
        Game.waitFor("the help text", 5000, new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.get(MenuTest.this.screen, "helpLines") != null;
            }
        });
        final int pages = Game.num("helpPageCount");
        assertTrue(pages >= 1);
        // At page 0, the back key leaves the page at 0.
        this.screen.keyPressed(Canvas.KEY_NUM2);
        assertEquals(0, Game.num("helpPage"));
        // pages + 2 presses overshoot the last page by two, proving the clamp at pages - 1. -1
        // then clamps at 0 the same way.
        for (int i = 0; i < pages + 2; ++i) {
            this.screen.keyPressed(Canvas.KEY_NUM8);
        }
        assertEquals(pages - 1, Game.num("helpPage"));
        for (int i = 0; i < pages + 2; ++i) {
            this.screen.keyPressed(-1);
        }
        assertEquals(0, Game.num("helpPage"));
        // A tap near the bottom right corner leaves help for the menu.
        this.screen.pointerPressed(200, 300);
        assertEquals(23, Game.num("subState"));
    }

    @Test
    public void aboutShowsTheTitlePage() throws Exception {
        this.choose(4);
        Game.waitState(2, 25);
        this.screen.keyPressed(-7);
        assertEquals(23, Game.num("subState"));
    }

    @Test
    public void rankingShowsFiveRows() throws Exception {
        this.choose(2);
        Game.waitState(2, 27);
        // editRow -1 means the ranking is only being viewed, not edited.
        assertEquals(-1, Game.num("editRow"));
        final ScoreTable table = ScoreBoard.get().table;
        assertEquals(5, table.scores.length);
        for (int i = 0; i < 5; ++i) {
            assertNotNull(table.names[i]);
            // Equal neighbours pass, so the order only needs to be non-increasing.
            assertTrue("best first", i == 0 || table.scores[i - 1] >= table.scores[i]);
        }
        // With no row to edit, -5 keeps the ranking open, and -7 goes back.
        this.screen.keyPressed(-5);
        assertEquals(27, Game.num("subState"));
        this.screen.keyPressed(-7);
        assertEquals(23, Game.num("subState"));
    }

    @Test
    public void scoreTablePlacesBelowEqualScores() {
        final ScoreTable table = new ScoreTable();
        // A score just above row 0 ranks 0. A score equal to row 1 ranks 2, below its equal. A
        // score equal to row 4 gives -1, because tying the last row does not place.
        assertEquals(0, table.rankOf(table.scores[0] + 1));
        assertEquals(2, table.rankOf(table.scores[1]));
        assertEquals(4, table.rankOf(table.scores[4] + 1));
        assertEquals(-1, table.rankOf(table.scores[4]));
    }
}
