// Stand-in for the Corda node's own tables (see README): not the real Corda, only the columns that
// this CorDapp reads.
package net.corda.node.services.persistence

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Lob
import javax.persistence.Table

class DBTransactionStorage {
    /** A recorded transaction: its id and its serialized SignedTransaction. */
    @Entity(name = "DBTransactionStorage\$DBTransaction")
    @Table(name = "node_transactions")
    class DBTransaction(
            @Id @Column(name = "tx_id", nullable = false) var txId: String = "",
            @Lob @Column(name = "transaction_value", nullable = false) var transaction: ByteArray = byteArrayOf())
}

class NodeAttachmentService {
    @Entity(name = "NodeAttachmentService\$DBAttachment")
    @Table(name = "node_attachments")
    class DBAttachment(
            @Id @Column(name = "att_id", nullable = false) var attId: String = "",
            @Lob @Column(name = "content", nullable = false) var content: ByteArray = byteArrayOf())
}

class DBNetworkParametersStorage {
    @Entity(name = "DBNetworkParametersStorage\$PersistentNetworkParameters")
    @Table(name = "node_network_parameters")
    class PersistentNetworkParameters(
            @Id @Column(name = "hash", nullable = false) var hash: String = "",
            @Lob @Column(name = "parameters_bytes", nullable = false) var parameters: ByteArray = byteArrayOf())
}
