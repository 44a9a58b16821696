package reflect.property

import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.PropertyDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations
import kotlin.reflect.jvm.internal.impl.load.java.descriptors.JavaPropertyDescriptor

/**
 * Property descriptor built from a getter method, an optional setter method and the property it overrides.
 *
 * kotlin-reflect ships without Kotlin metadata, so `Annotations.Companion` alone names the nested class; the
 * cast makes it the interface's static Companion field, whose EMPTY is the empty annotation list.
 */
class SyntheticPropertyDescriptor(
        ownerDescriptor: ClassDescriptor,
        private val getterMethod: SimpleFunctionDescriptor,
        private val setter: SimpleFunctionDescriptor?,
        private val overriddenProperty: PropertyDescriptor
) : JavaPropertyDescriptor(
        ownerDescriptor, (Annotations.Companion as Annotations.Companion).getEMPTY(), getterMethod.getModality(),
        getterMethod.getVisibility(),
        setter != null, overriddenProperty.getName(),
        getterMethod.getSource(), null, CallableMemberDescriptor.Kind.DECLARATION, false, null
)
