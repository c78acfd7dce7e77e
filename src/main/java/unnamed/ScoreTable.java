package unnamed;

/**
 * Five scores, best first, with their names.
 */
final class ScoreTable
{
    int[] a = {10000, 8000, 6000, 4000, 2000};
    String[] b = {"AAA", "AAA", "AAA", "AAA", "AAA"};

    /**
     * The row the score would take, below equal scores; -1 when it does not place.
     */
    final int a(final int score) {
        for (int i = 0; i < this.a.length; ++i) {
            if (score > this.a[i]) {
                return i;
            }
        }
        return -1;
    }
}
