/*
 * Wraps a class descriptor as an implicit context receiver value of the given type for Kotlin
 * descriptor-based resolution. The optional name is reported as its custom label. toString prints
 * the receiver type followed by the descriptor.
 */
package app.typecontext

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.AbstractReceiverValue
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ImplicitContextReceiver
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ImplicitReceiver
import kotlin.reflect.jvm.internal.impl.types.KotlinType

class ClassContext(
    private val classDescriptor: ClassDescriptor,
    receiverType: KotlinType,
    private val context: Name?,
    typeProvider: ImplicitReceiver?
) : AbstractReceiverValue(receiverType, typeProvider), ImplicitContextReceiver
{
    // A null context name means the receiver has no custom label.
    override fun getCustomLabelName(): Name? = context
    override fun toString(): String {
        return "${getType()}: Ctx { $classDescriptor }"
    }
}
