/*
 * Two distinct exception classes with no message, cause or fields, so catch clauses can tell them
 * apart by type alone.
 */
package com.dravivo.datastorage.oqltreemodelenricher.impl

class NoSuchEntityTypeException extends Exception
class NoSuchAttributeTypeException extends Exception
