package welderex.hub

/**
 * AppRequestApi 中按 key 保存的一次请求记录。
 */
class RequestRecord
