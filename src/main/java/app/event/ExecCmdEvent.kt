package app.event

/**
 * A chat notice's "execcmd" action: source is the command's name (navigation.extra.cmdName), posted
 * for whichever screen runs it.
 */
data class ExecCmdEvent(override val code: Int, override val source: String?) : Event(code, source)
