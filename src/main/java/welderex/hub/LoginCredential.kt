package welderex.hub

/**
 * What a login was made with besides a password: the codes it carried.
 */
interface LoginCredential {
    fun getCode(): List<*>?
}
