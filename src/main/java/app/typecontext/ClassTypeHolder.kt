/*
 * Serves as the implicit this-class receiver for one class descriptor. Its type is that
 * descriptor's default type. Equality and hashing depend on the descriptor alone, so holders can
 * be used as keys per class.
 */
package app.typecontext

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ImplicitReceiver
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ThisClassReceiver
import kotlin.reflect.jvm.internal.impl.types.SimpleType

open class ClassTypeHolder(private val classDescriptor: ClassDescriptor, original: ClassTypeHolder?)
    : ImplicitReceiver, ThisClassReceiver {
    /**
     * When no original is given, the holder falls back to itself, so this field is never null.
     */
    private val original: ClassTypeHolder = original ?: this
    private val descriptor: ClassDescriptor = classDescriptor

    override fun getType(): SimpleType {
        return classDescriptor.getDefaultType()
    }

    final override fun getClassDescriptor(): ClassDescriptor {
        return classDescriptor
    }

    override fun equals(other: Any?): Boolean {
        // Holders for the same descriptor are equal even if their originals or subclasses differ.
        // Any object that is not a ClassTypeHolder yields null here, so the result is false.
        return classDescriptor == (other as? ClassTypeHolder)?.classDescriptor
    }

    override fun hashCode(): Int {
        return classDescriptor.hashCode()
    }

    override fun toString(): String {
        return "Class{${getType()}}"
    }
}
