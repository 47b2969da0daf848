package welderex.hub

/**
 * Marks an activity whose lifecycle events are not written to the log.
 */
interface LogExcludedActivity
