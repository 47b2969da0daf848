/*
 * Counts this process's successful calls to the rate-limited endpoints in one shared
 * AtomicInteger. The count starts at 0 and has no reset.
 */
package welderex.hub

import java.util.concurrent.atomic.AtomicInteger

/**
 * 受次数限制的接口（getcid、centerdict）在本进程内成功调用的次数。
 */
class ApiCallCounter private constructor() {

    private val count = AtomicInteger(0)

    fun getCount(): Int = count.get()

    fun increase() {
        count.incrementAndGet()
    }

    companion object {
        private val instance = ApiCallCounter()

        fun getInstance(): ApiCallCounter = instance
    }
}
