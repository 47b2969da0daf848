package welderex.hub

/**
 * A profile to set on the account right after it logs in: with an id, a non-empty nickname or
 * head is sent to the server.
 */
interface AccountProfileInfo : LoginCredential {
    val id: String?
    val nickname: String?
    val head: String?
}
