package LandaVan;

/***
 * An exception type for game error conditions.
 *
 * Currently doesn't do anything beyond being a separate exception type.
 */
public class GameException extends Exception{}
