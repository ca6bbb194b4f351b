/*
 * Declares an abstract class with no state and no behavior of its own.
 */
package com.vallerio.omniwallet;

public abstract class Keeper {
}
