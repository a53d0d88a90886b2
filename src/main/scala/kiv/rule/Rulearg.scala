/*
 * Gives every rule argument a common base type. Each type-test predicate answers false, and each
 * component accessor or setter throws a Typeerror naming the runtime class, so a concrete argument
 * class overrides only the predicate and accessors it actually carries. Callers test a predicate
 * before reading the matching component, and arg_fmapos chains three such tests to pull a formula
 * position out of whichever of three argument kinds is present. The companion object supplies
 * Emptyarg as the shared placeholder argument.
 */
package kiv.rule

import kiv.proof._
import kiv.signature._
import kiv.expr._
import kiv.tl.{Genrule2KivruleRulearg}
import kiv.latex.LatexPrintRulearg
import kiv.lemmabase.RenameLemmasRulearg
import kiv.simplifier.Csimprule
import kiv.spec.{ApplyMorphismRulearg, Gen}
import kiv.instantiation.{Substlist, Instlist}
import kiv.proofreuse.{AdjustRenamingRulearg, MakePolymorphicRulearg}
import kiv.util.{Typeerror, KivType, Basicfuns}

/**
 Every new rule whose argument (Rulearg) is not of an existing type requires a new Rulearg class.
 For instance, if the argument is a formula and an integer, then define the argument
 to be of type (Int, Fmapos), where Fmapos is the class definition of formulas in sequents.
*/
abstract class Rulearg extends KivType with Genrule2KivruleRulearg with LatexPrintRulearg
with VDIndFctRulearg with CurrentsigRulearg with ApplyMorphismRulearg
with AdjustRenamingRulearg with RenameLemmasRulearg with MakePolymorphicRulearg {

  /**
   * Every predicate ending in p answers false unless a subclass overrides it, so testing one
   * before calling the matching accessor avoids the Typeerror thrown below.
   */
  def annotationruleargp = false

  /**
   * The predicates are plain defs rather than vals, so an overriding subclass decides the answer
   * and no field is kept per instance; more than one may answer true if a subclass overrides
   * several.
   */
  def rewriteargp = false
  def ilvrglemmaargp = false
  def acirewriteargp = false
  def anyrewriteargp = false
  def applylemmaargp = false
  def fmaposargp = false
  def fmaposargargp = false
  def fmafmaposargp = false
  def whileinvariantargp = false
  def whileinvariantextargp = false
  def termargp = false
  def termgenargp = false
  def varargp = false
  def vartermargp = false
  def varlistargp = false
  def rulearglistp = false
  def termlistargp = false
  def fmalistargp = false
  def fmaposlistargp = false
  def substlistargp = false
  def progargp = false
  def indhypargp = false
  def prooflemmaargp = false
  def fmaargp = false
  def seqsubstargp = false
  def exrargp = false
  def casedargp = false
  def nameargp = false
  def varwithvarseqsargp = false
  def vargenwithvarseqsargp = false
  def intsargp = false 
  def vdinductionargp = false
  def emptyargp = false
  def intboolargp = false

  /**
   * These three predicates follow the same default-false pattern as the group above, so a new
   * argument kind only needs to override its own.
   */
  def inserteqargp = false 
  def rgparcomplemmaargp = false
  def applyrglemmaargp = false 

  //extract components
  def casedpos:Fmapos = throw Typeerror(List(simpleClassName+".casedpos undefined"))
  /**
   * Each accessor default throws a Typeerror whose one-element message is simpleClassName joined
   * to an accessor name, so a wrong read fails at once with the offending argument class in the
   * text instead of returning a dummy value.
   */
  def casedints:List[Int] = throw Typeerror(List(simpleClassName+".casedints undefined"))
  def rulearg:Rulearg = throw Typeerror(List(simpleClassName+".rulearg undefined"))
  def rulename:String = throw Typeerror(List(simpleClassName+".rulename undefined"))
  def intboolint:Int = throw Typeerror(List(simpleClassName+".intboolint undefined"))
  def inserteqpos:Int = throw Typeerror(List(simpleClassName+".inserteqpos undefined"))
  def inserteqfmapos:Fmapos = throw Typeerror(List(simpleClassName+".inserteqfmapos undefined"))
  def inserteqrotatep:Boolean = throw Typeerror(List(simpleClassName+".inserteqrotatep undefined"))
  def inserteqdropp:Boolean = throw Typeerror(List(simpleClassName+".inserteqdropp undefined"))
  def inserteqpaths:List[List[Int]] = throw Typeerror(List(simpleClassName+".inserteqpaths undefined"))
  def thefmaposlist:List[Fmapos] = throw Typeerror(List(simpleClassName+".thefmaposlist undefined"))
  def theints:List[Int] = throw Typeerror(List(simpleClassName+".theints undefined"))
  def intboolbool:Boolean = throw Typeerror(List(simpleClassName+".intboolbool undefined"))

/**
 * The lemma-application components are an optional pair of strings, a name, a sequent, an
 * instantiation list and a flag, all of which fail unless the argument class overrides them.
 */
def applylemmaoptspecinst:Option[(String, String)] = throw Typeerror(List(simpleClassName+".applylemmaoptspecinst undefined"))
def applylemmaname:String = throw Typeerror(List(simpleClassName+".applylemmaname undefined"))
def applylemmaseq:Seq = throw Typeerror(List(simpleClassName+".applylemmaseq undefined"))
def applylemmainst:Instlist = throw Typeerror(List(simpleClassName+".applylemmasulist undefined"))
def applylemmaaddprecondsp:Boolean = throw Typeerror(List(simpleClassName+".applylemmaaddprecondsp undefined"))


  // Rewrite arguments expose the same four component kinds as lemma application: an optional
  // string pair, a name, a sequent and an instantiation list.
  def rewriteoptspecinst:Option[(String, String)] = throw Typeerror(List(simpleClassName+".rewriteoptspecinst undefined"))
  def rewritelemmaname:String = throw Typeerror(List(simpleClassName+".rewritelemmaname undefined"))
  def rewriteseq:Seq = throw Typeerror(List(simpleClassName+".rewriteseq undefined"))
  def rewriteinst:Instlist = throw Typeerror(List(simpleClassName+".rewriteist undefined"))

  // This is a second, independent set of rewrite components with the same types, read separately
  // from the unsuffixed set above.
  def rewriteoptspecinst2:Option[(String, String)] = throw Typeerror(List(simpleClassName+".rewriteoptspecinst undefined"))
  def rewritelemmaname2:String = throw Typeerror(List(simpleClassName+".rewritelemmaname undefined"))
  def rewriteseq2:Seq = throw Typeerror(List(simpleClassName+".rewriteseq undefined"))
  def rewriteinst2:Instlist = throw Typeerror(List(simpleClassName+".rewriteist undefined"))

  def rewriterotatep:Boolean = throw Typeerror(List(simpleClassName+".rewriterotatep undefined"))

  // The components are a list of integer paths paired with a Boolean, so one call returns both
  // together and setRewritepathsplus takes the same pair shape.
  def rewritepathsplus:(List[List[Int]], Boolean) = throw Typeerror(List(simpleClassName+".rewritepathsplus undefined"))
  // The instantiated left-hand side, the optional rest and the simplifier rules have the same
  // types as the triple returned by optinstlhsrestlhssimps.
  def rewriteinstlhs:Expr = throw Typeerror(List(simpleClassName+".rewriteinstlhs undefined"))
  def rewriterestlhs:Option[Expr] = throw Typeerror(List(simpleClassName+".rewriterestlhs undefined"))
  def rewritesimps:List[Csimprule] = throw Typeerror(List(simpleClassName+".rewritesimps undefined"))

  // This conversion fails by default like the accessors, so only argument classes that override it
  // can be viewed as an ApplyLemmaarg.
  def toApplyLemmaarg:ApplyLemmaarg = throw Typeerror(List(simpleClassName+".toApplyLemmaarg undefined"))

  def therulearg:Rulearg = throw Typeerror(List(simpleClassName+".therulearg undefined"))
  def thefmapos:Fmapos = throw Typeerror(List(simpleClassName+".thefmapos undefined"))
  def theterm:Expr = throw Typeerror(List(simpleClassName+".theterm undefined"))
  def thegen:Gen = throw Typeerror(List(simpleClassName+".thegen undefined"))
  def thevar:Xov = throw Typeerror(List(simpleClassName+".thevar undefined"))
  def thevarlist:List[Xov] = throw Typeerror(List(simpleClassName+".thevarlist undefined"))
  def therulearglist:List[Rulearg] = throw Typeerror(List(simpleClassName+".therulearglist undefined"))
  def thetermlist:List[Expr] = throw Typeerror(List(simpleClassName+".thetermlist undefined"))
  def thefmalist:List[Expr] = throw Typeerror(List(simpleClassName+".thefmalist undefined"))
  def theprog:PExpr = throw Typeerror(List(simpleClassName+".theprog undefined"))
  // These induction components have no predicate of the same stem in this class, so a caller must
  // establish the argument kind by another check before reading them.
  def indtype:Inductiontype = throw Typeerror(List(simpleClassName+".indtype undefined"))
  def precond:Expr = throw Typeerror(List(simpleClassName+".precond undefined"))
  def postcond:Expr = throw Typeerror(List(simpleClassName+".postcond undefined"))
  def indvar:Expr = throw Typeerror(List(simpleClassName+".indvar undefined"))
  def indsubst:Substlist = throw Typeerror(List(simpleClassName+".indsubst undefined"))
  def indpred:Op = throw Typeerror(List(simpleClassName+".indpred undefined"))
  def thetreepath:List[Int] = throw Typeerror(List(simpleClassName+".thetreepath undefined"))

  def thefma:Expr = throw Typeerror(List(simpleClassName+".thefmaarg undefined"))
  def whileboundopt:Option[Expr] = throw Typeerror(List(simpleClassName+".whileboundopt undefined"))
  def whileexceptionspecs:List[ExceptionSpecification] = throw Typeerror(List(simpleClassName+".whileexceptionspecs undefined"))
  def theassumefma:Expr =  throw Typeerror(List(simpleClassName+".theassumefma undefined"))
  def theseq:Seq =  throw Typeerror(List(simpleClassName+".theseq undefined"))
  def exrpos:Fmapos =  throw Typeerror(List(simpleClassName+".exrpos undefined"))
  def exrquant:Quantinput =  throw Typeerror(List(simpleClassName+".exrquant undefined"))
  def thename:String = throw Typeerror(List(simpleClassName+".thename undefined"))
  def varwithvarseqsvar:Xov = throw Typeerror(List(simpleClassName+".varwithvarseqsvar undefined"))
  def varwithvarseqsvarseqs:List[(Xov, Seq)] = throw Typeerror(List(simpleClassName+".varwithvarseqsvarseqs undefined"))
  def substlist:Substlist = throw Typeerror(List(simpleClassName+".substlist undefined"))

  //set components
  def setRewriteinst(il:Instlist):Rulearg = throw Typeerror(List(simpleClassName+".setRewriteinst undefined"))
  // The setters return a Rulearg instead of Unit, so a caller continues with the returned
  // argument; like the accessors they throw unless overridden.
  def setRewritepathsplus(pplus:(List[List[Int]], Boolean)):Rulearg = throw Typeerror(List(simpleClassName+".setRewritepathsplus undefined"))

  // The Option wraps the instantiated left-hand side, an optional rest and the simplifier rules as
  // one triple, matching the types of the three separate rewrite accessors.
  def optinstlhsrestlhssimps:Option[(Expr, Option[Expr], List[Csimprule])] = throw Typeerror(List(simpleClassName+".optinstlhsrestlhssimps undefined"))

  //composed arguments
  def arg_fmapos:Fmapos =
    // The tests run in a fixed order, so an argument answering true to both fmaposargp and exrargp
    // yields thefmapos. One with fmaposargp false and exrargp true yields exrpos, and one
    // answering false to all three reaches Basicfuns.fail instead of a Typeerror.
    if (fmaposargp) thefmapos else
      if (exrargp) exrpos else
        if (casedargp) casedpos else Basicfuns.fail
}

/**
 * Code that needs a default argument gets the Emptyarg object rather than a Scala null.
 */
object Rulearg {val null_rulearg: Rulearg = Emptyarg}
