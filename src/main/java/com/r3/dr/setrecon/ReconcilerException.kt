package com.r3.dr.setrecon

/**
 * Thrown when the reconciler fails to reconcile the state.
 *
 * @param message the exception message.
 */
class ReconcilerException(message: String?) : Exception(message)
