/*
 * A LabOpdecl declaration holds an optional label, the procedure, a LabOperationType, an optional
 * action expression, an optional contract and a comment. It answers true to labopdeclp, prints
 * through prep_labopdecl, and yields the Procdecl's procedure as declproc.
 */
package kiv.prog

import kiv.printer.{Prepobj, Prepenv}
import kiv.expr.Expr
import kiv.parser.LabOperationType

case class LabOpdecl(override val declname: String, //inherited
                     override val optlabel: Option[String],
                     override val declprocdecl: Procdecl,
                     override val labdecltype: LabOperationType,
                     override val optaction: Option[Expr],
                     override val contract: Option[OperationContract],
                     override val declcomment: String)
    extends Anydeclaration /* optlabel declprocdecl labdecltype optaction declcomment */ {

  override def labopdeclp: Boolean = true

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_labopdecl(container, pos, this)
  override def declproc = declprocdecl.proc;

}
