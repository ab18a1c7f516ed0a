package com.r3.dr.ledgersync.app.exceptions

import net.corda.core.flows.FlowException

/**
 * Exception to signify the maximum number of incoming reconciliation sessions was reached.
 */
class MaxIncomingSessionsExceededException : FlowException("Maximum incoming reconciliations sessions exceeded.")
