package app.event

/**
 * The start and end dates ("yyyy-MM-dd") picked in SelectDateDialog; either may be null.
 */
class SelectDateEvent(val startDate: String?, val endDate: String?)
