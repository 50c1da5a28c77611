/*
 * Checks StringUtils, NumberUtils and StreamUtils on edge inputs: null and whitespace strings,
 * missing separators, overlapping matches, null join elements, XML escaping, numbers that do not
 * parse, and a 10000-byte stream read back whole.
 */
package com.dravivo.datastorage.shared.util

import java.io.ByteArrayInputStream

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Job 9: the shared string, number and stream utilities at their edges. */
class SharedUtilsTest {

  @Test def stringsAtTheirEdges(): Unit = {
    assertTrue(StringUtils.isBlank(null))
    assertTrue(StringUtils.isBlank(" \t\n"))
    assertFalse(StringUtils.isEmpty(" "))
    assertEquals("a.b.c", StringUtils.substringBefore("a.b.c", "/"))
    assertEquals("", StringUtils.substringAfter("a.b.c", "/"))
    assertEquals("c", StringUtils.substringAfterLast("a.b.c", "."))
    assertEquals("", StringUtils.substringAfterLast("a.b.", "."))
    assertEquals("a.b", StringUtils.substringBeforeLast("a.b.c", "."))
    // Matches do not overlap: "aa" is found at 0 and at 2 in "aaaa", which gives 2, not 3.
    assertEquals(2, StringUtils.countMatches("aaaa", "aa"))
    assertEquals("1,,3", StringUtils.join(Array[Any](1, null, 3), ","))
    assertEquals("&lt;a&amp;b&gt;", StringUtils.escapeXml("<a&b>"))
    // Numeric references that cannot be characters stay as written: one overflows Int and the
    // other lies just above the Unicode maximum.
    assertEquals("<a&b>$A&#99999999999;&#1114112;", StringUtils.unescapeXml("&lt;a&amp;b&gt;&#36;&#x41;&#99999999999;&#1114112;"))
  }

  @Test def numbersThatDoNotParseGiveNone(): Unit = {
    assertEquals(Some(42), NumberUtils.parseInt("42"))
    assertEquals(None, NumberUtils.parseInt("4x2"))
    assertEquals(None, NumberUtils.parseInt(null))
    assertEquals(None, NumberUtils.parseLong("99999999999999999999"))
    assertEquals(Some(BigDecimal("1.50")), NumberUtils.parseBigDecimal("1.50"))
  }

  @Test def aStreamIsReadWhole(): Unit = {
    val bytes = Array.tabulate[Byte](10000)(i => (i % 127).toByte)
    assertArrayEquals(bytes, StreamUtils.toByteArray(new ByteArrayInputStream(bytes)))
  }
}
