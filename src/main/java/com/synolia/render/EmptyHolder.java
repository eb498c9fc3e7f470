/*
 * Declares an empty final class with no fields or methods.
 */
package com.synolia.render;

public final class EmptyHolder {
}
