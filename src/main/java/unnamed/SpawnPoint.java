/*
 * Filled by StageData.load from a name and four unsigned bytes; Effect plays it.
 */
package unnamed;

/**
 * A kind of effect: a strip of frames, each width x height, shown ticks ticks each.
 */
final class SpawnPoint
{
    String image;
    int width;
    int height;
    int frames;
    int ticks;
}
