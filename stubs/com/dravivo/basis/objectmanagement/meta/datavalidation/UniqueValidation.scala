// Stand-in for the host runtime's type of the same name; only the members the project calls are here.
package com.dravivo.basis.objectmanagement.meta.datavalidation

import com.dravivo.systemwideinterfaces.core.meta.{IMetaDataValidation, IMetaPrimitive}

/**
 * The attribute's values must be unique.
 */
class UniqueValidation(val getMetaPrimitive: IMetaPrimitive) extends IMetaDataValidation
