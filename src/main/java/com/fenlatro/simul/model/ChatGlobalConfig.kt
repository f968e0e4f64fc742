/*
 * Holds two optional arrays of target ids and compares configs by array contents rather than by
 * array identity.
 */
package com.fenlatro.simul.model

data class ChatGlobalConfig (
    val muteTargetIds: Array<String>? = null,
    val stickieTargetIds: Array<String>? = null
){
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ChatGlobalConfig

        // Two nulls count as equal; null against non-null makes the configs unequal.
        if (muteTargetIds != null) {
            if (other.muteTargetIds == null) return false
            if (!muteTargetIds.contentEquals(other.muteTargetIds)) return false
        } else if (other.muteTargetIds != null) return false
        if (stickieTargetIds != null) {
            if (other.stickieTargetIds == null) return false
            if (!stickieTargetIds.contentEquals(other.stickieTargetIds)) return false
        } else if (other.stickieTargetIds != null) return false

        return true
    }

    override fun hashCode(): Int {
        // Content hashes, with 0 for a null array, keep hashCode consistent with equals.
        var result = muteTargetIds?.contentHashCode() ?: 0
        result = 31 * result + (stickieTargetIds?.contentHashCode() ?: 0)
        return result
    }
}
