/*
 * Pattern expression combining a program pattern, a formula pattern and an exception-list pattern,
 * always typed boolean.
 */
package kiv.mvmatch

import kiv.util.KivType
import kiv.printer.Prepenv
import kiv.signature.GlobalSig.bool_type

case class PatDiae(override val patprog : PatPExpr,override val patfma : PatExpr,override val patexceptions : PatEsl) extends KivType with PatExpr {override def typ = bool_type
  /**
   * Print preparation is handed to the environment's prep_patdia with this node.
   */
  override def prep(container : Any,pos : Int,pe : Prepenv) = pe.prep_patdia(container ,pos , this)
  /**
   * Marks this variant for patdiap checks.
   */
  override def patdiap = true
  }
