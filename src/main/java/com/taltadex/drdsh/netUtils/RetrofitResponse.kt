/*
 * Callback that receives one response as a nullable String.
 */
package com.taltadex.drdsh.netUtils

interface RetrofitResponse
{
    fun onResponse(response : String?)
}
