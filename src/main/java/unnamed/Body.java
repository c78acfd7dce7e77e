package unnamed;

/**
 * What moves an enemy or the boss: its position c and its velocity.
 */
final class Body
{
    Vector2 c = new Vector2();
    Vector2 velocity = new Vector2();

    final void move() {
        this.c.a(this.velocity);
    }
}
