/*
 * Holds one nullable upload token; unlike the Parcelable models, it is a plain data class.
 */
package com.fenlatro.simul.model

data class QiNiuToken(
    /**
     * 上传token
     */
    var uploadToken: String?
)
