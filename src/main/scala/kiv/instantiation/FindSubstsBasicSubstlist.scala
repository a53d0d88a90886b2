/*
 * Compares two substitution lists by their variables and terms through equal_substl_h.
 */
package kiv.instantiation

import kiv.instantiation.FindSubstsBasic._

trait FindSubstsBasicSubstlist { this : Substlist => 
  def equal_substlp(substl2 : Substlist) : Boolean = 
    equal_substl_h(suvarlist, sutermlist, substl2.suvarlist, substl2.sutermlist)
}
