package kiv.spec

import kiv.expr.Expr
import kiv.util.KivType

/** A restatement, in a reduced data ASM, of the contract of the declaration declname: its
 *  strengthened precondition, guarantee, atomic guards and postcondition. */
sealed abstract class ContractRestatement extends KivType {
  def declname: String
  def strengthenedPre: Expr
  def strengthenedGuar: Expr
  def atomicGuards: List[Expr]
  def strengthenedPost: Expr
}

/** The declaration stays an interface operation. */
case class InterfaceContractRestatement0(declname: String, strengthenedPre: Expr, strengthenedGuar: Expr,
                                         atomicGuards: List[Expr], strengthenedPost: Expr) extends ContractRestatement

/** The declaration becomes an auxiliary operation, with the invariants given by name (or all). */
case class AuxiliaryContractRestatement0(declname: String, withInvariants: Boolean, invariantNames: List[Symbol],
                                         strengthenedPre: Expr, strengthenedGuar: Expr,
                                         atomicGuards: List[Expr], strengthenedPost: Expr) extends ContractRestatement
