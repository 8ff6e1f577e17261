/*
 * Compile-time constants shared across the game. Because they are final primitives, Java inlines
 * them into the classes that use them, so changing one requires recompiling those classes.
 */
package LandaVan.settings;

/**
 * A class file to hold 'global' static constants.
 */
public class Settings {
	public static final boolean DEBUG_MODE = false;
	public static final boolean SOUND_ON = false;
	public static final int NO_INDEX = -1;
	public static final int NO_VALUE = -1;
	public static final int UNIT = 1;
	public static final boolean ENABLED = true;
	public static final int LEFT_SOFT_KEY = -6;
	public static final int RIGHT_SOFT_KEY = -7;
}
