/*
 * Represents the outcome of a rule test as a closed set of cases, each setting one predicate flag
 * to true and filling the accessor that matches its payload. Every other accessor throws a
 * Typeerror, so callers check the flag before reading.
 */
package kiv.rule

import kiv.proof.Proofextra
import kiv.simplifier.Csimprule
import kiv.util.{KivType, Typeerror}


sealed abstract class Testresult extends KivType {
   def simplifierresultp : Boolean = false;
   def extrasimplifierresultp : Boolean = false;
   def oktestresp : Boolean = false;
   def argtestresp : Boolean = false;
   def notestresp : Boolean = false;
   def proofextrasp : Boolean = false;

   /**
    * Accessors throw rather than return an empty list, with a message built from simpleClassName
    * and the accessor name.
    */
   def simpresused : List[Csimprule] = throw Typeerror(List(simpleClassName +".simpresused undefined"));
   def simpresproofextras : List[Proofextra] = throw Typeerror(List(simpleClassName +".simpresproofextras undefined"));

   def theargtestres : Rulearg = throw Typeerror(List(simpleClassName +".theargtestres undefined"));
   def theproofextras : List[Proofextra] = throw Typeerror(List(simpleClassName +".theproofextras undefined"));

}

case object Oktestres extends Testresult{
   def Oktestres : this.type = this;
   override def oktestresp = true;
}

case object Notestres extends Testresult{
   def Notestres : this.type = this;
   override def notestresp = true;
}

case class Proofextras(override val theproofextras: List[Proofextra]) extends Testresult{
   override def proofextrasp = true;
}

case class Simplifierresult(override val simpresused: List[Csimprule]) extends Testresult{
   override def simplifierresultp = true;
}

/**
 * Fills both simpresused and simpresproofextras, but simplifierresultp stays false here, so a
 * check on simplifierresultp alone skips this case.
 */
case class Extrasimplifierresult(override val simpresused: List[Csimprule], override val simpresproofextras: List[Proofextra]) extends Testresult {
   override def extrasimplifierresultp = true;
}
