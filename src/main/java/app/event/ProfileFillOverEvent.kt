package app.event

/**
 * Posted when the profile-fill steps are over, so each step closes.
 */
data class ProfileFillOverEvent(
    override val code: Int,
    override val source: String?
) : Event(code, source)
