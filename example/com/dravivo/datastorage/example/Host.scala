package com.dravivo.datastorage.example

import java.nio.file.Path

import com.dravivo.basis.component.MxRuntime
import com.dravivo.connectionbus.ConnectionBus
import com.dravivo.datastorage.impl.DataStorage
import com.dravivo.datastorage.launcher.Launcher
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.model.ModelEventConstants.{ModelLoadedTopic, ModelRequestTopic}
import com.dravivo.datastorage.modelinfo.impl.{ModelEventHandler, ModelInfo, ModelLoadedEventHandler}
import org.osgi.service.event.{Event, EventAdmin, EventHandler}

import scala.jdk.CollectionConverters._

/**
 * The host's event admin: delivers an event at once to each handler subscribed to its topic, for
 * postEvent too. Unlike an OSGi event admin, it lets a handler's exception reach the sender.
 */
class SyncEventAdmin extends EventAdmin {
  private var handlers = Map.empty[String, List[EventHandler]]

  def subscribe(topic: String, handler: EventHandler): Unit =
    handlers += topic -> (handlers.getOrElse(topic, Nil) :+ handler)

  override def postEvent(event: Event): Unit = sendEvent(event)

  override def sendEvent(event: Event): Unit = handlers.getOrElse(event.getTopic, Nil).foreach(_.handleEvent(event))
}

/**
 * Does the component runtime's part: creates the components, binds their references and
 * subscribes the event handlers to the topics of their `event.topics` properties.
 */
class Host(val runtime: MxRuntime) {
  val eventAdmin = new SyncEventAdmin
  val modelInfo = new ModelInfo
  val modelEventHandler = new ModelEventHandler
  val launcher = new Launcher
  val modelLoadedEventHandler = new ModelLoadedEventHandler
  val connectionBus: ConnectionBus = new ConnectionBus { override def toString = "ConnectionBus of the host" }
  val dataStorage = new DataStorage

  modelEventHandler.setModelInfo_=(modelInfo)
  launcher.eventAdmin = eventAdmin
  launcher.runtime = runtime
  modelLoadedEventHandler.runtime = runtime
  modelLoadedEventHandler.modelInfo = modelInfo
  dataStorage.setConnectionBus_=(connectionBus)

  eventAdmin.subscribe(ModelRequestTopic, launcher)
  eventAdmin.subscribe(ModelLoadedTopic, modelEventHandler)
  eventAdmin.subscribe(ModelLoadedEventHandler.ModelLoadedTopic, modelLoadedEventHandler)

  def send(topic: String): Unit = eventAdmin.sendEvent(new Event(topic, Map.empty[String, AnyRef].asJava))

  /** Sends the model request and gives back the model that ModelInfo then hands out. */
  def requestModel(): Model = {
    send(ModelRequestTopic)
    modelInfo.model
  }
}

object Host {
  /** A host on the runtime that reads the model file, with the model requested and loaded. */
  def load(modelFile: Path): Host = {
    val host = new Host(MxRuntime.load(modelFile))
    host.requestModel()
    host
  }
}
