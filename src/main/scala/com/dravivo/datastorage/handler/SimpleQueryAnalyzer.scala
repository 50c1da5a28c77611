/*
 * Decides whether an enriched Select can be handled as a simple query by running node predicates
 * over its tree through the tree's forall and find. Generic queries must pass three checks: plan
 * shapes with no inheritance, allowed expressions, and paging rules. Association id and
 * association object queries only need every table to be free of inheritance.
 */
package com.dravivo.datastorage.handler

import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.datastorage.dependentqueries.{QueryExpressionType, QueryOptions}
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.query.associations.AssociationTable
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.{ResolvedAssociation, ResolvedAttribute, ResolvedJoin, ResolvedTable}

object SimpleQueryAnalyzer {
	def isSimple(enrichedSelect: Select, options: QueryOptions): Boolean = QueryExpressionType(enrichedSelect) match {
		case QueryExpressionType.GenericQuery =>
			arePlansSupported(enrichedSelect) && areExpressionsSupported(enrichedSelect) && isLimitOrOffsetSupported(enrichedSelect, options)
		case _: QueryExpressionType.AssociationIdQuery | _: QueryExpressionType.AssociationObjectQuery =>
			verifyNoInheritance(enrichedSelect)
	}

	/* Traverses the query plan to check if only top-level expressions are used in the query,
	 * excluding the ones having direct overlap with the legacy data storage.
	 */
	private def isSupportedExpression(treeNode: TreeNode): Boolean = treeNode match {
		case ra: ResolvedAttribute if ra.resolvedRelations.isDefined => false 			// Non-top level attributes
		case sra: ResolvedAttribute if sra.dataType == DataTypes.Binary => false  // Binary attributes
		case _: Attr => false																											// Asterisk Attr('*')
		case _: AutoNumber => false 																							// Row/Partition functions in select clause
		case _: Exists => false 																									// Exists clauses
		case _: InSubquery => false																							// Refers to associations indirectly and must be resolved
		case _: NamedParameter => false																					// Parameterizable queries
		case _: Token => false																										// Full text search
		case _ => true
	}

	/**
	 * An entity type qualifies only when it has neither a supertype nor any subtypes, so a type
	 * with one subtype yields false.
	 */
	private def noInheritance(entityType: ModelEntityType) =
		(entityType.superType.toSeq ++ entityType.subTypes).isEmpty

	/**
	 * Association tables are judged by the child type of their association, and any node that is
	 * not a table passes.
	 */
	private def withoutInheritance(t: TreeNode) = t match {
		case en: ResolvedTable	  	=> noInheritance(en.entityType)
		case p: AssociationTable    => noInheritance(p.associationType.child)
		case _ 				              => true
	}

	/**
	 * Case order matters: the listed plan nodes are accepted before the catch-all QueryPlan case
	 * rejects every other plan, including joins and associations. A From passes only with exactly
	 * one resolved table or one subquery; any other From shape falls through to the later cases.
	 */
	private def isSupportedPlan(t: TreeNode): Boolean = t match {
		case _: Select 							          					=> true
		case From((_: ResolvedTable) :: Nil) 							=> true
		case From((_: Subquery) :: Nil) 									=> true
		case _: ResolvedTable 														=> true
		case _: ResolvedJoin 															=> false
		case _: ResolvedAssociation 											=> false
		case _: AssociationTable 													=> true
		case _: Where 																		=> true
		case _: OrderBy 																	=> true // See: isLimitOrOffsetSupported
		case _: Offset  																	=> true
		case _: Fetch 																		=> true
		case _: GroupBy 																  => true
		case _: Having 																	=> true
		case _: Subquery 																	=> true
		case _: QueryPlan 							 					    	=> false
		case _: Expression 							 				    	=> true
	}

 	// Yields the first Offset or Fetch node found anywhere in the tree, or None when the query has
 	// no paging.
 	private def limitOrOffset(enrichedSelect: Select) = enrichedSelect.find {
			case _: Offset 	=> true
			case _: Fetch  	=> true
			case _ 		     	=> false
		}

	/**
	 * A null sort order is treated as not sorting on the id attribute rather than failing.
	 */
	private def isIdAttributeSortOrder(order: SortOrder): Boolean = order match {
		case null 																				 => false
		case SortOrder(a: ResolvedAttribute, _, _) => a.member.isIdAttribute
		case _																						 => false
	}

	/**
	 * Defined when any OrderBy in the tree has at least one sort order whose resolved attribute is
	 * the id attribute.
	 */
	private def orderByOnIdAttribute(enrichedSelect: Select) =
		enrichedSelect.find {
			case o: OrderBy => o.sortOrders.exists(order => isIdAttributeSortOrder(order))
			case _        => false
		}

	/**
	 * Only ENTITY results are restricted: paging there needs an id ordering, so a Fetch with an
	 * OrderBy only on a name attribute gives false. Other result types always pass.
	 */
	private def isLimitOrOffsetSupported(enrichedSelect: Select, options: QueryOptions): Boolean = options.resultType match {
		case ResultType.ENTITY if limitOrOffset(enrichedSelect).isDefined && orderByOnIdAttribute(enrichedSelect).isEmpty => false
		case _ 																																																						=> true
	}

	/**
	 * Each node must pass both the inheritance check and the plan-shape check.
	 */
	private def arePlansSupported(enrichedSelect: Select) = enrichedSelect.forall(p => withoutInheritance(p) && isSupportedPlan(p))

	private def areExpressionsSupported(enrichedSelect: Select) = enrichedSelect.forall(isSupportedExpression)

	private def verifyNoInheritance(enrichedSelect: Select) = enrichedSelect.forall(withoutInheritance)
}
