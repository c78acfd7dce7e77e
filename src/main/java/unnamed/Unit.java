/*
 * A record filled by StageData.load, which reads the 26 stats and links weapon from stats[3].
 */
package unnamed;

/**
 * A kind of enemy, drawn from its image. stats: [0] hit points in 16s, [1] speed px a tick,
 * [2] effect when it dies, [3] weapon index in the stage (-1 none), [4] ticks between shots,
 * [5] shot speed, [6] shot damage, [23] score, [25] 0 when its body hurts the player.
 */
final class Unit
{
    byte[] stats = new byte[26];
    String image;
    Weapon weapon;
}
