/*
 * Answers model request events by reading meta objects and associations from the runtime's main
 * component, converting them with ModelConverter and publishing the result on the model-loaded
 * topic. The event admin and runtime arrive through the annotated setters and must both be set
 * before an event is handled.
 */
package com.dravivo.datastorage.launcher

import java.util

import com.dravivo.basis.component.MxRuntime
import com.dravivo.datastorage.model.ModelConverter
import com.dravivo.datastorage.model.ModelEventConstants._
import org.osgi.service.component.annotations.{Component, Reference}
import org.osgi.service.event.{Event, EventAdmin}
import org.osgi.service.event.EventHandler

import scala.collection.JavaConverters._

@Component(
  service = Array(classOf[EventHandler], classOf[Launcher]),
  immediate = true,
  property = Array("event.topics:String=com/dravivo/datastorage/events/model/request")
)
class Launcher extends EventHandler {
  private var _eventAdmin: EventAdmin = _
  private var _runtime: MxRuntime = _

  @Reference
  def eventAdmin_=(eventAdmin: EventAdmin): Unit = _eventAdmin = eventAdmin

  def eventAdmin: EventAdmin = _eventAdmin

  @Reference
  def runtime_=(runtime: MxRuntime): Unit = _runtime = runtime

  def runtime: MxRuntime = _runtime

  override def handleEvent(event: Event)
  : Unit = event.getTopic match {
    // The component subscribes only to the request topic, so the wildcard case just guards against
    // other deliveries.
    case ModelRequestTopic => handleModelRequestEvent()
    // Ignore other topics
    case _ =>
  }

  private def handleModelRequestEvent()
  : Unit = {
    // A null runtime or main component makes require throw IllegalArgumentException, so no loaded
    // event is sent.
    require(Option(runtime).isDefined, "Runtime should be loaded")

    val component = runtime.getMainComponent
    require(Option(component).isDefined, "Component should be loaded")

    val core = component.core
    val metaObjects = core.getMetaObjects.asScala.toSeq
    val metaAssociations = core.getMetaAssociations.asScala.toSeq
    val model = ModelConverter.convert(metaObjects, metaAssociations)

    val properties = new util.HashMap[String, AnyRef]()
    properties.put(DataStorageModel, model)

    // sendEvent is synchronous and returns only after every matching handler has run.
    eventAdmin.sendEvent(new Event(ModelLoadedTopic, properties))
  }
}
