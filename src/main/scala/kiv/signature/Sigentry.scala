package kiv.signature

import kiv.expr._
import kiv.prog.Proc

/**
 * An entry of a signature: a sort (type constructor), type variable, operation, procedure,
 * variable or meta variable. Entries are stored in a Currentsig under their entrysym.
 */
trait Sigentry {

  def entrysym: Symbol

  /**
   * Only the built-in type constructors for functions and tuples are predefined tycos.
   */
  def predeftycop: Boolean = false

  /**
   * Predefined entries (bool, true, false, the logical operations, equality, if-then-else and
   * the boolean variables) belong to every signature and are never adjoined to a Currentsig.
   */
  def is_predef_sigentry: Boolean = GlobalSig.is_predef_sigentry(this)

  /**
   * Membership by identity: signature entries are cached, so equal entries are the same object.
   */
  def memberOf(entries: List[Sigentry]): Boolean = entries.exists(_ eq this)

  /**
   * A one-line description of the entry for messages, e.g. "operation + : nat × nat → nat".
   */
  def print_sigentry: String = this match {
    case so: TyCo =>
      if (so.tycoarity == 0) "sort " + so.tycosym.name
      else "type constructor " + so.tycosym.name + " of arity " + so.tycoarity
    case ov: TyOv => "type variable " + ov.ppty
    case op: Op =>
      (if (op.partialopp) "partial operation " else "operation ") + op.opsym.name + " : " + op.typ.ppty0 +
        (if (op.prioint != 0) " prio " + op.prioint else "")
    case op: NumOp => "numeral " + op.opsym.name + " : " + op.typ.ppty0
    case x: Xov => (if (x.flexiblep) "flexible variable " else "variable ") + x.xovsym.name + " : " + x.typ.ppty0
    case p: Proc => "procedure " + p.procsym.name
    case _ => "meta variable " + entrysym.name
  }
}
