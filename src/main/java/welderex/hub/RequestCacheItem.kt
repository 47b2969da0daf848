package welderex.hub

/**
 * AppRequestApi 请求缓存中的一项。
 */
class RequestCacheItem
