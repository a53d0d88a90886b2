/*
 * Defines the sealed family of program assertions: termination bounds, contract and call markers,
 * loop-style invariants and cut-like formulas, each tagged with an AssertionScope. The base class
 * gives false-by-default predicate flags that each case class switches on, and field accessors
 * that throw a Typeerror unless a case class overrides them with a constructor field, so callers
 * test a flag or match before reading a field. Each case class sends prep to its own Prepenv
 * method. The five cut-like cases share AnyCutAssertion's rebuild method, which returns the
 * receiver when nothing changed.
 */
package kiv.prog

import kiv.instantiation._
import kiv.util.Primitive._
import kiv.util._
import kiv.printer._
import kiv.expr._
import kiv.signature._
import kiv.spec._
import kiv.proofreuse.MakePolymorphicAssertion




sealed abstract class Assertion
  extends KivType  //fuer print, ...
  with ApplyMappingAssertion
  with ApplyMorphismAssertion
  with SubstReplAssertion
  with InstAssertion
  with TypeSubstAssertion
  with CurrentsigAssertion
  with AllvarsAssertion
  with OldvarsAssertion
  with DefOpArgsAssertion
  with VarsAssertion
  with LegalAssertion
  with MakePolymorphicAssertion
{
  /* overwritten in derived classes */
  def wfinvassertp = false
  def structinvassertp = false
  /**
   * Derived, not stored: InvariantAssertion makes it true via wfinvassertp and
   * AssumeInvariantAssertion via assumeinvassertp, so noinvassertp is true for every other case
   * class.
   */
  def anyinvassertp = wfinvassertp || assumeinvassertp
  def assumeinvassertp = false
  def noinvassertp = !anyinvassertp
  def cutassertp = false
  def gencutassertp = false
  def establishassertp = false
  def assumeassertp = false
  def wfassertp = false
  def structassertp = false
  def anycontractassertp = false
  def skipcallassertp = false
  def callassertp = false
  def contractassertp = false
  def anycutassertp = false       // cut or weakly assume
  def anyassumeassertp = false    // weakly assume or (strong)assume
  def weakassumeassertp = false    //strong assume as subclass of weak assume

  /**
   * Each accessor names the runtime class in its error, e.g. reading wfbound on a CutAssertion
   * throws Typeerror("CutAssertion.wfbound undefined"); only case classes whose constructor
   * declares the field override it.
   */
  def specname : Option[String] = throw Typeerror (List(simpleClassName + ".specname undefined"))
  def instname : Option[String] = throw Typeerror (List(simpleClassName + ".instname undefined"))
  def lemmaname : String = throw Typeerror (List(simpleClassName + ".lemmaname undefined"))
  def inst : Instlist = throw Typeerror (List(simpleClassName + ".inst undefined"))
  def invariant : Expr = throw Typeerror (List(simpleClassName + ".invariant undefined"))
  def cutfma : Expr = throw Typeerror (List(simpleClassName + ".cutfma undefined"))
  def wfbound : Expr =  throw Typeerror (List(simpleClassName + ".wfbound undefined"))
  def structbound : Expr = throw Typeerror (List(simpleClassName + ".structbound undefined"))
  def followupAssert : Option[Assertion] = throw Typeerror (List(simpleClassName + ".followupAssert undefined"))

  /**
   * Abstract and supplied by the first constructor parameter of every concrete case class.
   */
  def scope : AssertionScope

  /**
   * The formulas and bounds of the assertion.
   */
  def assertionfmas : List[Expr] = this match {
    // Order is the invariant, then the exception formulas in list order, then the optional bound;
    // an invariant with two exceptions and Some(b) gives four formulas, with b last.
    case InvariantAssertion(_, inv, excs, optwf) => inv :: excs.map(_.fma) ::: optwf.toList
    case AssumeInvariantAssertion(_, inv, excs, optwf) => inv :: excs.map(_.fma) ::: optwf.toList
    // Covers all five AnyCutAssertion subclasses, each giving a one-element list with its cut
    // formula.
    case a : AnyCutAssertion => List(a.cutfma)
    case WfAssertion(_, wfbound) => List(wfbound)
    case StructAssertion(_, structbound) => List(structbound)
    // ContractAssertion, SkipCallAssertion and CallAssertion carry no formulas here, so they give
    // Nil.
    case _ => Nil
  }
}

case class WfAssertion(override val scope : AssertionScope, override val wfbound : Expr) extends Assertion {
  override def wfassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_wfassert(container, pos, this)
}

case class StructAssertion(override val scope : AssertionScope, override val structbound : Expr) extends Assertion{
  override def structassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_structassert(container, pos, this)
}

/**
 * The only case class that overrides specname, instname, lemmaname, inst and followupAssert; the
 * other two contract-like cases share anycontractassertp but throw on these accessors.
 */
case class ContractAssertion(override val scope : AssertionScope, override val specname : Option[String], override val instname : Option[String], override val lemmaname: String, override val inst : Instlist, override val followupAssert : Option[Assertion]) extends Assertion{
  override def anycontractassertp = true
  override def contractassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_contractassert(container, pos, this)
}

/**
 * Holds only a scope; skipcallassertp is what tells it apart from CallAssertion, since both set
 * anycontractassertp.
 */
case class SkipCallAssertion(override val scope : AssertionScope) extends Assertion{
  override def anycontractassertp = true
  override def skipcallassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_skipcallassert(container, pos, this)
}

case class CallAssertion(override val scope : AssertionScope) extends Assertion{
  override def anycontractassertp = true
  override def callassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_callassert(container, pos, this)
}

/**
 * The bound is optional, and the exception specifications add one formula each to assertionfmas
 * through their fma.
 */
case class InvariantAssertion(override val scope : AssertionScope, override val invariant : Expr, exceptions : List[ExceptionSpecification], optwfbound : Option[Expr]) extends Assertion {
  override def wfinvassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_invariantassert(container, pos, this)
}

/**
 * Like InvariantAssertion, but the invariant is assumed instead of proved.
 */
case class AssumeInvariantAssertion(override val scope : AssertionScope, override val invariant : Expr, exceptions : List[ExceptionSpecification], optwfbound : Option[Expr]) extends Assertion {
  override def assumeinvassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_assumeinvariantassert(container, pos, this)
}

sealed abstract class AnyCutAssertion extends Assertion {
  /**
   * Rebuilds an assertion with a new scope and cut formula while keeping the concrete subclass, so
   * code that rewrites formulas need not match on the five kinds.
   */
  def AnyCutAssertion(newscope : AssertionScope, newcutfma : Expr) : AnyCutAssertion
}

case class CutAssertion(override val scope : AssertionScope, override val cutfma : Expr) extends AnyCutAssertion {
  /**
   * Uses reference equality: if both arguments are the very objects already held, the receiver
   * itself is returned, so unchanged assertions keep their identity; structurally equal but
   * distinct arguments still produce a new copy.
   */
  override def AnyCutAssertion(newscope : AssertionScope, newcutfma : Expr) : AnyCutAssertion = if (scope.eq(newscope) && cutfma.eq(newcutfma)) this else CutAssertion(newscope, newcutfma)
  override def cutassertp = true
  override def anycutassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_cutassert(container, pos, this)
}

/**
 * A cut that the system generated itself (e.g. from atomic guards), not one written in the source.
 */
case class GenCutAssertion(override val scope : AssertionScope, override val cutfma : Expr) extends AnyCutAssertion {
  override def AnyCutAssertion(newscope : AssertionScope, newcutfma : Expr) : AnyCutAssertion = if (scope.eq(newscope) && cutfma.eq(newcutfma)) this else GenCutAssertion(newscope, newcutfma)
  override def gencutassertp = true
  override def anycutassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_gencutassert(container, pos, this)
}

case class WeakAssumeAssertion(override val scope : AssertionScope, override val cutfma : Expr) extends AnyCutAssertion {
  override def AnyCutAssertion(newscope : AssertionScope, newcutfma : Expr) : AnyCutAssertion = if (scope.eq(newscope) && cutfma.eq(newcutfma)) this else WeakAssumeAssertion(newscope, newcutfma)
  /**
   * Sets weakassumeassertp but not assumeassertp, so assumeassertp is what separates this case
   * from AssumeAssertion.
   */
  override def weakassumeassertp = true
  override def anyassumeassertp = true
  override def anycutassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_weakassumeassert(container, pos, this)
}

/**
 * A cut that the program establishes at this point; proofs that follow may assume it
 * (AssumeAssertion).
 */
case class EstablishAssertion(override val scope : AssertionScope, override val cutfma : Expr) extends AnyCutAssertion {
  override def AnyCutAssertion(newscope : AssertionScope, newcutfma : Expr) : AnyCutAssertion = if (scope.eq(newscope) && cutfma.eq(newcutfma)) this else EstablishAssertion(newscope, newcutfma)
  override def establishassertp = true
  override def anycutassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_establishassert(container, pos, this)
}

case class AssumeAssertion(override val scope : AssertionScope, override val cutfma : Expr) extends AnyCutAssertion {
  override def AnyCutAssertion(newscope : AssertionScope, newcutfma : Expr) : AnyCutAssertion = if (scope.eq(newscope) && cutfma.eq(newcutfma)) this else AssumeAssertion(newscope, newcutfma)
  override def assumeassertp = true
  /**
   * Also sets weakassumeassertp, so any test on weakassumeassertp or anyassumeassertp accepts both
   * WeakAssumeAssertion and this class.
   */
  override def weakassumeassertp = true
  override def anyassumeassertp = true
  override def anycutassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_assumeassert(container, pos, this)
}

sealed abstract class AssertionScope extends KivType {
   override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_assertscope(container, pos, this)
   def proofscopep = false
   def universalscopep = false
   def specscopep = false
   /**
    * Decides whether an assertion applies to any of the given proof names; each of the three
    * scopes answers differently.
    */
   def scopeContainsSomeProofname(rgproofnames : List[String]) : Boolean
}

case object UniversalScope extends AssertionScope {
  /**
   * Returns the singleton itself.
   */
  def UniversalScope : AssertionScope = this
  override def universalscopep = true
  /**
   * True for every list, including an empty one.
   */
  def scopeContainsSomeProofname(rgproofnames : List[String]) : Boolean = true
}

case class  ProofScope(proofNames : List[String]) extends AssertionScope {
   override def proofscopep = true
   def scopeContainsSomeProofname(rgproofnames : List[String]) : Boolean =
     // The negation of disjoint on the scope's names and the given names.
     !disjoint(proofNames, rgproofnames)
}

case class SpecScope(specNames : List[String]) extends AssertionScope {
   override def specscopep = true
   /**
    * False for every list, even one holding a name that also appears among specNames.
    */
   def scopeContainsSomeProofname(rgproofnames: List[String]): Boolean = false
}
