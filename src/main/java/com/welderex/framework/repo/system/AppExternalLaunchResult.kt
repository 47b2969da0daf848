package com.welderex.framework.repo.system

/**
 * 外部应用启动请求的结果。
 */
enum class AppExternalLaunchResult {
    /** 已启动目标。 */
    LAUNCHED,
    /** 启动失败或没有可处理的目标。 */
    FAILED,
    /** 当前无法启动（无网络、宿主不可用等）。 */
    UNAVAILABLE,
    /** 用户取消或宿主销毁。 */
    CANCELLED,
    /** 已有一个请求在等待确认。 */
    BUSY
}
