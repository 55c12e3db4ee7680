/*
 * Declares the agent-side HTTP endpoints as Retrofit calls, which a Retrofit instance turns into a
 * working implementation. Every method sends a POST whose body is the given map, encoded by the
 * converter configured on that instance. Each returns Call<String>, so the response body arrives
 * as an unparsed string that callers decode themselves. Nothing is sent until the caller runs
 * execute or enqueue on the returned Call. Each Call can run only once, and a retry needs clone.
 */
package com.taltadex.drdsh.netUtils

import java.util.HashMap

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiInterface {
    /**
     * The map's keys become the JSON body fields, so an empty map sends an empty body.
     */
    @POST("api/v1/agent/login")
    fun signInUser(@Body paramsMap: HashMap<String, Any>): Call<String>

    @POST("api/v1/unblock/ip")
    fun unBlockedIp(@Body paramsMap: HashMap<String, Any>): Call<String>

    /**
     * The leading slash makes Retrofit resolve this path against the host root, so any path in the
     * base URL is dropped. The other endpoints here are relative and keep that path.
     */
    @POST("/api/v1/agent/logout")
    fun logout(@Body paramsMap: HashMap<String, Any>): Call<String>

    @POST("api/v1/forgot/password")
    fun forgetPasswordService(@Body paramsMap: HashMap<String, Any>): Call<String>

    @POST("api/v1/forgot/password/verify/otp")
    fun verifyOTP(@Body paramsMap: HashMap<String, Any>): Call<String>

    @POST("api/v1/update/new/password")
    fun updatePasswordService(@Body paramsMap: HashMap<String, Any>): Call<String>

    @POST("api/v1/resend/otp")
    fun resendOtp(@Body paramsMap: HashMap<String, Any>): Call<String>

    @POST("api/v1/update/settings")
    fun updateAgentSetting(@Body paramsMap: HashMap<String, Any>): Call<String>

    @POST("api/v1/blocked/ip/listings")
    fun blockedUserList(@Body paramsMap: HashMap<String, Any>): Call<String>

    @POST("api/v1/my/settings")
    fun getAgentSetting(@Body paramsMap: HashMap<String, Any>): Call<String>

    @POST("api/v1/offline/message/listings")
    fun offlineMessage(@Body paramsMap: HashMap<String, Any>): Call<String>

    @POST("api/v1/send/offline/message/reply")
    fun offlineMessageReply(@Body paramsMap: HashMap<String, Any>): Call<String>

    @POST("api/v1/canned/listings")
    fun cannedMessage(@Body paramsMap: HashMap<String, Any>): Call<String>

    @POST("api/v1/create/canned")
    fun addCannedMessage(@Body paramsMap: HashMap<String, Any>): Call<String>

    @POST("api/v1/visitor/details")
    fun visitorInformation(@Body paramsMap: HashMap<String, Any>): Call<String>

    @POST("api/v1/visitor/message/listings")
    fun visitorMessageList(@Body paramsMap: HashMap<String, Any>): Call<String>

    @POST("api/v1/visitor/listings")
    fun visitorMessage(@Body paramsMap: HashMap<String, Any>): Call<String>


    @POST("api/v1/change/agent/status")
    fun changeStatus(@Body paramsMap: HashMap<String, Any>): Call<String>


    @POST("api/v1/block/ip")
    fun blockedIp(@Body paramsMap: HashMap<String, Any>): Call<String>

    /**
     * Like every endpoint here, the caller chooses the request fields, and the interface does not
     * check them.
     */
    @POST("api/v1/visitor/message/chat-history")
    fun visitorMessageChatHistory(@Body paramsMap: HashMap<String, Any>): Call<String>
}
