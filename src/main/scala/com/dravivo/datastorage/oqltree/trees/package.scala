package com.dravivo.datastorage.oqltree

/**
  * A library for working with trees in the OQL query engine.
  *
  */
package object trees {
}
