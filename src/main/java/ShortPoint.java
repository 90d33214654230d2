/**
 * Pair of shorts; MapActor reads playerHealth.x for maximum hp and y for regen.
 */
public final class ShortPoint {
    short x;
    short y;
}
