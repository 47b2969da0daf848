/*
 * An empty static method marked as experimental Kotlin standard-library API since Kotlin 1.9.
 */
package welderex.hub;

import kotlin.ExperimentalStdlibApi;
import kotlin.SinceKotlin;

public final class PreviewApi {
    @ExperimentalStdlibApi
    @SinceKotlin(version = "1.9")
    public static void initPreview() {}
}
