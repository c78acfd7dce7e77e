/*
 * Reads a stage definition in a fixed order. It builds units that point into the stage's weapon
 * list, and effect kinds that Effect plays. The wave table is kept as raw eight-byte records, and
 * firstWave gives the offset of the last record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stage file: the boss file, the ticks to the boss, the weapons, the unit kinds, the effect
 * kinds and the wave table of 8-byte records.
 */
final class StageData
{
    String bossFile;
    byte[] waves;
    Unit[] units;
    SpawnPoint[] effectKinds;
    long bossTime;
    private Weapon[] weapons;

    final void load(final InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        this.bossFile = in.readUTF();
        // bossTime is read as a four-byte int.
        this.bossTime = in.readInt();
        this.weapons = new Weapon[in.readUnsignedByte()];
        for (int i = 0; i < this.weapons.length; ++i) {
            this.weapons[i] = new Weapon(in);
        }
        this.units = new Unit[in.readUnsignedByte()];
        for (int i = 0; i < this.units.length; ++i) {
            final Unit unit = new Unit();
            unit.image = in.readUTF();
            in.readFully(unit.stats);
            // stats[3] is a signed byte, so -1 or any other negative leaves the unit without a
            // weapon. A non-negative index must be below the weapon count.
            if (unit.stats[3] >= 0) {
                unit.weapon = this.weapons[unit.stats[3]];
            }
            this.units[i] = unit;
        }
        this.effectKinds = new SpawnPoint[in.readUnsignedByte()];
        for (int i = 0; i < this.effectKinds.length; ++i) {
            final SpawnPoint kind = new SpawnPoint();
            kind.image = in.readUTF();
            kind.width = in.readUnsignedByte();
            kind.height = in.readUnsignedByte();
            kind.frames = in.readUnsignedByte();
            kind.ticks = in.readUnsignedByte();
            this.effectKinds[i] = kind;
        }
        // The length is an unsigned short, so the table holds up to 65535 bytes.
        this.waves = new byte[in.readUnsignedShort()];
        in.readFully(this.waves);
        in.close();
    }

    /**
     * The offset of the last record, which is the first wave.
     */
    final short firstWave() {
        // With 40 bytes of waves this gives 32; fewer than 8 bytes give a negative offset.
        return (short)(this.waves.length - 8);
    }
}
