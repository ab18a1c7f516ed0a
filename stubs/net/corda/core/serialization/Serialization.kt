// Stand-in for the Corda node's API (see README): not the real Corda. Serialization is handed on to
// Kryo 5; it serves classes that are not java.io.Serializable and is safe to use from any thread.
package net.corda.core.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import net.corda.core.utilities.ByteSequence
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.objenesis.strategy.StdInstantiatorStrategy

@Target(AnnotationTarget.CLASS)
annotation class CordaSerializable

@Target(AnnotationTarget.CONSTRUCTOR)
annotation class ConstructorForDeserialization

/** A node service: one instance a node, never serialized. */
abstract class SingletonSerializeAsToken

class SerializationContext

object SerializationDefaults {
    val STORAGE_CONTEXT = SerializationContext()
}

class SerializedBytes<T>(val bytes: ByteArray) {
    val size get() = bytes.size
}

class SerializationFactory {
    private val kryo = ThreadLocal.withInitial { newKryo() }

    fun <T : Any> serialize(obj: T, context: SerializationContext): SerializedBytes<T> {
        val output = Output(256, -1)
        kryo.get().writeClassAndObject(output, obj)
        return SerializedBytes(output.toBytes())
    }

    /**
     * The context argument is ignored here and in serialize, whereas Corda uses the context to
     * choose how to serialize.
     */
    fun <T : Any> deserialize(byteSequence: ByteSequence, clazz: Class<T>, context: SerializationContext): T =
            clazz.cast(kryo.get().readClassAndObject(Input(byteSequence.bytes)))

    private fun newKryo() = Kryo().apply {
        // Any class serializes here, whether or not it is marked CordaSerializable; Corda's own
        // serialization refuses classes that are neither annotated nor whitelisted.
        isRegistrationRequired = false
        references = true
        instantiatorStrategy = DefaultInstantiatorStrategy(StdInstantiatorStrategy())
        addDefaultSerializer(PublicKey::class.java, PublicKeySerializer)
        // Loggers are not data: they are left out and a fresh one is taken on reading.
        addDefaultSerializer(Logger::class.java, Singleton(LogManager.getLogger(SerializationFactory::class.java)))
        for (instance in listOf(Unit, emptyList<Any>(), emptySet<Any>(), emptyMap<Any, Any>())) {
            register(instance.javaClass, Singleton(instance))
        }
    }

    private class Singleton(val instance: Any) : Serializer<Any>() {
        override fun write(kryo: Kryo, output: Output, obj: Any) = Unit
        override fun read(kryo: Kryo, input: Input, type: Class<out Any>) = instance
    }

    private object PublicKeySerializer : Serializer<PublicKey>() {
        override fun write(kryo: Kryo, output: Output, key: PublicKey) {
            output.writeString(key.algorithm)
            output.writeInt(key.encoded.size, true)
            output.writeBytes(key.encoded)
        }

        override fun read(kryo: Kryo, input: Input, type: Class<out PublicKey>): PublicKey {
            val algorithm = input.readString()
            return KeyFactory.getInstance(algorithm).generatePublic(X509EncodedKeySpec(input.readBytes(input.readInt(true))))
        }
    }

    companion object {
        val defaultFactory = SerializationFactory()
    }
}

fun <T : Any> T.serialize(serializationFactory: SerializationFactory = SerializationFactory.defaultFactory,
                          context: SerializationContext = SerializationDefaults.STORAGE_CONTEXT): SerializedBytes<T> =
        serializationFactory.serialize(this, context)

inline fun <reified T : Any> ByteArray.deserialize(serializationFactory: SerializationFactory = SerializationFactory.defaultFactory,
                                                   context: SerializationContext = SerializationDefaults.STORAGE_CONTEXT): T =
        serializationFactory.deserialize(ByteSequence(this), T::class.java, context)
