/*
 * Helper functions for substitution maps: they give maps a fixed name order, collect domains and
 * codomain variables, and split a substitution into entries that can be applied directly and
 * entries that need fresh names or assignments. The expression and program instantiation code
 * calls these splitters. It turns leftover entries into assignment programs with seqinst_to_seqasg
 * and parinst_to_parasg, and renames clashing bound variables through inst_quant.
 */
package kiv.expr

import kiv.util.{Typeerror, Primitive, ListFct, Destrfuns}
import kiv.prog.{Parasg1, ProgFct, ProgConstrs, Assign, Prog}
import kiv.signature.DefNewSig

object Inst {

  /**
   * Map iteration order is unspecified, so entries are sorted by variable name; that makes every
   * result below that walks a sorted list repeatable.
   */
  def toSortedList(subst : Map[Xov, Expr]) = subst.toList.sortWith(_._1.xovsym.name < _._1.xovsym.name)

  def vars_cod(subst: Map[Xov, Expr]) = toSortedList(subst).foldLeft(List[Xov]())((vl, pa) =>
    Primitive.detunion_eq (vl, pa._2.vars))

  def dom(subst: Map[Xov, Expr]): List[Xov] = Primitive.fsts(toSortedList(subst))

  /**
   * Entries whose variable is in vars move to the second map under a fresh variable and are
   * recorded in the renaming pair; the rest stay in the first map. Example: {a->t, b->s} with vars
   * [a] gives ({b->s}, {a1->t}, ([a],[a1])). a1 is added to pats and fb for the remaining entries,
   * so two fresh names never collide.
   */
  def split_isubst(subst: Map[Xov, Expr], vars:List[Xov], pats:List[Xov], fb:List[Xov]) : (Map[Xov, Expr], Map[Xov, Expr], (List[Xov], List[Xov])) =
    if(subst.isEmpty) (Map.empty, Map.empty, (Nil, Nil))
    else {
      val x = subst.head._1
      val tau = subst.head._2
      if (vars.contains(x)) {
        val newx = DefNewSig.newxov(x.xovsym.name, x.typ, x.flexiblep, pats, fb, true, false)
        val (sub1, sub2, ren) = split_isubst(subst.tail, vars, newx :: pats, newx :: fb)
        (sub1, sub2+(newx->tau), (x::ren._1, newx::ren._2))
      }
      else {
        val (sub1, sub2, ren) = split_isubst(subst.tail, vars, pats, fb)
        (sub1+(x->tau), sub2, ren)
      }
    }

  /* Als seqinst to prog, die seq-subst geht als reihe von asignments redundanzfrei zu uebersetzen. */

  def seqinst_to_seqasg(subst:List[(Xov,Expr)]) : Option[Prog] =
    // Each pair becomes a one-element Parasg1, and the pieces are joined with ProgFct.mk_compound
    // in list order; empty input gives None.
    if (!subst.isEmpty) {
      val (x, tau) =  subst.head
      ProgFct.mk_compound (Some (Parasg1 (List(ProgConstrs.mkasg(x, tau)))), seqinst_to_seqasg(subst.tail))
    }
    else None

  def parinst_to_parasg(subst:List[(Xov,Expr)]) : Option[Prog] =
    if (!subst.isEmpty)
      // All assignments happen in parallel.
      Some(Parasg1(subst.map(xtau => ProgConstrs.mkasg(xtau._1, xtau._2))))
    else None

  /**
   * Walks x and t in step. A pair goes to (y1,u) if x0 is in y and t0 is a static variable not yet
   * in u, to (y2,t2) if x0 is otherwise in y, to (z1,t4) if x0 is in z, and otherwise to (x1,t1).
   * The tail is classified first, so a later pair claims a shared term: x=[a,b], t=[v,v], y=[a,b]
   * puts b with v in u and a in y2.
   */
  def div_subst(x:List[Xov], t:List[Expr], y:List[Xov], z:List[Xov],
                iy2:List[Xov], it2:List[Xov],
                ix1:List[Xov], it1:List[Expr],
                iy1:List[Xov], iu:List[Xov],
                iz1:List[Xov], it4:List[Expr]) : ((List[Xov], List[Expr]),
    (List[Xov], List[Expr]),
    (List[Xov], List[Xov]),
    (List[Xov], List[Expr])) =
    if(!x.isEmpty) {
      val x0 = x.head
      val t0 = t.head
      val ((y2, t2), (x1, t1), (y1, u), (z1, t4)) =
        div_subst(x.tail, t.tail, y, z, iy2, it2, ix1, it1, iy1, iu, iz1, it4)
      if(y.contains(x0)) {
        t0 match {
          case sx: Xov if (!u.contains(sx) && sx.statxovp) =>
            ((y2,t2), (x1, t1), (x0 :: y1, sx :: u), (z1, t4))
          case _ =>
            ((x0 :: y2, t0::t2), (x1, t1), (y1, u), (z1, t4))
        }
      }
      else {
        if(z.contains(x0))
          ((y2,t2), (x1, t1), (y1, u), (x0 :: z1, t0::t4))
        else ((y2,t2), (x0 :: x1, t0::t1), (y1, u), (z1, t4))
      }
    }
    else ((iy2,it2), (ix1, it1), (iy1, iu), (iz1, it4))

  def inst_exprlist(es:List[Expr], subst:Map[Xov, Expr], tysubst:Map[TyOv, Type], trp:Boolean, substeqp:Boolean) : List[Expr] =
    Primitive.smapcar((expr:Expr) => expr.inst_expr(subst, tysubst, trp, substeqp), es)

  /* Termsubstitution in Einem Zug parallel auf Zuweisungsliste; die dabei neu
benoetigten Variablen werden mitgesammelt. */

  @scala.annotation.tailrec
  def tlinst_assignlist(assigns: List[Assign], vs:List[Xov], subst:Map[Xov, Expr], tysubst:Map[TyOv, Type],
                        parasgvs:List[Xov],
                        resassigns:List[Assign], resnewvars : List[Xov],
                        selp:Boolean) : (List[Assign], List[Xov]) =
    // The new variables of each assignment are prepended to parasgvs, so fresh names made for
    // later assignments avoid them; results are appended to keep the assignment order.
    if (!assigns.isEmpty) {
      val (newassign, newvs) = assigns.head.tlinst(vs, subst, tysubst, parasgvs, selp)
      tlinst_assignlist(assigns.tail, vs, subst, tysubst, newvs  ::: parasgvs, Destrfuns.nconc(resassigns, List(newassign)), newvs ::: resnewvars, selp)
    }
    else (resassigns, resnewvars)

  def split_accessforms(subst : Map[Xov, Expr]) : (Map[Xov, Expr], List[Xov], List[Expr])=
    if (subst.isEmpty) (Map.empty, Nil, Nil)
    else {
      val (vv, vavs, vats) = split_accessforms(subst.tail)
      val vari = subst.head._1; val ter = subst.head._2
      // Entries whose term is a variable go to the map vv; the other entries go to the parallel
      // lists vavs and vats.
      if (ter.xovp) (vv + (vari->ter.asInstanceOf[Xov]), vavs, vats) else (vv, vari :: vavs, ter :: vats)
    }

  def split_varprogexpr_isubst(subst: Map[Xov, Expr], asgvs:List[Xov], pvars:Set[Xov]) : (Map[Xov, Expr], Map[Xov, Expr], Map[Xov,Xov]) = {
    var okvts : Map[Xov, Expr] = Map.empty; var nonvts : Map[Xov, Expr] = Map.empty; var dynokvvs : Map[Xov,Xov] = Map.empty
    var restsubst = toSortedList(subst)
    while(!restsubst.isEmpty) {
      val (vari, ter) = (restsubst.head._1, restsubst.head._2)
      restsubst = restsubst.tail
      // Static variables and unassigned flexible ones are substituted directly. An assigned
      // flexible variable mapped to a flexible variable that is not yet a target becomes a
      // renaming; every other entry needs a fresh variable.
      if(!vari.flexiblep) okvts += (vari->ter)
      else if(!asgvs.contains(vari)) okvts += (vari->ter)
      else if (ter.xovp && ter.flexiblep && !dynokvvs.values.exists(_ == ter)) dynokvvs += (vari->ter.asInstanceOf[Xov])
      else nonvts += (vari->ter)
    }
    // Renamings onto a program variable that is not itself renamed are moved to nonvts until none
    // remain, and each pass removes at least one. Example: with pvars {x,y}, {x->y} is moved,
    // while the swap {x->y, y->x} stays.
    var inters = (pvars diff dynokvvs.keySet) intersect dynokvvs.values.toSet
    while(!inters.isEmpty) {
      val (newnonvts,newdynokvvs) = dynokvvs.partition(dynokvv => inters.contains(dynokvv._2))
      dynokvvs = newdynokvvs; nonvts ++= newnonvts
      inters = (pvars diff dynokvvs.keySet) intersect dynokvvs.values.toSet
    }
    (okvts, nonvts, dynokvvs)
  }

  // renames the bound variables that clash with the substitution before substituting in the body
  def inst_quant(vl:List[Xov], fma : Expr, subst : Map[Xov, Expr], tysubst:Map[TyOv, Type], trp:Boolean, substeqp:Boolean ) : (List[Xov], Expr) = {
    val r_subst = subst -- vl
    val freefma = fma.free
    val r_subst0 = r_subst.filter(xtau => Primitive.contains_eq(freefma, xtau._1))
    // With substeqp set and a body that is not a predicate-logic formula, flexible variables and
    // non-rigid terms are not substituted.
    val r_subst1 = if (fma.plfmap || !substeqp) r_subst0
      else r_subst0.filterNot(vtau => vtau._1.flexiblep ||
        !vtau._2.rigidplfmap)
    val term_vars = vars_cod(r_subst1)
    //die critvars sind die vl.
    val critvars0 = vl
    val icritvars0 = critvars0.map(_.typesubst_xov(tysubst))
    // Fresh names avoid the term variables and the body's other variables, so no term variable is
    // captured by the binder.
    val (pats1, forbs1, new_def) =  (term_vars,
      Primitive.detunion_eq(Primitive.detdifference_eq(fma.vars, vl), term_vars), true)
    val inewvars0 = DefNewSig.new_xov_list (icritvars0, pats1, forbs1, new_def)
    // Only bound variables that got a new name are replaced, and rvl must then equal inewvars0.
    val (icritvars, inewvars) = ListFct.Filter2[Xov, Xov]((prev:Xov, next:Xov ) => prev != next, icritvars0, inewvars0)
    val rvl = Primitive.smapcar((vari:Xov) => vari.repl_xov(icritvars, inewvars), icritvars0)
    if (rvl != inewvars0) throw Typeerror("Internal error in inst")
    val sfma = fma.inst_expr_test(r_subst1 ++ (critvars0 zip inewvars0), tysubst, trp, substeqp)
    (rvl, sfma)
  }


}
