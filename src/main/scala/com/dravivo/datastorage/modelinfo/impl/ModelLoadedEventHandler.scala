/*
 * Rebuilds the shared model whenever a model-loaded event arrives by reading the runtime core's
 * meta objects and associations, converting them with ModelConverter and storing the result on the
 * bound ModelInfo. Both references are injected by OSGi through the setters and must be bound
 * before events are handled.
 */
package com.dravivo.datastorage.modelinfo.impl

import org.osgi.service.component.annotations.{Component, Reference}
import org.osgi.service.event.{Event, EventHandler}
import com.dravivo.basis.component.MxRuntime
import ModelLoadedEventHandler.ModelLoadedTopic
import com.dravivo.datastorage.model.{Model, ModelConverter}

/**
 * The event.topics property repeats ModelLoadedTopic literally, so both must change together or
 * subscribed events fall through to the ignore branch.
 */
@Component(
  immediate = true,
  service = Array(classOf[EventHandler], classOf[ModelLoadedEventHandler]),
  property = Array("event.topics=com/dravivo/events/model/loaded")
)
class ModelLoadedEventHandler extends EventHandler {
  /**
   * Both fields stay null until OSGi calls the annotated setters.
   */
  private var _runtime: MxRuntime = _
  private var _modelInfo: ModelInfo = _

  @Reference
  def runtime_=(runtime: MxRuntime): Unit = _runtime = runtime

  def runtime: MxRuntime = _runtime

  @Reference
  def modelInfo_=(modelInfo: ModelInfo): Unit = _modelInfo = modelInfo

  def modelInfo: ModelInfo = _modelInfo

  override def handleEvent(event: Event): Unit = {
    event.getTopic match {
      case ModelLoadedTopic => handleModelLoadedEvent(event)
      // Topics other than ModelLoadedTopic are ignored.
      case _                => ()
    }
  }

  // Converts the runtime's meta objects and associations into a model and publishes it
  private def handleModelLoadedEvent(event: Event): Unit = {
    import scala.collection.JavaConverters._

    // Throws IllegalArgumentException when the runtime reference has not been bound yet.
    require(Option(runtime).isDefined, "Runtime should be loaded")

    val core               = runtime.getMainComponent.core
    // asScala wraps the Java collections so they can be passed to ModelConverter as Scala
    // sequences.
    val metaObjects        = core.getMetaObjects.asScala.toSeq
    val metaAssociations   = core.getMetaAssociations.asScala.toSeq
    val model: Model = ModelConverter.convert(metaObjects, metaAssociations)
    // Every loaded event replaces the previously published model.
    modelInfo.model = model
  }

}

object ModelLoadedEventHandler {
  val ModelLoadedTopic: String = "com/dravivo/events/model/loaded"
}
