package welderex.hub

/**
 * The guard of a one-key (carrier) login.
 */
interface LoginGuard : RequestGuard
