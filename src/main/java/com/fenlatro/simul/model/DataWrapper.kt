/*
 * Holds an Int code, a message, an optional payload of type T and an optional Action.
 */
package com.fenlatro.simul.model

data class DataWrapper<T>(
    var code: Int,
    var msg: String,
    var data: T?,
    var action: Action?
)
