package com.dravivo.datastorage.shared.util

import java.io.{InputStream, OutputStream, IOException, ByteArrayOutputStream}

/**
  * Utility class for working with streams.
  */
object StreamUtils {

  val DEFAULT_BUFFER_SIZE: Int = 1024 * 4
  val EOF: Int = -1

  /**
    * Reads all bytes from an input stream and returns them as a byte array.
    *
    * @param input The input stream to read from.
    * @return The resulting byte array.
    * @throws IOException If an I/O error occurs.
    */
  @throws(classOf[IOException])
  def toByteArray(input: InputStream): Array[Byte] = {
    // Copies the input to the output until the end of the stream is reached
    def transferBytes(input: InputStream, output: OutputStream, buffer: Array[Byte]): Unit = {
      var n = 0
      do {
        n = input.read(buffer)
        // read may return 0 before the end is reached, so only positive counts are written and the
        // loop stops only on EOF (-1).
        if (n > 0) output.write(buffer, 0, n)
      } while(EOF != n)
    }

    // Only the in-memory output is closed here; the input stream stays open for the caller to
    // close.
    using(new ByteArrayOutputStream()) { output =>
      transferBytes(input, output, new Array[Byte](DEFAULT_BUFFER_SIZE))
      output.toByteArray
    }
  }

  /**
    * Simple loan pattern. Ensures the resource gets closed even if exceptions occur.
    *
    * @param resource The closable resource.
    * @param f The code that uses the closable resource.
    * @tparam A The type of the closable resource.
    * @tparam B The return type.
    * @return The return value.
    */
  def using[A <: AutoCloseable, B](resource: A)(f: A => B): B =
    try {
      f(resource)
    } finally {
      // close runs even when f throws; an exception thrown by close replaces the one from f.
      resource.close()
    }

}
