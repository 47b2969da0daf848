/*
 * Reply bean that only inherits the common reply fields.
 */
package com.welderex.framework.repo.network.pojo

class DevicesRequestBean : AppBaseRequestBean()
