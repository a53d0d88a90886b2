package kiv.spec

import kiv.expr._
import kiv.util._
/*DOCUMENTATION
a mapmorph is a mapping or a morphism.
*/
sealed abstract class Mapmorph extends KivType {}

/*DEFTYPE*/
case class Mmapping(mmapping:Mapping, gspec:Spec, mavars:List[Xov]) extends Mapmorph {}

/**
 * Lets a Morphism stand wherever a Mapmorph is expected.
 */
case class Mmorphism(mmorphism:Morphism) extends Mapmorph { }
