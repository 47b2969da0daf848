package com.welderex.account.repo.network.api

import com.welderex.framework.repo.network.pojo.AppBaseRequestBean

/**
 * The reply of the passport login / third-party login calls of AccountRequestApi.
 */
class UserInfoRequestBean : AppBaseRequestBean()
