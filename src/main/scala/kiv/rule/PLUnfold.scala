/*
 * Implements the unfold rule, which replaces an application of a recursively defined operation in
 * a goal by what its unfold lemmas give. The two test functions decide whether the rule is
 * offered. unfold_rule picks the expression to unfold, asking the user when several qualify, and
 * hands it to unfold_rule_arg. unfold_rule_arg looks up the unfold entry by operation and number
 * of argument lists, instantiates and renames the lemmas, and builds one premise per lemma plus an
 * optional residual premise. Lemma sequents and local constructor rewrites become leading
 * premises, while constructor rewrites from specification lemma bases travel as proof extras.
 */
package kiv.rule

import kiv.proof._
import kiv.expr._
import kiv.util._
import kiv.util.Basicfuns._
import kiv.spec._
import kiv.lemmabase.SpeclemmabaseList._
import kiv.lemmabase.LemmainfoList._
import kiv.rewrite.Simpllist
import kiv.signature._
import kiv.printer.Prettyprint._
import kiv.simplifier.{Csimpnamedseq, Csimpseq, simplifyaux}
import kiv.gui.DialogFct._
import kiv.gui.OutputFunctions
import kiv.instantiation.Substlist
import kiv.proof.Maingoaltype
import kiv.proof.Localsimptypeinfo
import kiv.proof.Concretesimprules
import kiv.proof.Pllemmagoaltypeinfo
import kiv.kivstate.Systeminfo
import kiv.expr.InstOp
import kiv.spec.DefOp
import kiv.kivstate.Devinfo
import kiv.proof.Seq

 /*
  Operation rules
  ***************
*/

object PLUnfold {

  /**
   * Offers the rule without an argument whenever some recursive definition exists, in the current
   * development or in any specification lemma base; the sequent and goal type play no part here.
   */
  def unfold_test(seq: Seq, info: Goalinfo, devinfo: Devinfo): Testresult = {
    val gty = info.goaltype
    val sysinfo: Systeminfo = devinfo.devinfosysinfo
    // Any recursive definition counts when the rule is offered without an
    // argument.
    val toprecdefs = devinfo.devinforecdefs
    val subrecdefs = sysinfo.sysdatas.speclemmabases.get_all_recdefs_from_specbases
      val res = toprecdefs.nonEmpty || subrecdefs.nonEmpty

    if (res) Oktestres else Notestres
  }

  def unfold_test_arg(seq: Seq, info: Goalinfo, devinfo: Devinfo, real_arg: Rulearg): Testresult = {
    val gty = info.goaltype
    if (gty!=Maingoaltype) return Notestres 

    if (!real_arg.termargp) return Notestres
    val e = real_arg.theterm
    // The term must decompose into an operation, its argument lists and a type substitution;
    // otherwise the rule does not apply.
    val (defop,args,tysubst) = orl(e.opargsinst, return Notestres)
    val seqterms = seq.terms_of_seq(true,false)
    val seqatexprs = seq.atexprs_of_seq(false)
    // Only a term that actually occurs in the sequent qualifies, either among its terms or among
    // its atomic expressions.
    if (!seqterms.contains(e) && !seqatexprs.contains(e)) return Notestres
    val sysinfo = devinfo.devinfosysinfo  
    val toprecdefs = devinfo.devinforecdefs
    val subrecdefs = sysinfo.sysdatas.speclemmabases.get_all_recdefs_from_specbases

    // Current-development definitions are searched before those of the specification bases; a
    // match in either makes the rule applicable.
    val optrecdef = toprecdefs.find(_.defop == defop).orElse(subrecdefs.find(_.defop == defop))

    if (optrecdef.isEmpty) Notestres else Oktestres
  }

  def unfold_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult,
                      devinfo: Devinfo, rulearg: Rulearg): Ruleresult = {
    val ter = rulearg.theterm
    val sysinfo = devinfo.devinfosysinfo 
    val base = devinfo.devinfobase
  
    val (defop,args,tysubst) = orl(ter.opargsinst,
                                   throw Typeerror(List("Unexpected failure in insert_unfold_lemma_rule_arg. " +
                                                        "Cannot compute defop of expression.")))
    // rank counts argument lists, not arguments: f(a)(b,c) has rank 2, and the pair of operation
    // and rank is the key into the unfold map.
    val rank = args.length
    val unfoldmap = sysinfo.sysdatas.unfoldlemmas
    val ue =
      unfoldmap.getOrElse((defop,rank), throw Typeerror(List("Unexpected failure in insert_unfold_lemma_rule_arg. " +
                                                             "Cannot find unfold rule.")))

    // An empty specname marks lemmas of the current development; only those are run through the
    // cycle check before being loaded.
    val cur_spec = ue.specname == ""
    val bas =
      if (cur_spec)
        devinfo.devinfobase
      else
	sysinfo.sysdatas.speclemmabases.get_speclemmabase(ue.specname,ue.instname)

    if (cur_spec) ue.lemmanames foreach (lem_name => bas.detect_cycle_fail(lem_name,sysinfo))
    val lems = ue.lemmanames map (na => orl(bas.theseqlemmas.get_lemma(na).thelemma,
			       throw Typeerror(List("Unexpected failure in insert_unfold_lemma_rule_arg. " +
					       "Cannot find unfold lemma."))))
    // instantiate the lemma types and rename its free variables apart from the goal
    val renilems = lems.map(l0 => {
      val l = l0.typesubst(tysubst)
      val vs = l.free
      val newvs = DefNewSig.new_xov_list(vs,seq.vars,seq.allvars,true)
      l.replace_seq(vs,newvs,true)})
    
    // The residuum is applied to the goal's argument lists; a residuum equal to false adds no
    // premise.
    val instresid = ue.residuum.typesubst(tysubst).mkquantifiednap(args)
    val residpreconds = if (instresid == GlobalSig.false_op) Nil else List(instresid)
    
    // For one renamed lemma, returns the precondition, the goal subterm to replace and its
    // replacement taken from the rewrite's left side.
    def precond_relterm(l: Seq) = {
      if (l.suc.length != 1)
        throw Typeerror(List("Internal error: Unfoldlemma does not have one formula in succedent"))
      val phi0 = l.suc(0)
      // An implication in the succedent moves its conjuncts into the precondition next to the
      // lemma's antecedent, and its conclusion supplies the rewrite.
      val (preconds1,phi1) = if (phi0.impp) (l.ant ::: phi0.fma1.split_conjunction, phi0.fma2) else (l.ant, phi0)
      val largs = phi1.rw_left.opargsinst._2
      // A lemma may cover fewer argument lists than the goal term; then only the first
      // largs.length lists are used, so for goal term f(a)(b) and a lemma about f(x) the term
      // replaced is f(a).
      if (largs.length>args.length)
        throw Typeerror(List("Internal error: argument list of lemma is too long when trying to unfold"))
      val flatlargs = largs.flatten
      val relevantargs = args.take(largs.length)
      val relevantterm =
        defop match {
          case DefOp(fct) => if (!relevantargs.isEmpty) 
	    simplifyaux.mknap(ExprConstrs.mkopap(fct,relevantargs.head),relevantargs.tail)
	  else InstOp(fct,fct.typ.typesubst(tysubst))
	  
          // An equation operation needs exactly two arguments of equal type in its first list; any
          // further lists are applied on top of the equation.
          case DefEq(_) =>
            if (args.isEmpty || args.head.length != 2)
              throw Typeerror(List("Internal error: equation does not get correct arguments when trying to unfold"))
            val (type1,type2) = (args.head(0).typ,args.head(1).typ)
            if (type1 != type2)
              throw Typeerror(List("Internal error: equation does not get correct arguments when trying to unfold"))
	    simplifyaux.mknap(Exprfuns.mkeq(args.head(0),args.head(1)),args.tail)
        }
      val flatargs = relevantargs.flatten
      // The lemma's flattened arguments must match the goal's in number and types, because they
      // are equated one by one in the precondition.
      if (flatlargs.length != flatargs.length)
        throw Typeerror(List("Internal error: argument lists have wrong length when trying to unfold"))
      if (flatargs.map(_.typ) != flatlargs.map(_.typ))
        throw Typeerror(List("Internal error: argument lists are incorrectly typed when trying to unfold"))
      (FormulaFct.mk_conjunction(Exprfuns.mk_con_equation(flatlargs,flatargs)::preconds1),relevantterm,phi1.rw_left_rest)}
                   
    val precond_relterm_replterm_list = renilems.map(precond_relterm)
    // Each lemma gives one premise: its precondition joins the antecedent, and the relevant term
    // is replaced outside programs in every formula.
    val normalprems = for ((pre,ter2,replter) <- precond_relterm_replterm_list) yield Seq(
      pre :: seq.ant.map(_.subst_term_not_in_prog(ter2,replter,Simpllist.null_acilist)._1),
        seq.suc.map(_.subst_term_not_in_prog(ter2,replter,Simpllist.null_acilist)._1))
    val residprems = for (precond <- residpreconds) yield Seq(precond :: seq.ant,seq.suc)
    val prems = normalprems:::residprems
    val lemprems = lems
    val com = Text("unfold")
    val lemginfos = if (cur_spec) ue.lemmanames map Goalinfo.lemma_goalinfo
      else Primitive.Map2((lemma_name:String,lemma_seq:Seq) =>
              Goalinfo.speclemma_goalinfo(Pllemmagoaltypeinfo(lemma_seq,Substlist(Nil,Nil),ue.specname,ue.instname,lemma_name)),
              ue.lemmanames,lems)
      
    val spb = sysinfo.sysdatas.speclemmabases
    // Constructor rewrites found in a specification lemma base are split off as global ones and
    // passed in the extras; the rest must be lemmas of the current base, each also cycle-checked.
    val (globalcrws,othercrws) = ListFct.PartitionMap((x:Csimpseq) => orl(
       { val (specna,instna,lemna) = spb.find_speclemma_plus(x.thecsimpseq)
       Some(Csimpnamedseq(specna,instna,lemna,x.thecsimpseq))}, None),ue.constrrewrites) 
    val (localcrwlinfos,unknowncrws) = ListFct.PartitionMap((x:Csimpseq) => orl(
      { val linfo = base.theseqlemmas.find_lemma(x.thecsimpseq)
      base.detect_cycle_fail(linfo.lemmaname,sysinfo)
      Some(linfo)}, None), othercrws) 
    val localcrwginfos = localcrwlinfos.map(linfo => Goalinfo.default_goalinfo.setFromrule(0).setGoaltypeinfo(Localsimptypeinfo(linfo.lemmaname)))
    val loccrwseqs = localcrwlinfos.map(_.thelemma)
    val unknowncrwseqs = unknowncrws.map(_.thecsimpseq)
    // A constructor rewrite found in neither place aborts the rule after a warning.
    if (!unknowncrwseqs.isEmpty) {
      warn(xformat("Internal error: Unknown or cyclic constructor rewrites:~%~{~A~^~%~} ", unknowncrwseqs))
      throw fail
    }     
    // Premise order matters: local constructor rewrites, then lemma sequents, then the rewritten
    // goals and the residual one; the goal infos in rest_arg describe the leading premises in that
    // same order.
    val tree = TreeConstrs.mkvtree(seq,loccrwseqs ::: lemprems ::: unknowncrwseqs ::: prems,com)
    val rest_arg = PLUnfoldrestarg(ter,localcrwginfos:::lemginfos)
    val extras = new Proofextras(List(new Concretesimprules(globalcrws)))
    new Ruleresult("unfold",tree,Refineredtype,rulearg,rest_arg,extras)
  }

  def unfold_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val sysinfo = devinfo.devinfosysinfo
    val unfoldmap = sysinfo.sysdatas.unfoldlemmas

    // Candidates are the distinct terms and atomic expressions of the sequent.
    val seqexprs = {val s = seq.terms_of_seq(true,false); (s:::seq.atexprs_of_seq(true)).distinct }
    // Expressions that do not decompose, or whose operation and rank have no unfold entry, are
    // dropped.
    val exprrecdefs = seqexprs.flatMap(e => {val defopargsinst = orl(Some(e.opargsinst),None)
                                             if (defopargsinst.isEmpty) None
                                             else {
                                               val defoprank = (defopargsinst.get._1,defopargsinst.get._2.length)
                                               if (unfoldmap.isDefinedAt(defoprank))
                                                 Some((e,unfoldmap(defoprank)))
                                               else None
                                             }})

    // With no candidate the rule fails.
    if (exprrecdefs.isEmpty) throw fail

    val selected = if (exprrecdefs.length==1) exprrecdefs.head._1 else {
      val buts = exprrecdefs.map(e_ue => {
        // The button label names the expression and its lemmas and, for lemmas from a
        // specification, adds "from spec" or "from spec[inst]".
        val s2 = if (e_ue._2.specname=="") ""
        else if (e_ue._2.instname=="") " from " + e_ue._2.specname
        else " from " + e_ue._2.specname + "[" + e_ue._2.instname + "]"
	xformat("unfold ~A with ~{~A~^, ~}~A", e_ue._1, e_ue._2.lemmanames, s2)
      })
      val (pos, _) = OutputFunctions.print_buttonlist("Unfold","Select the expression to unfold.",buts)
      // Button positions count from 1, hence pos-1.
      exprrecdefs(pos-1)._1
    }
    unfold_rule_arg(seq,goalinfo,testres,devinfo,Termarg(selected))
  }

}
