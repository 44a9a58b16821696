package app.typecontext

import f7.E_2
import N6.f_2
import o6.e_2

/**
 * Context for a class scope. It keeps the class descriptor for toString and exposes the given
 * outer context unchanged.
 */
class ClassContext(
    private val classDescriptor: e_2,
    receiverType: E_2,
    private val context: f_2?,
    typeProvider: TypeProvider?
) : TypeContext(receiverType, typeProvider), OuterContextProvider
{
    // Returns the constructor's context as is, which may be null.
    override fun getOuterContext(): f_2? = context
    override fun toString(): String {
        return "${getType()}: Ctx { $classDescriptor }"
    }
}
