package reflect.property

import descriptor.ApiErrorEvent
import descriptor.MemberDescriptor
import descriptor.PropertyDescriptor
import descriptor.SecurityQuestionsFragment
import metadata.MetadataList

/**
 * Property descriptor built from a getter method, an optional setter method and the property it overrides.
 */
class SyntheticPropertyDescriptor(
        ownerDescriptor: ApiErrorEvent,
        private val getterMethod: SecurityQuestionsFragment,
        private val setter: SecurityQuestionsFragment?,
        private val overriddenProperty: PropertyDescriptor
) : PropertyDescriptorBase(
        ownerDescriptor, MetadataList.Companion.empty(), getterMethod.getModality(),
        getterMethod.getVisibility(),
        setter != null, overriddenProperty.getName(),
        getterMethod.getSource(), null, MemberDescriptor.Kind.DECLARATION, false, null
)
