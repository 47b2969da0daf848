/*
 * Reply bean with only the inherited state, msg and servertime.
 */
package com.welderex.framework.repo.network.pojo

class PayReceiptNotifyBean : AppBaseRequestBean()
