package welderex.hub

/**
 * Marks an activity during which the application's foreground and background handling is skipped.
 */
interface ExemptActivity
