/*
 * Holds the nodes the parser builds for expressions and formulas, before they are turned into
 * finished terms. Each node kind supplies an expr_constr that builds a concrete Expr and a
 * patexpr_constr that builds a PatExpr, so one parse tree can become either a term or a pattern.
 * locations collects the source positions of a node and its children, and progTokens collects the
 * program tokens found beneath it. Several nodes leave a var (xov, op, num, termmv) at null, and
 * their typ reads that var, so calling typ before it is assigned throws a NullPointerException.
 */
package kiv.parser

import kiv.expr._
import kiv.mvmatch._
import kiv.util.KivType
import kiv.signature.GlobalSig._
import kiv.expr.ExprConstrs._
import kiv.mvmatch.PatConstrs._
import kiv.util.StringFct._
import kiv.expr.OpXovConstrs._

/************************
* Constructors          *
*************************/
case object PreOp {
  /**
   * Each helper builds a PreOp for a fixed built-in symbol with exactly one candidate operation,
   * no abbreviations, no defining instances and an empty location list, so the node carries no
   * source position.
   */
  def ite_preop = PreOp(itesym, Nil, List(ite_rop), Nil, Nil)
  /**
   * The single candidate is mkmodfun_rop(n), so calls with different n give PreOps that differ
   * only in that candidate.
   */
  def mkmodfun_preop(n : Int) = PreOp(modfunsym, Nil, List(mkmodfun_rop(n)), Nil, Nil)
  def bool_not_preop() = PreOp(notsym, Nil, List(not_rop), Nil, Nil)
  /**
   * The candidate comes from mktupconstr(n), so a separate PreOp is built for each n.
   */
  def mktupconstr_preop(n : Int) = PreOp(tupconstrsym, Nil, List(mktupconstr(n)), Nil, Nil)
  def true_preop = PreOp(truesym, Nil, List(true_rop), Nil, Nil)
}

// result candidates of parsing
sealed abstract class PreExpr extends PrePExpr with PreExprExtractFct {
  /**
   * Returning true here lets code holding a PrePExpr tell that it is an expression node.
   */
  override def preexprp = true
  /**
   * Stays null until a finished Expr or PatExpr is stored, so any reader must check for null
   * first.
   */
  var resexpr : ExprorPatExpr = null
  def typ : Type
  /**
   * The three token lists default to empty; only composite nodes override progTokens to gather it
   * from their children.
   */
  override def progTokens = List[StringAndLocation]()
  override def labelTokens = List[PreLabelToken]()
  override def keywordTokens = List[StringAndLocation]()
}

case class NamedPreExpr(name: StringAndLocation, expr: PreExpr) extends SourceLocation {
  /**
   * The name's position comes first, followed by every position of the expression.
   */
  override def locations = name.loc :: expr.locations
}

/**
 * Constant formulas with no subterms: their type is always boolean, and both constructors are
 * plain values rather than functions.
 */
sealed abstract class NullaryPreExpr extends PreExpr {
  def expr_constr : Expr
  def patexpr_constr : PatExpr
  override def typ = bool_type
}

case class PreLaststep(_loc : Location) extends NullaryPreExpr {
  override def locations = List(_loc)
  def expr_constr : Expr = mklast
  def patexpr_constr : PatExpr = mklast
}
case class PreBlocked(_loc : Location) extends NullaryPreExpr {
  override def locations = List(_loc)
  def expr_constr : Expr = mkblocked
  def patexpr_constr : PatExpr = mkblocked
}

/**
 * Wraps a single subformula; the constructors take the finished child and wrap it in the temporal
 * or path operator, and the result is boolean.
 */
sealed abstract class UnaryPreExpr() extends PreExpr {
  def fma : PreExpr
  def expr_constr : Expr => Expr
  def patexpr_constr : PatExpr => PatExpr
  override def typ = bool_type

  /**
   * Program tokens are only those of the child, since the operator itself adds none.
   */
  override def progTokens = fma.progTokens
}

case class PreStar(fma : PreExpr) extends UnaryPreExpr {
  def expr_constr : Expr => Expr = mkstar
  def patexpr_constr : PatExpr => PatExpr = mkpatstar
}

case class PreAlw(alwaysLoc : Location, fma : PreExpr) extends UnaryPreExpr {
  /**
   * Because :: binds more loosely than ++, this is the keyword position followed by the child's
   * positions, not a nested list.
   */
  override def locations = alwaysLoc :: fma.locations
  def expr_constr : Expr => Expr = mkalw
  def patexpr_constr : PatExpr => PatExpr = mkpatalw
}
case class PreEv(eventuallyLoc: Location, fma: PreExpr) extends UnaryPreExpr {
  override def locations = eventuallyLoc :: fma.locations
  def expr_constr : Expr => Expr = mkev
  def patexpr_constr : PatExpr => PatExpr = mkpatev
}
case class PreSnx(nextLocation : Location, fma: PreExpr) extends UnaryPreExpr {
  override def locations = nextLocation :: fma.locations
  def expr_constr : Expr => Expr = mksnx
  def patexpr_constr : PatExpr => PatExpr = mkpatsnx
}
case class PreWnx(nextLocation : Location, fma: PreExpr) extends UnaryPreExpr {
  override def locations = nextLocation :: fma.locations
  def expr_constr : Expr => Expr = mkwnx
  def patexpr_constr : PatExpr => PatExpr = mkpatwnx
}
case class PrePall(allLocation : Location, fma : PreExpr) extends UnaryPreExpr {
  override def locations = allLocation :: fma.locations
  def expr_constr : Expr => Expr = mkpall
  def patexpr_constr : PatExpr => PatExpr = mkpatpall
}
case class PrePex(exLocation : Location, fma : PreExpr) extends UnaryPreExpr {
  override def locations = exLocation :: fma.locations
  def expr_constr : Expr => Expr = mkpex
  def patexpr_constr : PatExpr => PatExpr = mkpatpex
}

/**
 * Binds a variable list over a body; expr_constr receives the built variable list as a List[Xov]
 * and the built body, while patexpr_constr receives a PatVl.
 */
sealed abstract class PreBinder extends PreExpr {
  def vl : PreVl
  def fma : PreExpr
  def expr_constr : (List[Xov], Expr) => Expr
  def patexpr_constr : (PatVl, PatExpr) => PatExpr
  /**
   * The body's tokens come first, then the tokens of each expression held in the variable list, in
   * list order.
   */
  override def progTokens = fma.progTokens ++ vl.getAllPreExprs.flatMap(_.progTokens)
}

case class PreAll(allLocation : Location, vl : PreVl, fma : PreExpr) extends PreBinder {
  /**
   * Keyword position first, then the variable list's positions, then the body's.
   */
  override def locations = allLocation :: vl.locations ++ fma.locations
  def expr_constr : (List[Xov], Expr) => Expr = mkall
  def patexpr_constr : (PatVl, PatExpr) => PatExpr = mkpatall
  override def typ = bool_type
}
case class PreEx(exLocation : Location, vl : PreVl, fma : PreExpr) extends PreBinder {
  override def locations = exLocation :: vl.locations ++ fma.locations
  def expr_constr : (List[Xov], Expr) => Expr = mkex
  def patexpr_constr : (PatVl, PatExpr) => PatExpr = mkpatex
  override def typ = bool_type
}
/**
 * The lambda location is kept outside the pattern fields, so a match takes the list and the body.
 */
case class PreLambda(vl : PreVl, fma : PreExpr)(val lambdaLocation : Location) extends PreBinder {
  override def locations = lambdaLocation :: vl.locations ++ fma.locations
  def expr_constr : (List[Xov], Expr) => Expr = mklambda
  def patexpr_constr : (PatVl, PatExpr) => PatExpr = mkpatlambda
  /**
   * The type is a function type from the types of the bound variables to the body's type; for
   * variables of types nat and bool over a body of type nat it is the function type (nat, bool) to
   * nat.
   */
  override def typ = Type.mkfuntype(vl.patvarlist1.map(_.typ), fma.typ)
}

/**
 * The extractor yields the child of any PrimedXov, so one case pattern covers PrePrime, PreDprime
 * and PreOldXov alike.
 */
object PrimedXov {
  def unapply(primed : PrimedXov) : Option[PreExpr] = Some(primed.fma)
}

sealed abstract class PrimedXov() extends PreExpr {
  def fma : PreExpr
  /**
   * Unlike the unary formulas, the Expr constructor takes an Xov, so the child must be built into
   * a variable before it is applied.
   */
  def expr_constr : Xov => Expr
  def patexpr_constr : PatExpr => PatExpr

  override def progTokens = fma.progTokens
}

case class PrePrime(fma : PreExpr) extends PrimedXov {
  def expr_constr : Xov => Expr = mkprime
  def patexpr_constr : PatExpr => PatExpr = mkpatprime
  /**
   * A primed variable keeps the type of the variable it marks.
   */
  override def typ = fma.typ
}
case class PreDprime(fma : PreExpr) extends PrimedXov {
  def expr_constr : Xov => Expr = mkdprime
  def patexpr_constr : PatExpr => PatExpr = mkpatdprime
  override def typ = fma.typ
}

case class PreOldXov(fma : PreAnyXov) extends PrimedXov {
  def expr_constr : Xov => Expr = mkoldxov
  def patexpr_constr : PatExpr => PatExpr = ???
  override def typ = fma.typ
}


/**
 * Two subformulas: positions and program tokens are the left child's followed by the right
 * child's.
 */
sealed abstract class BinaryPreExpr() extends PreExpr {
  def fma1 : PreExpr
  def fma2 : PreExpr
  override def locations = fma1.locations ++ fma2.locations
  def expr_constr : (Expr, Expr) => Expr
  def patexpr_constr : (PatExpr, PatExpr) => PatExpr
  override def progTokens = fma1.progTokens ::: fma2.progTokens
}

case class PreUntil(fma1 : PreExpr, fma2 : PreExpr) extends BinaryPreExpr {
  def expr_constr : (Expr, Expr) => Expr = mkuntil
  def patexpr_constr : (PatExpr, PatExpr) => PatExpr = mkpatuntil
  override def typ = bool_type
}
case class PreUnless(fma1 : PreExpr, fma2 : PreExpr) extends BinaryPreExpr {
  def expr_constr : (Expr, Expr) => Expr = mkunless
  def patexpr_constr : (PatExpr, PatExpr) => PatExpr = mkpatunless
  override def typ = bool_type
}
case class PreSustains(fma1 : PreExpr, fma2 : PreExpr) extends BinaryPreExpr {
  def expr_constr : (Expr, Expr) => Expr = mksustains
  def patexpr_constr : (PatExpr, PatExpr) => PatExpr = mkpatsustains
  override def typ = bool_type
}
case class PreTlprefix(prefixLocation: Location, fma1 : PreExpr, fma2 : PreExpr) extends BinaryPreExpr {
  /**
   * The prefix keyword's position is placed before both children's positions.
   */
  override def locations = prefixLocation :: fma1.locations ++ fma2.locations
  def expr_constr : (Expr, Expr) => Expr = mktlprefix
  def patexpr_constr : (PatExpr, PatExpr) => PatExpr = mkpattlprefix
  override def typ = bool_type
}

/**
 * Meta-variable nodes declare only a pattern constructor, which returns the held meta-variable
 * itself; no Expr constructor is declared.
 */
sealed abstract class PreExprMetaVariable extends PreExpr with PreMetaVariable {
  def patexpr_constr : PatExpr
}

case class PreXmv(xmv: Xmv, loc: Location) extends PreExprMetaVariable {
  def patexpr_constr : PatExpr = xmv
  override def typ = xmv.typ
  /**
   * Pairs the meta-variable's name with the position where it was parsed.
   */
  def nameloc = StringAndLocation(xmv.entrysym.name, loc)
}

case class PreTermmv(termmv: Termmv, loc: Location) extends PreExprMetaVariable {
  def patexpr_constr : PatExpr = termmv
  override def typ = termmv.typ
  def nameloc = StringAndLocation(termmv.entrysym.name, loc)
}

case class PreExprmv(exprmv: Exprmv, loc: Location) extends PreExprMetaVariable {
  def patexpr_constr : PatExpr = exprmv
  override def typ = exprmv.typ
  def nameloc = StringAndLocation(exprmv.entrysym.name, loc)
}


/**
 * A program formula over a program, a postcondition and exception specifications; it is always
 * boolean, and its tokens are gathered in the order program, formula, exceptions.
 */
sealed abstract class PreWPFma extends PreExpr {
  def prog : PrePExpr
  def fma : PreExpr
  def exceptions : PreEsl
  def expr_constr : (PExpr, Expr, List[ExceptionSpecification]) => Expr
  def patexpr_constr : (PatPExpr, PatExpr, PatEsl) => PatExpr
  override def typ = bool_type
  override def progTokens = List( prog.progTokens,
                                  fma.progTokens,
                                  exceptions.progTokens ).flatten
}

case class PreBox(boxLocation : Location, prog : PrePExpr, fma : PreExpr, exceptions: PreEsl) extends PreWPFma {
  override def locations = boxLocation :: prog.locations ++ fma.locations ++ exceptions.locations
  def expr_constr : (PExpr, Expr, List[ExceptionSpecification]) => Expr = mkbox
  def patexpr_constr : (PatPExpr, PatExpr, PatEsl) => PatExpr = mkpatbox
}
case class PreDia(diaLocations : Location, prog : PrePExpr, fma : PreExpr, exceptions: PreEsl) extends PreWPFma {
  override def locations = diaLocations :: prog.locations ++ fma.locations ++ exceptions.locations
  def expr_constr : (PExpr, Expr, List[ExceptionSpecification]) => Expr = mkdia
  def patexpr_constr : (PatPExpr, PatExpr, PatEsl) => PatExpr = mkpatdia
}
case class PreSdia(sdiaLocations : Location, prog : PrePExpr, fma : PreExpr, exceptions: PreEsl) extends PreWPFma {
  override def locations = sdiaLocations :: prog.locations ++ fma.locations ++ exceptions.locations
  def expr_constr : (PExpr, Expr, List[ExceptionSpecification]) => Expr = mksdia
  def patexpr_constr : (PatPExpr, PatExpr, PatEsl) => PatExpr = mkpatsdia
}

/**
 * Rely/guarantee formulas: optrun is None for PreRgbox and Some(run) for PreRgdia, so code can
 * handle both kinds through this one type.
 */
sealed abstract class PreRGFma extends PreExpr {
  def vl : PreVl
  def rely : PreExpr
  def guar : PreExpr
  def inv : PreExpr
  def optrun : Option[PreExpr]
  def prog : PrePExpr
  def fma : PreExpr
  def exceptions : PreEsl
  override def progTokens = List( vl.getAllPreExprs.flatMap(_.progTokens),
                                  rely.progTokens,
                                  guar.progTokens,
                                  inv.progTokens,
                                  prog.progTokens,
                                  fma.progTokens,
                                  exceptions.progTokens ).flatten

}

case class PreRgbox(openLocation: Location, vl : PreVl,
                    rely : PreExpr, guar : PreExpr, inv : PreExpr,
                    prog : PrePExpr, fma : PreExpr, exceptions : PreEsl, closeLocation: Location) extends PreRGFma {
  def optrun : Option[PreExpr] = None
  /**
   * The opening position is first and the closing position is appended last with :+, after the
   * exception positions.
   */
  override def locations = (openLocation :: vl.locations ++ rely.locations ++ guar.locations ++ inv.locations ++
                  prog.locations ++ fma.locations ++ exceptions.locations) :+ closeLocation

  /**
   * The argument order follows the fields: variables, rely, guarantee, invariant, program,
   * postcondition, exceptions.
   */
  def expr_constr : (List[Xov], Expr, Expr, Expr, PExpr, Expr, List[ExceptionSpecification]) => Expr = mkrgbox
  def patexpr_constr : (PatVl, PatExpr, PatExpr, PatExpr, PatPExpr, PatExpr, PatEsl) => PatExpr = mkpatrgbox
  override def typ = bool_type
}
case class PreRgdia(openLocation: Location, vl : PreVl,
                    rely : PreExpr, guar : PreExpr, inv : PreExpr, run : PreExpr,
                    prog : PrePExpr, fma : PreExpr, exceptions : PreEsl, closeLocation: Location) extends PreRGFma {
  override def locations = (openLocation :: vl.locations ++ rely.locations ++ guar.locations ++ inv.locations ++ run.locations ++
                  prog.locations ++ fma.locations ++ exceptions.locations) :+ closeLocation
  def optrun : Option[PreExpr] = Some(run)
  /**
   * Compared with mkrgbox, the run formula is an extra Expr argument placed between the invariant
   * and the program.
   */
  def expr_constr : (List[Xov], Expr, Expr, Expr, Expr, PExpr, Expr, List[ExceptionSpecification]) => Expr = mkrgdia
  def patexpr_constr : (PatVl, PatExpr, PatExpr, PatExpr, PatExpr, PatPExpr, PatExpr, PatEsl) => PatExpr = mkpatrgdia
  override def typ = bool_type
}

trait PreAnyXov extends PreExpr {
  val xovsym : Symbol
  val xovloc : Location
  val optpretype : Option[PreType]
  /**
   * Derives a symbol from xovsym's name with trim_final_digits.
   */
  def prefixsym = Symbol(trim_final_digits(xovsym.name))
}

/**
 * A variable already resolved to an Xov, so its type and symbol are read straight from it.
 */
case class PreXov(xov : Xov, _loc : Location, override val optpretype : Option[PreType] = None) extends PreExpr with PreAnyXov  {
  override def locations = List(_loc)
  override def typ = xov.typ
  override val xovsym = xov.xovsym
  override val xovloc = _loc
}

/**
 * A variable not (yet) in the signature: its type comes from an annotation or from inference,
 * which sets xov. A match gives the variable (null until set) and the location.
 */
class PrePolyXov(val polyxovsym : Symbol, val _loc : Location, override val optpretype : Option[PreType] = None) extends PreExpr with PreAnyXov {
  /**
   * Null until a variable is assigned; typ dereferences it, so it must be set before typ is used.
   */
  var xov : Xov = _
  override def locations = List(_loc)
  override def typ = xov.typ
  override val xovsym = polyxovsym
  override val xovloc = _loc
  /**
   * Equality and hashCode use only the symbol, position and annotation, never the mutable xov, so
   * a node's hash stays the same after xov is assigned.
   */
  override def equals(that : Any) = that match {
    case p : PrePolyXov => polyxovsym == p.polyxovsym && _loc == p._loc && optpretype == p.optpretype
    case _ => false
  }
  override def hashCode = (polyxovsym, _loc, optpretype).hashCode
  override def toString = "PrePolyXov(" + polyxovsym.name + ")"
}

object PrePolyXov {
  def apply(polyxovsym : Symbol, loc : Location, optpretype : Option[PreType] = None) : PrePolyXov =
    new PrePolyXov(polyxovsym, loc, optpretype)
  /**
   * The match yields the current xov, which is null if none has been assigned yet.
   */
  def unapply(p : PrePolyXov) : Option[(Xov, Location)] = Some((p.xov, p._loc))
}

case class PrePolyTermmv(polytermmvsym: Symbol, _loc: Location, optpretype: Option[PreType] = None) extends PreExpr with PreMetaVariable {
  override def locations = List(_loc)
  /**
   * Null until assigned; typ reads it, so it must be set before the type is asked for.
   */
  var termmv : Termmv = _
  override def typ = termmv.typ
  def nameloc = StringAndLocation(polytermmvsym.name, _loc)
}

case class PreAp(fct : PreExpr, termlist : List[PreExpr]) extends PreExpr {
  override def locations = fct.locations ++ termlist.flatMap(_.locations)
  /**
   * The type is read from fct's type through its typ member, so fct must be typed first.
   */
  override def typ = fct.typ.typ
  override def progTokens = fct.progTokens ::: termlist.flatMap(_.progTokens)
}

case class PreOp(opsym : Symbol, abbrevs : List[Expr], suboplist : List[Op], defoplist : List[InstOp],
                 override val locations : List[Location]) extends PreExpr with PreOpOrOpmv {
  /**
   * Each PreOp takes a fresh system type variable when it is created, including those built by the
   * helpers at the top of this file.
   */
  val stv = PreSysTyOv.generateNextPreSysTyOv
  /**
   * Null until an operation is chosen; typ depends on it.
   */
  var op : NumOp = _
  override def typ = op.typ
}

/**
 * This extends KivType rather than PreExpr, so it can stand only where a PreOpOrOpmv is expected,
 * not as an expression.
 */
case class PreOpmv(opmv: Opmv, location: Location, optpretype: Option[PreType] = None) extends KivType with PreOpOrOpmv with PreMetaVariable {
  def locations = List(location)
  def nameloc = StringAndLocation(opmv.opmvsym.name, location)
}

case class PreTupSel(argno : Int) extends PreExpr {
  /**
   * As with PreOp, each node gets its own fresh type variable, and typ needs op to be assigned
   * first.
   */
  val stv = PreSysTyOv.generateNextPreSysTyOv
  var op : Op = _
  override def typ = op.typ
}

case class PreTupUpd(argno : Int) extends PreExpr {
  val stv = PreSysTyOv.generateNextPreSysTyOv
  var op : Op = _
  override def typ = op.typ
}

/**
 * The value is held as a BigInt, so it has no size limit while parsing; the typed Numint in num is
 * assigned later.
 */
case class PreNumint(numint : BigInt, typelist : List[Type], _loc: Location) extends PreExpr {
  override def locations = List(_loc)
  val stv = PreSysTyOv.generateNextPreSysTyOv
  var num : Numint = _
  override def typ = num.typ
}

/**
 * The type is a constructor field here, so typ works even while num is still null.
 */
case class PreNumstring(numstring : String, typ : Type, _loc: Location) extends PreExpr {
  override def locations = List(_loc)
  var num : Numstring = _
}

/**
 * Forwards positions, type and tokens to the wrapped expression unchanged.
 */
case class PreNumexpr(patnumexpr : PreExpr) extends PreExpr {
  override def locations = patnumexpr.locations
  override def typ = patnumexpr.typ
  override def progTokens = patnumexpr.progTokens
}

case class PreVarprogexpr(openLocation: Location, vl : PreVl, prog : PrePExpr, closeLocation: Location) extends PreExpr {
  override def locations = (openLocation :: vl.locations ++ prog.locations) :+ closeLocation
  override def typ = bool_type
  /**
   * Tokens from the variable list come before the program's tokens.
   */
  override def progTokens = vl.getAllPreExprs.flatMap(_.progTokens) ::: prog.progTokens
}

/**
 * The optional operator or operator meta-variable is kept as parsed; the node itself is always
 * boolean.
 */
case class PreLastExc(_loc: Location, optpreop: Option[PreOpOrOpmv]) extends PreExpr {
  override def locations = List(_loc)
  override def typ = bool_type
}

/*********************************************************************
* Part for meta-variables                                             *
**********************************************************************/
sealed trait PreOpOrOpmv extends KivType {
  def locations : List[Location]
}

/**
 * Implemented by every meta-variable node so that its name and position can be read without
 * knowing its kind.
 */
trait PreMetaVariable {
  def nameloc: StringAndLocation
}
