package com.dravivo.datastorage.example

import java.nio.file.Paths

import com.dravivo.datastorage.{ExecutionContext, SessionContext}
import com.dravivo.datastorage.modelinfo.impl.ModelLoadedEventHandler

/**
 * The start: `Main [model file] [--query XPATH options]` loads the model file (default
 * example/model.txt) through the components and prints the model; with a query, it prints the
 * model's entities and then the query definition of the query (QueryStart).
 */
object Main {
  def main(args: Array[String]): Unit = {
    val (files, options) = args.toList.span(!_.startsWith("--"))
    val modelFile = Paths.get(files.headOption.getOrElse("example/model.txt"))
    try {
      val host = Host.load(modelFile)
      val requested = host.modelInfo.model
      if (options.nonEmpty) {
        println(s"Model of $modelFile with the entities ${requested.entityTypes.map(_.name).mkString(", ")}")
        val queryOptions = QueryOptionsOnCommandLine.parse(options)
        QueryStart.start(requested, queryOptions)
        val context = ExecutionContext(null, SessionContext(queryOptions.user))
        println(s"DataStorage.query in the session of ${queryOptions.user}: ${host.dataStorage.query(context, queryOptions.query)}")
        try host.dataStorage.query(null, queryOptions.query)
        catch { case e: IllegalArgumentException => println(s"DataStorage.query without an execution context: ${e.getMessage}") }
        return
      }
      println(s"Model of $modelFile, as ModelInfo hands it out after the model request:")
      println(ModelPrinter.print(requested))

      host.send(ModelLoadedEventHandler.ModelLoadedTopic)
      val reloaded = host.modelInfo.model
      println(s"The runtime's event ${ModelLoadedEventHandler.ModelLoadedTopic} reached ModelLoadedEventHandler: " +
        s"ModelInfo now hands out a new model (${reloaded ne requested}) with the entities " +
        reloaded.entityTypes.map(_.name).mkString(", "))
    } catch {
      case e: Exception =>
        System.err.println(s"${e.getClass.getSimpleName}: ${e.getMessage}")
        sys.exit(1)
    }
  }
}
