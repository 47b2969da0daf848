/*
 * Reply bean that adds nothing to the inherited state, msg and servertime.
 */
package com.welderex.framework.repo.network.pojo

class AppHcrRequestData : AppBaseRequestBean()
