/*
 * Implements the subst equation and flip equation proof rules on sequents. A selected formula is
 * read as an equation: predicates become p = true or p = false, negated antecedent predicates
 * become p = false, and an always-formula contributes its variable equations. The interactive
 * subst_equation_rule collects occurrence paths with find_seq_paths and may let the user pick
 * occurrences through numbered markers. It then builds an Inserteqarg for subst_equation_rule_arg,
 * which rewrites through replaceTermInAntSuc or, for always-formulas, through
 * replace_tleqs_in_seq. A path is an integer list (side, 1-based formula position, inner path),
 * and the traits for PExpr, Prog, Assign and Vdecl number program parts the same way for search
 * and for replacement.
 */
package kiv.rule

import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.expr.ExprConstrs._
import kiv.expr.FormulaPattern.Eq
import kiv.printer.Prettyprint._
import kiv.prog._
import kiv.prog.ProgConstrs._
import kiv.kivstate.Devinfo
import kiv.proof.{Seq, _}
import kiv.proof.TreeConstrs._
import kiv.rewrite.ACIList
import kiv.util.Primitive._
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.ListFct._
import kiv.signature.GlobalSig._
import kiv.command.{ContextFct, Ctxtarg}
import kiv.gui.OutputFunctions._
import kiv.instantiation.SubstitutionFct._
import kiv.simplifier.Csimprule
import kiv.kivstate.Unitinfo

import scala.annotation.tailrec

object Equation {

  /**
   * Accepts predicates, equations and equivalences; unlike the checks in subst_equation_get_eq it
   * admits neither negated predicates nor always-formulas.
   */
  def inseqp(phi : Expr) : Boolean = phi.predp || phi.eqp || phi.equivp;

  /**
   * Extracts the variable equations from a formula of the form always(c1 ∧ ... ∧ cn). Only
   * conjuncts with different sides count, where both sides are dynamic variables or both are
   * primed; of these an unprimed x = y is returned only when x' = y' or y' = x' is also a
   * conjunct. Example: always(x = y ∧ y' = x' ∧ z = 3) gives [x = y], since 3 is not a variable;
   * always(x = y ∧ u = v) gives [], as u = v has no primed partner.
   */
  def tlinseqs(phi : Expr) : List[Expr] =
    // A formula that is not an always, or an always over a single equation rather than a
    // conjunction, yields the empty list.
    if (phi.alwp && phi.fma.conp) {
      val psis = phi.fma.split_conjunction;
      val vareqs = psis.filter(psi => psi.eqp && 
                                      psi.term1!=psi.term2 && 
                                      (psi.term1.dynxovp && psi.term2.dynxovp ||
                                       psi.term1.primep && psi.term2.primep))
      // Equations with a primed left side are never returned; they only serve to select
      // unprimed equations whose primed counterpart is also present.
      val (primeeqs,unprimeeqs) = vareqs.partition(psi => psi.term1.primep);
      // An unprimed candidate cannot have passed the primed alternative of the filter, which needs
      // a primed left side, so both its sides passed dynxovp; the casts to Xov below rely on that.
      unprimeeqs.filter(unprimeeq => {
                             val pt1 = mkprime(unprimeeq.term1.asInstanceOf[Xov])
                             val pt2 = mkprime(unprimeeq.term2.asInstanceOf[Xov])
                             // The primed counterpart may appear in either orientation, so x = y
                             // is kept when x' = y' or y' = x' is a conjunct.
                             primeeqs exists (eq => eq.term1 == pt1 && 
                                                    eq.term2 == pt2 ||
                                                     eq.term1 == pt2 && 
                                                     eq.term2 == pt1)})
    }
    else List()

  /**
   * Holds when tlinseqs finds at least one usable equation, which is how the other methods
   * recognise an always-formula as substitutable.
   */
  def tlinseqp(phi : Expr) = tlinseqs(phi).nonEmpty

  /**
   * Turns a formula with its position into the equation candidates offered to the user, each
   * paired with the position and a rotation flag. A predicate p gives p = true in the antecedent
   * and p = false in the succedent; every other succedent formula gives nothing. An antecedent
   * equation or equivalence gives two entries, e.g. x = y gives (x = y, (pos, false)) and (y = x,
   * (pos, true)), so either direction can be chosen. Negated predicates give p = false;
   * always-formulas accepted by tlinseqp are offered once, unrotated.
   */
  def mk_goofy(pa : (Expr,Fmapos)) : List[(Expr, (Fmapos, Boolean))] = {
    val (e1, fma_pos1) = pa
    val loc = fma_pos1.theloc
    if (e1.predp) List((Eq(e1, if(Leftloc eq loc) true_op else false_op), (fma_pos1, false)))
    else if (!loc.leftlocp) List()
    else
    if (e1.eqp || e1.equivp) List((e1, (fma_pos1, false))) ::: List((e1.rotatedEq, (fma_pos1, true)))
    else
    if (e1.negp && e1.fma.predp) List((mkeq(e1.fma, false_op), (fma_pos1, false)))
    else
    if (tlinseqp(e1)) List((e1, (fma_pos1, false)))
    else List()
  }

  /* Returns the selected formula as an equation: predicates p become p = true (antecedent)
  or p = false (succedent), negated predicates in the antecedent become p = false.
  */
  def subst_equation_get_eq(seq : Seq, fma_pos : Fmapos) : Expr = {
    val ante = seq.ant
    val succ = seq.suc
    val loc = fma_pos.theloc
    val pos = fma_pos.thepos

    // Positions are 1-based, hence pos - 1. No rotation happens here: callers take term1 or term2
    // according to their own rotation flag, and an always-formula is returned whole for tlinseqs
    // to take apart.
    if(Leftloc eq loc)
      ante(pos-1) match {
      case e1 if e1.eqp || e1.equivp || tlinseqp(e1) => e1
      case e1 if e1.predp => Eq(e1, true_op)
      case e1 if e1.negp && e1.fma.predp => mkeq(e1.fma, false_op)
      case _ => throw
          Usererror("Illegal selection of formula in subst_equation_get_eq")}
    else
      succ(pos-1) match {
      case e1 if e1.predp => Eq(e1, false_op)
      case _ => throw
          Usererror("Illegal selection of formula in subst_equation_get_eq")}
  }

  /**
   * Reports applicability without arguments: Oktestres when the sequent from
   * maingoal_get_seq_without_indhyp has an antecedent formula of a kind subst_equation_get_eq
   * accepts there, or a predicate in the succedent; otherwise Notestres.
   */
  def subst_equation_rule_test(seq0 : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    val seq = seq0.maingoal_get_seq_without_indhyp(goalinfo)
    if(!(seq.ant exists (phi => phi.eqp || phi.equivp || phi.predp || phi.negp && phi.fma.predp || tlinseqp(phi))) &&
       !(seq.suc exists (_.predp)))
      Notestres
    else Oktestres
  }
  

  /* find_seq_paths collects the paths to the occurrences of sterm in the formulas at the
  given positions. Each path starts with the side (1 = antecedent, 2 = succedent) and the
  position of the formula.
  */
  def find_seq_paths(sterm : Expr, fmaposlist : List[Fmapos], ntermvars : List[Xov],
                     ante : List[Expr], succ : List[Expr], acilist : ACIList) : List[List[Int]] = {
    // Paths come out in the order of fmaposlist; subst_equation_rule passes antecedent positions
    // before succedent positions, which fixes the marker numbering later on.
    if(fmaposlist.isEmpty) List()
    else {
      val side = fmaposlist.head.theloc

      // Side and position are put in front of each path found inside the formula; an occurrence at
      // inner path [1, 2] in the third succedent formula yields [2, 3, 1, 2].
      val startpath = if(side eq Leftloc) List(1, fmaposlist.head.thepos)
      else List(2, fmaposlist.head.thepos)
      val phi = if(side eq Leftloc) ante(fmaposlist.head.thepos - 1)
                else succ(fmaposlist.head.thepos - 1)
      // The search starts with no bound variables; ntermvars is passed on unchanged so the program
      // searches can skip places where those variables are bound or assigned.
      val pths = phi.find_expr_paths(sterm, List(), ntermvars, acilist)
      (pths map (startpath ::: _)) ::: find_seq_paths(sterm, fmaposlist.tail, ntermvars, ante, succ, acilist)
    }
  }

  /**
   * Applies the paths one after another to the current formula lists, so a later path into the
   * same formula works on the already rewritten formula; the simplifier rules reported by each
   * replace_term_expr are merged into used_rules with detunion. Any malformed path aborts the
   * whole call with fail: fewer than two entries, a side other than 1 or 2, position 0, or a
   * position beyond the list.
   */
  @tailrec
  def replaceTermInSeq(ante1 : List[Expr], succ1 : List[Expr], path_list : List[List[Int]], newterm : Expr,
                       oldterm : Expr, acilist : ACIList, used_rules : List[Csimprule]) : ((List[Expr], List[Expr]), List[Csimprule]) = 
    if(path_list.isEmpty)
      ((ante1, succ1), used_rules)
    else {
      val cpath = path_list.head
      // A path needs at least the side and the position.
      if(cpath.isEmpty || cpath.tail.isEmpty)
        fail
      else {
        val side = if (cpath.head==1) Leftloc
                  else if (cpath.head==2) Rightloc
                  else fail
        val pos = cpath.tail.head
        val path = cpath.tail.tail
        if (side == Leftloc) {
          if (pos == 0 || ante1.length < pos)
            fail
          else {
            val nfmaandslist = ante1(pos - 1).replace_term_expr(newterm, path, oldterm, acilist)
            val newfma = nfmaandslist._1
            val simplist = nfmaandslist._2
            val new_used_rules = detunion(used_rules, simplist)
            // Removing and reinserting at the same position keeps every other formula in place, so
            // the positions in the remaining paths still name the same formulas.
            replaceTermInSeq(insert_element(pos, newfma, remove_element(pos, ante1)), succ1, path_list.tail,
                             newterm, oldterm, acilist, new_used_rules)
          }
        }
        else {
          if (pos == 0 || succ1.length < pos)
            fail
          else {
            val nfmaandslist = succ1(pos - 1).replace_term_expr(newterm, path, oldterm, acilist)
            val newfma = nfmaandslist._1
            val simplist = nfmaandslist._2
            val new_used_rules = detunion(used_rules, simplist)
            replaceTermInSeq(ante1, insert_element(pos, newfma, remove_element(pos, succ1)), path_list.tail,
                             newterm, oldterm, acilist, new_used_rules)
          }
        }
      }
    }

  /* replaceTermInAntSuc replaces oldterm with newterm, either at the paths of replacelist or,
  if replacelist is empty, in all formulas of the sequent except the one at fmapos.
  The formula at fmapos is dropped unless keepp is set.
  Returns the new sequent and the list of used simplifier rules.
  */
  def replaceTermInAntSuc(fmapos : Fmapos, keepp : Boolean, ante0 : List[Expr], succ0 : List[Expr],
                          replacelist : List[List[Int]], oldterm : Expr, newterm : Expr,
                          acilist : ACIList) : (Seq, List[Csimprule]) = {
    val leftp = fmapos.theloc.leftlocp
    val pos = fmapos.thepos
    if(!replacelist.isEmpty) {
      // orl turns a fail from an illegal path into the error reported through print_error_anyfail.
      val ((ante1, succ1), usedrules) =
        orl(replaceTermInSeq(ante0, succ0, replacelist, newterm, oldterm, acilist, List()),
            print_error_anyfail ("subst-equation-rule-arg: illegal path"))
      // Replacement kept all positions, so pos still indexes the equation and it can be dropped
      // here unless keepp is set.
      val ante = if(keepp || !leftp) ante1
      else remove_element(pos, ante1)
      val succ = if(keepp || leftp) succ1
      else remove_element(pos, succ1)
      (mkseq(ante, succ), usedrules)
    }
    else {
      // Without paths the equation is taken out before rewriting, so it is not rewritten by its
      // own substitution; origphi is kept so it can return to the same position when keepp is set.
      // Example: with keepp, s = t, A |- B rewrites A and B and then reinserts s = t as the first
      // antecedent formula.
      val origphi = (if(leftp) ante0 else succ0)(pos - 1)
      val ante1 = if(leftp) remove_element(pos, ante0) else ante0
      val succ1 = if(leftp) succ0 else remove_element(pos, succ0)
      val strseq = mkseq(ante1, succ1).seqToStructseq(false, false)

      // eqokinprog picks the substitution function: subst_term_checked when seqToStructseq gives
      // None or its result implies the delta of both oldterm and newterm, otherwise
      // subst_term_not_in_prog.
      val eqokinprog = strseq.isEmpty || (strseq.get.implies(oldterm.delta) &&
                                          strseq.get.implies(newterm.delta))
      val (ante2, ur1) = if (eqokinprog) subst_term_checked(ante1, oldterm, newterm, acilist)
                         else subst_term_not_in_prog(ante1, oldterm, newterm, acilist)
      val (succ2, ur2) = if (eqokinprog) subst_term_checked(succ1, oldterm, newterm, acilist)
                         else subst_term_not_in_prog(succ1, oldterm, newterm, acilist)
      // Simplifier rules used on the two sides are merged with detunion.
      val usedrules = detunion(ur1, ur2)

      val ante3 = if(!keepp || !leftp) ante2
      else insert_element(pos, origphi, ante2)
      val succ3 = if(!keepp || leftp) succ2
      else insert_element(pos, origphi, succ2)
      (mkseq(ante3, succ3), usedrules)
    }
  }


  /* replaceTermOccurrencesWithMarkers replaces oldterm at the given paths with marker
  variables named #i#, numbered from firstfreeno on. Returns the new formula lists
  and the names of the markers.
  */
  @tailrec
  def replaceTermOccurrencesWithMarkers(ante1 : List[Expr], succ1 : List[Expr], path_list : List[List[Int]],
                                        oldterm : Expr, firstfreeno : Int, mvnames : List[String],
                                        acilist : ACIList) : ((List[Expr], List[Expr]), List[String]) =
    if(path_list.isEmpty)
      ((ante1, succ1), mvnames)
    else {
      val cpath = path_list.head
      if(cpath.isEmpty || cpath.tail.isEmpty)
        fail
      else {
        val side = if(cpath.head==1) Leftloc
                   else if (cpath.head==2) Rightloc
                   else fail
        val pos = cpath.tail.head
        val path = cpath.tail.tail
        // Markers are numbered consecutively from firstfreeno, one per path in order; started at 1
        // as in subst_equation_rule, the paths get #1#, #2#, ..., so marker i stands for paths(i -
        // 1).
        val mvname = lformat("#~A#", firstfreeno)
        // The marker variable takes oldterm's type so the rewritten formula keeps its typing.
        val newterm = new Xov(Symbol(mvname), oldterm.typ, false)
        if(side == Leftloc) {
          if(pos == 0 || ante1.length < pos)
            fail
          else {
            // Only the formula is kept; the simplifier rules of this replacement are not
            // collected.
            val newfma = ante1(pos-1).replace_term_expr(newterm, path, oldterm, acilist)._1
            replaceTermOccurrencesWithMarkers(insert_element(pos, newfma, remove_element(pos, ante1)),
                                              succ1, path_list.tail, oldterm, firstfreeno + 1,
                                              mvnames :+ mvname, acilist)
          }
        }
        else {
          if(pos == 0 || succ1.length < pos)
            fail
          else {
            val newfma = succ1(pos - 1).replace_term_expr(newterm, path, oldterm, acilist)._1
            replaceTermOccurrencesWithMarkers(ante1, insert_element(pos, newfma, remove_element(pos, succ1)),
                                              path_list.tail, oldterm, firstfreeno + 1,
                                              mvnames :+ mvname, acilist)
          }
        }
      }
    }


  /**
   * Checks an explicit Inserteqarg before application; every fail inside the block becomes
   * Notestres through the enclosing orl. The position must be in range, must not be the induction
   * hypothesis in the antecedent (1 + antmainfmano on main goals, otherwise the last antecedent
   * formula), and must hold a formula of a kind subst_equation_get_eq accepts on that side.
   */
  def subst_equation_rule_arg_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    orl({
      if(!arg.inserteqargp)
        fail
      else {
        val rotatep = arg.inserteqrotatep
        val keepp = !arg.inserteqdropp
        val fmapos = arg.inserteqfmapos
        val leftp = fmapos.theloc.leftlocp
        val pos = fmapos.thepos
        val replacelist = arg.inserteqpaths
        val ante = seq.ant
        val succ = seq.suc
        val relfmas = if(leftp) ante else succ
        /* if considered seq originates from ind-hypothesis formula, don't apply rule */
        if(pos==0 || pos>relfmas.length ||
           (leftp && (if(goalinfo.goaltype eq Maingoaltype) goalinfo.indhypp && pos==1+goalinfo.antmainfmano
           else goalinfo.indhypp && pos==relfmas.length)) ||
           ((leftp && (relfmas(pos-1).eqp || relfmas(pos-1).equivp || tlinseqp(relfmas(pos-1)) || (relfmas(pos-1).negp && relfmas(pos-1).fma.predp)) ||
             relfmas(pos-1).predp))==false)
          fail
        else {
          /* We have to deal with two cases depending on whether replacelist is given as argument or not*/
          if(replacelist.isEmpty)
            // With no paths the rule rewrites everywhere, which needs no further check here.
            Oktestres
          else {
            val phi = subst_equation_get_eq(seq, arg.inserteqfmapos)
            val tlp = phi.alwp
            // For always-formulas the paths are not checked, because subst_equation_rule_arg
            // substitutes through replace_tleqs_in_seq without them; only tlinseqp must hold.
            if (tlp) {
              if(!(tlinseqp(phi))) Notestres
              else Oktestres
            }
            else {
              /* oldterm and newterm are determined; replaceTermInSeq fails on illegal paths */
              val newterm = if(rotatep) phi.term1 else phi.term2
              val oldterm = if(rotatep) phi.term2 else phi.term1

              val sysinfo = devinfo.devinfosysinfo
              val simpstuff = sysinfo.sysdatas.datasimp
              val acilist = simpstuff.dsimplist.acilist
              // The result is discarded: the call only serves to fail on an illegal path, which
              // the orl turns into Notestres.
              replaceTermInSeq(ante, succ, replacelist, newterm, oldterm, acilist, List())
              Oktestres
            }
          }
        }
      }
    }, Notestres)

  /**
   * Substitutes each left-hand dynamic variable by its right-hand one across the whole sequent
   * with subst_seq, the always-formula included; inseqs [x = y] replaces x by y everywhere. No
   * simplifier rules are reported, hence the empty list. Both sides must be dynamic variables,
   * which tlinseqs already ensures for the equations it returns.
   */
  def replace_tleqs_in_seq[A,B](inseqs : List[Expr], fmapos : A, keepp : B,
                                seq : Seq) : (Seq, List[Nothing]) = {
    val lhs = inseqs map (_.term1)
    val rhs = inseqs map (_.term2)
    if(!lhs.forall(_.dynxovp) || !rhs.forall(_.dynxovp))
      print_error_fail("Internal error in replace-tleqs-in-seq")
    (seq.subst_seq(el2xl(lhs), rhs, true, false), List())
  }

  /**
   * Applies the rule for a given Inserteqarg. The equation comes from subst_equation_get_eq; an
   * always-formula goes through replace_tleqs_in_seq, anything else through replaceTermInAntSuc
   * with the ACI list of the simplifier data. The new sequent is the single premise of the
   * validation tree, and mk_lemma_tree_plus receives the used simplifier rules and supplies the
   * lemma tree and lemma lists stored in the result. The returned position is 0 when the equation
   * was kept or is an always-formula, otherwise its old position.
   */
  def subst_equation_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                              devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val rotatep = arg.inserteqrotatep
    val keepp = !arg.inserteqdropp
    val fmapos = arg.inserteqfmapos
    val leftp = fmapos.theloc.leftlocp
    val pos = fmapos.thepos
    val replacelist = arg.inserteqpaths

    val ante = seq.ant
    val succ = seq.suc
    val origphi = (if(leftp) ante else succ)(pos-1)

    val phi = subst_equation_get_eq(seq, fmapos)

    val tlp = phi.alwp
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase

    val (new_seq, usedrules) =
      if(tlp) {
        val inseqs = tlinseqs(phi)
        if(inseqs.isEmpty)
          print_error_fail("Internal error in tl-case of insert-equation-rule-arg")

        replace_tleqs_in_seq(inseqs, fmapos.thepos, keepp, seq)
      }
      else {
        // Unrotated, term1 is replaced by term2; rotated, term2 by term1.
        val oldterm = if(rotatep) phi.term2 else phi.term1
        val newterm = if(rotatep) phi.term1 else phi.term2
        val simpstuff = sysinfo.sysdatas.datasimp
        val acilist = simpstuff.dsimplist.acilist
        replaceTermInAntSuc(fmapos, keepp, ante, succ, replacelist, oldterm, newterm, acilist)
      }
    val res_tree = mkvtree(seq, List(new_seq), Text("subst equation"))
    val (lem_tree, used_lems, glob_used) = res_tree.mk_lemma_tree_plus(usedrules, "subst equation", base, sysinfo)
    new Ruleresult("subst equation", lem_tree, Refineredtype,
                   arg, Ginfosfmaposrestarg(used_lems,
                       Fmapos(fmapos.theloc, if(keepp || (tlp && phi.alwp)) 0 else fmapos.thepos)),
                   Simplifierresult(glob_used))
  }

/*
 * rule: subst-equation-rule
 * formulas: s = t, A |- B
 *           ---------------------
 *           [t/s]A |- [t/s]B
 * where the equation s = t may be kept or dropped.
 * arguments: kept in Inserteqarg
 */

  def subst_equation_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                          devinfo : Devinfo) : Ruleresult = {
    val indhyppos = if (goalinfo.indhypp)
      // Antecedent position of the induction hypothesis: 1 + antmainfmano on main goals, the last
      // antecedent formula otherwise, and -1, matching no position, when there is none.
      if (goalinfo.goaltype == Maingoaltype) 1 + goalinfo.antmainfmano else seq.ant.length else -1
    // The function fails at the induction hypothesis position so that mapremove2 can leave that
    // entry out of the offered candidates.
    val fma_pos_ant = mapremove2((x:Expr, y : Int) =>
                                 if (y == indhyppos) fail
                                 else (x, Fmapos(Leftloc, y)),
                                 seq.ant, List.range(1, 1+seq.ant.length))
    val fma_pos_suc = Map2((x:Expr, y : Int) => (x, Fmapos(Rightloc, y)),
                           seq.suc, List.range(1, 1+seq.suc.length))
    val fma_pos = fma_pos_ant ::: fma_pos_suc
    val allgoofies= FlatMap((p:(Expr, Fmapos)) => mk_goofy(p), fma_pos)

    val (pos, (_, dropp)) = print_buttonlist_opt("Equation", "Choose equation to substitute left hand with right hand side).", format_fmas(fsts(allgoofies)))
    // The chosen button index is 1-based; the position and rotation flag of the candidate come
    // from mk_goofy.
    val (pos1, rotatep1) = allgoofies(pos-1)._2
    val Seq(ante1,succ1) = seq
    val fmla = subst_equation_get_eq(seq, pos1)
    val tlp = fmla.alwp

    if (tlp) {
      val arg = Inserteqarg(pos1, rotatep1, dropp, List())
      subst_equation_rule_arg(seq, goalinfo, testres, devinfo, arg)
    }
    else {
        val oldterm = if(rotatep1) fmla.term2 else fmla.term1
        val newterm = if(rotatep1) fmla.term1 else fmla.term2
        val sysinfo = devinfo.devinfosysinfo
        val simpstuff = sysinfo.sysdatas.datasimp
        val acilist = simpstuff.dsimplist.acilist
        val paths =
          {
            val sucposlist1 = List.range(1, 1+succ1.length) map (Fmapos(Rightloc, _))
            // The selected equation itself is excluded from the occurrence search.
            val sucposlist2 = if (pos1.theloc == Rightloc) remove_element(pos1.thepos, sucposlist1) else sucposlist1
            val antposlist1 = List.range(1, 1+ante1.length) map (Fmapos(Leftloc, _))
            val antposlist2 = if(pos1.theloc == Leftloc) remove_element(pos1.thepos, antposlist1) else antposlist1
            val seqposlist = antposlist2 ::: sucposlist2
            // newterm's free variables go in as ntermvars, so the program search skips places
            // where they are bound or assigned.
            find_seq_paths(oldterm, seqposlist, newterm.free, ante1, succ1, acilist)
          }
        // with several occurrences the user chooses where the term is substituted
        val repl =
          {
            // Markers are only shown for at least two occurrences; with one or none the path list
            // stays empty and replaceTermInAntSuc rewrites everywhere.
            if (paths.length>=2) {
              val ((printant1, printsucc1), printmvs1) =
                orl(replaceTermOccurrencesWithMarkers(ante1, succ1, paths, oldterm, 1, List(), acilist),
                    print_error_anyfail(lformat("Internal error: Illegal paths ~A in replace-term-by-mv.", paths)))
              val printant2 =
                {val antpaths1 = paths.filter(1==_.head)
                 val antpaths2 = mapremove((x: List[Int]) => if(x.length < 2) fail else x(1), antpaths1)
                 val antpaths3 = antpaths2.distinct
                 antpaths3 map (x => printant1(x - 1))
                 }
              val printsucc2 =
                {val succpaths1 = paths.filter(2==_.head)
                 val succpaths2 = mapremove((x: List[Int]) => if(x.length < 2) fail else x(1), succpaths1)
                 val succpaths3 = succpaths2.distinct
                 succpaths3 map (x => printsucc1(x - 1))
                 }
              val printseq = mkseq(printant2, printsucc2)
              val printmvs = "Everywhere" :: printmvs1

              val printheader = xformat("Where do you want to replace ~A by ~A in~2%~A", xpp_truncated(oldterm, 0, 20, false), xpp_truncated(newterm, 0, 20, false), printseq)
              // Choice 1 is "Everywhere" and choice k + 1 is marker #k#, which maps back to
              // paths(k - 1); choosing entries 2 and 4 gives markers 1 and 3, hence paths(0) and
              // paths(2).
              val selected = print_multichoice_list(printheader, printmvs)._1
              // Selecting "Everywhere", alone or together with markers, yields the empty list and
              // so replacement everywhere.
              if(selected.contains(1)) List()
              else {
                val selected2 = selected.map(_ - 1)
                selected2 map (x => paths(x - 1))
              }
            }
            else List()
          }
        val arg = Inserteqarg(pos1, rotatep1, dropp, repl)
        subst_equation_rule_arg(seq, goalinfo, testres, devinfo, arg)
    }
  }

  /**
   * Decides whether a clicked formula offers subst equation: an antecedent equation or equivalence
   * only when the path has more than three entries and its fourth is 1, always-equations and
   * negated predicates only in the antecedent, predicates on either side.
   */
  def ctxt_equation_test_f(fpos : Fmapos, phi : Expr, path : List[Int]) = {
    (fpos.theloc.leftlocp && (phi.eqp || phi.equivp) && path.length > 3 && 1 == path(3)) ||
    (fpos.theloc.leftlocp && tlinseqp(phi)) ||
    phi.predp || (fpos.theloc.leftlocp && phi.negp && phi.fma.predp)
  }

  /**
   * Builds the context menu entries for subst equation; each entry holds a closure that applies
   * the rule only when chosen. The induction hypothesis in the antecedent yields fail, as does a
   * formula rejected by ctxt_equation_test_f. Always-formulas get one entry that drops the
   * formula; others get a discard and a keep entry labelled with the direction.
   */
  def subst_equation_rule_test_context(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Ctxtarg) : List[(String, () => Devinfo)] = {
    val fpos = ContextFct.carg_fpos(arg)
    if (goalinfo.indhypp && fpos.theloc.leftlocp) {
      if (if (goalinfo.goaltype == Maingoaltype) fpos.thepos == 1 + goalinfo.antmainfmano else fpos.thepos == seq.ant.length)
        fail
    }
    val topfma = ContextFct.carg_topfma(seq, arg)
    val path = ContextFct.carg_path(arg)
    val sysinfo = devinfo.devinfosysinfo
    if (ctxt_equation_test_f(fpos, topfma, path)) {
      val tlp = topfma.alwp
      // && stops early, so the fifth path entry is read only for equations and equivalences;
      // predicates are never rotated.
      val rotatep = (topfma.eqp || topfma.equivp) && 1 == path(4)
      // The third Inserteqarg field is the drop flag, as in subst_equation_rule: arg_dis drops the
      // equation, arg_keep keeps it.
      val arg_dis = Inserteqarg(fpos, rotatep, true, List())
      val arg_keep = Inserteqarg(fpos, rotatep, false, List())
      if (tlp) List(("subst tl equation", () => ContextFct.ckivrule_app(devinfo, "subst equation", arg_dis, Oktestres)))
      else List((if (rotatep) "subst equation+discard (right to left)" else "subst equation+discard (left to right)", () => ContextFct.ckivrule_app(devinfo, "subst equation", arg_dis, Oktestres)),
                (if (rotatep) "subst equation+keep (right to left)" else "subst equation+keep (left to right)", () => ContextFct.ckivrule_app(devinfo, "subst equation", arg_keep, Oktestres)))
    }
    else fail
  }

  /**
   * Any equation qualifies, on either side; unit_info is not consulted.
   */
  def is_flip_equation_fma(phi: Expr, unit_info: Unitinfo): Boolean = phi.eqp

  /**
   * Offers flip equation when both the top formula at the clicked position and the clicked
   * subexpression are equations; the rule receives only the formula position, so it flips the top
   * formula.
   */
  def flip_equation_rule_test_context(seq: Seq, ginfo: Goalinfo, devinfo: Devinfo, arg: Ctxtarg): List[(String, () => Devinfo)] = {
    val fpos = ContextFct.carg_fpos(arg)
    val topfma = ContextFct.carg_topfma(seq, arg)
    if (!topfma.eqp) fail
    val phi = ContextFct.carg_xpr(seq, arg)._1
    if (phi.eqp) List(("flip equation", () => ContextFct.ckivrule_app(devinfo, "flip equation", Fmaposarg(fpos), Oktestres)))
    else fail
  }

  def flip_equation_rule_arg[A, B](seq: Seq, goalinfo: A, testres: Testresult,
                                   devinfo: B, arg: Rulearg): Ruleresult = {
    val fmapos = arg.thefmapos
    val phi = seq.get_fma_from_fmapos(fmapos)
    // The same function symbol is applied to the swapped arguments, turning a = b into b = a, and
    // set_fpos puts the result back at the same position; phi must be an equation, as the tests
    // check.
    val new_phi = Ap(phi.fct, List(phi.term2, phi.term1))
    val new_seq = seq.set_fpos(fmapos, new_phi)
    Ruleresult("flip equation", mkvtree(seq, List(new_seq), Text("flip equation")),
               Refineredtype, arg, Fmaposrestarg(fmapos), testres)
  }

  /**
   * Interactive form: lists every formula of both sides, turns the 1-based choice into its
   * position and calls flip_equation_rule_arg.
   */
  def flip_equation_rule[A, B](seq: Seq, goalinfo: A, testres: Testresult,
                               devinfo: B): Ruleresult = {
    val fma_pos_ant = Map2((x:Expr, y : Int) => (x,  Fmapos(Leftloc, y)),
                           seq.ant, List.range(1, 1+seq.ant.length))
    val fma_pos_suc = Map2((x:Expr, y : Int) => (x,  Fmapos(Rightloc, y)),
                           seq.suc, List.range(1, 1+seq.suc.length))
    val fma_posses = fma_pos_ant ::: fma_pos_suc

    val res = print_buttonlist("Flip Equation", "Flip which equation?",
                               format_fmas(fsts(fma_posses)))
    val pos = fma_posses(res._1 - 1)._2
    flip_equation_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(pos))
  }

  /**
   * Both flip tests use the generic RuleGenerator checks with is_flip_equation_fma as the formula
   * criterion.
   */
  def flip_equation_rule_arg_test(x0: Seq, x1: Goalinfo, x2: Devinfo, x3: Rulearg): Testresult =
    RuleGenerator.generic_test_arg(is_flip_equation_fma, x0, x1, x2, x3)

  def flip_equation_rule_test(x0: Seq, x1: Goalinfo, x2: Devinfo): Testresult =
    RuleGenerator.generic_test(is_flip_equation_fma, x0, x1, x2)

}

// Path search and term replacement for program expressions, dispatching on the kind of expression.
trait EquationPExpr {
  self: PExpr =>

  /**
   * Dispatches on the runtime kind of the node; the returned paths are relative to this
   * expression.
   */
  def find_pexpr_paths(sterm: Expr, bvars: List[Xov], ntermvars: List[Xov], acilist : ACIList): List[List[Int]] = this match {
    case e : Expr => e.find_expr_paths(sterm, bvars, ntermvars, acilist)
    case p : Prog => p.find_prog_paths(sterm, bvars, ntermvars, acilist)
    case pap : PAp => pap.find_pap_paths(sterm, bvars, ntermvars, acilist)
  }

  /**
   * Follows a path produced by the search on the same kind of node and returns the rebuilt node
   * with the simplifier rules used.
   */
  def replace_term_pexpr(newterm: Expr, path: List[Int], oldterm: Expr, acilist : ACIList): (PExpr, List[Csimprule]) = this match {
    case e : Expr => e.replace_term_expr(newterm, path, oldterm, acilist)
    case p : Prog => p.replace_term_prog(newterm, path, oldterm, acilist)
    case pap : PAp => pap.replace_term_pap(newterm, path, oldterm, acilist)
  }
}

// Path search and term replacement are not implemented for procedure applications.
trait EquationPAp {
  self: PAp =>

  def find_pap_paths(sterm: Expr, bvars: List[Xov], ntermvars: List[Xov], acilist : ACIList): List[List[Int]] = ???
  def replace_term_pap(newterm: Expr, path: List[Int], oldterm: Expr, acilist : ACIList): (PAp, List[Csimprule]) = ???

}

// Path search and term replacement inside programs.
trait EquationProg {
  self: Prog =>

  /**
   * Numbering of parts: AnyLet uses 1 plus the declaration index, or 2 for the body; Comp uses 1
   * and 2; AnyIf uses 1 for the test, 2 and 3 for the branches; Call uses the value parameter
   * index; Bcall uses 1 for cxp and 2 onward for value parameters; Loop uses 2 for cxp; Parasg1
   * uses the assignment index; While uses 1 for the test. Other programs yield no paths.
   */
  def find_prog_paths(sterm: Expr, bvars: List[Xov], ntermvars: List[Xov], acilist : ACIList): List[List[Int]] = this match {
    case let: AnyLet =>
      val countlist = List.range(1, 1 + let.vdl.length)
      // Entries that are not variable declarations give no paths but still take an index, so
      // indices match positions in vdl.
      val list_of_pths = let.vdl.map(vd => if (vd.vardeclp) vd.term.find_pexpr_paths(sterm, bvars, ntermvars, acilist) else List())
      val list_of_pathlists = Map2((pth: List[List[Int]], nr: Int) => pth map (nr :: _), list_of_pths, countlist)
      val paths1_1 = list_of_pathlists.foldLeft(List[List[Int]]())((List1: List[List[Int]], List2: List[List[Int]]) => append(List1, List2))
      val paths1 = if (paths1_1.isEmpty) List[List[Int]]() else paths1_1 map (1 :: _)
      val vars = let.vdl map (_.vari)
      val allbvars = detunion_eq(bvars, vars)
      // The body is searched only when neither sterm's free variables nor ntermvars meet the outer
      // or let-bound variables, since an occurrence there would refer to different bindings.
      val pths_2 =
        if (disjoint_eq(sterm.free, allbvars) && disjoint_eq(ntermvars, allbvars)) prog.find_pexpr_paths(sterm, allbvars, ntermvars, acilist)
        else List[List[Int]]()
      val paths2 = pths_2 map (2 :: _)
      paths1 ::: paths2
    case Comp(prog1, prog2) =>
      val allbvars1 = detunion_eq(prog1.asgvars, bvars)
      val pths_1 = prog1.find_pexpr_paths(sterm, bvars, ntermvars, acilist)
      // prog2 is searched only if prog1 assigns none of sterm's free variables and none of
      // ntermvars, since after such an assignment the equation need not hold.
      val pths_2 =
        if (disjoint_eq(sterm.free, allbvars1) && disjoint_eq(ntermvars, allbvars1)) prog2.find_pexpr_paths(sterm, allbvars1, ntermvars, acilist)
        else List[List[Int]]()
      val paths1 = pths_1 map (1 :: _)
      val paths2 = pths_2 map (2 :: _)
      paths1 ::: paths2
    case ai: AnyIf =>
      val pths_1 = ai.bxp.find_pexpr_paths(sterm, bvars, ntermvars, acilist)
      val pths_2 = ai.prog1.find_pexpr_paths(sterm, bvars, ntermvars, acilist)
      val pths_3 = ai.prog2.find_pexpr_paths(sterm, bvars, ntermvars, acilist)
      val paths1 = pths_1 map (1 :: _)
      val paths2 = pths_2 map (2 :: _)
      val paths3 = pths_3 map (3 :: _)
      paths1 ::: paths2 ::: paths3
    case Call(_, apl) =>
      val valparamlist = apl.avalueparams
      val countlist = List.range(1, 1 + valparamlist.length)
      val list_of_pths = valparamlist.map(x => x.find_pexpr_paths(sterm, bvars, ntermvars, acilist))
      val list_of_pathlists = Map2((pth: List[List[Int]], nr: Int) => pth map (nr :: _), list_of_pths, countlist)
      list_of_pathlists.foldLeft(List[List[Int]]())((List1: List[List[Int]], List2: List[List[Int]]) => append(List1, List2))
    case Bcall(_, apl, cxp) =>
      val valparamlist = cxp :: apl.avalueparams
      val countlist = List.range(1, 1 + valparamlist.length)
      val list_of_pths = valparamlist.map(x => x.find_pexpr_paths(sterm, bvars, ntermvars, acilist))
      val list_of_pathlists = Map2((pth: List[List[Int]], nr: Int) => pth map (nr :: _), list_of_pths, countlist)
      list_of_pathlists.foldLeft(List[List[Int]]())((List1: List[List[Int]], List2: List[List[Int]]) => append(List1, List2))
    // Only cxp is searched; the loop body contributes no paths.
    case Loop(prog, cxp) =>
      val pths_2 = cxp.find_expr_paths(sterm, bvars, ntermvars, acilist)
      pths_2 map (2 :: _)
    case Parasg1(asglist) =>
      val countlist = List.range(1, 1 + asglist.length)
      // A plain assignment is searched in its term, an assignment with casgp in its chooseterm;
      // any other entry gives no paths.
      val list_of_pths = asglist.map(x => if (x.asgp) x.term.find_pexpr_paths(sterm, bvars: List[Xov], ntermvars, acilist)
      else if (x.casgp) x.chooseterm.find_expr_paths(sterm, bvars: List[Xov], ntermvars, acilist) else List[List[Int]]())
      val list_of_pathlists = Map2((pth: List[List[Int]], nr: Int) => pth map (nr :: _), list_of_pths, countlist)
      list_of_pathlists.foldLeft(List[List[Int]]())((List1: List[List[Int]], List2: List[List[Int]]) => append(List1, List2))
    case While(bxp, prog) =>
      /* only when the loop body assigns none of the variables involved */
      val asgvs = prog.asgvars
      // Only the test is searched, under index 1; the body itself is never searched.
      if (disjoint_eq(sterm.free, asgvs) && disjoint_eq(ntermvars, asgvs)) {
        val pths_1 = bxp.find_pexpr_paths(sterm, bvars, ntermvars, acilist)
        pths_1 map (1 :: _)
      }
      else List[List[Int]]()
    case _ => List[List[Int]]()
  }

  /**
   * Rebuilds the program along a path in the numbering of find_prog_paths and returns the
   * simplifier rules of the inner replacement; an empty path, an unknown first index or an index
   * out of range gives fail.
   */
  def replace_term_prog(newterm: Expr, path: List[Int], oldterm: Expr, acilist : ACIList): (Prog, List[Csimprule]) = this match {
    case let: AnyLet =>
      if(path.isEmpty) fail
      else if(path.head == 1) {
        val pos = path.tail.head
        val vdcllist1 = let.vdl
        val replvdcl1 = vdcllist1(pos - 1)
        val vdcllist2 = remove_element(pos, vdcllist1)
        val rvdclandslist = replvdcl1.replace_term_vardecl(newterm, path.tail.tail, oldterm, acilist)
        val vdcllist3 = insert_element(pos, rvdclandslist._1, vdcllist2)
        (let.AnyLet(vdcllist3, let.prog), rvdclandslist._2)
      }
      else if(path.head == 2) {
        val (sprg, simplist) = let.prog.replace_term_pexpr(newterm, path.tail, oldterm, acilist)
        (let.AnyLet_noeqcheck(let.vdl, sprg), simplist)
      }
      else fail
    case Comp(prog1, prog2) =>
      if(path.isEmpty)
        fail
      else if(path.head == 1) {
        val (sprg1, simplist) = prog1.replace_term_pexpr(newterm, path.tail, oldterm, acilist)
       (mkcomp(sprg1, prog2), simplist)
      }
      else if (path.head == 2 && disjoint_eq(detunion_eq(newterm.free, oldterm.free), prog1.asgvars)) {
        val (sprg2, simplist) = prog2.replace_term_pexpr(newterm, path.tail, oldterm, acilist)
        (mkcomp(prog1, sprg2), simplist)
      }
      else fail
    case Loop(prog, cxp) =>
      if(path.isEmpty)
        fail
      else if (path.head == 2) {
        val (scxp, simplist) = cxp.replace_term_expr(newterm, path.tail, oldterm, acilist)
        (mkloop(prog, scxp), simplist)
      }
      else fail
    case ai: AnyIf =>
      if(path.isEmpty)
        fail
      else if(path.head == 1) {
        val (sbxp, simplist) = ai.bxp.replace_term_pexpr(newterm, path.tail, oldterm, acilist)
        (mkif(sbxp, ai.prog1, Some(ai.prog2)), simplist)
      }
      else if(path.head == 2) {
        val (sprg1, simplist) = ai.prog1.replace_term_pexpr(newterm, path.tail, oldterm, acilist)
      (mkif(ai.bxp, sprg1, Some(prog2)), simplist)
      }
      else if(path.head == 3) {
        val (sprg2, simplist) = ai.prog2.replace_term_pexpr(newterm, path.tail, oldterm, acilist)
        (mkif(ai.bxp, ai.prog1, Some(sprg2)), simplist)
      }
      else fail
    case Call(ope, Apl(vplist1, vars, outs)) =>
      if (!path.isEmpty && path.head != 0 && vplist1.length >= path.head) {
        val pos = path.head
        val replterm1 = vplist1(pos - 1)
        val restl = remove_element(pos, vplist1)
        val (replterm2, simplist) = replterm1.replace_term_pexpr(newterm, path.tail, oldterm, acilist)
        (mkcall(ope, mkapl(insert_element(pos, replterm2,
          restl), vars, outs)), simplist)
      }
      else fail
    case Bcall(ope, apl@Apl(vals, vars, outs), cxp) =>
      if (!path.isEmpty && path.head != 0) {
        // Index 1 names cxp and indexes 2 to vals.length + 1 name vals shifted by one; index 3
        // selects vals(1).
        if (path.head > 1 && path.head <= vals.length + 1) {
          val pos = path.head - 1
          val replterm1 = vals(pos - 1)
          val restl = remove_element(pos, vals)
          val (replterm2, simplist) = replterm1.replace_term_pexpr(newterm, path.tail, oldterm, acilist)
          (mkbcall(ope, mkapl(insert_element(pos, replterm2, restl), vars, outs), cxp), simplist)
        }
        else if (path.head == 1) {
          val (rcxp, simplist) = cxp.replace_term_expr(newterm, path.tail, oldterm, acilist)
          (mkbcall(ope, apl, rcxp), simplist)
        }
        else fail
      }
      else fail
    case Parasg1(asglist1) =>
      if(path.isEmpty || path.head == 0 || asglist1.length < path.head)
        fail
      else {
        val pos = path.head
        val replasg1 = asglist1(pos - 1)
        val restl = remove_element(pos, asglist1)
        val (replasg2, simplist) = (replasg1.replace_term_assign(newterm, path.tail, oldterm, acilist))
        (mkparasg1(insert_element(pos, replasg2, restl)), simplist)
      }
    case aw: AnyWhile =>
      if(path.isEmpty) fail
      else if (path.head == 1) {
        val (sbxp, simplist) = aw.bxp.replace_term_pexpr(newterm, path.tail, oldterm, acilist)
        (aw.AnyWhile_noeqcheck(sbxp, aw.prog), simplist)
      }
      else fail
    // Other programs come back unchanged with no rules.
    case _ => (this, List())
  }
}

/**
 * Serves the Parasg1 case of replace_term_prog: the path leads straight into the assigned term,
 * and the assignment is rebuilt with the same variable.
 */
trait EquationAssign {
  self: Assign =>

  def replace_term_assign(newterm: Expr, path: List[Int], oldterm: Expr, acilist : ACIList): (Assign, List[Csimprule]) = {
    val (newasgterm, simplist) = self.term.replace_term_pexpr(newterm, path, oldterm, acilist)
    (mkasg(vari, newasgterm), simplist)
  }
}

/**
 * Serves the let declarations of replace_term_prog: the path leads into the declared term, and the
 * declaration is rebuilt with the same variable.
 */
trait EquationVdecl {
  self: Vdecl =>

  def replace_term_vardecl(newterm: Expr, path: List[Int], oldterm: Expr, acilist : ACIList): (Vdecl, List[Csimprule]) = {
    val (newvariterm, simplist) = self.term.replace_term_pexpr(newterm, path, oldterm, acilist)
    (mkvardecl(vari, newvariterm), simplist)
  }
}
