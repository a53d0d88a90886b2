/*
 * Builds the library of proof-rule patterns for a sequent calculus with program modalities. It
 * covers propositional, quantifier and structural rules, program axioms for skip, abort,
 * composition, conditionals and loops, and equality axioms. Most rules are sequent texts with
 * $-metavariables, parsed by parse_patseq and handed to mkpatvtree as conclusion, premise list and
 * a Text label. Rules whose soundness depends on variable conditions go through mkpatbtree with a
 * val_* check; the check reads the head formula of the conclusion and, for all_l and ex_r, of the
 * first premise. Sort- or operator-dependent equality axioms are functions that create fresh term
 * metavariables through DefNewSig.newtermmv on every call.
 */
package kiv.mvmatch

import scala.language.postfixOps

import kiv.util.Basicfuns
import kiv.parser.Parse
import kiv.expr.{Op, Xov, Type, Expr}
import kiv.proof.{Text, Tree, Comment, Seq}
import kiv.rewrite.Simpllist
import kiv.printer.Prettyprint
import kiv.signature.GlobalSig
import kiv.signature.DefNewSig

/**
 * The private parsed values are evaluated once, when the object is first accessed, and every
 * caller shares the public rule vals built from them.
 */
object BasicPatRules {
 import Parse.{parse_patseq}
 import PatTree.{mkpatvtree, mkpatbtree}

 /**
  * Rule labels are plain Text comments; the string becomes the name the built tree carries, for
  * example "ax" for axiom.
  */
 def valbcomment(in : String) : Comment = Text(in);

 // a btree becomes a vtree once its validity check holds for conclusion and premises
 def valbasicrule(tree : Tree) = if (tree.vtreep) tree else {
   // A tree that is not a btree, or whose check rejects concl_2 with prems, ends in
   // Basicfuns.fail; the rebuilt vtree keeps the same conclusion, premises and comment.
   if (tree.btreep && tree.valbtree(tree.concl_2, tree.prems))
   kiv.proof.TreeConstrs.mkvtree(tree.concl_2, tree.prems, tree.comment)
   else Basicfuns.fail
}

 /**
  * Each pattern constructor applies a global connective to its arguments as a PatAp, so results
  * match as ordinary applications.
  */
 def mkpatneg(x : PatExpr) : PatExpr = PatAp(GlobalSig.not_op, List(x));
 def mkpatimp(x : PatExpr, y : PatExpr) : PatExpr = PatAp(GlobalSig.imp_op, List(x,y));
 def mkpatdis(x : PatExpr, y : PatExpr) : PatExpr = PatAp(GlobalSig.or_op, List(x,y));
 def mkpatcon(x : PatExpr, y : PatExpr) : PatExpr = PatAp(GlobalSig.and_op, List(x,y));
 /**
  * The equality operator is chosen from the type of x alone, so y is expected to share that type.
  */
 def mkpateq(x : PatExpr, y : PatExpr) : PatExpr = PatAp(GlobalSig.eq_op(x.typ), List(x,y));
 def mkpatequiv(x : PatExpr, y : PatExpr) : PatExpr = PatAp(GlobalSig.equiv_op, List(x,y));

 /**
  * $φ occurs on both sides, so any sequent that shares a formula between antecedent and succedent
  * closes with no premises.
  */
 private val parsedvalue_axiom = parse_patseq("$φ, $Γ ⊦ $φ, $Δ")
 val axiom = mkpatvtree (parsedvalue_axiom, List(), valbcomment("ax"))

 def reflexivity(so : Type) = {
  // The name is built from the sort, for example "term-nat" for sort nat; the empty final list
  // means there are no earlier metavariables to keep apart from.
  val tau = DefNewSig.newtermmv(Prettyprint.lformat("term-~A",so), so, true, true, List()); 
  // Empty antecedent and a single succedent formula tau = tau, with no premises, so the rule
  // closes a goal outright.
  mkpatvtree (PatSeq(PatFl1(List()), PatFl1(List(mkpateq(tau,tau)))), List(), valbcomment("reflexivity"))
}

 def symmetry(so : Type) = {
  val sigma = DefNewSig.newtermmv(Prettyprint.lformat("term-~A",so), so, true, true, List());
  // tau is given sigma so the two metavariables differ and the pattern does not force both sides
  // to be the same term.
  val tau = DefNewSig.newtermmv(Prettyprint.lformat("term-~A",so), so, true, true, List(sigma)); 
  mkpatvtree (PatSeq(PatFl1(List()), PatFl1(List(mkpatimp(mkpateq(sigma,tau), mkpateq(tau,sigma))))), List(), valbcomment("symmetry"))
}

 def transitivity(so : Type) = {
  val sigma = DefNewSig.newtermmv(Prettyprint.lformat("term-~A",so), so, true, true, List());
  val tau = DefNewSig.newtermmv(Prettyprint.lformat("term-~A",so), so, true, true, List(sigma)); 
  // rho is given both earlier metavariables, yielding three distinct ones; the sequent reads ⊦ σ=τ
  // → (τ=ρ → σ=ρ).
  val rho = DefNewSig.newtermmv(Prettyprint.lformat("term-~A",so), so, true, true, List(sigma, tau));
  mkpatvtree (PatSeq(PatFl1(List()), PatFl1(List(mkpatimp(mkpateq(sigma,tau), 
							  mkpatimp(mkpateq(tau,rho), mkpateq(sigma,rho)))))), List(), 
	      valbcomment("transitivity"))
}

 private val parsedvalue_duality = parse_patseq("⊦ ⟨$α⟩ $φ ↔ ¬ [$α] ¬ $φ")
 val duality = mkpatvtree (parsedvalue_duality, List(), valbcomment("duality"))

 private val parsedvalue_terminal_implication = parse_patseq("""⊦ [$α]($φ → $ψ) → ([$α] $φ → [$α] $ψ)""")
 val terminal_implication = mkpatvtree (parsedvalue_terminal_implication, 
				     List(), valbcomment("terminal_implication"))

 private val parsedvalue_skip = parse_patseq("⊦ [skip] $φ ↔ $φ")
 val skip = mkpatvtree (parsedvalue_skip, List(), valbcomment("skip"))

 private val parsedvalue_abort = parse_patseq("⊦ [abort] $φ")
 val abort = mkpatvtree (parsedvalue_abort, List(), valbcomment("abort"))

 private val parsedvalue_composition = parse_patseq("⊦ [$α;$β] $φ ↔ [$α][$β] $φ")
 val composition = mkpatvtree (parsedvalue_composition, List(), valbcomment("composition"))

 private val parsedvalue_conditional = parse_patseq("""⊦      [if $ε then $α else $β] $φ
                    ↔ (($ε → [$α] $φ) and (¬ $ε → [$β] $φ))""")
 val conditional = mkpatvtree (parsedvalue_conditional, List(),
			    valbcomment("conditional"))

 /**
  * The check for omega_axiom returns true for every conclusion and hypothesis, so valbasicrule
  * accepts the btree whenever its shape matches.
  */
 def val_omega_axiom[A](con : Seq, hyps : A) = true

 private val parsedvalue_omega_axiom = parse_patseq("""⊦      ⟨while $ε do $α⟩ $φ
                     ↔ ex $cvar. ⟨loop if $ε then $α times $cvar⟩($φ ∧ ¬ $ε)""")
 /**
  * Unlike the other program axioms this is a btree, so it carries val_omega_axiom as its check.
  */
 val omega_axiom = mkpatbtree (parsedvalue_omega_axiom,
			       List(), val_omega_axiom, valbcomment("omega_axiom"))

 private val parsedvalue_loop_basis = parse_patseq("⊦ [loop $α times 0] $φ ↔ $φ")
 val loop_basis = mkpatvtree (parsedvalue_loop_basis,
			   List(), valbcomment("loop_basis"))	    

 /**
  * $cxp +1 against $cxp relates a loop count to its predecessor; together with loop_basis this
  * lets a count be peeled one step at a time.
  */
 private val parsedvalue_loop_recursion = parse_patseq("""⊦     [loop $α times $cxp +1] $φ
                    ↔ [loop $α times $cxp] [$α] $φ""")
 val loop_recursion = mkpatvtree (parsedvalue_loop_recursion, List(),
				 valbcomment("loop_recursion"))

 private val parsedvalue_substitutivity_for_loop = parse_patseq("""⊦ $cxp1 = $cxp2
                        → ([loop $α times $cxp1] $φ
                        ↔ [loop $α times $cxp2] $φ)""")
 val substitutivity_for_loop = mkpatvtree (parsedvalue_substitutivity_for_loop, List(),
				    valbcomment("substitutivity_for_loop"))	    

 /**
  * Reads the first succedent formula: x is the head of fma1's variable list, y the head of fma2's,
  * and phi is fma2.fma1. Holds only when x is neither y nor free in phi. For example, x=a, y=b
  * with phi free {b,c} gives true, while phi free {a} gives false. Only heads are read, so both
  * variable lists are expected non-empty.
  */
 def val_renaming[A](con : Seq, hyps : A) = {
   val thefma = con.suc.head
   val x = thefma.fma1.vl.head
   val y = thefma.fma2.vl.head
   val phi = thefma.fma2.fma1
   !((y :: phi.free) contains x)
}

 /**
  * x is the first quantified variable of the first succedent formula's fma1, and stm is the
  * program in its body. The check passes only when x is a variable (xovp) that does not occur in
  * stm.allvars.
  */
 def val_shift[A](con : Seq, hyps : A) : Boolean = {
   val thefma = con.suc.head.fma1
   val x = thefma.vl.head
   val stm = thefma.fma.prog

   x.xovp && !(stm.allvars contains x)
}

 private val parsedvalue_contraction_left_prem = parse_patseq("""$φ, $φ, $Γ ⊦ $Δ""")
 private val parsedvalue_contraction_left = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 /**
  * The conclusion comes first, then the premise list; the premise holds $φ twice where the
  * conclusion has it once.
  */
 val contraction_left = mkpatvtree (parsedvalue_contraction_left, List(parsedvalue_contraction_left_prem),
					     valbcomment("contraction_left"))

 private val parsedvalue_contraction_right_prem = parse_patseq("""$Γ ⊦ $φ, $φ, $Δ""")
 private val parsedvalue_contraction_right = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 val contraction_right = mkpatvtree (parsedvalue_contraction_right, List(parsedvalue_contraction_right_prem),
					      valbcomment("contraction_right"))

 private val parsedvalue_weakening_left_prem = parse_patseq("""$Γ ⊦ $Δ""")
 private val parsedvalue_weakening_left = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 /**
  * The premise drops $φ from the antecedent; weakening_right does the same in the succedent.
  */
 val weakening_left = mkpatvtree (parsedvalue_weakening_left, List(parsedvalue_weakening_left_prem),
				  valbcomment("weakening_left"))

 private val parsedvalue_weakening_right_prem = parse_patseq("""$Γ ⊦ $Δ""")
 private val parsedvalue_weakening_right = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 val weakening_right = mkpatvtree (parsedvalue_weakening_right, List(parsedvalue_weakening_right_prem),
				   valbcomment("weakening_right"))

 private val parsedvalue_weakening_left_fl_prem = parse_patseq("""$φ ⊦ $Δ""")
 private val parsedvalue_weakening_left_fl = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 /**
  * The _fl variants drop a whole context instead: here the premise keeps only $φ and $Δ and
  * discards $Γ, and weakening_right_fl keeps $Γ and $φ and discards $Δ.
  */
 val weakening_left_fl = mkpatvtree (parsedvalue_weakening_left_fl, List(parsedvalue_weakening_left_fl_prem),
				     valbcomment("weakening_left_fl"))

 private val parsedvalue_weakening_right_fl_prem = parse_patseq("""$Γ ⊦ $φ""")
 private val parsedvalue_weakening_right_fl = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 val weakening_right_fl = mkpatvtree (parsedvalue_weakening_right_fl, List(parsedvalue_weakening_right_fl_prem),
				      valbcomment("weakening_right_fl"))

 private val parsedvalue_leftrotate_left_prem = parse_patseq("""$Γ, $φ ⊦ $Δ""")
 private val parsedvalue_leftrotate_left = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 /**
  * Rotation moves the conclusion's front formula $φ to the end of the same side in the premise;
  * the rightrotate rules move it the other way.
  */
 val leftrotate_left = mkpatvtree (parsedvalue_leftrotate_left, List(parsedvalue_leftrotate_left_prem),
					     valbcomment("leftrotate_left"))

 private val parsedvalue_leftrotate_right_prem = parse_patseq("""$Γ ⊦ $Δ, $φ""")
 private val parsedvalue_leftrotate_right = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 val leftrotate_right = mkpatvtree (parsedvalue_leftrotate_right, List(parsedvalue_leftrotate_right_prem),
					      valbcomment("leftrotate_right"))

 private val parsedvalue_rightrotate_left_prem = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 private val parsedvalue_rightrotate_left = parse_patseq("""$Γ, $φ ⊦ $Δ""")
 val rightrotate_left = mkpatvtree (parsedvalue_rightrotate_left, List(parsedvalue_rightrotate_left_prem),
					     valbcomment("rightrotate_left"))

 private val parsedvalue_rightrotate_right_prem = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 private val parsedvalue_rightrotate_right = parse_patseq("""$Γ ⊦ $Δ, $φ""")
 val rightrotate_right = mkpatvtree (parsedvalue_rightrotate_right, List(parsedvalue_rightrotate_right_prem),
					      valbcomment("rightrotate_right"))

 private val parsedvalue_leftexchange_left_prem = parse_patseq("""$ψ, $φ, $Γ ⊦ $Δ""")
 private val parsedvalue_leftexchange_left = parse_patseq("""$φ, $ψ, $Γ ⊦ $Δ""")
 /**
  * Exchange swaps the two front formulas of one side; the rightexchange variants swap the last two
  * instead.
  */
 val leftexchange_left = mkpatvtree (parsedvalue_leftexchange_left, List(parsedvalue_leftexchange_left_prem),
					     valbcomment("leftexchange_left"))
	 
 private val parsedvalue_leftexchange_right_prem = parse_patseq("""$Γ ⊦ $ψ, $φ, $Δ""")
 private val parsedvalue_leftexchange_right = parse_patseq("""$Γ ⊦ $φ, $ψ, $Δ""")
 val leftexchange_right = mkpatvtree (parsedvalue_leftexchange_right, List(parsedvalue_leftexchange_right_prem),
					      valbcomment("leftexchange_right"))	    

 private val parsedvalue_rightexchange_left_prem = parse_patseq("""$Γ, $ψ, $φ ⊦ $Δ""")
 private val parsedvalue_rightexchange_left = parse_patseq("""$Γ, $φ, $ψ ⊦ $Δ""")
 val rightexchange_left = mkpatvtree (parsedvalue_rightexchange_left, List(parsedvalue_rightexchange_left_prem),
					     valbcomment("rightexchange_left"))
	 
 private val parsedvalue_rightexchange_right_prem = parse_patseq("""$Γ ⊦ $Δ, $ψ, $φ""")
 private val parsedvalue_rightexchange_right = parse_patseq("""$Γ ⊦ $Δ, $φ, $ψ""")
 val rightexchange_right = mkpatvtree (parsedvalue_rightexchange_right, List(parsedvalue_rightexchange_right_prem),
					      valbcomment("rightexchange_right"))	    

 private val parsedvalue_con_l_prem = parse_patseq("""$φ, $ψ, $Γ ⊦ $Δ""")
 private val parsedvalue_con_l = parse_patseq("""$φ ∧ $ψ, $Γ ⊦ $Δ""")
 val con_l = mkpatvtree (parsedvalue_con_l, List(parsedvalue_con_l_prem),
				       valbcomment("con_l"))

 private val parsedvalue_con_r_prem2 = parse_patseq("""$Γ ⊦ $ψ, $Δ""")
 private val parsedvalue_con_r_prem1 = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 private val parsedvalue_con_r = parse_patseq("""$Γ ⊦ $φ ∧ $ψ, $Δ""")
 /**
  * Premise order follows this list, not declaration order: the first premise proves $φ and the
  * second proves $ψ.
  */
 val con_r = mkpatvtree (parsedvalue_con_r, List(parsedvalue_con_r_prem1, parsedvalue_con_r_prem2),
					valbcomment("con_r"))

 private val parsedvalue_dis_l_prem2 = parse_patseq("""$ψ, $Γ ⊦ $Δ""")
 private val parsedvalue_dis_l_prem1 = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 private val parsedvalue_dis_l = parse_patseq("""$φ ∨ $ψ, $Γ ⊦ $Δ""")
 /**
  * The first premise assumes $φ and the second assumes $ψ, each with the unchanged $Γ and $Δ.
  */
 val dis_l = mkpatvtree (parsedvalue_dis_l, List(parsedvalue_dis_l_prem1, parsedvalue_dis_l_prem2),
					valbcomment("dis_l"))

 private val parsedvalue_dis_r_prem = parse_patseq("""$Γ ⊦ $φ, $ψ, $Δ""")
 private val parsedvalue_dis_r = parse_patseq("""$Γ ⊦ $φ ∨ $ψ, $Δ""")
 val dis_r = mkpatvtree (parsedvalue_dis_r, List(parsedvalue_dis_r_prem),
				       valbcomment("dis_r"))

 private val parsedvalue_imp_l_prem2 = parse_patseq("""$ψ, $Γ ⊦ $Δ""")
 private val parsedvalue_imp_l_prem1 = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 private val parsedvalue_imp_l = parse_patseq("""$φ → $ψ, $Γ ⊦ $Δ""")
 /**
  * The first premise must prove $φ on the right; the second may assume $ψ on the left.
  */
 val imp_l = mkpatvtree (parsedvalue_imp_l, List(parsedvalue_imp_l_prem1, parsedvalue_imp_l_prem2), 
					valbcomment("imp_l"))

 private val parsedvalue_imp_r_prem = parse_patseq("""$φ, $Γ ⊦ $ψ, $Δ""")
 private val parsedvalue_imp_r = parse_patseq("""$Γ ⊦ $φ → $ψ, $Δ""")
 val imp_r = mkpatvtree (parsedvalue_imp_r, List(parsedvalue_imp_r_prem),
					valbcomment("imp_r"))

 private val parsedvalue_ite_l_prem2 = parse_patseq("""$χ, $Γ ⊦ $φ, $Δ""")
 private val parsedvalue_ite_l_prem1 = parse_patseq("""$φ, $ψ, $Γ ⊦ $Δ""")
 private val parsedvalue_ite_l = parse_patseq("""($φ ⊃ $ψ ; $χ), $Γ ⊦ $Δ""")
 /**
  * For $φ ⊃ $ψ ; $χ on the left, premise 1 assumes both $φ and $ψ, while premise 2 assumes $χ and
  * adds $φ to the succedent.
  */
 val ite_l = mkpatvtree (parsedvalue_ite_l,
			  List(parsedvalue_ite_l_prem1, parsedvalue_ite_l_prem2),
			  valbcomment("ite_l"))

 private val parsedvalue_ite_r_prem2 = parse_patseq("""$Γ ⊦ $φ, $χ, $Δ""")
 private val parsedvalue_ite_r_prem1 = parse_patseq("""$φ, $Γ ⊦ $ψ, $Δ""")
 private val parsedvalue_ite_r = parse_patseq("""$Γ ⊦ ($φ ⊃ $ψ ; $χ), $Δ""")
 /**
  * On the right, premise 1 assumes $φ and proves $ψ; premise 2 proves $φ or $χ.
  */
 val ite_r = mkpatvtree (parsedvalue_ite_r,
			  List(parsedvalue_ite_r_prem1, parsedvalue_ite_r_prem2),
			  valbcomment("ite_r"))

 private val parsedvalue_neg_l_prem = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 private val parsedvalue_neg_l = parse_patseq("""¬ $φ, $Γ ⊦ $Δ""")
 val neg_l = mkpatvtree (parsedvalue_neg_l, List(parsedvalue_neg_l_prem),
				valbcomment("neg_l"))

 private val parsedvalue_neg_r_prem = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 private val parsedvalue_neg_r = parse_patseq("""$Γ ⊦ ¬ $φ, $Δ""")
 val neg_r = mkpatvtree (parsedvalue_neg_r, List(parsedvalue_neg_r_prem),
				 valbcomment("neg_r"))

 private val parsedvalue_cut_rule_prem2 = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 private val parsedvalue_cut_rule_prem1 = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 private val parsedvalue_cut_rule = parse_patseq("""$Γ ⊦ $Δ""")
 /**
  * Cut introduces $φ, which is absent from the conclusion: premise 1 proves it and premise 2
  * assumes it.
  */
 val cut_rule = mkpatvtree (parsedvalue_cut_rule, 
			     List(parsedvalue_cut_rule_prem1, parsedvalue_cut_rule_prem2),
			     valbcomment("cut"))

 private val parsedvalue_equiv_l_prem2 = parse_patseq("""$φ, $ψ, $Γ ⊦ $Δ""")
 private val parsedvalue_equiv_l_prem1 = parse_patseq("""$Γ ⊦ $φ, $ψ, $Δ""")
 private val parsedvalue_equiv_l = parse_patseq("""$φ ↔ $ψ, $Γ ⊦ $Δ""")
 val equiv_l = mkpatvtree (parsedvalue_equiv_l, 
					List(parsedvalue_equiv_l_prem1, parsedvalue_equiv_l_prem2),
					valbcomment("equiv_l"))

 private val parsedvalue_equiv_r_prem2 = parse_patseq("""$ψ, $Γ ⊦ $φ, $Δ""")
 private val parsedvalue_equiv_r_prem1 = parse_patseq("""$φ, $Γ ⊦ $ψ, $Δ""")
 private val parsedvalue_equiv_r = parse_patseq("""$Γ ⊦ $φ ↔ $ψ, $Δ""")
 val equiv_r = mkpatvtree (parsedvalue_equiv_r, 
					List(parsedvalue_equiv_r_prem1, parsedvalue_equiv_r_prem2),
					valbcomment("equiv_r"))

 private val parsedvalue_false_l = parse_patseq("""false, $Γ ⊦ $Δ""")
 /**
  * false_l and true_r are closing rules with no premises: false in the antecedent, or true in the
  * succedent.
  */
 val false_l = mkpatvtree (parsedvalue_false_l, List(), valbcomment("false_l"))		 

 private val parsedvalue_true_r = parse_patseq("""$Γ ⊦ true, $Δ""")
 val true_r = mkpatvtree (parsedvalue_true_r, List(), valbcomment("true_r"))

 /**
  * allfma is the conclusion's leading ∀ formula and progfma the premise's leading [α]φ formula.
  * Holds when every quantified variable is both assigned by α and free in φ. With vl=[x,y],
  * asgvars {x,y,z} and φ free {x,y}, the intersection {x,y} covers vl, the difference is empty and
  * the check passes. If φ has only x free, y remains and the check fails. Reads hyps.head, so it
  * relies on the single premise that all_l supplies.
  */
 def val_all_l(con : Seq, hyps : List[Seq]) = {
   val allfma = con.ant.head
   val progfma = hyps.head.ant.head
   val asgalpha = progfma.prog.asgvars
   val phi = allfma.fma
   val freephi = phi.free
   val vli = allfma.vl
   kiv.util.Primitive.detdifference_eq(vli,kiv.util.Primitive.detintersection_eq(asgalpha, freephi)) isEmpty
}

 private val parsedvalue_all_l_prem = parse_patseq("""[$α] $φ, $Γ ⊦ $Δ""")
 private val parsedvalue_all_l = parse_patseq("""∀ $vl. $φ, $Γ ⊦ $Δ""")
 /**
  * Built as a btree, so val_all_l must hold before valbasicrule turns an instance into a valid
  * step.
  */
 val all_l = mkpatbtree (parsedvalue_all_l, 
				     List(parsedvalue_all_l_prem),
				     val_all_l, valbcomment("all_l"))

 // the quantified variables must not occur free in both phi and the rest of the sequent
 def val_exl_allr[A](phi : Expr, vli : List[Xov], restseq : Seq, ctxtvars : A) = {
   // Example: vl=[x], phi free {x,y} and rest free {y} give the intersection {y}, which is
   // disjoint from vl, so the result is true. If the rest also has x free, the intersection
   // contains x and the check fails.
   kiv.util.Primitive.disjoint_eq(kiv.util.Primitive.detintersection_eq(phi.free,restseq.free), vli)
}

 /**
  * The rest sequent is the full antecedent with the succedent minus its head ∀ formula;
  * con.allvars is passed as the fourth argument.
  */
 def val_all_r[A](con : Seq, hyps : A) = {
   val thefma = con.suc.head
   val delta = con.suc.tail
   val vlvars = thefma.vl
   val phi = thefma.fma
   val_exl_allr (phi, vlvars, kiv.proof.TreeConstrs.mkseq(con.ant, delta), con.allvars)
}

 private val parsedvalue_all_r_prem = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 private val parsedvalue_all_r = parse_patseq("""$Γ ⊦ ∀ $vl. $φ, $Δ""")
 val all_r = mkpatbtree (parsedvalue_all_r, 
				     List(parsedvalue_all_r_prem),
				     val_all_r, valbcomment("all_r"))

 /**
  * Same check as val_all_r, but the ∃ formula is the antecedent head and the rest is the
  * antecedent tail with the whole succedent.
  */
 def val_ex_l[A](con : Seq, hyps : A) = {
   val thefma = con.ant.head
   val gamma = con.ant.tail
   val vlvars = thefma.vl
   val phi = thefma.fma
   val_exl_allr (phi, vlvars, kiv.proof.TreeConstrs.mkseq(gamma, con.suc), con.allvars) 
}

 private val parsedvalue_ex_l_prem = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 private val parsedvalue_ex_l = parse_patseq("""∃ $vl. $φ, $Γ ⊦ $Δ""")
 val ex_l = mkpatbtree (parsedvalue_ex_l, 
				     List(parsedvalue_ex_l_prem),
				     val_ex_l, valbcomment("ex_l"))

 /**
  * Mirror of val_all_l for the succedent: it compares the conclusion's head ∃ formula with the
  * premise's head ⟨α⟩φ and requires every quantified variable to be assigned by α and free in φ.
  */
 def val_ex_r(con : Seq, hyps : List[Seq]) = {
   val allfma = con.suc.head
   val progfma = hyps.head.suc.head
   val asgalpha = progfma.prog.asgvars
   val phi = allfma.fma
   val freephi = phi.free
   val vli = allfma.vl
   kiv.util.Primitive.detdifference_eq(vli,kiv.util.Primitive.detintersection_eq(asgalpha, freephi)) isEmpty
}
 private val parsedvalue_ex_r_prem = parse_patseq("""$Γ ⊦ ⟨$α⟩ $φ, $Δ""")
 private val parsedvalue_ex_r = parse_patseq("""$Γ ⊦ ∃ $vl. $φ, $Δ""")
 val ex_r = mkpatbtree (parsedvalue_ex_r, 
				     List(parsedvalue_ex_r_prem),
				     val_ex_r, valbcomment("ex_r"))

  // Pairs xs and ys by position into a right-nested conjunction of equations. [a,b] with [c,d]
  // gives a=c ∧ b=d, a single pair gives a=c with no conjunction, and an empty xs gives true.
  // Recursion stops on xs, so entries of ys past its length are ignored.
  def mk_patcon_equation(xs : List[PatExpr],ys : List[PatExpr]) : PatExpr = 
  if (xs isEmpty) GlobalSig.true_op
  else {
    if (xs.tail isEmpty) mkpateq(xs.head, ys.head)
    else mkpatcon(mkpateq(xs.head, ys.head),mk_patcon_equation(xs.tail,ys.tail))
  }

  // fresh term metavariables per argument sort; each one differs from those created before it
  def asg4_ax(x : Op) : PatTree = {
    val srts = x.argtypes
    // foldLeft appends, so sigmas keep argument order and each new one is handed all earlier
    // sigmas.
    val sigmas = srts.foldLeft(List() : List[PatExpr])((vs,srt) => vs ::: List(DefNewSig.newtermmv(Prettyprint.lformat("term-~A",srt), srt, true, true, vs)))
    // Each tau is also handed every sigma, so no tau coincides with a sigma.
    val taus = srts.foldLeft(List() : List[PatExpr])((vs,srt) => vs ::: List(DefNewSig.newtermmv(Prettyprint.lformat("term-~A",srt), srt, true, true, vs ::: sigmas)))
    val confma = mk_patcon_equation(sigmas,taus)
    // For f with argument sorts [nat, bool] the axiom reads ⊦ (σ1=τ1 ∧ σ2=τ2) → f(σ1,σ2) =
    // f(τ1,τ2). For an operator with no arguments both lists are empty and it becomes ⊦ true → c =
    // c.
    val eqfma = mkpateq(PatAp(x.toInstOp,sigmas),PatAp(x.toInstOp,taus))
    mkpatvtree(PatSeq(PatFl1(List()),
		      PatFl1(List(mkpatimp(confma,eqfma)))),List(),valbcomment("asg4-ax"))
}

  // Fails through Basicfuns.fail unless the operator has a function type. Otherwise it builds the
  // asg4 shape with an implication in place of the final equation, for example ⊦ (σ1=τ1) → (p(σ1)
  // → p(τ1)) for a unary p.
  def asg5_ax(x : Op) : PatTree = if (!x.typ.funtypep) Basicfuns.fail else {
    val srts = x.argtypes
    val sigmas = srts.foldLeft(List() : List[PatExpr])((vs,srt) => vs ::: List(DefNewSig.newtermmv(Prettyprint.lformat("term-~A",srt), srt, true, true, vs)))
    val taus = srts.foldLeft(List() : List[PatExpr])((vs,srt) => vs ::: List(DefNewSig.newtermmv(Prettyprint.lformat("term-~A",srt), srt, true, true, vs ::: sigmas)))
    val confma = mk_patcon_equation(sigmas,taus)
    val eqfma = mkpatimp(PatAp(x.toInstOp,sigmas),PatAp(x.toInstOp,taus))
    mkpatvtree(PatSeq(PatFl1(List()),
		      PatFl1(List(mkpatimp(confma,eqfma)))),List(),valbcomment("asg5-ax"))
}

 def rew_equality(e1 : Expr, e2 : Expr, e3 : Expr) : Expr =
 { import kiv.expr.FormulaPattern._ ;
  // subst_term_not_in_prog yields a pair, and its first component is e3 with e1 replaced by e2.
  // For example, e1=a, e2=b and e3=f(a) give a = b → f(a) = f(b).
  Imp(Eq(e1,e2), Eq(e3, e3.subst_term_not_in_prog(e1, e2, Simpllist.null_acilist)._1))
}

 /**
  * The concrete formula is wrapped with PatCE rather than parsed, so a separate axiom is built for
  * each triple of terms, with an empty antecedent and no premises.
  */
 def rewrite_equality(ter1 : Expr, ter2 : Expr, ter3 : Expr) : PatTree = 
   mkpatvtree(PatSeq(PatFl1(List()),
		     PatFl1(List(PatCE(rew_equality(ter1, ter2, ter3))))),
	      List(),
	      valbcomment("rewrite_equality"))

  private val parsedvalue_inequality_bool = parse_patseq("⊦ ¬ true::bool = false")
  val inequality_bool = mkpatvtree (parsedvalue_inequality_bool, List(), valbcomment("inequality-bool"))

  // Both boolean axioms have no premises; this one states that $boolterm equals true or false.
  private val parsedvalue_equality_bool = parse_patseq("⊦ $boolterm = true ∨ $boolterm = false")
  val equality_bool = mkpatvtree (parsedvalue_equality_bool, List(), valbcomment("equality-bool"))


}
