/*
 * Receives OSGi events and, for the model-loaded topic, takes the Model carried in the event and
 * hands it to the injected ModelInfo, where readers wait for it.
 */
package com.dravivo.datastorage.modelinfo.impl

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.model.ModelEventConstants.{DataStorageModel, ModelLoadedTopic}
import org.osgi.service.component.annotations.{Component, Reference}
import org.osgi.service.event.{Event, EventHandler}

/**
  * The [[ModelEventHandler]] listens for the [[ModelLoadedTopic]] and uses the provided model.
  */

@Component(
    immediate = true,
    service = Array(classOf[EventHandler]),
    property = Array("event.topics:String=com/dravivo/datastorage/events/model/loaded")
)
class ModelEventHandler extends EventHandler {
    private var _modelInfo: ModelInfo = _

    /**
     * Events on any other topic are silently ignored.
     */
    override def handleEvent(event: Event): Unit = event.getTopic match {
        case ModelLoadedTopic ⇒ handleModelLoadedEvent(event)
        case _                ⇒
    }

    @Reference
    def setModelInfo_=(modelInfo: com.dravivo.datastorage.modelinfo.ModelInfo): Unit = {
        // The cast reaches the model setter of this package's ModelInfo; an injected service of
        // another class would throw ClassCastException.
        _modelInfo = modelInfo.asInstanceOf[ModelInfo]
    }

    private def modelInfo: ModelInfo = _modelInfo

    private def handleModelLoadedEvent(event: Event): Unit = {
        // If the event lacks this property, null is stored.
        val model = event.getProperty(DataStorageModel).asInstanceOf[Model]
        modelInfo.model = model
    }
}
