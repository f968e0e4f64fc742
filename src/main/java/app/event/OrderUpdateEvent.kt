package app.event

/**
 * The cover album's media were dragged into a new order; the cover screen reads the order back
 * from its adapter.
 */
class OrderUpdateEvent
