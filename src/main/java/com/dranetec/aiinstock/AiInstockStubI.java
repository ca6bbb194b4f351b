/*
 * Empty abstract class with no members, so it cannot be instantiated directly.
 */
package com.dranetec.aiinstock;

public abstract class AiInstockStubI {}
