/*
 * Empty package object for plans; it declares no shared members.
 */
package com.dravivo.datastorage.query

package object plans {

}
