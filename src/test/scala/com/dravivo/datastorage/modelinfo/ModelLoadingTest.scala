/*
 * Builds a Host over a runtime loaded from the library.txt resource and follows the model to
 * ModelInfo through event admin. Sending the request topic publishes a loaded event whose model is
 * the very object ModelInfo then holds, and the runtime's own loaded topic loads it too. Without
 * either event, ModelInfo fails with its own message.
 */
package com.dravivo.datastorage.modelinfo

import java.nio.file.Paths

import com.dravivo.basis.component.MxRuntime
import com.dravivo.datastorage.example.Host
import com.dravivo.datastorage.model.ModelEventConstants.{DataStorageModel, ModelLoadedTopic, ModelRequestTopic}
import com.dravivo.datastorage.modelinfo.impl.ModelLoadedEventHandler
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.osgi.service.event.Event

/** Jobs 1 and 2: the model reaches ModelInfo through the components and their events. */
class ModelLoadingTest {
  private def host() = new Host(MxRuntime.load(Paths.get(getClass.getResource("/library.txt").toURI)))

  private val entityNames = List("System.User", "Library.Item", "Library.Book", "Library.Loan", "Library.Report")

  @Test def modelRequestLoadsTheModelIntoModelInfo(): Unit = {
    val h = host()
    var sent: AnyRef = null
    // The handler keeps the published property so that it can be compared by identity with
    // ModelInfo's model below.
    h.eventAdmin.subscribe(ModelLoadedTopic, (e: Event) => sent = e.getProperty(DataStorageModel))
    h.send(ModelRequestTopic)
    val model = h.modelInfo.model
    assertSame(sent, model)
    assertEquals(entityNames, model.entityTypes.map(_.name))
    assertEquals(Set("Library.Loan_Book", "System.owner"), model("Library.Loan").associationTypesByName.keySet)
  }

  @Test def noModelAvailableWhenNoneComes(): Unit = {
    val e = assertThrows(classOf[RuntimeException], () => host().modelInfo.model)
    assertEquals("No model available.", e.getMessage)
  }

  @Test def runtimesOwnLoadedEventLoadsTheModel(): Unit = {
    val h = host()
    h.send(ModelLoadedEventHandler.ModelLoadedTopic)
    assertEquals(entityNames, h.modelInfo.model.entityTypes.map(_.name))
  }
}
