/*
 * Records a uniqueness constraint by the id of the one member it covers.
 */
package com.dravivo.datastorage.model

import java.util.UUID

case class UniqueConstraint(memberId: UUID)
