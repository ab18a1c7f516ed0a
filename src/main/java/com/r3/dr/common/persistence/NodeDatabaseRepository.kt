/*
 * Checks whether the node's database already holds a given transaction, attachment or network
 * parameters entry. Each method runs an HQL count query through the service hub's entity manager.
 * The query names a node entity class, binds the hash as its string form, and treats a count above
 * zero as present.
 */
package com.r3.dr.common.persistence

import net.corda.core.crypto.SecureHash
import net.corda.core.node.ServiceHub

class NodeDatabaseRepository(val serviceHub: ServiceHub) {

    fun hasTransaction(txId: SecureHash): Boolean {
        return serviceHub.withEntityManager {
            // The dollar sign is escaped so the nested entity class name reaches HQL as written,
            // not as a Kotlin template.
            val tableName = "DBTransactionStorage\$DBTransaction"
            val hqlQuery = """
                select count(*)
                from $tableName
                where tx_id= :id
            """.trimIndent()
            val query = this.createQuery(hqlQuery).setParameter("id", txId.toString())
            // count(*) yields one row, read as a Long, and any positive count means the
            // transaction is stored.
            return@withEntityManager query.resultList.single() as Long > 0
        }
    }

    fun hasAttachment(attId: SecureHash): Boolean {
        return serviceHub.withEntityManager {
            val tableName = "NodeAttachmentService\$DBAttachment"
            val hqlQuery = """
                select count(*)
                from $tableName
                where att_id= :id
            """.trimIndent()
            val query = this.createQuery(hqlQuery).setParameter("id", attId.toString())
            return@withEntityManager query.resultList.single() as Long > 0
        }
    }

    fun hasNetworkParameter(npId: SecureHash): Boolean {
        return serviceHub.withEntityManager {
            val tableName = "DBNetworkParametersStorage\$PersistentNetworkParameters"
            val hqlQuery = """
                select count(*)
                from $tableName
                where hash= :id
            """.trimIndent()
            val query = this.createQuery(hqlQuery).setParameter("id", npId.toString())
            return@withEntityManager query.resultList.single() as Long > 0
        }
    }

}
