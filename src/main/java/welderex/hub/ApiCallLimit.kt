package welderex.hub

/**
 * AppRequestApi 中某个接口地址的调用次数限制。
 */
class ApiCallLimit
