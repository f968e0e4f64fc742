/*
 * Reads three keys of the payment map into read-only fields; a null map, or a missing key, leaves
 * that field null.
 */
package com.fenlatro.simul.model

/**
 * Alipay's payV2 answer: the map's "resultStatus" ("9000" = paid), "result" and "memo" entries.
 */
class PayResult(rawResult: Map<String, String>?) {
    var resultStatus: String? = null
        private set
    var result: String? = null
        private set
    var memo: String? = null
        private set

    init {
        rawResult?.let {
            resultStatus = it["resultStatus"]
            result = it["result"]
            memo = it["memo"]
        }
    }

    /**
     * Prints each value inside literal braces, including null values.
     */
    override fun toString(): String = "resultStatus={$resultStatus};memo={$memo};result={$result}"
}
