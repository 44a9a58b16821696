/*
 * Wraps an integer element kind in a value object whose equality, hash and text form all come from
 * that integer alone. The companion constants are plain Ints from 0 to 6, not instances: a caller
 * passes one to of() to get an ElementType, and nameOf turns a value back into a display name.
 */
package app.ui

class ElementType private constructor(value: Int) {
    private val value: Int

    companion object {
        val BUTTON: Int = identity(0)
        val CHECKBOX: Int = identity(1)
        val SWITCH: Int = identity(2)
        val RADIO_BUTTON: Int = identity(3)
        val TAB: Int = identity(4)
        val IMAGE: Int = identity(5)
        val DROPDOWN_LIST: Int = identity(6)

        /**
         * Makes a new instance on every call, so two results for the same value are equal but not
         * identical.
         */
        fun of(value: Int): ElementType {
            return ElementType(value)
        }

        private fun
                identity(value: Int): Int {
            return value
        }

        /**
         * Returns false for null and for any object that is not an ElementType, so an instance
         * never equals a raw Int of the same value.
         */
        fun valueEquals(value: Int, other: Any?): Boolean {
            if (other !is ElementType) {
                return false
            }
            return value == other.getValue()
        }

        fun sameValue(first: Int, second: Int): Boolean {
            return first == second
        }

        fun hashValue(value: Int): Int {
            return value
        }

        /**
         * A value outside 0 to 6 falls through to "Unknown"; for example, of(9).toString() gives
         * "Unknown".
         */
        fun nameOf(value: Int): String {
            return when {
                sameValue(value, BUTTON) -> "Button"
                sameValue(value, CHECKBOX) -> "Checkbox"
                sameValue(value, SWITCH) -> "Switch"
                sameValue(value, RADIO_BUTTON) -> "RadioButton"
                sameValue(value, TAB) -> "Tab"
                sameValue(value, IMAGE) -> "Image"
                sameValue(value, DROPDOWN_LIST) -> "DropdownList"
                else -> "Unknown"
            }
        }
    }

    init {
        this.value = value
    }

    fun getValue(): Int {
        return value
    }


    override fun equals(obj: Any?): Boolean {
        return valueEquals(value, obj)
    }

    override fun hashCode(): Int {
        return ElementType.hashValue(value)
    }

    override fun toString(): String {
        return ElementType.nameOf(value)
    }

}
