/*
 * Checks that ErrorMessageResolver returns the id of the closest registered superclass. If nothing
 * on a throwable matches, it follows the cause chain. On a cyclic chain with no match, it returns
 * null.
 */
package welderex.hub

import java.io.FileNotFoundException
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorMessageResolverTest {
    @Test
    fun closestMappedSuperclassAlongTheCauseChainGivesTheMessage() {
        val resolver = ErrorMessageResolver()
            .register(Throwable::class.java, 1)
            .register(IOException::class.java, 2)
            .register(Exception::class.java, 3)
        // FileNotFoundException extends IOException, which is closer than Exception or Throwable,
        // so 2 wins; IllegalStateException reaches Exception first, so 3.
        assertEquals(2, resolver.getMessageId(FileNotFoundException()))
        assertEquals(3, resolver.getMessageId(IllegalStateException()))

        val ioOnly = ErrorMessageResolver().register(IOException::class.java, 2)
        // No match on the first two links; the FileNotFoundException at the third link gives 2.
        assertEquals(2, ioOnly.getMessageId(RuntimeException(IllegalStateException(FileNotFoundException()))))
        val first = RuntimeException()
        // The cause chain loops back to first, so the lookup must stop on its own and return null.
        first.initCause(IllegalStateException(first))
        assertNull(ioOnly.getMessageId(first))
    }
}
