/*
 * Holds the current Model, and makes readers wait until the first one is set: the setter stores it
 * and opens a one-shot latch.
 */
package com.dravivo.datastorage.modelinfo.impl

import java.util.concurrent.{CountDownLatch, TimeUnit}

import com.dravivo.datastorage.model.Model
import org.osgi.service.component.annotations.Component

/**
  * The [[ModelInfo]] acts as a wrapper for a [[Model]].
  */

@Component(
    immediate = true
)
class ModelInfo extends com.dravivo.datastorage.modelinfo.ModelInfo {
    private var _model : Model            = null
    private val lock     : CountDownLatch = new CountDownLatch(1)

    def model_=(model: Model): Unit = {
        _model = model
        lock.countDown()
    }

    override def model: Model = {
        // Blocks up to 10 seconds only while no model is set; once the latch opens, await returns
        // at once.
        if (_model == null && !lock.await(10, TimeUnit.SECONDS)) {
            throw new RuntimeException("No model available.")
        }
        _model
    }
}
