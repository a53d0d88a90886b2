package kiv.prog

import kiv.expr.{Expr, OpExceptionSpecification}
import kiv.spec.Morphism
import kiv.util.KivType

/**
 * The contract of an ASM operation: precondition, guarantee, atomic guards, postcondition and the
 * exceptions it throws. A restatement strengthens the conditions; the established ones are those of the
 * contract before it, which are already known to hold.
 */
sealed abstract class OperationContract extends KivType {
  def pre : Expr
  def guar : Expr
  def atomicGuards : List[Expr]
  def post : Expr
  def throws : List[OpExceptionSpecification]
  def establishedPre : Expr
  def establishedGuar : Expr
  def establishedPost : Expr
  def strengthenedPre : Expr = pre
  def strengthenedGuar : Expr = guar
  def strengthenedPost : Expr = post

  /**
   * The next contract: the present conditions become the established ones.
   */
  def increment(npre : Expr, nguar : Expr, natomicGuards : List[Expr], npost : Expr) : OperationContract =
    RestatedContract(npre, nguar, natomicGuards, npost, throws, pre, guar, post)
  def increment() : OperationContract = increment(pre, guar, atomicGuards, post)

  def ap_morphism(morphism : Morphism) : OperationContract
}

case class Contract0(pre : Expr, guar : Expr, atomicGuards : List[Expr], post : Expr, throws : List[OpExceptionSpecification])
  extends OperationContract {
  def establishedPre : Expr = pre
  def establishedGuar : Expr = guar
  def establishedPost : Expr = post
  def ap_morphism(morphism : Morphism) : OperationContract =
    Contract0(pre.ap_morphism(morphism), guar.ap_morphism(morphism), atomicGuards.map(_.ap_morphism(morphism)),
              post.ap_morphism(morphism), throws.map(_.ap_morphism(morphism).asInstanceOf[OpExceptionSpecification]))
}

/**
 * A contract after a restatement, with the established conditions of the contract it replaces.
 */
case class RestatedContract(pre : Expr, guar : Expr, atomicGuards : List[Expr], post : Expr, throws : List[OpExceptionSpecification],
                            establishedPre : Expr, establishedGuar : Expr, establishedPost : Expr)
  extends OperationContract {
  def ap_morphism(morphism : Morphism) : OperationContract =
    RestatedContract(pre.ap_morphism(morphism), guar.ap_morphism(morphism), atomicGuards.map(_.ap_morphism(morphism)),
                     post.ap_morphism(morphism), throws.map(_.ap_morphism(morphism).asInstanceOf[OpExceptionSpecification]),
                     establishedPre.ap_morphism(morphism), establishedGuar.ap_morphism(morphism), establishedPost.ap_morphism(morphism))
}
