package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stage file: the boss file a, the ticks to the boss g, the weapons, the unit kinds d, the
 * effect kinds e and the wave table c of 8-byte records.
 */
final class StageData
{
    String a;
    byte[] c;
    Unit[] d;
    SpawnPoint[] e;
    long g;
    private Weapon[] weapons;

    final void a(final InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        this.a = in.readUTF();
        this.g = in.readInt();
        this.weapons = new Weapon[in.readUnsignedByte()];
        for (int i = 0; i < this.weapons.length; ++i) {
            this.weapons[i] = new Weapon(in);
        }
        this.d = new Unit[in.readUnsignedByte()];
        for (int i = 0; i < this.d.length; ++i) {
            final Unit unit = new Unit();
            unit.d = in.readUTF();
            in.readFully(unit.b);
            if (unit.b[3] >= 0) {
                unit.weapon = this.weapons[unit.b[3]];
            }
            this.d[i] = unit;
        }
        this.e = new SpawnPoint[in.readUnsignedByte()];
        for (int i = 0; i < this.e.length; ++i) {
            final SpawnPoint kind = new SpawnPoint();
            kind.image = in.readUTF();
            kind.width = in.readUnsignedByte();
            kind.height = in.readUnsignedByte();
            kind.frames = in.readUnsignedByte();
            kind.ticks = in.readUnsignedByte();
            this.e[i] = kind;
        }
        this.c = new byte[in.readUnsignedShort()];
        in.readFully(this.c);
        in.close();
    }

    /**
     * The offset of the last record, which is the first wave.
     */
    final short a() {
        return (short)(this.c.length - 8);
    }
}
