/*
 * Finds and rewrites subexpressions of an expression addressed by a path of integers.
 * find_expr_to_path_h follows a path and collects the candidate subexpressions met on the way,
 * each paired with the part of the path not yet used. replace_expr_at_path_h follows a path the
 * same way, matches the expression at its end against pat_xpr modulo the ACI list, and rebuilds
 * every enclosing expression around new_xpr. Both also return a flag that is true when the path
 * went into a program under a modality. Below an application, path element 0 selects the function
 * part, and 1 followed by an index selects an argument.
 */
package kiv.rule

import kiv.expr._
import kiv.printer.Prettyprint._
import kiv.prog._
import kiv.rewrite._
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util.Typeerror
import ExprConstrs._
import ProgConstrs._
import kiv.simplifier.Csimprule

trait RewriteLemmaExpr {
  this: Expr =>

  /**
   * Returns the candidates together with whether a program was entered. Under a lambda, all or ex,
   * every candidate whose free variables meet the bound variables is dropped.
   */
  def find_expr_to_path_h(path: List[Int]): (List[(Expr, List[Int])], Boolean) = {
    // An operator is returned with the whole remaining path, so a path that continues into an
    // operator still yields it.
    if (path.isEmpty)
      (List((this.asInstanceOf[Expr], List[Int]())), false)
    else if (this.asInstanceOf[PExprorPatPExpr].opp)
      (List((this.asInstanceOf[Expr], path)), false)
    else if (!this.asInstanceOf[PExpr].allp && !this.asInstanceOf[PExpr].exp)
      if (this.asInstanceOf[PExpr].lambdap) {
        // The lambda body is one step down; the first path element is skipped whatever its value.
        val (ress, inprog) = this.asInstanceOf[PExpr].lambdaexpr.find_expr_to_path_h(path.tail)
        (ress.filter((res) => disjoint_eq(res._1.free, this.asInstanceOf[PExpr].vl)), inprog)
      }
      else if ((this.asInstanceOf[PExpr].diap || this.asInstanceOf[PExpr].boxp || this.asInstanceOf[PExpr].sdiap) &&
               (this.asInstanceOf[PExpr].prog.callp || this.asInstanceOf[PExpr].prog.bcallp) && path.head == 0 && path.length >= 2) {
        //modalitaet, aber nur bei call nach rechts absteigen.
        val prg = this.asInstanceOf[PExpr].prog
        // Path 0,1,0,i selects the value parameter of the call at index i, counted from 0, and
        // path.drop(4) is followed inside it. For example, 0,1,0,2,1,0 goes to the third value
        // parameter and continues with 1,0.
        if ((prg.callp || prg.bcallp) && path.length > 3 && path(1) == 1 && path(2) == 0) {
          val (res, _) = prg.apl.avalueparamsAsExprs(path(3)).find_expr_to_path_h(path.drop(4))
          (res, true)
        }
        else if (prg.compp && path.length > 2 && path(1) == 0)
          Diae(prg.prog1, this.asInstanceOf[PExpr].fma, this.asInstanceOf[PExpr].exceptions).find_expr_to_path_h(path.tail)
        else if (prg.ifp && path.length > 2 && path(1) == 0) {
          if (!prg.bxp.exprp)
            throw Typeerror(xformat("Error in RewriteLemma: If-bxp should be an Expr but is ~A.", prg.bxp))
          val bxp = prg.bxp.asInstanceOf[Expr]
          val (res, _) = bxp.find_expr_to_path_h(path.tail)
          (res, true)
        }
        else (List[(Expr, List[Int])](), false)
      }
      else if (!this.asInstanceOf[PExpr].app)
        (List[(Expr, List[Int])](), false)
      else if (path.head == 0) {
        // Path element 0 enters the function part of the application.
        val ri = this.asInstanceOf[PExpr].fct.find_expr_to_path_h(path.tail)
        // For connectives the application itself is never a candidate, only what is found inside
        // the function part; an equation offers only itself, and any other application comes
        // first, before the candidates from its function part.
        if (this.asInstanceOf[ExprfunsExpr].conp || this.asInstanceOf[ExprfunsExpr].disp ||
            this.asInstanceOf[ExprfunsExpr].impp || this.asInstanceOf[ExprfunsExpr].itep ||
            this.asInstanceOf[ExprfunsExpr].equivp || this.asInstanceOf[ExprfunsExpr].negp)
          ri
        else if (this.asInstanceOf[ExprfunsExpr].itep || this.asInstanceOf[ExprfunsExpr].eqp)
          (List((this.asInstanceOf[Expr], path)), false)
        else ri match { case (res, inprog) => ((this.asInstanceOf[Expr], path) :: res, inprog) }
      }
      else {
        // Arguments are addressed as 1 followed by an index counted from 0; a first element above
        // 1, or a path that ends right after it, fails.
        val carpath = path.head
        val cdrpath = path.tail
        if (carpath > 1) fail
        else if (cdrpath.isEmpty) fail
        else {
          val cadrpath = cdrpath.head
          val cddrpath = cdrpath.tail
          // The index must lie inside the argument list; with three arguments only 0 to 2 pass.
          if (1 + cadrpath > this.asInstanceOf[PExpr].termlist.length) fail
          else {
            val cadrsel = this.asInstanceOf[PExpr].termlist(cadrpath)
            cadrsel.find_expr_to_path_h(cddrpath)
          }
        }
      }
    else this.asInstanceOf[PExpr].fma.find_expr_to_path_h(path.tail) match {
      case (ress, inprog) =>
        (ress.filter((res) => disjoint_eq(res._1.free, this.asInstanceOf[PExpr].vl)), inprog)
    }
  }

  /**
   * Returns the rebuilt expression, the simplifier rules used by the AC match, and whether the
   * path went through a program. Paths are read as in find_expr_to_path_h.
   */
  def replace_expr_at_path_h(pat_xpr: Expr, new_xpr: Expr, path: List[Int], acilist: ACIList): (Expr, List[Csimprule], Boolean) = {
    //bool sagt, ob progrules benutzt wurden.
    if (path.isEmpty || this.asInstanceOf[PExprorPatPExpr].opp) {
      // At the end of the path the whole expression must equal pat_xpr modulo the ACI list, and it
      // is then replaced by new_xpr.
      val simplist = this.asInstanceOf[EqualmodACExpr].equal_mod_ac(pat_xpr, acilist) //pat_xpr darf nicht modified werden
      (new_xpr, simplist, false) //termersetzung
    } else if (this.asInstanceOf[PExpr].allp || this.asInstanceOf[PExpr].exp || this.asInstanceOf[PExpr].lambdap) {
      // Rewriting under a binder fails when any bound variable occurs free in pat_xpr.
      if (!disjoint_eq(pat_xpr.free, this.asInstanceOf[PExpr].vl)) fail
      else {
        // The binder is rebuilt with the same variables around the new body.
        val old_sub = if (this.asInstanceOf[PExpr].lambdap) this.asInstanceOf[PExpr].lambdaexpr else this.asInstanceOf[PExpr].fma
        val new_sub = old_sub.replace_expr_at_path_h(pat_xpr, new_xpr, path.tail, acilist)
        (if (this.asInstanceOf[PExpr].allp) mkall(this.asInstanceOf[PExpr].vl, new_sub._1)
        else if (this.asInstanceOf[PExpr].exp) mkex(this.asInstanceOf[PExpr].vl, new_sub._1)
        else mklambda(this.asInstanceOf[PExpr].vl, new_sub._1), new_sub._2, new_sub._3)
      }
    } else if ((this.asInstanceOf[PExpr].diap || this.asInstanceOf[PExpr].boxp || this.asInstanceOf[PExpr].sdiap) &&
      path.head == 0 && path.length >= 2) {
      //modalitaet
      val prg = this.asInstanceOf[PExpr].prog
      if (prg.callp && path.length > 3 && path(1) == 1 && path(2) == 0) {
        val new_sub = this.asInstanceOf[PExpr].prog.apl.avalueparamsAsExprs(path(3)).replace_expr_at_path_h(pat_xpr, new_xpr, path.drop(4), acilist)
        // set counts from 1, so 1 + path(3) replaces the value parameter chosen by the 0-based
        // index; var and out parameters stay as they are.
        val newcall = mkcall(prg.proc, mkapl(set(1 + path(3), new_sub._1, prg.apl.avalueparams), prg.apl.avarparams, prg.apl.aoutparams))
        (if (this.asInstanceOf[PExpr].diap) Diae(newcall, this.asInstanceOf[PExpr].fma, this.asInstanceOf[PExpr].exceptions)
        else if (this.asInstanceOf[PExpr].sdiap) Sdiae(newcall, this.asInstanceOf[PExpr].fma, this.asInstanceOf[PExpr].exceptions)
        else Boxe(newcall, this.asInstanceOf[PExpr].fma, this.asInstanceOf[PExpr].exceptions), new_sub._2, true)
      }
      else if (prg.compp && path(1) == 0) {
        // For a compound, a diamond around its first program alone is rewritten, and the changed
        // first program is put back in front of the unchanged second one. The original modality
        // kind is then restored and the flag is set to true.
        val (newdia, simps, _) = Diae(prg.prog1, this.asInstanceOf[PExpr].fma, this.asInstanceOf[PExpr].exceptions).replace_expr_at_path_h(pat_xpr, new_xpr, path.tail, acilist)
        val newprg = Comp(newdia.prog, prg.prog2)
        (if (this.asInstanceOf[PExpr].diap) Diae(newprg, this.asInstanceOf[PExpr].fma, this.asInstanceOf[PExpr].exceptions)
        else if (this.asInstanceOf[PExpr].sdiap) Sdiae(newprg, this.asInstanceOf[PExpr].fma, this.asInstanceOf[PExpr].exceptions)
        else Boxe(newprg, this.asInstanceOf[PExpr].fma, this.asInstanceOf[PExpr].exceptions), simps, true)
      }
      else if (!prg.ifp || path(1) != 0) fail
      else {
        // A test that is not an expression raises a Typeerror rather than an ordinary failure.
        if (!prg.bxp.exprp)
          throw Typeerror(xformat("Error in RewriteLemma: If-bxp should be an Expr but is ~A.", prg.bxp))
        val bxp = prg.bxp.asInstanceOf[Expr]
        val new_sub = bxp.replace_expr_at_path_h(pat_xpr, new_xpr, path.tail, acilist)
        // Only the test changes; both branches are kept.
        val newif = If(new_sub._1, prg.prog1, prg.prog2)
        (if (this.asInstanceOf[PExpr].diap) Diae(newif, this.asInstanceOf[PExpr].fma, this.asInstanceOf[PExpr].exceptions)
        else if (this.asInstanceOf[PExpr].sdiap) Sdiae(newif, this.asInstanceOf[PExpr].fma, this.asInstanceOf[PExpr].exceptions)
        else Boxe(newif, this.asInstanceOf[PExpr].fma, this.asInstanceOf[PExpr].exceptions), new_sub._2, true)
      }
    }
    else if (!this.asInstanceOf[PExpr].app) fail
    else if (path.head == 0) {
      // orl receives two alternatives for path element 0: rewriting inside the function part, or
      // replacing the whole application. Each alternative fails for the operator kinds it does not
      // handle.
      orl(
        {
          // Equations and if-then-else are never entered through their function part.
          if (!this.asInstanceOf[ExprfunsExpr].eqp && !this.asInstanceOf[ExprfunsExpr].itep) {
            val new_sub1 = this.asInstanceOf[PExpr].fct.replace_expr_at_path_h(pat_xpr, new_xpr, path.tail, acilist)
            (mkap(new_sub1._1, this.asInstanceOf[PExpr].termlist), new_sub1._2, new_sub1._3)
          } else fail
        },
        {
          // Connectives are never replaced as a whole here, while equations and other applications
          // can be.
          if (this.asInstanceOf[ExprfunsExpr].conp || this.asInstanceOf[ExprfunsExpr].disp ||
            this.asInstanceOf[ExprfunsExpr].impp || this.asInstanceOf[ExprfunsExpr].itep ||
            this.asInstanceOf[ExprfunsExpr].equivp || this.asInstanceOf[ExprfunsExpr].negp) fail
          else {
            val simplist = this.asInstanceOf[EqualmodACExpr].equal_mod_ac(pat_xpr, acilist) //pat_xpr darf nicht modified werden
            (new_xpr, simplist, false) //termersetzung
          }
        })
    }
    else {
      // Argument selection works as in find_expr_to_path_h.
      val carpath = path.head
      val cdrpath = path.tail
      if (carpath > 1) fail
      else if (cdrpath.isEmpty) fail
      else {
        val cadrpath = cdrpath.head
        val cddrpath = cdrpath.tail
        val args = this.asInstanceOf[PExpr].termlist
        if (1 + cadrpath > args.length) fail
        else {
          // args is indexed from 0 and set from 1, so both address the same argument.
          val new_sub = args(1 + cadrpath - 1).replace_expr_at_path_h(pat_xpr, new_xpr, cddrpath, acilist)
          (mkap(this.asInstanceOf[PExpr].fct, set(1 + cadrpath, new_sub._1, args)), new_sub._2, new_sub._3)
        }
      }
    }
  }
}
