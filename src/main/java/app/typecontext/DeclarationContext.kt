/*
 * Wraps a callable descriptor as an implicit context receiver value of the given receiver type.
 * The optional name becomes its custom label. toString shows only the descriptor, not the type.
 */
package app.typecontext

import kotlin.reflect.jvm.internal.impl.descriptors.CallableDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.AbstractReceiverValue
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ImplicitContextReceiver
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ImplicitReceiver
import kotlin.reflect.jvm.internal.impl.types.KotlinType

class DeclarationContext(
    val declarationDescriptor: CallableDescriptor,
    receiverType: KotlinType,
    private val context: Name?,
    typeProvider: ImplicitReceiver?
): AbstractReceiverValue(receiverType, typeProvider), ImplicitContextReceiver
{
    // Returns null when no label name was supplied at construction.
    override fun getCustomLabelName(): Name? = context
    override fun toString(): String {
        return "Cxt { $declarationDescriptor }"
    }
}
