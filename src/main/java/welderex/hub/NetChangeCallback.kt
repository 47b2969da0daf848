package welderex.hub

/**
 * Told when the device gains or loses its network.
 */
interface NetChangeCallback {
    fun onNetworkChanged(available: Boolean)
}
