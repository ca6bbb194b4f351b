/*
 * Returns the KType of Boolean?, the only nullable Boolean among these prop types.
 */
package com.dranetec.aiinstock

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object PropType5 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean?>()
}
