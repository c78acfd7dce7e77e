package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A boss file: the body i (its image the left half), the attack j, the attack's damage e, the
 * bomb's extra damage f, the score h, then hit points, speed, the pattern and the weapons.
 * pattern: [0] ticks in phase 0, [1] ticks in phase 2, [2] ticks between volleys, [3] shots a
 * volley, [4] the volley's spread in degrees, [5] shot speed, [6] shot damage, [7] the y it
 * holds. Phase 0 fires the first weapon, phase 2 the last.
 */
final class BossSet
{
    short e;
    short f;
    int h;
    Animation i = new Animation();
    Animation j = new Animation();
    short hitPoints;
    byte speed;
    byte[] pattern = new byte[8];
    Weapon[] weapons;

    final void a(final InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        final String body = in.readUTF();
        this.i.a(in);
        this.i.a = GameScreen.instance.loadImage(body);
        final String attack = in.readUTF();
        this.j.a(in);
        this.j.a = GameScreen.instance.loadImage(attack);
        this.e = in.readShort();
        this.f = in.readShort();
        this.h = in.readInt();
        this.hitPoints = in.readShort();
        this.speed = in.readByte();
        in.readFully(this.pattern);
        this.weapons = new Weapon[in.readUnsignedByte()];
        for (int n = 0; n < this.weapons.length; ++n) {
            this.weapons[n] = new Weapon(in);
        }
        in.close();
    }
}
