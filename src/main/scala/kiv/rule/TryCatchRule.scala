/*
 * Rewrites a try-catch that leads a WPFma formula when the try body itself begins with a throw.
 * check accepts a formula whose leading statement is a try-catch, and modify then picks the
 * handler for the thrown operation and puts that handler's program in place of the leading
 * statement. The result is a single new formula. The two objects below apply the rule on the left
 * and the right side.
 */
package kiv.rule

import kiv.util.Basicfuns._
import kiv.util.ScalaExtensions._
import kiv.util.Typeerror
import kiv.expr._
import kiv.prog._
import kiv.kivstate.Devinfo
import kiv.proof._

class TryCatchRule(loc : Fmaloc, name : String) extends SimpleRule(loc, false, name, Set(Maingoaltype)) {
  def check(e : Expr, d : Devinfo) : Boolean =
    // Only the try-catch shape is tested here; whether the body starts with a throw is checked
    // later in modify, which fails otherwise.
    e.WPFmap && (e.leading_seq_stm_phi match {
      case TryCatch(_, _) => true
      case _ => false
    })

  def modify(phi : Expr, restseq : Seq, devinfo: Devinfo): List[Expr] = {
    modify_trycatch(phi, devinfo)
  }

  def modify_trycatch(e : Expr, d : Devinfo) : List[Expr] = {
    // builds the exception specifications for the handlers; exceptions not caught
    // by any handler are kept unless there is a default handler
    def get_excep_specs(constructor : (PExpr, Expr, List[ExceptionSpecification]) => Expr,
                        handlers : List[ExceptionHandler],
                        phi : Expr,
                        exceptions : List[ExceptionSpecification]) : List[ExceptionSpecification] = {
      val has_default = handlers.exists(_.isInstanceOf[DefaultHandler])
      val new_spec : List[ExceptionSpecification] = handlers.map {
        case OpHandler(op, prog) => OpExceptionSpecification(op, constructor(prog, phi, exceptions))
        case DefaultHandler(prog) => DefaultExceptionSpecification(constructor(prog, phi, exceptions))
      }
      if (has_default)
        new_spec
      else {
        val caught_exceptions = handlers.filterType[OpHandler].map(_.op)
        val other_exceptions = exceptions.filter {
          case OpExceptionSpecification(op, _) => !caught_exceptions.contains(op)
          case _ => true
        }
        new_spec ++ other_exceptions
      }
    }

    val stm = e.leading_seq_stm_phi
    if (!stm.trycatchp) fail

    val throw_prog = stm.prog.leading_seq_stm
    // Only a throw that leads the try body is resolved; any other leading statement aborts the
    // rule.
    if (!throw_prog.throwp) fail
    val handlers = stm.handlers
    // The operation's own handler wins over the default handler; for example, throwing E with
    // handlers for E and a default selects E's program.
    def find_handler_for_op(prog : PExpr, handlers : List[ExceptionHandler]) = prog match {
      case t : Throw0 => {
        val op_handler = handlers find (_.op == t.op)
        op_handler match {
          case Some(op_handler) => op_handler.prog
          case None =>
            val default_handler = handlers find (_.isInstanceOf[DefaultHandler])
            default_handler match {
              case Some(dh) => dh.prog
              // With neither a matching nor a default handler, the throw itself replaces the
              // try-catch, so the exception propagates outward.
              case None => t
            }
        }
      }
      case _ => throw Typeerror("prog should be of type Throw")
    }
    val handler_prog = find_handler_for_op(throw_prog, handlers)
    // The cast relies on check having required e.WPFmap.
    val new_phi = e.asInstanceOf[WPFma].repl_leading_stm_wpfma(Some(handler_prog))
    List(new_phi)
  }

  def update (tree:Tree, goalinfo:Goalinfo,restargs:Rulerestarg) =
    RuleGenerator.generic_update_fun(tree, goalinfo, restargs)
}

object TryCatchLeft extends TryCatchRule(Leftloc, "try-catch left") {
}

object TryCatchRight extends TryCatchRule(Rightloc, "try-catch right") {
}
