/*
 * Declares an empty abstract class that cannot be instantiated on its own.
 */
package com.vallerio.omniwallet;

public abstract class Resolver {
}
