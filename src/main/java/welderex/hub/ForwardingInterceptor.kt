/*
 * Casts the chain to n12 and returns the z42 built from an exchange derived from that chain.
 */
package welderex.hub

object ForwardingInterceptor : n01 {
    override fun a(chain: n01.a_2): z42 {
        val realChain = chain as n12
        val exchange = realChain.k().t(realChain)
        return realChain.j(
            exchange = exchange
        ).g(realChain.p())
    }
}
