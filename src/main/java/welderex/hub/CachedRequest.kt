package welderex.hub

/**
 * AppRequestApi 中按 key 缓存的一次请求。
 */
class CachedRequest
