/*
 * Reads one shot kind from a stream in a fixed order: the image name via readUTF, then exactly the
 * 12 stat bytes. A stream that ends early throws EOFException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A kind of shot. Its image is a strip of 16 frames, one a direction (GameScreen.angleIndex).
 * stats: [0] damage, [1] speed px a tick, [2] frame width, [3] frame height, [4] degrees a
 * homing shot turns a tick, [9] 1 clears Missile.homingDone when fired, [10] effect on a hit,
 * [11] score a hit.
 */
final class Weapon
{
    byte[] stats = new byte[12];
    String image;

    Weapon(final DataInputStream in) throws IOException {
        this.image = in.readUTF();
        in.readFully(this.stats);
    }
}
