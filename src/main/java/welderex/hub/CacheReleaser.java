/*
 * release clears SingleFlightLruCache through its companion and ignores the call's result.
 */
package welderex.hub;

/**
 * 退出时释放内存中的缓存：清空所有查询结果缓存。
 */
public final class CacheReleaser {
    private CacheReleaser() {}

    public static void release() {
        SingleFlightLruCache.Companion.totalBytesAndClear();
    }
}
