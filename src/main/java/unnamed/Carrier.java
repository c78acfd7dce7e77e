package unnamed;

/**
 * The text of the activation prompt (state -2). Nothing sets a, so the built-in prompt shows.
 */
final class Carrier
{
    static Carrier a = null;
    String c;
}
