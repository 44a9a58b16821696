package app.typecontext

import f7.E_2
import N6.f_2
import o6.a_2

/**
 * Context for a single declaration. The descriptor is public, unlike in ClassContext.
 */
class DeclarationContext(
    val declarationDescriptor: a_2,
    receiverType: E_2,
    private val context: f_2?,
    typeProvider: TypeProvider?
): TypeContext(receiverType, typeProvider), OuterContextProvider
{
    // Returns the constructor's context as is, which may be null.
    override fun getOuterContext(): f_2? = context
    override fun toString(): String {
        return "Cxt { $declarationDescriptor }"
    }
}
