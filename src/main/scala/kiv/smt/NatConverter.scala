package kiv.smt

import kiv.expr.Op

/** The states of the conversion of nat to int (NatConverter2): what the goal's conversion needs
 *  from that of the specification. */
object NatConverter {

  trait State

  /** The int versions of the length, extract, index-of and at operations of sequences and of the
   *  cardinality of sets, and the nat operations that become int operations. */
  case class NatState2(lengthMap: Map[Op, Op], extractMap: Map[Op, Op], indexofMap: Map[Op, Op],
                       atMap: Map[Op, Op], cardMap: Map[Op, Op], natOps: Set[Op]) extends State
}
