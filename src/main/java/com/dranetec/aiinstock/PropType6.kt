/*
 * Returns the non-nullable KType of Boolean, identical to PropType1, PropType2 and PropType4.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PropType6 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
