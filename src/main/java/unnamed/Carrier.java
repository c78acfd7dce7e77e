/*
 * Holds one prompt string, reached through the static instance.
 */
package unnamed;

/**
 * The text of the activation prompt (state -2). Nothing sets instance, so the built-in prompt
 * shows.
 */
final class Carrier
{
    static Carrier instance = null;
    String prompt;
}
