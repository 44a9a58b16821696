package app.typecontext

import f7.M_2
import o6.e_2

/**
 * Identity is the class descriptor alone, so two holders for the same descriptor are equal even
 * when their subclasses differ.
 */
open class ClassTypeHolder(private val classDescriptor: e_2, original: ClassTypeHolder?)
    : TypeProvider, ClassDescriptorProvider {
    /**
     * With no original given, the holder is its own original.
     */
    private val original: ClassTypeHolder = original ?: this
    private val descriptor: e_2 = classDescriptor

    override fun getType(): M_2 {
        return classDescriptor.r()
    }

    /**
     * Final, so subclasses always report the same descriptor that equals and hashCode use.
     */
    final override fun getClassDescriptor(): e_2 {
        return classDescriptor
    }

    /**
     * Any non-ClassTypeHolder compares as a null descriptor, so the result is false unless
     * classDescriptor itself equals null.
     */
    override fun equals(other: Any?): Boolean {
        return classDescriptor == (other as? ClassTypeHolder)?.classDescriptor
    }

    override fun hashCode(): Int {
        // Hashes the descriptor alone, consistent with equals.
        return classDescriptor.hashCode()
    }

    override fun toString(): String {
        return "Class{${getType()}}"
    }
}
