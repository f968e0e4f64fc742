/*
 * Data-class event that carries a non-null TicketInfo.SimulTicketEntity along with code and
 * source.
 */
package app.event

import com.fenlatro.simul.model.TicketInfo

data class TicketSelectEvent(override val code: Int, val ticket: TicketInfo.SimulTicketEntity, override val source: String?) :
    Event(code, source) {

}
