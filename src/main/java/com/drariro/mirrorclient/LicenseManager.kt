/*
 * Runs a Play licensing check for one nonce and reports the outcome through onResult and onError,
 * which need to be set before tryUnlock. MyPolicy stores each signed server response in shared
 * preferences as JSON keyed by the response's nonce. On an allow result, the stored response for
 * this manager's nonce is parsed back and passed to onResult; a denial passes null.
 */
package com.drariro.mirrorclient

import android.content.Context
import android.preference.PreferenceManager
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.google.android.vending.licensing.Policy
import com.google.android.vending.licensing.ResponseData
import org.json.JSONObject

class LicenseManager(context: Context, private val nonce: Long): LicenseCheckerCallback {

    var onResult: (Int, ResponseData?) -> Unit = {_, _ -> }

    var onError: (AppException) -> Unit = {}

    val policy = MyPolicy(context, nonce)
    val checker = LicenseChecker(context, policy, BASE64_PUBLIC_KEY)

    override fun dontAllow(reason: Int) {
        onResult(reason, null)
    }

    override fun allow(reason: Int) {
        onResult(reason, policy.cachedResponse)
    }

    override fun applicationError(errorCode: Int) {
        onError(AppException("Failed to verify license for an unknown reason (error $errorCode)"))
    }

    fun tryUnlock() {
        checker.checkAccess(this, nonce)
    }

    class MyPolicy(context: Context, private val nonce: Long): Policy {

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        /**
         * Reparsed on each read; a missing or malformed preference yields an empty object, because
         * parsing an empty string throws.
         */
        private val prefResponses: JSONObject get() {
            return try {
                JSONObject(prefs.getString("unlock_responses", null) ?: "")
            } catch (t: Throwable) {
                JSONObject()
            }
        }

        override fun processServerResponse(response: Int, data: ResponseData?) {
            // Null data leaves the stored responses untouched.
            if (data == null) return

            val newResponses = prefResponses

            val newData = JSONObject().also {
                it.put("signedData", data.signedData)
                it.put("signature", data.signature)
            }

            // Keyed by the nonce inside the response, so a later response with the same nonce
            // replaces the earlier one.
            newResponses.put(data.nonce.toString(), newData)

            prefs.edit().putString("unlock_responses", newResponses.toString()).apply()
        }

        /**
         * Null when nothing is stored for this policy's nonce or the stored entry fails to parse.
         */
        val cachedResponse: ResponseData?
            get() {
                try {
                    val responseObj = prefResponses.getJSONObject(nonce.toString())
                    return ResponseData.parse(responseObj.getString("signedData"), responseObj.getString("signature"))
                } catch (t: Throwable) {
                    return null
                }
            }

        // Server response codes that grant access
        override fun allowAccess(): Boolean = cachedResponse?.let {
            // With no cached response for the nonce, access is denied.
            it.responseCode == 0 ||
                    it.responseCode == 2
        } ?: false

        override fun getLicensingUrl(): Nothing? = null

    }
}
