/*
 * Pushes a list of key/value pairs through every kind of program by matching on the node and
 * rebuilding it from its mapped parts. Program parts go back through mapping_apply_dl and pure
 * expression parts through mapping_apply_expr. Where a construct binds variables, its body
 * recurses with a narrowed list from hide, while its other parts keep the full list. Nodes are
 * rebuilt even when nothing inside them changed, except the four leaf statements, which are
 * returned as they are.
 */
package kiv.expr

import kiv.prog._
import kiv.instantiation.Substlist

/**
 * Applies a mapping of atoms to expressions (see MappingApplyExpr) throughout a program: its
 * tests, right hand sides, value parameters and nested formulas. Assigned variables and the var
 * and out parameters of calls stay. A variable bound by the program (let, choose, forall, match)
 * hides the pairs whose key mentions it.
 */
trait MappingApplyPExpr {
  // The self type lets the trait match this against the concrete expression, program and pseudo
  // application classes.
  this: PExpr =>

  def mapping_apply_dl(mapping : List[(Expr, Expr)]) : PExpr = {
    def rec(p : PExpr) : PExpr = p.mapping_apply_dl(mapping)
    def recx(e : Expr) : Expr = e.mapping_apply_expr(mapping)
    // Only the value parameters are mapped, each through rec because they may be program
    // expressions; the var and out lists are reused unchanged.
    def recapl(apl : Apl) : Apl = Apl(apl.avalueparams.map(rec), apl.avarparams, apl.aoutparams)
    // Drops every pair whose key contains one of vs, compared with contains (equality, not
    // identity); e.g. mapping [(f(x), a), (g(y), b)] with vs = [x] leaves [(g(y), b)].
    def hide(vs : List[Xov]) : List[(Expr, Expr)] = mapping.filter(p => p._1.vars.forall(x => !vs.contains(x)))
    this match {
      case e : Expr => e.mapping_apply_expr(mapping)
      case PAp(pfct, ptermlist) => PAp(rec(pfct), ptermlist.map(rec))
      case Skip | Abort | Pblocked | Throw0(_, _) => this
      // The assigned variable is never mapped; an ordinary right side may itself be a program
      // expression and goes through rec, a choose term through recx, and any other assignment kind
      // is kept as is.
      case Parasg1(assignlist1) => Parasg1(assignlist1.map({
        case Asg(vari, term) => Asg(vari, rec(term))
        case Casg(vari, chooseterm) => Casg(vari, recx(chooseterm))
        case a => a
      }))
      case Comp(prog1, prog2) => Comp(rec(prog1), rec(prog2))
      case Por(prog1, prog2) => Por(rec(prog1), rec(prog2))
      case Itlpor(prog1, prog2) => Itlpor(rec(prog1), rec(prog2))
      case Rpar(prog1, prog2) => Rpar(rec(prog1), rec(prog2))
      case Spar(prog1, prog2) => Spar(rec(prog1), rec(prog2))
      case Apar(prog1, prog2) => Apar(rec(prog1), rec(prog2))
      case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
        // The labels are plain expressions; the fair and precedence settings are copied unchanged.
        IntPar(recx(lbl1), rec(prog1), recx(lbl2), rec(prog2), fair, precedence)
      case If0(bxp, prog1, optprog2) => If0(rec(bxp), rec(prog1), optprog2.map(rec))
      case Itlif0(bxp, prog1, optprog2) => Itlif0(rec(bxp), rec(prog1), optprog2.map(rec))
      case While(bxp, prog) => While(rec(bxp), rec(prog))
      case Itlwhile(bxp, prog) => Itlwhile(rec(bxp), rec(prog))
      case Loop(prog, cxp) => Loop(rec(prog), recx(cxp))
      case Pstar(prog) => Pstar(rec(prog))
      case When(prog) => When(rec(prog))
      case Await(bxp) => Await(recx(bxp))
      // Here the test goes through recx, so it must be an expression, whereas If0 and While send
      // their tests through rec.
      case Atomic(movertype, bxp, prog) => Atomic(movertype, recx(bxp), rec(prog))
      case Exprprog(fma) => Exprprog(recx(fma))
      case TryCatch(prog, handlers) => TryCatch(rec(prog), handlers.map({
        case OpHandler(op, hprog) => OpHandler(op, rec(hprog))
        case DefaultHandler(hprog) => DefaultHandler(rec(hprog))
      }))
      case MatchProg(matchVar, matchCases) => MatchProg(matchVar, matchCases.map(mc =>
        MatchCase(mc.matchPat, mc.prog.mapping_apply_dl(hide(mc.matchPat.vars)))))
      // Initialising terms get the full mapping, because the declared variables only scope over
      // the body; declarations of other shapes are kept.
      case Let(vdl, prog) => Let(vdl.map({ case Vardecl(vari, term) => Vardecl(vari, rec(term)); case vd => vd }),
                                 prog.mapping_apply_dl(hide(vdl.map(_.vari))))
      case Itllet(vdl, prog) => Itllet(vdl.map({ case Vardecl(vari, term) => Vardecl(vari, rec(term)); case vd => vd }),
                                       prog.mapping_apply_dl(hide(vdl.map(_.vari))))
      // The test and the body see the chosen variables, so both use inner; prog2 lies outside
      // their scope and gets the full mapping.
      case Choose(choosevl, bxp, prog, prog2) => val inner = hide(choosevl)
        Choose(choosevl, bxp.mapping_apply_expr(inner), prog.mapping_apply_dl(inner), rec(prog2))
      case Itlchoose(choosevl, bxp, prog, prog2) => val inner = hide(choosevl)
        Itlchoose(choosevl, bxp.mapping_apply_expr(inner), prog.mapping_apply_dl(inner), rec(prog2))
      case Forall(forallvl, bxp, prog, optrgfair) => val inner = hide(forallvl)
        // The fairness option is copied without mapping.
        Forall(forallvl, bxp.mapping_apply_expr(inner), prog.mapping_apply_dl(inner), optrgfair)
      case Call(proc, apl) => Call(proc, recapl(apl))
      case Bcall(proc, apl, cxp) => Bcall(proc, recapl(apl), recx(cxp))
      case Precall(procsym, apl) => Precall(procsym, recapl(apl))
      case Annotated(optlabel, optaction, assertionlist, optProg) =>
        // The action is mapped but the assertion list is kept exactly as it was.
        Annotated(optlabel, optaction.map(recx), assertionlist, optProg.map(rec))
      case Labeled3(label, proc, optaction, substlist, optProg) =>
        // The variables of the substitution list stay; only its terms are mapped.
        Labeled3(label, proc, optaction.map(recx), Substlist(substlist.suvarlist, substlist.sutermlist.map(recx)), optProg.map(rec))
      case ReturnProg(returnlabel, returnexpr) => ReturnProg(returnlabel, returnexpr.map(rec))
      case ReturnAsg(optXov, body) => ReturnAsg(optXov, rec(body))
    }
  }
}
