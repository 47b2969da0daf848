/*
 * Carries openId and access_token across Android components as a Parcelable; the private status
 * travels with them and defaults to 0.
 */
package com.welderex.account.repo.network.pojo

import android.os.Parcel
import android.os.Parcelable

class AccountWeiXinLoginEvent(var openId: String?, var access_token: String?) : Parcelable {

    private var status: Int = 0

    /**
     * Reads openId, access_token, then status, matching writeToParcel's order; changing either
     * order alone swaps or corrupts the values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()) {
        status = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(openId)
        parcel.writeString(access_token)
        parcel.writeInt(status)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AccountWeiXinLoginEvent> {
        override fun createFromParcel(parcel: Parcel): AccountWeiXinLoginEvent {
            return AccountWeiXinLoginEvent(parcel)
        }

        override fun newArray(size: Int): Array<AccountWeiXinLoginEvent?> {
            return arrayOfNulls(size)
        }
    }
}
