/*
 * Creates constraint expression generators that call back into this factory to turn constraint
 * text into a query for an entity type. Parsing prefixes the text with an XPath for the entity
 * name, resolves identifiers against the model, then expands long paths. Each result is cached per
 * text and entity name, so repeated requests reuse it.
 */
package com.dravivo.datastorage.accessrules.impl

import java.util.concurrent.ConcurrentHashMap

import com.dravivo.datastorage.accessrules.{ConstraintExpressionGenerator, ConstraintExpressionGeneratorFactory}
import com.dravivo.datastorage.handler.XPathParser
import com.dravivo.datastorage.handler.steps.LongPathExpander
import com.dravivo.datastorage.handler.steps.utils.AliasGenerator
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.modelresolver.impl.OQLTreeIdentifierToModelResolver
import com.dravivo.datastorage.query.plans.Query

class ConstraintExpressionGeneratorFactoryImpl(xpathParser: XPathParser, queryModelResolver: OQLTreeIdentifierToModelResolver) extends ConstraintExpressionGeneratorFactory {

  /**
   * Keyed by entity name rather than the type itself, so two types with the same name would share
   * one cached query.
   */
  private val memoizedValues = new ConcurrentHashMap[(ConstraintExpressionGenerator.Constraint, String), Query]()

  private val longPathExpander = new LongPathExpander(AliasGenerator.default("cl"))

  override def createConstraintExpressionGenerator(): ConstraintExpressionGenerator = new ConstraintExpressionGeneratorImpl(this)

  private[impl] def parseConstraint(subType: ModelEntityType, constraintText: ConstraintExpressionGenerator.Constraint): Query = {

    val entityName: String = subType.name
    memoizedValues.computeIfAbsent((constraintText, entityName), parseAndExpandConstraint)
  }

  private def parseAndExpandConstraint(constraintTextAndEntityName: (ConstraintExpressionGenerator.Constraint, String)) : Query = {
    val (constraintText, entityName) = constraintTextAndEntityName
    // For entity name Order and constraint text [a = 1], the parser receives //Order[a = 1].
    val xPath = "//" + entityName + constraintText

    val select = xpathParser.parse(xPath)
    val selectWithModel = queryModelResolver.resolveIdentifiersToModel(select)
    // Identifiers are resolved to model elements before long paths are expanded.
    longPathExpander.transform(selectWithModel)
  }
}
