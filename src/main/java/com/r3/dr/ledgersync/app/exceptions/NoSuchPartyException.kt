package com.r3.dr.ledgersync.app.exceptions

/**
 * Exception that signifies a party with the name [partyName] cannot be found.
 */
class NoSuchPartyException(val partyName: String) : LedgerSyncException("No such party exists: '$partyName'.")
