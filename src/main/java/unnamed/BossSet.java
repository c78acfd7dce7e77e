/*
 * Reads one boss definition from a stream in a fixed order and keeps it for a BossTurret to use.
 * The two animations are shared, so the turret moves them by writing their x and y. Their images
 * come from GameScreen.instance.loadImage, which must be ready before load is called.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A boss file: the body (its image the left half), the attack, the attack's damage, the bomb's
 * extra damage, the score, then hit points, speed, the pattern and the weapons.
 * pattern: [0] ticks in phase 0, [1] ticks in phase 2, [2] ticks between volleys, [3] shots a
 * volley, [4] the volley's spread in degrees, [5] shot speed, [6] shot damage, [7] the y it
 * holds. Phase 0 fires the first weapon, phase 2 the last.
 */
final class BossSet
{
    short attackDamage;
    short bombExtra;
    int score;
    Animation body = new Animation();
    Animation attack = new Animation();
    short hitPoints;
    byte speed;
    byte[] pattern = new byte[8];
    Weapon[] weapons;

    final void load(final InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        // Each image name comes before its animation data, so the name is read first and the image
        // is loaded only after the frames.
        final String body = in.readUTF();
        this.body.load(in);
        this.body.image = GameScreen.instance.loadImage(body);
        final String attack = in.readUTF();
        this.attack.load(in);
        this.attack.image = GameScreen.instance.loadImage(attack);
        this.attackDamage = in.readShort();
        this.bombExtra = in.readShort();
        this.score = in.readInt();
        this.hitPoints = in.readShort();
        this.speed = in.readByte();
        // Exactly eight pattern bytes are read; bytes are signed, so values above 127 arrive
        // negative.
        in.readFully(this.pattern);
        this.weapons = new Weapon[in.readUnsignedByte()];
        for (int n = 0; n < this.weapons.length; ++n) {
            this.weapons[n] = new Weapon(in);
        }
        // Closing here closes the stream the caller passed in.
        in.close();
    }
}
