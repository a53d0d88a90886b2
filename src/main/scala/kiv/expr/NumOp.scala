/*
 * Represents the operation symbols of expressions: string or character literals, integer literals,
 * and named operations that are partial when they carry a domain expression. The base class
 * supplies default predicates that answer false and accessors that throw Typeerror, which each
 * case class overrides as it needs. Its mutable fields hold simplifier data attached to an
 * operation after construction: an optional evaluation function, rewrite and forward hooks, and
 * optional algebraic property rules.
 */
package kiv.expr

import kiv.signature.{CheckSigOp, CurrentsigNumOp, GlobalSig, OpOrProc}
import kiv.latex.LatexSpecificationNumOp
import kiv.proofreuse.MakePolymorphicNumOp
import kiv.printer.{Prettyprint, Prepobj, Prepenv}
import kiv.util._
import kiv.spec.{ApplyMappingNumOp, ApplyMorphismNumOp, ApplyMorphismOp, MorphismFctOp, WellfoundedNumOp}
import kiv.simplifier.{SimpExpEnv, Csimprule}

/* derived classes must define opsym, typ and optdomain */

sealed abstract class NumOp extends KivType with Serializable with OpOrProc with AcmatchNumOp with CurrentsigNumOp
  with LatexSpecificationNumOp with TestsFctNumOp with ApplyMorphismNumOp with ApplyMappingNumOp
  with WellfoundedNumOp with MakePolymorphicNumOp with kiv.rewrite.AssocNumOp
{
  def optdomain: Option[Expr]
  /**
   * Only Op overrides domain, prioint and numstring or numint in the literal classes, so calling
   * these on the wrong variant throws a Typeerror naming the runtime class.
   */
  def domain: Expr = throw(Typeerror(List(this.simpleClassName + ".domain undefined")))
  def prioint: Int = throw(Typeerror(List(this.simpleClassName + ".prioint undefined")))
  def numint: BigInt = throw(Typeerror(List(this.simpleClassName + ".numint undefined")))
  def numstring: String = throw(Typeerror(List(this.simpleClassName + ".numstring undefined")))
  /**
   * Orders by symbol name first; only when both share the identical symbol object are the
   * pretty-printed types compared, so overloaded symbols still get a fixed order.
   */
  def <(that:NumOp): Boolean = opsym.name < that.opsym.name ||
                      (opsym.eq(that.opsym) && typ.pp_type < that.typ.pp_type)
  def numeralp: Boolean = numintp || numstringp

         // Test-Prozdeuren

  def totalopp: Boolean = false
  def opp: Boolean = false
  def partialopp: Boolean = false
  def modfunopp: Boolean = false
  def tupconstropp: Boolean = false
  def tupselopp: Boolean = false
  def tupupdopp: Boolean = false
  def iteopp: Boolean = false
  def eqopp: Boolean = false

  def toInstOp: InstOp = new InstOp(this, typ)

  def numintp: Boolean = false
  def numstringp: Boolean = false

  def typ: Type

  def opsym: Symbol

  /**
   * Filled through Op.setNumfun; None means no evaluation function was attached.
   */
  var optnumfun:Option[collection.immutable.List[Expr]=>Expr] = None
  /**
   * The default hook returns null for every input.
   */
  var rwfun: (SimpExpEnv,List[Type],List[Expr]) => Expr =
    { case (expenv,l,el) => null }
  var fwfun: (SimpExpEnv,List[Type],List[Expr]) => Expr =
    // This initializer runs in the base constructor, but numintp and numstringp are overridden to
    // return constants, so Numint and Numstring get the throwing hook and every other operation
    // gets the null one.
    if (numintp || numstringp)
          { case (expenv,l,el) => throw(Typeerror(List("fwfun called for numeral"))) }
    else
          { case (expenv,l,el) => null }

  var is_assocp, is_commp, is_lcancellative, is_rcancellative: Option[Csimprule] = None
  /**
   * The left rule wins when both sides are set, whereas has_idp and has_abs below prefer the right
   * rule.
   */
  def is_cancellative: Option[Csimprule] = if (is_lcancellative.nonEmpty) is_lcancellative else is_rcancellative
  var is_reflexive, is_irreflexive, is_injective, is_self_inverse: Option[Csimprule] = None
  var has_lidp, has_ridp: Option[(NumOp,Csimprule)] = None
  def has_idp: Option[(NumOp,Csimprule)] = if (has_ridp.nonEmpty) has_ridp else has_lidp
  var has_labs, has_rabs: Option[(NumOp,Csimprule)] = None
  def has_abs: Option[(NumOp,Csimprule)] = if (has_rabs.nonEmpty) has_rabs else has_labs

  /**
   * A total operation whose type is not a function type counts as a constant; function types then
   * split on a bool target into predicates and functions.
   */
  def constp: Boolean = totalopp && !typ.funtypep
  def fctp: Boolean = totalopp && typ.funtypep && !typ.typ.eq(GlobalSig.bool_type)
  def prdp: Boolean = totalopp && typ.funtypep && typ.typ.eq(GlobalSig.bool_type)
  def targettype: Type =
    if(typ.funtypep) typ.typ
    else throw(Typeerror(List("Cannot select targettype from constant " + Prettyprint.xpp(this))))
  def argtypes: List[Type] =
    if(typ.funtypep) typ.typelist
    else throw(Typeerror(List("Cannot select argtypes from constant " + Prettyprint.xpp(this))))
  def pfctp: Boolean = partialopp && typ.funtypep && !typ.typ.eq(GlobalSig.bool_type)
  def pprdp: Boolean = partialopp && typ.funtypep && typ.typ.eq(GlobalSig.bool_type)

  /**
   * True for a function of one argument with priority 1 or of more than one argument with priority
   * 16; any other priority or arity, or a non-function type, gives false.
   */
  def postmethodfixp: Boolean = if(!typ.funtypep) false
                       else if(prioint==1 && typ.typelist.length==1) true
                       else if(prioint==16 && typ.typelist.length>1) true
                       else false
}

@SerialVersionUID(123)
case class Numstring(override val numstring: String, override val typ: Type) extends NumOp
{
  /**
   * A character literal is wrapped in single quotes, any other string literal in double quotes, so
   * the same text of different type yields distinct symbols.
   */
  override val opsym: Symbol = if (typ.eq(GlobalSig.char_type)) Symbol("'"+numstring+"'")
               else Symbol("\""+numstring+"\"")
  override def totalopp: Boolean = true
  override def numstringp: Boolean = true
  override def entrysym: Symbol = opsym
  override def optdomain: Option[Expr] = None
  override def prep(container:Any, pos:Int, pe:Prepenv): Prepobj = pe.prep_numstring(container, pos, this)
}

@SerialVersionUID(123)
case class Numint(override val numint: BigInt, override val typ: Type) extends NumOp
{
  override val opsym: Symbol = Symbol(numint.toString)
  override def totalopp: Boolean = true
  override def numintp: Boolean = true
  override def entrysym: Symbol = opsym
  override def optdomain: Option[Expr] = None
  override def prep(container:Any, pos:Int, pe:Prepenv): Prepobj = pe.prep_numint(container, pos, this)
}

@SerialVersionUID(123)
case class Op(override val opsym: Symbol, override val typ: Type, override val prioint: Int, override val optdomain: Option[Expr])
     extends NumOp with CheckSigOp with ApplyMorphismOp with MorphismFctOp {
  /**
   * Returns the same Op so the call can be chained where the operation is built.
   */
  def setNumfun(fun: collection.immutable.List[Expr]=>Expr): Op = {
    optnumfun = Some(fun)
    this
  }
  /**
   * The symbol "[" cannot be saved and makes this throw.
   */
  override def convertSave = if (opsym.eq(Symbol("["))) throw(Typeerror(List("Cannot save oldmodfun operation")))
                     else ("kiv.expr.Op", List(opsym, typ, prioint, optdomain))
  def entrysym: Symbol = opsym
  def opstring: String = { opsym.name }
  /**
   * Totality and partiality depend only on whether a domain is present, so exactly one of the two
   * holds.
   */
  override def totalopp: Boolean = optdomain.isEmpty
  override def partialopp: Boolean = optdomain.isDefined
  override def opp: Boolean = true
  override def prep(container:Any, pos:Int, pe:Prepenv): Prepobj = pe.prep_op(container, pos, this)
  override def eqopp : Boolean = this.eq(GlobalSig.eq_rop)
  override def iteopp : Boolean = this.eq(GlobalSig.ite_rop)
  override def modfunopp : Boolean = opsym.eq(GlobalSig.modfunsym)
  override def tupconstropp : Boolean = opsym.eq(GlobalSig.tupconstrsym)
  /**
   * Matches a dot, an underscore and at least one digit after them: "._2" is true, "._" fails the
   * length check.
   */
  override lazy val tupselopp : Boolean = {
    val na=opsym.name
      na.length>=3 && na(0)=='.' && na(1)=='_' &&
         na.drop(2).forall(c => c.isDigit)
  }
  override lazy val tupupdopp : Boolean = {
    val na=opsym.name
    val len=na.length
      // Needs a dot, an underscore, at least one digit and a trailing ":=", e.g. "._3:=" has
      // length 5 and passes, while "._:=" has length 4 and fails.
      na.length>=5 && na(0)=='.' && na(1)=='_' &&
        na(len-1)=='=' && na(len-2)==':' &&
         na.substring(2,len-2).forall(c => c.isDigit)
  }

  override def domain: Expr = {
                  if(optdomain.isEmpty) throw(Typeerror(List("Total operation has no domain")))
                  else optdomain.get
               }
}
