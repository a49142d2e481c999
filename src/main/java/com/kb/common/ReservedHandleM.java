/*
 * Declares an empty abstract class in this package, with no members at all.
 */
package com.kb.common;

public abstract class ReservedHandleM {
}
