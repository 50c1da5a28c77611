package com.dravivo.datastorage.shared.util

import scala.util.matching.Regex

/**
  * Utilities for working with strings.
  */
object StringUtils {

  private val INDEX_NOT_FOUND = -1

  /**
    * Checks if a string is empty.  Whitespace, tabs, new lines, etc are not considered empty.
    *
    * @param cs The character sequence to check.
    * @return True when empty, false when not.
    */
  def isEmpty(cs: String): Boolean =
    // null counts as empty, so the methods below that check this return null input unchanged.
    cs == null || cs.length == 0

  /**
    * Checks if a string is not empty.  Whitespace, tabs, new lines, etc are considered not empty.
    *
    * @param cs The character sequence to check.
    * @return True when not empty, false when it is.
    */
  def isNotEmpty(cs: String): Boolean =
    !isEmpty(cs)

  /**
    * Checks if a string is blank.  Whitespace, tabs, new lines, etc are considered blank.
    *
    * @param cs The character sequence to check.
    * @return True when blank, false when not.
    */
  def isBlank(cs: String): Boolean = {
    isEmpty(cs) || cs.forall(Character.isWhitespace)
  }

  /**
    * Checks if a string is not blank.  Whitespace, tabs, new lines, etc are not considered blank.
    *
    * @param cs The character sequence to check.
    * @return True when not blank, false when it is.
    */
  def isNotBlank(cs: String): Boolean =
    !isBlank(cs)

  /**
    * Removes all occurrences of a certain character from a string.
    *
    * @param str The string to remove the character from.
    * @param remove The character to remove.
    * @return The string with all occurrences of the character removed.
    */
  def remove(str: String, remove: Char): String = {
    if (isEmpty(str)) {
      str
    } else {
      str.filterNot(c => c == remove)
    }
  }

  /**
    * Counts how many times the substring appears in the larger string.
    *
    * @param str The large string.
    * @param sub The substring.
    * @return The number of occurrences.
    */
  def countMatches(str: String, sub: String): Int = {
    if (isEmpty(str) || isEmpty(sub)) {
      0
    } else {
      // Quoting makes sub match literally. Matches do not overlap, so "aaaa" with "aa" counts 2.
      Regex.quote(sub).r.findAllMatchIn(str).length
    }
  }

  /**
    * Gets the substring before the first occurrence of a separator. The separator is not returned.
    *
    * @param str The string to get a substring from.
    * @param separator The string to search for.
    * @return The substring before the first occurrence of the separator.
    */
  def substringBefore(str: String, separator: String): String = {
    // A null separator returns str unchanged, while an empty one returns "". For example,
    // ("a.b.c", ".") gives "a".
    if (isEmpty(str) || separator == null) {
      str
    } else if (separator.isEmpty) {
      ""
    } else {
      val pos = str.indexOf(separator)
      if (pos == INDEX_NOT_FOUND) {
        str
      }
      else {
        str.substring(0, pos)
      }
    }
  }

  /**
    * Gets the substring after the first occurrence of a separator. The separator is not returned.
    *
    * @param str The string to get a substring from.
    * @param separator The string to search for.
    * @return The substring after the first occurrence of the separator.
    */
  def substringAfter(str: String, separator: String): String = {
    if (isEmpty(str)) {
      str
    } else if (separator == null) {
      ""
    } else {
      // An empty separator is found at index 0, so the whole string comes back. For example,
      // ("a.b.c", ".") gives "b.c".
      val pos = str.indexOf(separator)
      if (pos == INDEX_NOT_FOUND) {
        ""
      } else {
        str.substring(pos + separator.length)
      }
    }
  }

  /**
    * Gets the substring after the last occurrence of a separator.  The separator is not returned.
    *
    * @param str The string to get a substring from.
    * @param separator The string to search for.
    * @return The substring after the last occurrence of the separator.
    */
  def substringAfterLast(str: String, separator: String): String = {
    if (isEmpty(str)) {
      str
    } else if (isEmpty(separator)) {
      ""
    } else {
      str.lastIndexOf(separator) match {
        case INDEX_NOT_FOUND => ""
        // A separator at the very end leaves nothing after it, so ("a.b.", ".") gives "".
        case i if i == (str.length() - separator.length()) => ""
        // For example, ("a.b.c", ".") gives "c".
        case i => str.substring(i + separator.length())
      }
    }
  }

  /**
    * Gets the substring before the last occurrence of a separator.  The separator is not returned.
    *
    * @param str The string to get a substring from.
    * @param separator The string to search for.
    * @return The substring before the last occurrence of the separator.
    */
  def substringBeforeLast(str: String, separator: String): String = {
    if (isEmpty(str) || isEmpty(separator)) {
      str
    } else {
      str.lastIndexOf(separator) match {
        case INDEX_NOT_FOUND => str
        // For example, ("a.b.c", ".") gives "a.b".
        case i => str.substring(0, i)
      }
    }
  }

  /**
    * Joins the elements of the provided array into a single String containing the provided list of elements.
    *
    * @param array The array of values to join together, may be null.
    * @param separator The separator character to use, null treated as "".
    * @return The joined String, null if null array input.
    */
  def join(array: Array[Any], separator: String): String = {

    if (array == null){
      return null
    }

    // null elements and a null separator both become "", so [1, null, 3] with "," gives "1,,3".
    array.map(any => Option[Any](any).getOrElse("")).mkString(Option[String](separator).getOrElse(""))
  }

  /**
    * Uncapitalizes a String changing the first letter to lower case as per Character#toLowerCase(Char).
    * No other letters are changed.
    *
    * @param str The string to uncapitalize, may be null.
    * @return Uncapitalized string, null if null String input.
    */
  def uncapitalize(str: String): String = {
    if (isEmpty(str)) {
      str
    } else {
      // Only the first character changes, so "ABC" becomes "aBC".
      s"${str.head.toLower}${str.tail}"
    }
  }

  /**
    * Escapes a String using XML 1.0 entities.
    *
    * Supports only the five basic XML entities (gt, lt, quot, amp, apos).
    * Does not support DTDs or external entities.
    *
    * @param xml The input string to be escaped.
    * @return The escaped string.
    */
  def escapeXml(xml: String): String = {
    if (isEmpty(xml)) {
      xml
    }
    else {
      val especialEscape  = Map("&" -> "amp", "\'" -> "apos", "\"" -> "quot", "<" -> "lt", ">" -> "gt")
      // All matches come from the input in a single pass, so an inserted "&" is never escaped
      // again. For example, "<a&b>" becomes "&lt;a&amp;b&gt;".
      val escapePattern = """&|'|"|<|>""".r

      escapePattern.replaceAllIn(xml, m => {
        s"&${especialEscape(m.group(0))};"
      })
    }
  }

  /**
    * Unescapes a String containing XML entities to a String containing the actual
    * Unicode characters corresponding to the escapes. Supports only the basic
    * XML entities (gt, lt, quot, amp, apos). Does not support DTDs or external
    * entities.
    *
    * @param xml The input string to be unescaped.
    * @return The unescaped string.
    */
  def unescapeXml(xml: String): String ={
    if (isEmpty(xml)) {
      xml
    }
    else {
      val especialEscaped = Map("amp" -> "&", "apos" -> "\'", "quot" -> "\"", "lt" -> "<", "gt" -> ">")
      // Group 1 is the name or "#" form, group 2 the number after "#", and group 3 the hex marker.
      val escapedPattern = """&(amp|apos|quot|lt|gt|#((x|X)[0-9a-fA-F]+|[0-9]+));""".r

      // Decoded text may be "$" or "\", which replaceAllIn would otherwise read as a group
      // reference. For example, "&#36;" must yield "$".
      escapedPattern.replaceAllIn(xml, m => Regex.quoteReplacement {
        try {
          if (m.group(3) != null) {
            // drop(1) removes the x, so "&#x41;" parses 0x41 and gives "A".
            new String(unicode(Integer.parseInt(m.group(2).drop(1), 16)))
          } else if (m.group(2) != null) {
            new String(unicode(m.group(2).toInt))
          } else {
            especialEscaped(m.group(1))
          }
        }
        catch {
          // Numbers too large for an Int, such as "&#99999999999;", or above the largest code
          // point, such as "&#1114112;", are left as written.
          case e: IllegalArgumentException => m.group(0)
        }
      })
    }
  }

  private def unicode(entityValue: Int) : Array[Char] = {
    // Code points above 0xFFFF need a surrogate pair. For example, 0x1F600 becomes two chars,
    // while smaller values fit in one char.
    if (entityValue > 0xFFFF) {
      Character.toChars(entityValue).take(2)
    }
    else {
      Array[Char](entityValue.toChar)
    }
  }

}
