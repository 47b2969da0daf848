package welderex.hub

/**
 * 标记承载协议/政策页面的界面
 */
interface PolicyHost
