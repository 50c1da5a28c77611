/*
 * Holds shared string constants: a model key name and two slash-separated event topics, one for
 * model loaded and one for model request.
 */
package com.dravivo.datastorage.model

object ModelEventConstants {
  val DataStorageModel = "dataStorageModel"
  val ModelLoadedTopic = s"com/dravivo/datastorage/events/model/loaded"
  val ModelRequestTopic = s"com/dravivo/datastorage/events/model/request"
}
