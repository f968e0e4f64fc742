package app.event

/**
 * The outcome of a background publish (PublishMomentService): code 0 when the moment is created,
 * -1 with the error's message when it failed.
 */
class StatusEvent(code: Int, source: String?) : Event(code, source)
