package welderex.hub

/**
 * The owner a login reports to. A login run with one stores the login type and syncs the app data
 * only while its user is still the logged-in one.
 */
interface LoginCallback
