package com.dravivo.datastorage.query

/**
  * OQL parts of an expression tree; expressions related to querying the database.
  */
package object expressions {
}
