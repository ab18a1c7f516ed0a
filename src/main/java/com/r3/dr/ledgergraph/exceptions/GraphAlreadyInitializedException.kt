/*
 * Signals an attempt to initialize a graph that is already initializing or initialized.
 */
package com.r3.dr.ledgergraph.exceptions

class GraphAlreadyInitializedException : LedgerGraphException("The graph is already initializing/initialized.")
