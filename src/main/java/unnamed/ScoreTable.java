/*
 * Holds the five-row ranking, with default entries until it is loaded.
 */
package unnamed;

/**
 * Five scores, best first, with their names.
 */
final class ScoreTable
{
    int[] scores = {10000, 8000, 6000, 4000, 2000};
    String[] names = {"AAA", "AAA", "AAA", "AAA", "AAA"};

    /**
     * The row the score would take, below equal scores; -1 when it does not place.
     */
    final int rankOf(final int score) {
        // A score equal to a row's score goes below it, so 8000 returns 2.
        for (int i = 0; i < this.scores.length; ++i) {
            if (score > this.scores[i]) {
                return i;
            }
        }
        return -1;
    }
}
