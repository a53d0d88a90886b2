/*
 * Pairs input and output patterns with a delayed Tlstate transformation.
 */
package kiv.tl
import kiv.util._

import kiv.mvmatch._

case class Param_simple[IN,OUT](inpat : Pat[IN],outpat : Pat[OUT],fun : Tlstate[IN]=>(()=>Tlstate[OUT]))
  extends KivType
