package welderex.hub

/**
 * AppRequestApi 中某个接口地址的调用记录。
 */
class ApiCallRecord
