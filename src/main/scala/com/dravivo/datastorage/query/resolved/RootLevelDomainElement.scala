package com.dravivo.datastorage.query.resolved

import com.dravivo.datastorage.query.plans.Relation

/**
 * A relation that stands for stored data: an entity table or an association table.
 */
trait RootLevelDomainElement extends Relation
