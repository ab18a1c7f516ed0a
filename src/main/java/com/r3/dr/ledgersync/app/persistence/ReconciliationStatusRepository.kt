/*
 * Reads and writes ReconciliationStatus rows through the node's JPA entity manager, keyed by party
 * name plus a requester flag. Every getStatus overload reduces to a primary-key find on that pair.
 * The getStatuses methods run HQL filters on the flag, and one of them also filters on the last
 * reconciliation result. Reads default isRequester to true, so a party can hold one row per role.
 */
package com.r3.dr.ledgersync.app.persistence

import co.paralleluniverse.fibers.Suspendable
import net.corda.core.identity.Party
import net.corda.core.node.ServiceHub
import java.util.NoSuchElementException

class ReconciliationStatusRepository(private val serviceHub: ServiceHub) {

    /**
     * A missing row raises NoSuchElementException instead of returning null, and the message names
     * only the party, not the role.
     */
    fun getStatus(partyName: String, isRequester: Boolean = true): ReconciliationStatus {
        return serviceHub.withEntityManager {
            find(ReconciliationStatus::class.java, ReconciliationStatusId(partyName, isRequester))
        } ?: throw NoSuchElementException("No such status with primary key '$partyName'")
    }

    /**
     * The key is the party's toString form, so stored names must match that form exactly.
     */
    fun getStatus(party: Party, isRequester: Boolean = true): ReconciliationStatus =
        getStatus(party.toString(), isRequester)

    fun getStatus(reconciliationStatus: ReconciliationStatus, isRequester: Boolean = true): ReconciliationStatus =
        getStatus(reconciliationStatus.partyName, isRequester)

    fun getStatuses(isRequester: Boolean = true): List<ReconciliationStatus> {
        val hqlSelectQuery = "SELECT s" +
            "  FROM ReconciliationStatus s" +
            "    WHERE s.isRequester = :isRequester"

        return serviceHub.withEntityManager {
            createQuery(hqlSelectQuery)
                .setParameter("isRequester", isRequester)
                .resultList.map { it as ReconciliationStatus }
        }
    }

    fun getStatuses(reconciliationStatusFlag: ReconciliationStatusFlags, isRequester: Boolean = true): List<ReconciliationStatus> {
        val hqlSelectQuery = "SELECT s" +
            "  FROM ReconciliationStatus s" +
            "    WHERE s.lastReconciliationStatus = :flag" +
            "      AND s.isRequester = :isRequester"

        return serviceHub.withEntityManager {
            createQuery(hqlSelectQuery)
                .setParameter("flag", reconciliationStatusFlag)
                .setParameter("isRequester", isRequester)
                .resultList.map { it as ReconciliationStatus }
        }
    }

    @Suspendable
    fun storeStatus(reconciliationStatus: ReconciliationStatus) {
        serviceHub.withEntityManager {
            // JPA merge updates the row with the same key, or inserts one if it is absent.
            merge(reconciliationStatus)
        }
    }
}
