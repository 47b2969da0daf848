/*
 * Reply bean with only the inherited common fields.
 */
package com.welderex.framework.repo.network.pojo

class AppVodInfo : AppBaseRequestBean()
