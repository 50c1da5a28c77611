/*
 * A parameter is a value expression, so it fits wherever a leaf value can go.
 */
package com.dravivo.datastorage.query.expressions

trait Parameter extends ValueExpr
