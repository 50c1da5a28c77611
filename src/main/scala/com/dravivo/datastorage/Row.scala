/*
 * Abstract row contract: column values and per-column read and write permission checks, each
 * addressable by index or by name.
 */
package com.dravivo.datastorage

trait Row {
    def value(columnIndex:Int):AnyRef
    def value(columnName:String):AnyRef
    def entityName:String
    def primaryKey:Long

    def hasReadRights(columnIndex:Int):Boolean
    def hasWriteRights(columnIndex:Int): Boolean
    def hasReadRights(columnName:String):Boolean
    def hasWriteRights(columnName:String): Boolean
}
