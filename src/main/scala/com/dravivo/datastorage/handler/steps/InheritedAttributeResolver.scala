package com.dravivo.datastorage.handler.steps

import cats.data.State
import cats.implicits._
import com.dravivo.datastorage.handler.steps.utils.AliasGenerator
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedTable}

import scala.language.postfixOps

/*
Looks for joins that have a table with a supertype as target. Replaces this join
with two joins: one with the supertype as target, and one with the subtype as target.
Also checks the main from clause for a table with a supertype,
and adds joins with the supertype(s) as target for this table.
 */
class InheritedAttributeResolver extends Transformer {
  // A map keeping track of the already created tables for subtypes, as we want to reuse them
  private type SuperTables = Map[(ResolvedTable, ModelEntityType), ResolvedTable]
  // To keep track of state with cats State
  private type SST[A] = State[SuperTables, A]

  private val aliasGen = AliasGenerator.default("dj")

  override def transform[A <: Query](a: A): A = a
    .transform {
      case select@Select.WithFrom(from) => transformSelect(select, from)
    }

  private def transformSelect(select: Select, from: From): Select = {
    // Handle the tables in the from clause, keep track of the joins we created for this
    val fromTables = from.relations.collect { case t: ResolvedTable => t }
    // The from clause is handled first so its super tables are already in the state when the
    // existing join conditions are rewritten; in the other order those conditions would keep
    // pointing at subtype tables.
    val allJoinsState = for {
      // Add joins with supertypes as target for all tables in the from clause
      // And also keep track of the created tables for supertypes, so we can reuse them
      fromTableJoins <- fromTables.flatTraverse(createSuperJoins(_, JoinType.Inner, Seq.empty))
      // Then process the joins already in the query
      expandedJoins <- from.joins.flatTraverse(expandSubTableJoin)
    } yield fromTableJoins ::: expandedJoins

    // Get out the final state and list of joins
    val (superTables, allJoins) = allJoinsState.run(Map.empty).value

    // Finally, replace all the attributes from subtypes with attributes from the supertypes
    val newSelect = replaceSuperAttributes(superTables, select)

    // Now, we still might have a lot of unnecessary joins, lets throw some out
    // Find all tables still used in the select statement
    val usedRelations = newSelect.collect { case ResolvedAttribute(_, table) => table } toSet
    // See which joins targets are no longer used
    val unusedRelations = superTables.values.toSet diff usedRelations
    // Filter the joins
    val usedJoins = allJoins.filterNot(j => unusedRelations.exists(_ == j.target))

    // The original relations stay as they are. Super tables only enter through joins, and a
    // created super join is kept only if the select still reads from its table.
    newSelect.from(From(from.relations, usedJoins))
  }

  private def expandSubTableJoin(join: Join): SST[List[Join]] = join match {
    // If we have a subtype as target, then we add joins for the supertype(s)
    case Join(_, sub : ResolvedTable, _) if sub.entityType.superType.isDefined =>
      // Get out on which types we have attributes in the join
      val entityTypes = findEntityTypesInJoinCondition(join, sub)

      for {
        // Either replace the attributes with supertype attributes or create a replacing join
        replacingJoins <- createReplacingJoins(join, sub, entityTypes)
        // Create any other necessary joins for the super type
        superJoins <- createSuperJoins(sub, newJoinType(join.joinType), entityTypes)
      } yield replacingJoins ::: superJoins

    // Joins that don't target a subtype still get their attributes moved to the super tables
    // created so far.
    case _ => List(replaceAttributes(join)).sequence
  }

  private def findEntityTypesInJoinCondition(join : Join, subTable : ResolvedTable) : Seq[ModelEntityType] =
    join.collect {
      // member.parent is the type declaring the attribute, so the subtype's own attributes give
      // subTable.entityType itself.
      case ResolvedAttribute(member, table) if subTable == table => member.parent
    }.distinct

  private def createReplacingJoins(join: Join, subTable: ResolvedTable, entityTypes: Seq[ModelEntityType]): SST[List[Join]] = {
    // Currently only supporting attributes of a single supertype
    if (entityTypes.size > 1)
      // This also rejects a condition that mixes the subtype's own attributes with inherited ones,
      // since that gives two distinct types.
      throw new AnalysisException(s"Attributes from multiple supertypes in join condition not supported")

    if (entityTypes.exists(_ != subTable.entityType)) {
      // If there are attributes besides id from subTable in the on condition,
      // then create a "replacing" join for supertype (we inject a new table across the join)
      // e.g. join of A->B, where A has super B, when A's attributes are used,
      // creates join of A->B we replace by join of A->A', and super-join of A'->B
      for {
        // head is never empty here: exists needs at least one element, and the check above allows
        // at most one type.
        superTable <- createSuperTable(subTable, entityTypes.head)
        // We replace attributes AFTER potentially having created the superTable, as that one uses the original attribute
        newJoin <- replaceAttributes(join)
      } yield
        // The condition moves to the super table, and the subtype is then joined to it on id with
        // the original join type.
        List(
          // The super join, replacing the original join
          Join(newJoinType(newJoin.joinType), superTable, newJoin.condition),
          // An additional join to the subtable with updated attributes
          Join(join.joinType, subTable, idAttr(subTable), idAttr(superTable))
        )
    }
    else {
      List(replaceAttributes(join)).sequence
    }
  }

  /**
   * Each super type not in skipped gets a new table joined on id to subTable. With supertypes B
   * and C and B skipped, this gives one join, for C.
   */
  private def createSuperJoins(subTable: ResolvedTable, joinType: JoinType, skipped : Seq[ModelEntityType]): SST[List[Join]] = {
    // Get all the types on higher levels, skipping the ones we already created a join for
    val allSuperTypes = subTable.entityType.superTypes.diff(skipped)
    allSuperTypes.traverse { superType =>
      // TODO: improve outer join handling
      createSuperTable(subTable, superType)
        .map(superTable => Join(joinType, superTable, idAttr(superTable), idAttr(subTable)))
    }
  }

  private def createSuperTable(subTable : ResolvedTable, superType : ModelEntityType) : SST[ResolvedTable] = {
    // Every call draws a new alias and overwrites any earlier entry for the same pair, so later
    // lookups see only the newest table.
    val superTable = ResolvedTable(superType, aliasGen.next(superType.name))

    // Keep track of the table we created
    for (_ <- State.modify[SuperTables](_.updated((subTable, superType), superTable)))
      yield superTable
  }

  private def replaceAttributes[A <: TreeNode](node : A) : SST[A] =
    // This only reads the state. Attributes move to whatever super tables exist at this point.
    State.inspect(s => replaceSuperAttributes(s, node))

  private def replaceSuperAttributes[A <: TreeNode](superTables : SuperTables, node: A): A = {
    node.transform {
      // Matching on both the table and the declaring type moves only the inherited attributes of
      // tables that have a super table.
      case ResolvedAttribute(member, table) if superTables.contains((table, member.parent)) =>
        ResolvedAttribute(member, superTables((table, member.parent)))
    }
  }

  private def newJoinType(joinType : JoinType) : JoinType = joinType match {
    // Super joins are never right or full joins: right becomes inner and full becomes left.
    case JoinType.Inner | JoinType.Right => JoinType.Inner
    case JoinType.Left | JoinType.Full => JoinType.Left
  }

  private def idAttr(table : ResolvedTable) =
    ResolvedAttribute(table.entityType.idAttribute, table)
}
