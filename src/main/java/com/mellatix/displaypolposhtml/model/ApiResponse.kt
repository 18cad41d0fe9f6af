/*
 * Models a JSON API reply that Gson reads, in which each status field may arrive under two
 * spellings of its key. Private paired fields hold both spellings, public getters merge each pair,
 * and isSuccess is built from two of the merged values. The store and device identity fields use
 * only lower-case keys and are exposed directly.
 */
package com.mellatix.displaypolposhtml.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * API Response Model
 *
 * The server may send the status fields in lower case or capitalized form;
 * the getters prefer the lower-case value and fall back to the capitalized one.
 */
data class ApiResponse(
    @SerializedName("isresponse")
    @Expose
    private val isResponse: Boolean? = null,

    @SerializedName("IsResponse")
    @Expose
    private val isResponseCapital: Boolean? = null,

    @SerializedName("responsestatus")
    @Expose
    private val responseStatus: String? = null,

    @SerializedName("ResponseStatus")
    @Expose
    private val responseStatusCapital: String? = null,

    @SerializedName("errorcode")
    @Expose
    private val errorCode: String? = null,

    @SerializedName("ErrorCode")
    @Expose
    private val errorCodeCapital: String? = null,

    @SerializedName("suberrorcode")
    @Expose
    private val subErrorCode: Int? = null,

    @SerializedName("SubErrorCode")
    @Expose
    private val subErrorCodeCapital: Int? = null,

    @SerializedName("errormsg")
    @Expose
    private val errorMsg: String? = null,

    @SerializedName("ErrorMsg")
    @Expose
    private val errorMsgCapital: String? = null,

    @SerializedName("serialid")
    @Expose
    val serialId: String? = null,

    @SerializedName("posname")
    @Expose
    val posName: String? = null,

    @SerializedName("merchantid")
    @Expose
    val merchantId: String? = null,

    @SerializedName("key")
    @Expose
    val key: String? = null,

    @SerializedName("storeid")
    @Expose
    val storeId: String? = null
) {
    /**
     * A lower-case value wins whenever it is non-null, even if it is false: isresponse=false with
     * IsResponse=true yields false.
     */
    fun getIsResponse(): Boolean? = isResponse ?: isResponseCapital
    fun getResponseStatus(): String? = responseStatus ?: responseStatusCapital
    fun getErrorCode(): String? = errorCode ?: errorCodeCapital
    /**
     * A lower-case sub error code of 0 still wins over the capitalized value, because the fallback
     * applies only to null.
     */
    fun getSubErrorCode(): Int? = subErrorCode ?: subErrorCodeCapital
    fun getErrorMsg(): String? = errorMsg ?: errorMsgCapital

    /**
     * Recomputed on each access; the flag must be exactly true, so null fails. For example, true
     * with "success" passes, but true with a null status or "FAILED" gives false.
     */
    val isSuccess: Boolean
        get() = getIsResponse() == true && getResponseStatus()?.equals("SUCCESS", ignoreCase = true) == true
}
