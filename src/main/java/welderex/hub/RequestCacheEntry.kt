package welderex.hub

/**
 * AppRequestApi 请求缓存（按 key 保存）中的一条记录。
 */
class RequestCacheEntry
