package com.r3.dr.ledgersync.app.scheduling

import co.paralleluniverse.fibers.Suspendable
import com.r3.dr.ledgersync.app.exceptions.ReconciliationAlreadyScheduledException
import net.corda.core.identity.Party
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.Future
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Manages shared reconciliation state, keeping track of outgoing and incoming
 * reconciliations, their waiters and the Future for outgoing reconciliation tasks.
 */
class ReconciliationStateManager {

    private val logger: Logger = LogManager.getLogger()

    /**
     * The lock is public and reentrant, so callers can hold it across several calls without
     * deadlocking on the nested withLock.
     */
    val lock = ReentrantLock()
    private val incomingReconciliationParties = LinkedHashSet<Party>()
    private val outgoingReconciliationParties = LinkedHashSet<Party>()
    private val futuresForOutgoingReconciliationsByParty = LinkedHashMap<Party, Future<*>>()
    private val incomingReconciliationWaiters = LinkedHashSet<Party>()
    private val outgoingReconciliationWaiters = LinkedHashSet<Party>()

    fun getActiveReconciliationsCount(): Int = incomingReconciliationParties.size + outgoingReconciliationParties.size

    /**
     * Because the lock is reentrant, the action may call other methods of this class.
     */
    fun <T> withSharedStateLock(action: () -> T): T {
        return lock.withLock {
            action()
        }
    }

    /**
     * This replaces any future already stored for the party without cancelling it.
     */
    fun addCancellableFutureForOutgoingReconciliationTask(future: Future<*>, party: Party) = lock.withLock {
        futuresForOutgoingReconciliationsByParty[party] = future
    }

    fun cancelOutgoingReconciliationTask(party: Party) {
        lock.withLock {
            // cancel(true) interrupts a running task. If no future is registered, nothing is
            // cancelled or logged.
            futuresForOutgoingReconciliationsByParty[party]?.cancel(true)?.apply {
                if (this) logger.warn("Killed the reconciliation thread for '$party'.")
                else logger.error("Could not kill the reconciliation thread for '$party'.")
            }
        }
    }

    /**
     * Adds a party to the set of incoming reconciliations and to the equivalent set of
     * reconciliation waiters, if it doesn't have a reconciliation active with us.
     * Returns `true` when the party is added to the waiters set, `false` when instead
     * there is already a waiter for such reconciliation.
     */
    @Suspendable
    fun addPartyToIncomingReconciliations(party: Party) = lock.withLock {
        // A duplicate throws before the waiters set is touched, so the existing waiter state is
        // kept.
        if (!incomingReconciliationParties.add(party)) {
            throw ReconciliationAlreadyScheduledException(
                    "There is already an active incoming reconciliation with this party: '$party'", party)
        }
        // The result of add is returned, so false means a waiter was already present.
        incomingReconciliationWaiters.add(party)
    }

    /**
     * Adds a party to the set of outgoing reconciliations and optionally also to the
     * equivalent set of reconciliation waiters if it does not have a reconciliation active
     * with us.
     */
    @Suspendable
    fun addPartyToOutgoingReconciliations(party: Party, addToWaiters: Boolean) {
        return lock.withLock {
            // A duplicate throws before any waiter is added.
            if (!outgoingReconciliationParties.add(party)) {
                throw ReconciliationAlreadyScheduledException(
                        "There is already an active outgoing reconciliation with this party: '$party'", party)
            }
            if (addToWaiters) {
                outgoingReconciliationWaiters.add(party)
            }
        }
    }

    /**
     * True if an active incoming reconciliation with the specified `party` exists.
     */
    fun hasIncomingReconciliationForParty(party: Party) = lock.withLock { hasIncomingWaiterForParty(party) }

    /**
     * True if an incoming reconciliation waiter for the specified `party` exists.
     */
    fun hasIncomingWaiterForParty(party: Party) = lock.withLock { incomingReconciliationWaiters.contains(party) }

    /**
     * True if an active outgoing reconciliation with the specified `party` exists.
     */
    fun hasOutgoingReconciliationForParty(party: Party) = lock.withLock {
        // A party counts as outgoing even when it only has a waiter and no active entry.
        outgoingReconciliationParties.contains(party) || hasOutgoingWaiterForParty(party)
    }

    /**
     * True if an outgoing reconciliation waiter for the specified `party` exists.
     */
    fun hasOutgoingWaiterForParty(party: Party) = lock.withLock { outgoingReconciliationWaiters.contains(party) }

    /**
     * Removes a party from the set of incoming reconciliations and from the equivalent
     * set of reconciliation waiters.
     * Returns true if the party was in the set of active incoming reconciliations.
     */
    fun removePartyFromIncomingReconciliations(party: Party) = lock.withLock {
        // The waiter is always removed. The result reflects only the active set.
        incomingReconciliationWaiters.remove(party)
        incomingReconciliationParties.remove(party)
    }

    /**
     * Removes a party from the set of outgoing reconciliations and optionally from the
     * equivalent set of reconciliation waiters.
     * Returns the Future associated with the party's reconciliation thread if it exists.
     */
    fun removePartyFromOutgoingReconciliations(party: Party, removeFromWaiters: Boolean): Future<*>? {
        return lock.withLock {
            outgoingReconciliationParties.remove(party)
            if (removeFromWaiters) {
                outgoingReconciliationWaiters.remove(party)
            }
            // The future is removed but not cancelled, so the caller decides whether to cancel it.
            // This returns null if none was registered.
            futuresForOutgoingReconciliationsByParty.remove(party)
        }
    }
}
