/*
 * Caches one UnitData per unit name, creating one without a direct proof on first request.
 */
package jkiv.database

import kiv.project.Unitname

object Units {
   private val units : scala.collection.mutable.Map[Unitname, UnitData] = scala.collection.mutable.Map()
   def getUnitData( unitname : Unitname ) : UnitData = units.getOrElseUpdate(unitname, new UnitData(unitname, false))
}
