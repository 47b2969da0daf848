package welderex.hub

/**
 * The mobile and login type a one-key login binds.
 */
interface LoginBinding : AccountProfileInfo {
    fun getMobile(): String?

    fun getLoginType(): Int?
}
