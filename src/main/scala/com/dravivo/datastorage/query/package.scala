/*
 * Declares the query package object holding a protected ScalaReflectionLock object.
 */
package com.dravivo.datastorage

package object query {
  protected[this] object ScalaReflectionLock
}
