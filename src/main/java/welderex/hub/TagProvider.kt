package welderex.hub

internal object TagProvider : () -> String {
    override fun invoke(): String = NetRequests::class.java.simpleName
}
