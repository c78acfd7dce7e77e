/*
 * Steps a position by its velocity, with one add for each move call.
 */
package unnamed;

/**
 * What moves an enemy or the boss: its position and its velocity.
 */
final class Body
{
    Vector2 position = new Vector2();
    Vector2 velocity = new Vector2();

    final void move() {
        this.position.add(this.velocity);
    }
}
