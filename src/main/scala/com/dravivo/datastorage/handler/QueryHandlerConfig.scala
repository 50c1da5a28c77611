/*
 * Immutable config with one boolean flag, false unless set when the config is built.
 */
package com.dravivo.datastorage.handler

case class QueryHandlerConfig(dravivo10Behavior: Boolean = false)
