/*
 * Reads the player definition in a fixed order and keeps the image names for loadImages.
 * loadImages must run after load, once GameScreen.instance can load images, and ship is null until
 * then. The small getters read fixed places in settings.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The player file: the ship image, the settings, the bomb animation with its image, the main
 * shot and the homing shot. settings: [0] health dots, [1] lives, [2] bombs, [3] speed px a tick,
 * [4] ticks between volleys, [5] safe ticks after a lost life, [6] bomb damage a tick, [7] safe
 * ticks after a hit, [8 + n] bomb cap n, [14] power levels, [15 + n] shots a volley at power n,
 * [25] homing levels, [26 + n] homing shots a volley at level n, [96..99] hit box x offset,
 * y offset, width, height from the ship's top centre.
 */
final class PlayerConfig
{
    Image ship;
    byte[] settings = new byte[100];
    Animation bomb = new Animation();
    Weapon shot;
    Weapon homing;
    private String shipImage;
    private String bombImage;

    final void load(final InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        this.shipImage = in.readUTF();
        // Reads exactly 100 signed bytes, so any setting above 127 comes out negative.
        in.readFully(this.settings);
        this.bombImage = in.readUTF();
        this.bomb.load(in);
        this.shot = new Weapon(in);
        this.homing = new Weapon(in);
        // Closing here closes the caller's stream.
        in.close();
    }

    /**
     * Loads the images the file names.
     */
    final void loadImages() {
        this.ship = GameScreen.instance.loadImage(this.shipImage);
        this.bomb.image = GameScreen.instance.loadImage(this.bombImage);
    }

    final int healthDots() {
        return this.settings[0];
    }

    final byte bombCap(final byte n) {
        // n must be 0 to 5 to stay within the cap entries.
        return this.settings[8 + n];
    }
}
