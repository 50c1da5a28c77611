/*
 * Immutable key of a name and an optional SchemaKey, compared and hashed by value as a case class.
 */
package com.dravivo.datastorage.handler.cache

final case class AssociationSchemaKey(name: String, schemaKey: Option[SchemaKey])
