/*
 * Adapts a Kotlin function to a LiveData Observer and forwards each changed value to it.
 */
package com.dorbedex.dorbedex

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class LiveDataObserverAdapter(
 private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {

 override fun getFunctionDelegate(): Function<*> = function

 override fun onChanged(value: Any?) {
  function.invoke(value)
 }

 /**
  * Equality depends only on the wrapped function, so any Observer that is also a FunctionAdapter
  * with the same delegate counts as equal.
  */
 override fun equals(other: Any?): Boolean {
  return other is Observer<*> && other is FunctionAdapter &&
  getFunctionDelegate() == other.functionDelegate
 }

 override fun hashCode(): Int {
  return getFunctionDelegate().hashCode()
 }
}
