package com.welderex.account.repo.network.api

import com.welderex.framework.repo.network.pojo.AppBaseRequestBean

/**
 * A page of the city list (lamp get_city).
 */
class AppCityListInfo : AppBaseRequestBean()
