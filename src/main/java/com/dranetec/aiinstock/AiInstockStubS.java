/*
 * Abstract class whose only member, noOp, is a static method that does nothing.
 */
package com.dranetec.aiinstock;

public abstract class AiInstockStubS {
  public static void noOp() {}
}
