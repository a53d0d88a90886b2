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

object BasicPatRules {
 import Parse.{parse_patseq}
 import PatTree.{mkpatvtree, mkpatbtree}

 def valbcomment(in : String) : Comment = Text(in);

 // a btree becomes a vtree once its validity check holds for conclusion and premises
 def valbasicrule(tree : Tree) = if (tree.vtreep) tree else {
   // A tree that is already a vtree comes back unchanged. A btree becomes a vtree only if its own
   // validity check accepts its conclusion and premises. Anything else fails.
   if (tree.btreep && tree.valbtree(tree.concl_2, tree.prems))
   kiv.proof.TreeConstrs.mkvtree(tree.concl_2, tree.prems, tree.comment)
   else Basicfuns.fail
}

 def mkpatneg(x : PatExpr) : PatExpr = PatAp(GlobalSig.not_op, List(x));
 def mkpatimp(x : PatExpr, y : PatExpr) : PatExpr = PatAp(GlobalSig.imp_op, List(x,y));
 def mkpatdis(x : PatExpr, y : PatExpr) : PatExpr = PatAp(GlobalSig.or_op, List(x,y));
 def mkpatcon(x : PatExpr, y : PatExpr) : PatExpr = PatAp(GlobalSig.and_op, List(x,y));
 /**
  * The equality operator is chosen from x's type. y is assumed to have that same type.
  */
 def mkpateq(x : PatExpr, y : PatExpr) : PatExpr = PatAp(GlobalSig.eq_op(x.typ), List(x,y));
 def mkpatequiv(x : PatExpr, y : PatExpr) : PatExpr = PatAp(GlobalSig.equiv_op, List(x,y));

 /**
  * φ occurs on both sides, so a match needs the same formula in antecedent and succedent.
  */
 private val parsedvalue4847 = parse_patseq("$φ, $Γ ⊦ $φ, $Δ")
 val axiom = mkpatvtree (parsedvalue4847, List(), valbcomment("ax"))

 def reflexivity(so : Type) = {
  // One metavariable suffices, since both sides of the equation are the same term.
  val tau = DefNewSig.newtermmv(Prettyprint.lformat("term-~A",so), so, true, true, List()); 
  mkpatvtree (PatSeq(PatFl1(List()), PatFl1(List(mkpateq(tau,tau)))), List(), valbcomment("reflexivity"))
}

 def symmetry(so : Type) = {
  val sigma = DefNewSig.newtermmv(Prettyprint.lformat("term-~A",so), so, true, true, List());
  // Tau is created avoiding sigma, so the two sides of the equations stay distinct metavariables.
  val tau = DefNewSig.newtermmv(Prettyprint.lformat("term-~A",so), so, true, true, List(sigma)); 
  mkpatvtree (PatSeq(PatFl1(List()), PatFl1(List(mkpatimp(mkpateq(sigma,tau), mkpateq(tau,sigma))))), List(), valbcomment("symmetry"))
}

 def transitivity(so : Type) = {
  val sigma = DefNewSig.newtermmv(Prettyprint.lformat("term-~A",so), so, true, true, List());
  val tau = DefNewSig.newtermmv(Prettyprint.lformat("term-~A",so), so, true, true, List(sigma)); 
  // Rho avoids both sigma and tau, which keeps all three terms in the chain separate.
  val rho = DefNewSig.newtermmv(Prettyprint.lformat("term-~A",so), so, true, true, List(sigma, tau));
  mkpatvtree (PatSeq(PatFl1(List()), PatFl1(List(mkpatimp(mkpateq(sigma,tau), 
							  mkpatimp(mkpateq(tau,rho), mkpateq(sigma,rho)))))), List(), 
	      valbcomment("transitivity"))
}

 /**
  * Diamond is expressed through box and double negation. The same $α and $φ must match on both
  * sides.
  */
 private val parsedvalue4848 = parse_patseq("⊦ ⟨$α⟩ $φ ↔ ¬ [$α] ¬ $φ")
 val duality = mkpatvtree (parsedvalue4848, List(), valbcomment("duality"))

 private val parsedvalue4849 = parse_patseq("""⊦ [$α]($φ → $ψ) → ([$α] $φ → [$α] $ψ)""")
 val terminal_implication = mkpatvtree (parsedvalue4849, 
				     List(), valbcomment("terminal_implication"))

 private val parsedvalue4850 = parse_patseq("⊦ [skip] $φ ↔ $φ")
 val skip = mkpatvtree (parsedvalue4850, List(), valbcomment("skip"))

 private val parsedvalue4851 = parse_patseq("⊦ [abort] $φ")
 val abort = mkpatvtree (parsedvalue4851, List(), valbcomment("abort"))

 private val parsedvalue4852 = parse_patseq("⊦ [$α;$β] $φ ↔ [$α][$β] $φ")
 val composition = mkpatvtree (parsedvalue4852, List(), valbcomment("composition"))

 private val parsedvalue4853 = parse_patseq("""⊦      [if $ε then $α else $β] $φ
                    ↔ (($ε → [$α] $φ) and (¬ $ε → [$β] $φ))""")
 val conditional = mkpatvtree (parsedvalue4853, List(),
			    valbcomment("conditional"))

 /**
  * Accepts every instance, so omega_axiom adds no side condition beyond matching its pattern.
  */
 def val_omega_axiom[A](con : Seq, hyps : A) = true

 private val parsedvalue4854 = parse_patseq("""⊦      ⟨while $ε do $α⟩ $φ
                     ↔ ex $cvar. ⟨loop if $ε then $α times $cvar⟩($φ ∧ ¬ $ε)""")
 val omega_axiom = mkpatbtree (parsedvalue4854,
			       List(), val_omega_axiom, valbcomment("omega_axiom"))

 private val parsedvalue4855 = parse_patseq("⊦ [loop $α times 0] $φ ↔ $φ")
 val loop_basis = mkpatvtree (parsedvalue4855,
			   List(), valbcomment("loop_basis"))	    

 private val parsedvalue4856 = parse_patseq("""⊦     [loop $α times $cxp +1] $φ
                    ↔ [loop $α times $cxp] [$α] $φ""")
 val loop_recursion = mkpatvtree (parsedvalue4856, List(),
				 valbcomment("loop_recursion"))

 /**
  * The two counter expressions are separate metavariables, linked only by the equation in the
  * premise.
  */
 private val parsedvalue4857 = parse_patseq("""⊦ $cxp1 = $cxp2
                        → ([loop $α times $cxp1] $φ
                        ↔ [loop $α times $cxp2] $φ)""")
 val substitutivity_for_loop = mkpatvtree (parsedvalue4857, List(),
				    valbcomment("substitutivity_for_loop"))	    

 /**
  * Expects the first succedent formula to have binder lists in both fma1 and fma2, and an fma1
  * inside fma2. An empty list makes head throw. Holds only when x is neither y nor free in phi.
  */
 def val_renaming[A](con : Seq, hyps : A) = {
   val thefma = con.suc.head
   val x = thefma.fma1.vl.head
   val y = thefma.fma2.vl.head
   val phi = thefma.fma2.fma1
   !((y :: phi.free) contains x)
}

 /**
  * The variable must be an Xov and must not occur anywhere in the program under the formula.
  */
 def val_shift[A](con : Seq, hyps : A) : Boolean = {
   val thefma = con.suc.head.fma1
   val x = thefma.vl.head
   val stm = thefma.fma.prog

   x.xovp && !(stm.allvars contains x)
}

 /**
  * For every rule, the first argument of mkpatvtree is the conclusion and the list holds the
  * premises. An empty list makes the rule an axiom.
  */
 private val parsedvalue4867 = parse_patseq("""$φ, $φ, $Γ ⊦ $Δ""")
 private val parsedvalue4866 = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 val contraction_left = mkpatvtree (parsedvalue4866, List(parsedvalue4867),
					     valbcomment("contraction_left"))

 private val parsedvalue4869 = parse_patseq("""$Γ ⊦ $φ, $φ, $Δ""")
 private val parsedvalue4868 = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 val contraction_right = mkpatvtree (parsedvalue4868, List(parsedvalue4869),
					      valbcomment("contraction_right"))

 private val parsedvalue4871 = parse_patseq("""$Γ ⊦ $Δ""")
 private val parsedvalue4870 = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 val weakening_left = mkpatvtree (parsedvalue4870, List(parsedvalue4871),
				  valbcomment("weakening_left"))

 private val parsedvalue4873 = parse_patseq("""$Γ ⊦ $Δ""")
 private val parsedvalue4872 = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 val weakening_right = mkpatvtree (parsedvalue4872, List(parsedvalue4873),
				   valbcomment("weakening_right"))

 private val parsedvalue4875 = parse_patseq("""$φ ⊦ $Δ""")
 private val parsedvalue4874 = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 val weakening_left_fl = mkpatvtree (parsedvalue4874, List(parsedvalue4875),
				     valbcomment("weakening_left_fl"))

 private val parsedvalue4877 = parse_patseq("""$Γ ⊦ $φ""")
 private val parsedvalue4876 = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 val weakening_right_fl = mkpatvtree (parsedvalue4876, List(parsedvalue4877),
				      valbcomment("weakening_right_fl"))

 private val parsedvalue4879 = parse_patseq("""$Γ, $φ ⊦ $Δ""")
 private val parsedvalue4878 = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 val leftrotate_left = mkpatvtree (parsedvalue4878, List(parsedvalue4879),
					     valbcomment("leftrotate_left"))

 private val parsedvalue4881 = parse_patseq("""$Γ ⊦ $Δ, $φ""")
 private val parsedvalue4880 = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 val leftrotate_right = mkpatvtree (parsedvalue4880, List(parsedvalue4881),
					      valbcomment("leftrotate_right"))

 private val parsedvalue4883 = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 private val parsedvalue4882 = parse_patseq("""$Γ, $φ ⊦ $Δ""")
 val rightrotate_left = mkpatvtree (parsedvalue4882, List(parsedvalue4883),
					     valbcomment("rightrotate_left"))

 private val parsedvalue4885 = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 private val parsedvalue4884 = parse_patseq("""$Γ ⊦ $Δ, $φ""")
 val rightrotate_right = mkpatvtree (parsedvalue4884, List(parsedvalue4885),
					      valbcomment("rightrotate_right"))

 private val parsedvalue4887 = parse_patseq("""$ψ, $φ, $Γ ⊦ $Δ""")
 private val parsedvalue4886 = parse_patseq("""$φ, $ψ, $Γ ⊦ $Δ""")
 val leftexchange_left = mkpatvtree (parsedvalue4886, List(parsedvalue4887),
					     valbcomment("leftexchange_left"))
	 
 private val parsedvalue4889 = parse_patseq("""$Γ ⊦ $ψ, $φ, $Δ""")
 private val parsedvalue4888 = parse_patseq("""$Γ ⊦ $φ, $ψ, $Δ""")
 val leftexchange_right = mkpatvtree (parsedvalue4888, List(parsedvalue4889),
					      valbcomment("leftexchange_right"))	    

 private val parsedvalue4891 = parse_patseq("""$Γ, $ψ, $φ ⊦ $Δ""")
 private val parsedvalue4890 = parse_patseq("""$Γ, $φ, $ψ ⊦ $Δ""")
 val rightexchange_left = mkpatvtree (parsedvalue4890, List(parsedvalue4891),
					     valbcomment("rightexchange_left"))
	 
 private val parsedvalue4893 = parse_patseq("""$Γ ⊦ $Δ, $ψ, $φ""")
 private val parsedvalue4892 = parse_patseq("""$Γ ⊦ $Δ, $φ, $ψ""")
 val rightexchange_right = mkpatvtree (parsedvalue4892, List(parsedvalue4893),
					      valbcomment("rightexchange_right"))	    

 private val parsedvalue4895 = parse_patseq("""$φ, $ψ, $Γ ⊦ $Δ""")
 private val parsedvalue4894 = parse_patseq("""$φ ∧ $ψ, $Γ ⊦ $Δ""")
 val con_l = mkpatvtree (parsedvalue4894, List(parsedvalue4895),
				       valbcomment("con_l"))

 private val parsedvalue4898 = parse_patseq("""$Γ ⊦ $ψ, $Δ""")
 private val parsedvalue4897 = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 private val parsedvalue4896 = parse_patseq("""$Γ ⊦ $φ ∧ $ψ, $Δ""")
 val con_r = mkpatvtree (parsedvalue4896, List(parsedvalue4897, parsedvalue4898),
					valbcomment("con_r"))

 private val parsedvalue4901 = parse_patseq("""$ψ, $Γ ⊦ $Δ""")
 private val parsedvalue4900 = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 private val parsedvalue4899 = parse_patseq("""$φ ∨ $ψ, $Γ ⊦ $Δ""")
 val dis_l = mkpatvtree (parsedvalue4899, List(parsedvalue4900, parsedvalue4901),
					valbcomment("dis_l"))

 private val parsedvalue4903 = parse_patseq("""$Γ ⊦ $φ, $ψ, $Δ""")
 private val parsedvalue4902 = parse_patseq("""$Γ ⊦ $φ ∨ $ψ, $Δ""")
 val dis_r = mkpatvtree (parsedvalue4902, List(parsedvalue4903),
				       valbcomment("dis_r"))

 private val parsedvalue4906 = parse_patseq("""$ψ, $Γ ⊦ $Δ""")
 private val parsedvalue4905 = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 private val parsedvalue4904 = parse_patseq("""$φ → $ψ, $Γ ⊦ $Δ""")
 val imp_l = mkpatvtree (parsedvalue4904, List(parsedvalue4905, parsedvalue4906), 
					valbcomment("imp_l"))

 private val parsedvalue4908 = parse_patseq("""$φ, $Γ ⊦ $ψ, $Δ""")
 private val parsedvalue4907 = parse_patseq("""$Γ ⊦ $φ → $ψ, $Δ""")
 val imp_r = mkpatvtree (parsedvalue4907, List(parsedvalue4908),
					valbcomment("imp_r"))

 /**
  * Premise order matters: the first premise is for the φ branch, the second for the χ branch.
  */
 private val parsedvalue4911 = parse_patseq("""$χ, $Γ ⊦ $φ, $Δ""")
 private val parsedvalue4910 = parse_patseq("""$φ, $ψ, $Γ ⊦ $Δ""")
 private val parsedvalue4909 = parse_patseq("""($φ ⊃ $ψ ; $χ), $Γ ⊦ $Δ""")
 val ite_l = mkpatvtree (parsedvalue4909,
			  List(parsedvalue4910, parsedvalue4911),
			  valbcomment("ite_l"))

 private val parsedvalue4914 = parse_patseq("""$Γ ⊦ $φ, $χ, $Δ""")
 private val parsedvalue4913 = parse_patseq("""$φ, $Γ ⊦ $ψ, $Δ""")
 private val parsedvalue4912 = parse_patseq("""$Γ ⊦ ($φ ⊃ $ψ ; $χ), $Δ""")
 val ite_r = mkpatvtree (parsedvalue4912,
			  List(parsedvalue4913, parsedvalue4914),
			  valbcomment("ite_r"))

 private val parsedvalue4916 = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 private val parsedvalue4915 = parse_patseq("""¬ $φ, $Γ ⊦ $Δ""")
 val neg_l = mkpatvtree (parsedvalue4915, List(parsedvalue4916),
				valbcomment("neg_l"))

 private val parsedvalue4918 = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 private val parsedvalue4917 = parse_patseq("""$Γ ⊦ ¬ $φ, $Δ""")
 val neg_r = mkpatvtree (parsedvalue4917, List(parsedvalue4918),
				 valbcomment("neg_r"))

 /**
  * φ appears only in the premises, so the conclusion does not determine the cut formula. It has to
  * be supplied when the rule is applied.
  */
 private val parsedvalue4921 = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 private val parsedvalue4920 = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 private val parsedvalue4919 = parse_patseq("""$Γ ⊦ $Δ""")
 val cut_rule = mkpatvtree (parsedvalue4919, 
			     List(parsedvalue4920, parsedvalue4921),
			     valbcomment("cut"))

 private val parsedvalue4924 = parse_patseq("""$φ, $ψ, $Γ ⊦ $Δ""")
 private val parsedvalue4923 = parse_patseq("""$Γ ⊦ $φ, $ψ, $Δ""")
 private val parsedvalue4922 = parse_patseq("""$φ ↔ $ψ, $Γ ⊦ $Δ""")
 val equiv_l = mkpatvtree (parsedvalue4922, 
					List(parsedvalue4923, parsedvalue4924),
					valbcomment("equiv_l"))

 private val parsedvalue4927 = parse_patseq("""$ψ, $Γ ⊦ $φ, $Δ""")
 private val parsedvalue4926 = parse_patseq("""$φ, $Γ ⊦ $ψ, $Δ""")
 private val parsedvalue4925 = parse_patseq("""$Γ ⊦ $φ ↔ $ψ, $Δ""")
 val equiv_r = mkpatvtree (parsedvalue4925, 
					List(parsedvalue4926, parsedvalue4927),
					valbcomment("equiv_r"))

 private val parsedvalue4928 = parse_patseq("""false, $Γ ⊦ $Δ""")
 val false_l = mkpatvtree (parsedvalue4928, List(), valbcomment("false_l"))		 

 private val parsedvalue4929 = parse_patseq("""$Γ ⊦ true, $Δ""")
 val true_r = mkpatvtree (parsedvalue4929, List(), valbcomment("true_r"))

 /**
  * Every quantified variable must be both assigned by α and free in φ. Any leftover in vli rejects
  * the instance. Both the conclusion and the first premise must have the relevant formula first in
  * the antecedent.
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

 private val parsedvalue4931 = parse_patseq("""[$α] $φ, $Γ ⊦ $Δ""")
 private val parsedvalue4930 = parse_patseq("""∀ $vl. $φ, $Γ ⊦ $Δ""")
 val all_l = mkpatbtree (parsedvalue4930, 
				     List(parsedvalue4931),
				     val_all_l, valbcomment("all_l"))

 // the quantified variables must not occur free in both phi and the rest of the sequent
 def val_exl_allr[A](phi : Expr, vli : List[Xov], restseq : Seq, ctxtvars : A) = {
   kiv.util.Primitive.disjoint_eq(kiv.util.Primitive.detintersection_eq(phi.free,restseq.free), vli)
}

 def val_all_r[A](con : Seq, hyps : A) = {
   // The ∀ formula has to be the head of the succedent, because the rest sequent is rebuilt from
   // the tail.
   val thefma = con.suc.head
   val delta = con.suc.tail
   val vlvars = thefma.vl
   val phi = thefma.fma
   val_exl_allr (phi, vlvars, kiv.proof.TreeConstrs.mkseq(con.ant, delta), con.allvars)
}

 private val parsedvalue4933 = parse_patseq("""$Γ ⊦ $φ, $Δ""")
 private val parsedvalue4932 = parse_patseq("""$Γ ⊦ ∀ $vl. $φ, $Δ""")
 val all_r = mkpatbtree (parsedvalue4932, 
				     List(parsedvalue4933),
				     val_all_r, valbcomment("all_r"))

 def val_ex_l[A](con : Seq, hyps : A) = {
   // The ∃ formula has to be the head of the antecedent, because the rest sequent is rebuilt from
   // the tail.
   val thefma = con.ant.head
   val gamma = con.ant.tail
   val vlvars = thefma.vl
   val phi = thefma.fma
   val_exl_allr (phi, vlvars, kiv.proof.TreeConstrs.mkseq(gamma, con.suc), con.allvars) 
}

 private val parsedvalue4935 = parse_patseq("""$φ, $Γ ⊦ $Δ""")
 private val parsedvalue4934 = parse_patseq("""∃ $vl. $φ, $Γ ⊦ $Δ""")
 val ex_l = mkpatbtree (parsedvalue4934, 
				     List(parsedvalue4935),
				     val_ex_l, valbcomment("ex_l"))

 /**
  * Mirror of val_all_l on the succedent. Both formulas must stand first there.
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
 private val parsedvalue4937 = parse_patseq("""$Γ ⊦ ⟨$α⟩ $φ, $Δ""")
 private val parsedvalue4936 = parse_patseq("""$Γ ⊦ ∃ $vl. $φ, $Δ""")
 val ex_r = mkpatbtree (parsedvalue4936, 
				     List(parsedvalue4937),
				     val_ex_r, valbcomment("ex_r"))

  // ys must be at least as long as xs; only xs decides when to stop. An empty list yields true.
  // For [a,b,c] and [d,e,f] the result is a = d ∧ (b = e ∧ c = f), with no trailing "∧ true".
  def mk_patcon_equation(xs : List[PatExpr],ys : List[PatExpr]) : PatExpr = 
  if (xs isEmpty) GlobalSig.true_op
  else {
    if (xs.tail isEmpty) mkpateq(xs.head, ys.head)
    else mkpatcon(mkpateq(xs.head, ys.head),mk_patcon_equation(xs.tail,ys.tail))
  }

  // fresh term metavariables per argument sort; each one differs from those created before it
  def asg4_ax(x : Op) : PatTree = {
    val srts = x.argtypes
    // Each sigma is passed the sigmas built before it, so all sigmas are distinct. With argument
    // types (nat, bool) this gives one nat and one bool metavariable.
    val sigmas = srts.foldLeft(List() : List[PatExpr])((vs,srt) => vs ::: List(DefNewSig.newtermmv(Prettyprint.lformat("term-~A",srt), srt, true, true, vs)))
    // Taus also avoid every sigma, so no tau can coincide with a sigma. Without this, the premise
    // sigma_i = tau_i could collapse to a trivial equation.
    val taus = srts.foldLeft(List() : List[PatExpr])((vs,srt) => vs ::: List(DefNewSig.newtermmv(Prettyprint.lformat("term-~A",srt), srt, true, true, vs ::: sigmas)))
    // For an operation without arguments this is true, so the axiom reads true → x = x.
    val confma = mk_patcon_equation(sigmas,taus)
    val eqfma = mkpateq(PatAp(x.toInstOp,sigmas),PatAp(x.toInstOp,taus))
    mkpatvtree(PatSeq(PatFl1(List()),
		      PatFl1(List(mkpatimp(confma,eqfma)))),List(),valbcomment("asg4-ax"))
}

  // Fails unless x has a function type. The two applications are joined by implication, not
  // equality, so the applied x must yield a formula.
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
  // Only the first component of the substitution result is kept. The produced formula is e1 = e2 →
  // e3 = e3', where e3' is e3 after subst_term_not_in_prog.
  Imp(Eq(e1,e2), Eq(e3, e3.subst_term_not_in_prog(e1, e2, Simpllist.null_acilist)._1))
}

 /**
  * The formula is concrete, wrapped by PatCE. The resulting rule therefore contains no
  * metavariables and fits only these three terms.
  */
 def rewrite_equality(ter1 : Expr, ter2 : Expr, ter3 : Expr) : PatTree = 
   mkpatvtree(PatSeq(PatFl1(List()),
		     PatFl1(List(PatCE(rew_equality(ter1, ter2, ter3))))),
	      List(),
	      valbcomment("rewrite_equality"))

  private val parsedvalue4942 = parse_patseq("⊦ ¬ true::bool = false")
  val inequality_bool = mkpatvtree (parsedvalue4942, List(), valbcomment("inequality-bool"))

  private val parsedvalue4943 = parse_patseq("⊦ $boolterm = true ∨ $boolterm = false")
  val equality_bool = mkpatvtree (parsedvalue4943, List(), valbcomment("equality-bool"))


}
