/*
 * Checks names against identifier patterns and throws IllegalArgumentException on a mismatch:
 * attribute names take one identifier, while entity and association names take two.
 */
package com.dravivo.datastorage.model

object NameValidation {
  /**
   * Starts with a letter or underscore, then letters, digits or underscores; "1a" and "" fail.
   */
  private val simpleNamePart = "[a-zA-Z_][a-zA-Z0-9_]*";
  private val simpleNameRegex = simpleNamePart.r;
  // Module-qualified name, e.g. "Module.Name"
  private val qualifiedNameRegex = (simpleNamePart + "\\." + simpleNamePart).r;

  def validateEntityName(name: String): Unit = {
    // The whole name must match, so "Name" and "A.B.C" both throw, while "Module.Name" passes.
    if (!qualifiedNameRegex.matches(name))
      throw new IllegalArgumentException(s"Invalid entity name '$name'");
  }

  def validateAttributeName(name: String): Unit = {
    if (!simpleNameRegex.matches(name))
      throw new IllegalArgumentException(s"Invalid attribute name '$name'");
  }

  def validateAssociationName(name: String): Unit = {
    if (!qualifiedNameRegex.matches(name))
      throw new IllegalArgumentException(s"Invalid association name '$name'");
  }
}
