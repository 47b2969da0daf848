package com.welderex.framework.repo.network.pojo

class UploadRequestBean : AppBaseRequestBean()
