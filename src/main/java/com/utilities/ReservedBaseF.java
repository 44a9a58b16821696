/*
 * Declares an empty abstract class with no members of its own.
 */
package com.utilities;

public abstract class ReservedBaseF {
}
