/*
 * OSGi component that offers the dependent-queries generator service, with ModelInfo injected
 * through the @Reference setter and read back by the getter.
 */
package com.dravivo.datastorage.dependentqueries.impl

import com.dravivo.datastorage.modelinfo.ModelInfo
import org.osgi.service.component.annotations._

@Component(service = Array(classOf[com.dravivo.datastorage.dependentqueries.DependentQueriesGenerator]))
class DependentQueriesGeneratorComponent extends DependentQueriesGenerator {

  /**
   * Null until the runtime calls the setter.
   */
  private var _modelInfo: ModelInfo = _
  @Reference
  def modelInfo_=(modelInfo: ModelInfo): Unit = _modelInfo = modelInfo

  override def modelInfo: ModelInfo = _modelInfo

}
