package com.welderex.framework.repo.network.pojo

class UploadRequestBean : AppBaseRequestBean() {
    /** Where the server keeps the uploaded file. */
    var url: String? = null
}
