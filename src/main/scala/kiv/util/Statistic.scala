/*
 * Computes and formats statistics about a proof project: it measures rewrite-rule structures as
 * trees of counts and heights, folds functions over the proofs in a unit's lemma base, groups used
 * theorems and simplifier rules by specification, and renders project, declaration and proof-step
 * tables as fixed-width text or LaTeX. The analyse_* functions return Ntree nodes labelled (name,
 * rule count, height, simplifier rules), built bottom-up from analyse_cont, so a parent sums its
 * children's counts and adds one to their greatest height. The iterate_over_* functions load a
 * unit's lemma base and pass an accumulator through a caller's function, which count_all_fun,
 * count_lemma_applications and get_module_rule supply. The showinfo_* functions and
 * get_comment_for_op build the symbol-information dialog, and the pp_* functions lay tuple
 * statistics out as aligned columns.
 */
package kiv.util

import kiv.expr._
import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.gui.{OutputFunctions, file}
import kiv.heuristic.PatternEntry
import kiv.kivstate.Devinfo
import kiv.latex.{LatexPrint, LatexSpecification, LatexSym}
import kiv.lemmabase.{LemmainfoList, Lemmabase, Lemmainfo0}
import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.prog.Proc
import kiv.project.{Specname, Unitname}
import kiv.proof.{GoalinfoList, Novalidation, Ntree, Proofinfo, Seq, Tree}
import kiv.rewrite.{Cont, Mterm, Mtermcont, Simplcont}
import kiv.rule.{Notestres, Oktestres, Rulearg, Testresult}
import kiv.simplifier.Csimprule
import kiv.spec.Spec
import kiv.util.Basicfuns.{fail, orl}
import scala.collection.mutable.HashMap

/**
 *  This file collects some functions for statistics.
 */

object Statistic {

  /**
   * Returns value1/value2 as a percentage split into its integer part and one decimal digit, using
   * only integer arithmetic; a zero denominator gives (0,0) instead of a division error.
   */
  def percent(value1: Int, value2: Int) : (Int, Int) =
  	 if (value2 == 0) (0,0)
  	 else {
  	 	// Works in tenths of a percent and truncates. Example: percent(1,3) gives 1000*1/3 = 333,
  	 	// so aut1 = 33 and aut2 = 3, read as 33.3%.
  	 	val autom = 1000 * value1 / value2
  	 	val aut1 = autom / 10
  	 	val aut2 = autom - 10 * aut1
  	 	(aut1,aut2)	 	
  	 } 
  	 
  /**
   * Same split as percent but for the share that is not value1, i.e. (value2 - value1)/value2; a
   * zero value2 again gives (0,0).
   */
  def not_percent(value1: Int, value2: Int) : (Int, Int) =
  	 if (value2 == 0) (0,0)
  	 else {
  	 	// Example: not_percent(1,4) gives 1000*3/4 = 750, so the result is (75,0), read as 75.0%.
  	 	val autom = 1000 * (value2 - value1) / value2
  	 	val aut1 = autom / 10
  	 	val aut2 = autom - 10 * aut1
  	 	(aut1,aut2)	 	
  	 }    

	/**
	 * Builds the statistics node for one named rewrite continuation: the node is labelled with
	 * p._1 and carries the number of simplifier rules under it, the height of the subtree and the
	 * rules stored directly at this node. Only Mtermcont has children, from analyse_mterm; only
	 * Simplcont contributes rules and a rule count.
	 */
	def analyse_cont(p : (String,Cont)) : Ntree[(String,Int,Int,List[Csimprule])] = {
		val cont=p._2;
		val subres:List[Ntree[(String,Int,Int,List[Csimprule])]] = cont match {
			case Mtermcont(mt) => mt.analyse_mterm 
			case _ => List()
		}	
		// Own rule count of this node: the number of simplifier rules in a Simplcont, zero for
		// every other kind of continuation.
		val x:Int = cont match {
			case Simplcont(sim) => sim.length
			case _ => 0
		}	
		// Base height before the children are taken into account: an Mtermcont counts as empty
		// (0), any leaf continuation as one level (1).
		val xH:Int =cont match {
			case Mtermcont(_) => 0
			case _ => 1
		}
		val xs:List[Csimprule] = cont match {
			case Simplcont(sim) => sim map (_.csimprule)
			case _ => List()
		}
		// The count is cumulative: this node's own rules plus every child's already summed count,
		// so the root of a tree holds the total number of rules below it.
		val sub_count:Int=subres.foldLeft(x)((c,tr)=>c+tr.ntreenode._2)
		// Height is one more than the largest of the base height and the children's heights.
		// Example: a Simplcont with 3 rules gives count 3 and height 1+max(1) = 2; an Mtermcont
		// with no children gives height 1+max(0) = 1. The list always contains xH, so maxlist
		// never sees an empty list here.
		val sub_hs:Int=1+Primitive.maxlist(xH::subres.map(_.ntreenode._3))
		Ntree((p._1,sub_count,sub_hs,xs),subres,Novalidation);	
	}
	
	/**
	 * Analyses an operation entry, using the printed form of its first component as the node
	 * label.
	 */
	def analyse_oppart[A](op_part : (A,Cont)) : Ntree[(String,Int,Int,List[Csimprule])] =  
		analyse_cont((Prettyprint.lformat("~A",op_part._1),op_part._2));
	
	/**
	 * Analyses an entry keyed by a pair, labelling the node with the printed first element of that
	 * pair only; the second element is not shown.
	 */
	def analyse_varpart[A,B](var_part : ((A,B),Cont)) : Ntree[(String,Int,Int,List[Csimprule])] = 
		analyse_cont((Prettyprint.lformat("~A",var_part._1._1),var_part._2));
	
	/**
	 * Builds a two-level tree: one intermediate node per key in fsts_a_list, whose children are
	 * the matching list of sub_trees, all below a single "top" node. Both levels sum their
	 * children's counts and take one plus the largest child height; intermediate and top nodes
	 * carry no rules of their own (Nil).
	 */
	def analyse_rewrite_rules_alist_h[A,B](fsts_a_list:List[A],sub_trees:List[List[Ntree[(String,Int,Int,List[B])]]]):Ntree[(String,Int,Int,List[B])]=
	{
		val sub_counts:List[Int]=sub_trees.map(_.foldLeft(0)((c,tr)=>c+tr.ntreenode._2));
		val sub_hs:List[Int]=sub_trees.map(st => 1+Primitive.maxlist(st map (_.ntreenode._3)));
		// The four lists are used together, the i-th key labelling the node built from the i-th
		// count, height and subtree list, so fsts_a_list and sub_trees must be in the same order.
		val trees1:List[Ntree[(String,Int,Int,List[B])]] = ListFct.Map4((a:A,co:Int,h:Int,t:List[Ntree[(String,Int,Int,List[B])]]) => Ntree((Prettyprint.lformat("~A",a),co,h,Nil),t,Novalidation),fsts_a_list,sub_counts,sub_hs,sub_trees);		
		val co:Int=trees1.foldLeft(0)((c,tr)=>c + tr.ntreenode._2);
		val h:Int=1+Primitive.maxlist(trees1.map(_.ntreenode._3));
		val tree:Ntree[(String,Int,Int,List[B])]=Ntree(("top",co,h,Nil),trees1,Novalidation);
		tree
	}
	
	/**
	 * Analyses an association list whose values pair an Mterm with extra data: the keys become the
	 * middle-level labels and each Mterm's analyse_mterm forest becomes that key's children; the B
	 * component is ignored.
	 */
	def analyse_xrewrite_rules_alist[A,B](a_list : List[(A,(Mterm,B))]) : Ntree[(String,Int,Int,List[Csimprule])] = 
	  analyse_rewrite_rules_alist_h(Primitive.fsts(a_list),a_list.map(_._2._1.analyse_mterm));

	/**
	 * One-level variant: each (key, continuation) entry becomes an analyse_cont subtree labelled
	 * with the printed key, all collected under a "top" node holding the summed count and one plus
	 * the greatest height.
	 */
	def analyse_pred_rules_alist[A](a_list : List[(A,Cont)]) : Ntree[(String,Int,Int,List[Csimprule])] = {
		val sub_trees:List[Ntree[(String,Int,Int,List[Csimprule])]] = a_list.map(x=> analyse_cont((Prettyprint.lformat("~A",x._1),x._2)));
		val co:Int = sub_trees.foldLeft(0)((c,tr)=>c + tr.ntreenode._2);
		val h:Int = 1 + Primitive.maxlist(sub_trees.map(_.ntreenode._3));
		val tree:Ntree[(String,Int,Int,List[Csimprule])] = Ntree(("top",co,h,Nil),sub_trees,Novalidation);
		tree;	
	}
	
	/**
	 * Builds the same one-level "top" tree as analyse_pred_rules_alist, here applied to
	 * rewrite-rule entries.
	 */
	def analyse_rew_rules_alist[A](a_list : List[(A,Cont)]) : Ntree[(String,Int,Int,List[Csimprule])] = {
		val sub_trees:List[Ntree[(String,Int,Int,List[Csimprule])]] = a_list.map(x=>analyse_cont((Prettyprint.lformat("~A",x._1),x._2)));
		val co:Int = sub_trees.foldLeft(0)((c,tr)=>c + tr.ntreenode._2);
		val h:Int = 1 + Primitive.maxlist(sub_trees map(_.ntreenode._3));
		val tree:Ntree[(String,Int,Int,List[Csimprule])] = Ntree(("top",co,h,Nil),sub_trees,Novalidation);
		tree;	
	}
	
	/**
	 * Entry point for the rewrite rules of the current simplifier data: the rewrite table in
	 * datas.datasimp.dsimplist is turned into a list and analysed with analyse_rew_rules_alist.
	 */
	def analyse_rewrite_rules_datas(datas : kiv.kivstate.Datas) : Ntree[(String,Int,Int,List[Csimprule])] =
		analyse_rew_rules_alist(datas.datasimp.dsimplist.rewrite.toList);



  def iterate_over_proofinfos[A](todo_fun : (Proofinfo,A,Lemmainfo0) => A,init_value : A,module_dir : Directory) : A = {
  	// The lemma base directory is found by appending the lemma subdirectory name to the unit's
  	// directory name as plain text.
  	val dir : Directory = new Directory(Prettyprint.lformat("~A~A",module_dir.truename,GlobalFileDirNames.lemma_subdirectory));
	  // The lemma base is loaded fresh from disk on every call, so results reflect what is stored
	  // there, not unsaved state.
	  val base : Lemmabase = kiv.lemmabase.Basicfuns.load_lemmabase_til_ok(None,dir,true);
	  LemmainfoList.toLemmainfoList(base.thelemmas).iterate_over_proofinfos_h(todo_fun,init_value,base.lemmadir);
  }

  def iterate_over_proofs[A](todo_fun : (Tree,A,Lemmainfo0) => A,init_value : A,module_dir : Directory) : A = {
  	val dir : Directory = new Directory(Prettyprint.lformat("~A~A",module_dir.truename,GlobalFileDirNames.lemma_subdirectory));
	  val base : Lemmabase = kiv.lemmabase.Basicfuns.load_lemmabase_til_ok(None,dir,true);
	  LemmainfoList.toLemmainfoList(base.thelemmas).iterate_over_proofs_h(todo_fun,init_value,base.lemmadir);
  }

  
     
  // Looks a sequent up in specs_ht and returns the first three strings of its name list plus the
  // sequent itself; an unknown sequent gives ("???", "", "???", seq). A found entry needs at least
  // three names, otherwise indexing it fails.
  def pp_used_seq_ht[A,B](seq:A, specs_ht:HashMap[A,(B,List[String])]) : (String,String,String,A) = {
	    val optna = specs_ht.get(seq)
	    if (optna.isEmpty) ("???","","???",seq)
	    else (optna.get._2.head,optna.get._2(1),optna.get._2(2),seq) ;
	  }; 
      
  // Per-unit declaration counts: the unit name and two integers that pp_extra_decls_progs prints
  // as columns and merge_prog_counts adds up.
  private type Unitstatistics = (kiv.project.Unitname,Int,Int)
  // Per-specification row used by pp_project_statistic: name, a flag that puts the axiom count in
  // parentheses, a library flag printed as " (l)", then lines, axioms, ops and sorts.
  private type Specstatistics = (String,Boolean,Boolean,Int,Int,Int,Int)
  // Per-module row: name, then lines, socs and procs as printed by pp_project_statistic.
  private type Modstatistics = (String,Int,Int,Int)
  private type Dvgstatistics = (List[Specstatistics],List[Specstatistics],List[Modstatistics],List[Modstatistics])
  
	/**
	 * Per-unit lemma base row: name, two flags (the third field marks library units), then
	 * theorems, proof, steps and user as the pp_proofsteps header names them.
	 */
	private type Lemmabasestatistics = (String,Boolean,Boolean,Int,Int,Int,Int)
  private type Unitinfo = (Unitname,Boolean,Boolean,Lemmabase)
  // Result of count_all_proofsteps: summary rows, specification rows and module rows, in that
  // order.
  private type Proofstepstatistics = (List[Lemmabasestatistics],List[Lemmabasestatistics],List[Lemmabasestatistics])

  
  // Renders one used sequent as a LaTeX paragraph. tri._2 is the name list from
  // sort_seqs_to_specs; the label is the LaTeX form of its third name, preceded by the second name
  // and a comma when that one is present, or "???" when the first name is empty.
  def latex_used_seq(tri:(Seq,List[String],List[String]),shortp:Boolean) : String = {
		val na = tri._2;
		val i = if ("" == na(1)) "" else Prettyprint.lformat("~A,",LatexSym.latex(na(1)));
    val pna = if ("" == na.head) "???"
    	  else Prettyprint.lformat("~A~A",i,LatexSym.latex(na(2)));
    val ps = tri._1.latex_seq(false);
    // shortp prints only "label: sequent"; otherwise the strings in tri._3 follow as a
    // comma-separated LaTeX list and the entry ends with \bigskip.
    if (shortp) Prettyprint.lformat("~A: ~A~2%",pna,ps)
    else Prettyprint.lformat("~A: ~A~2%~{~A~^, ~}~2%\\bigskip~2%",pna,ps,LatexSpecification.latexs(tri._3));
	};  
	

  // Groups used sequents by the specification they come from. Each sequent is looked up in
  // specs_ht; a known one is replaced by its lemma's own sequent and takes that lemma's name list,
  // an unknown one keeps itself and gets three empty_name entries. The result pairs each first
  // name (the specification) with its sequents.
  def sort_seqs_to_specs(seqs_ns:List[(Seq,List[String])],specs_ht:HashMap[Seq,(Lemmainfo0,List[String])]) : List[(String,List[(Seq,List[String],List[String])])] = {
  	val ht:HashMap[String,List[(Seq,List[String],List[String])]] = new HashMap[String,List[(Seq,List[String],List[String])]]();
  	val res = 
  	for (seq_n<-seqs_ns) yield {
  	  val optv = specs_ht.get(seq_n._1)
  	  val vali:(Seq,List[String],List[String]) = if (optv.isEmpty) (seq_n._1,List(GlobalFileDirNames.empty_name,GlobalFileDirNames.empty_name,GlobalFileDirNames.empty_name),seq_n._2)
   	  else (optv.get._1.thelemma,optv.get._2,seq_n._2);
   	  val spec_name:String = vali._2.head;
   	  // Entries are collected per specification name in the local table; adjoin adds the new
   	  // triple to the list gathered so far.
   	  val res = ht.getOrElse(spec_name,Nil);
   	  val nres = Primitive.adjoin(vali,res);
   	  ht += (spec_name->nres);
  	  true;
  	}
  	// The grouped lists come from a HashMap, so the order of specifications in the result is not
  	// defined; callers that need an order must sort.
  	ht.toList;
  }
  
  // Groups the spec theorems and the simplifier rules used by each lemma by specification, drops
  // specifications with no entries and sorts each group by the third name of its entries. used_ps
  // holds, per lemma, the spec theorems (x._2) and simplifier rules (x._3) it used; shortp plays
  // no part in the result.
  def compute_used_properties_base_to_simprule[A](shortp :A,used_ps:List[(Lemmainfo0,List[Seq],List[Seq])], specs_ht:HashMap[Seq,(Lemmainfo0,List[String])]) : (List[(String,List[(Seq,List[String],List[String])])],List[(String,List[(Seq,List[String],List[String])])]) = {
	 	// Both lists are first re-sorted from per-lemma pairs by ListFct.resort_pairs before being
	 	// grouped by specification.
	 	val splems_ns = ListFct.resort_pairs(used_ps.map(x=>(x._1.lemmaname,x._2)));
	 	val simpru_ns = ListFct.resort_pairs(used_ps.map(x=>(x._1.lemmaname,x._3)));
	 	val splems_as = sort_seqs_to_specs(splems_ns,specs_ht);
	 	val simpru_as = sort_seqs_to_specs(simpru_ns,specs_ht);
	 	var splems_s = splems_as.filterNot(_._2.isEmpty);
	 	var simpru_s = simpru_as.filterNot(_._2.isEmpty);
  	splems_s = splems_s map ((x:(String,List[(Seq,List[String],List[String])])) => (x._1,x._2.sortWith((t1:(Seq,List[String],List[String]),t2:(Seq,List[String],List[String])) => t1._2(2) < t2._2(2))));
  	simpru_s = simpru_s map ((x:(String,List[(Seq,List[String],List[String])])) => (x._1,x._2.sortWith((t1:(Seq,List[String],List[String]),t2:(Seq,List[String],List[String])) => t1._2(2) < t2._2(2))));
    (splems_s,simpru_s);
  }
  
  // LaTeX counterpart of compute_used_properties_base_to_simprule: groups in the same way but
  // without the sort, prints each specification as a bold "Specification" heading followed by its
  // entries from latex_used_seq, and puts spec theorems and simplifier rules in two titled
  // sections.
  def latex_used_properties_base_to_simprule(shortp:Boolean,used_ps:List[(Lemmainfo0,List[Seq],List[Seq])],specs_ht:HashMap[Seq,(Lemmainfo0,List[String])]) : String = {
	 	val splems_ns = ListFct.resort_pairs(used_ps.map(x=>(x._1.lemmaname,x._2)));
	 	val simpru_ns = ListFct.resort_pairs(used_ps.map(x=>(x._1.lemmaname,x._3)));
	 	val splems_as = sort_seqs_to_specs(splems_ns,specs_ht);
	 	val simpru_as = sort_seqs_to_specs(simpru_ns,specs_ht);
	 	val splems_s = splems_as.filterNot(_._2.isEmpty);
	 	val simpru_s = simpru_as.filterNot(_._2.isEmpty);
  	// The ~:{...~} directive consumes one argument list per specification, here its LaTeX name and
  	// the concatenated text of all its entries.
  	val splems_t = Prettyprint.lformat("~:{{\\bf Specification ~A:}~2%~A~}",for (y<-splems_s) yield 
          						 List(LatexSym.latex(y._1),StringFct.concat(for (x<-y._2) yield latex_used_seq(x,shortp))));
  	val simpru_t = Prettyprint.lformat("~:{{\\bf Specification ~A:}~2%~A~}",for (y<-simpru_s) yield 
  		                      List(LatexSym.latex(y._1),StringFct.concat(for (x<-y._2) yield latex_used_seq(x,shortp))));
		val out = Prettyprint.lformat("Spec theorems: ~3%~A~3%"+
                                  "Simplifier rules: ~3%~A~3%",
                                  splems_t,simpru_t);
    out;
  }  
  
  // Per lemma, returns its name together with both of its sequent lists converted by
  // pp_used_seq_ht into (name, name, name, sequent) tuples, keeping the order of used_ps.
  def compute_used_properties_base_to_name[A,B](used_ps:List[(Lemmainfo0,List[A],List[A])], specs_ht:HashMap[A,(B,List[String])]) : List[(String,List[(String,String,String,A)],List[(String,String,String,A)])]= {
  	used_ps.map(x =>
	 	           (x._1.lemmaname,x._2.map(pp_used_seq_ht(_,specs_ht)),x._3.map(pp_used_seq_ht(_,specs_ht))));
  }   
  
  // Prints one LaTeX block per lemma: its name, a line break, then the sequents of both lists
  // rendered by latex_used_seq_ht separated by blank lines, and a \bigskip before the next lemma.
  def latex_used_properties_base_to_name[A](used_ps:List[(Lemmainfo0,List[Seq],List[Seq])],specs_ht:HashMap[Seq,(A,List[String])]) : String = {
  	Prettyprint.lformat("~:{~A:\\\\ ~A~2%\\bigskip~2%~}",used_ps map
  	 (x => List(LatexSym.latex(x._1.lemmaname),Prettyprint.lformat("~{~A~^~2%~}~{~A~^~2%~}",x._2.map(_.latex_used_seq_ht(specs_ht)),x._3.map(_.latex_used_seq_ht(specs_ht))))));
  }

  
  // Folding function for iterate_over_proofs: merges the heuristic, rule and pattern counts of one
  // proof tree into the three accumulated count lists with merge_entries. The lemma info argument
  // is ignored.
  def count_all_fun[A](tree:Tree,heu_rule_count : 
                       (List[(String,Int)],List[(String,Int)],List[(PatternEntry,Int)]),linfo:A) : (List[(String,Int)],List[(String,Int)],List[(PatternEntry,Int)]) = {
   val heus_c = tree.heuscount;
   val rules_c = tree.rulescount;
   val modspec_c = tree.patternscount;
   ( ListFct.merge_entries(heus_c,heu_rule_count._1),
     ListFct.merge_entries(rules_c,heu_rule_count._2),
     ListFct.merge_entries(modspec_c,heu_rule_count._3) );
  }
  
	/**
	 * Counts lemma applications over all proofs of the unit, merging the lemma counts of each
	 * proof's goal infos into one list that starts empty.
	 */
	def count_lemma_applications(module_dir:kiv.fileio.Directory) : List[(String,Int)] =
	 iterate_over_proofinfos[List[(String,Int)]](((info,lem_aps,linfo) => 
	 	ListFct.merge_entries(GoalinfoList.toGoalinfoList(info.proofgoalinfos).lemmacount,lem_aps)),Nil,module_dir);

	/**
	 * Collects, per lemma, the proof tree parts that get_tree_rule finds for rule_name; lemmas
	 * where nothing is found are left out. Each hit is put in front of the accumulator, so the
	 * result lists lemmas in reverse traversal order.
	 */
	def get_module_rule(rule_name:String,module_name:kiv.fileio.Directory) : List[(String,List[Tree])] = {
		def get_tree_rule_fun(tree:Tree,lems:List[(String,List[Tree])],linfo:Lemmainfo0) = {
	  	val res = tree.get_tree_rule(rule_name); 
  	  if (res.isEmpty) lems 
  	  else ((linfo.lemmaname,res)::lems);
  	};

		iterate_over_proofs(get_tree_rule_fun,Nil,module_name);
	}
  
  // Formats the first three count lists as LaTeX tables of heuristic, rule and lemma applications
  // with their headers; the fourth tuple component is not printed.
  def print_statistic_one[A,B,C,D](info :(List[(A,Int)],List[(B,Int)],List[(C,Int)],D)): String = {
  	val header1 = Prettyprint.lformat("heuristic & total applications & percentage \\\\ \\hline");
  	val header2 = Prettyprint.lformat("rule          & total applications & percentage \\\\ \\hline");
  	val header3 = Prettyprint.lformat("theorem           & total applications & percentage \\\\ \\hline");

    val heu_c = info._1; val rul_c = info._2; val lem_c = info._3; val modspec_c = info._4;
  	val heu_texed = LatexPrint.latex_pp_counts(header1,heu_c,true,"");
  	val rul_texed = LatexPrint.latex_pp_counts(header2,rul_c,true,"");
  	val lem_texed = LatexPrint.latex_pp_counts(header3,lem_c,true,"");
 	  Prettyprint.lformat( "~%Heuristic applications:~2%~A~\n"+
                         "               ~%Rule applications:~2%~A~\n"+
                         "               ~%Lemma applications:~2%~A",
                        	heu_texed,rul_texed,lem_texed);
  	}
  
  // Appends one lemma's full statistics page to filename in a fixed order: a page break, the lemma
  // itself as produced by latex_one_lemma, then the application tables from print_statistic_one.
  // Always returns true.
  def print_statistic_one_lemma[A,B,C,D](info : (Lemmainfo0,List[(A,Int)],List[(B,Int)],List[(C,Int)],D),locks : List[(String,List[List[Unitname]])],is_spec:Boolean,base : Lemmabase,filename:String) : Boolean = {
  	val str1 = print_statistic_one((info._2,info._3,info._4,info._5));
  	file.write_til_ok(Prettyprint.lformat("\\pagebreak~2%"),filename);
    info._1.latex_one_lemma(base.thelemmas,locks,is_spec,filename);
   	file.write_til_ok(str1,filename);
  	true;
  }    
  
  // Short variant: axioms are skipped and yield false; any other lemma gets a \bigskip and its
  // very short LaTeX form written to filename, returning true. The count data in info is not used.
  def print_stat_one_lemma[A,B,C,D,E,F](info : (Lemmainfo0,A,B,C,D),locks : E,is_spec:F,base : Lemmabase,filename:String) : Boolean = 
    if (!info._1.is_axiom) {
      file.write_til_ok(Prettyprint.lformat("\\bigskip~2%"),filename);
      info._1.latex_one_lemma_veryshort(base.thelemmas,locks,is_spec,filename);
      true;
    }
    else false; 
  
  
  
  
  // the symbols of a specification by kind, as top_spec_symbols gives them
  type SpecSymbols = (List[TyCo],List[Op],List[Op],List[Op],List[Xov],List[Proc],List[Op],List[Op])

  // Pairs each symbol in xs with the name of the first sub-specification whose signature, as
  // chosen by sel, contains it; a symbol found in no sub-signature is paired with spec_name,
  // because orl falls back when find fails.
  def find_current_sigentries[A,B](spec_name:A,xs:List[B],sub_sigs:List[(A,SpecSymbols)],sel:SpecSymbols => List[B]) : List[(B,A)] = 
	    for (x <-xs) yield   
	    orl((x,Primitive.find((su_si:(A,SpecSymbols)) => sel(su_si._2).contains(x),sub_sigs)._1),
	        (x,spec_name));

  
/**
 * Turns one specification's symbols into table rows of (printed symbol, specification name, kind,
 * type text). Rows come in the order sorts, constants, functions, predicates, variables, partial
 * functions, partial predicates, procedures; note that procedures come last although they are the
 * sixth tuple component.
 */
def create_dvg_sig_one_spec(x:(String,(List[TyCo],List[Op],List[Op],List[Op],List[Xov],List[Proc],List[Op],List[Op]))) : List[(String,String,String,String)] = {
		val top_sig = x._2; val spec_name = x._1;
    val top_sorts=top_sig._1 map (t =>(t,spec_name)); val top_consts=top_sig._2 map (t=>(t,spec_name));
    val top_fcts=top_sig._3 map (t=>(t,spec_name)); val top_prds=top_sig._4  map(t=>(t,spec_name));
    val top_vars=top_sig._5 map (t=>(t,spec_name)); val top_procs=top_sig._6  map(t=>(t,spec_name));
    val top_pfcts=top_sig._7  map(t=>(t,spec_name));
    val top_pprds=top_sig._8 map(t=>(t,spec_name));
	  // Sorts have no type text, so their fourth field is empty.
	  val sort_strs = top_sorts map (so => (Prettyprint.xpp(so._1,0),Prettyprint.xformat("~A",so._2),"sort",""));
	  val const_strs = top_consts map (co => (Prettyprint.xpp(co._1,0),Prettyprint.xformat("~A",co._2),"constant",Prettyprint.xformat("~A",co._1.typ)));
	  // Function types are printed as argument types joined by " × ", then " → " and the target
	  // type. Example: two nat arguments and a bool target give "nat × nat → bool".
	  val fct_strs = top_fcts map (fo =>(Prettyprint.xpp(fo._1,0),Prettyprint.xformat("~A",fo._2),"function",
	  	Prettyprint.xformat("~{~A~^ × ~} → ~A",fo._1.argtypes,fo._1.targettype)));
	  val prd_strs = top_prds map (po => (Prettyprint.xpp(po._1,0),Prettyprint.xformat("~A",po._2),"predicate",
	  	Prettyprint.xformat("~{~A~^ × ~}",po._1.argtypes)));
	  // Variables show their type, followed by ",flexible" when flexiblep holds.
	  val var_strs = top_vars map (vo =>(Prettyprint.xpp(vo._1,0),Prettyprint.xformat("~A",vo._2),"variable",
	  	Prettyprint.xformat("~A~A",vo._1.typ,if (vo._1.flexiblep) ",flexible" else "")));
	  val proc_strs = top_procs map (pr => (Prettyprint.xpp(pr._1,0),Prettyprint.xformat("~A",pr._2),"procedure",
	  	Prettyprint.xformat("~A",pr._1.proctype)));
	  val pfct_strs = top_pfcts map (fo =>(Prettyprint.xpp(fo._1,0),Prettyprint.xformat("~A",fo._2),"partial function",
	  	Prettyprint.xformat("~{~A~^ × ~} → ~A",fo._1.argtypes,fo._1.targettype)));
	  val pprd_strs = top_pprds map (po => (Prettyprint.xpp(po._1,0),Prettyprint.xformat("~A",po._2),"partial predicate",
	  	Prettyprint.xformat("~{~A~^ × ~}",po._1.argtypes)));
	  val all_strs = List(sort_strs,const_strs,fct_strs,prd_strs,var_strs,pfct_strs,pprd_strs,proc_strs).flatten;
	  all_strs;
}

  	// Re-indents a multi-line comment: the first line is kept as it is, every later line loses its
  	// leading spaces and gets a nine-space indent, and the lines are joined with newlines. Text
  	// that splits into no lines gives "".
  	def commentindent(str:String) : String = {
		 val strs = MoreStringFct.split_string_into_lines(str);
		 if (strs.isEmpty) ""
		 else {
		 val new_strs = for (s<- strs.drop(1)) yield (Prettyprint.lformat("         ~A",StringFct.string_left_trim(" ",s)));
		 StringFct.concat_with_newline(strs.head::new_strs); 
		 }
 	}  	


  	// Returns a sentence naming the parser abbreviation that stands for a_expr. If no abbreviation
  	// contains it, find fails and so does this function; get_comment_for_op catches that with orl
  	// and uses "" instead.
  	def find_and_pp_parser_abbreviation(a_expr:Expr) : String = {
      val abbs=Parse.get_parser_abbreviations;
      val entry:(Symbol,List[Expr]) = Primitive.find((se:(Symbol,List[Expr])) => se._2.contains(a_expr),abbs);
      // abbreviations are switched off while printing, so the expression is shown unabbreviated
      Parse.set_parser_abbreviations(Nil);
  	  val str:String = Prettyprint.xformat("~A is an abbreviation for ~A~2%",entry._1.name,a_expr);
      // The saved abbreviation list is put back so later parsing and printing use the same
      // abbreviations as before this call.
      Parse.set_parser_abbreviations(abbs);
      str;
  	
  	}   	
  	  


  // Describes an operator priority as a "Prio:" line. Outfix symbols use -1..2 for outprefix,
  // outfix, outinfix and outpostfix. Otherwise 0 gives no line, 1 and -1 mean postfix and prefix
  // for unary functions, 16 means method, and 1..15 or -15..-1 mean right or left infix with that
  // strength.
  def pp_prio(prio:Int, outfix: Boolean, unaryfun:Boolean) = if (outfix) (prio match {
    case -1 => "Prio: outprefix\n\n"
    case 0 => "Prio: outfix\n\n"
    case 1 => "Prio: outinfix\n\n"
    case 2 => "Prio: outpostfix\n\n"
    case _ => "Prio: Illegal???\n\n"
    })
  else prio match {
    case 0 => ""
    case 1 if unaryfun => "Prio: postfix\n\n"
    case -1 if unaryfun => "Prio: prefix\n\n"
    // This case is tested before the unary check, so 16 is reported as method even for a unary
    // function.
    case 16 => "Prio: method\n\n"
    case _ if unaryfun => "Prio: Illegal???\n\n"
    case p if (0<p && p <16) => ("Prio: infix "+ p+" right\n\n")
    // Left infix is stored as a negative number and printed as its absolute value. Example: prio
    // -3 for a binary operator gives "Prio: infix 3 left".
    case p if (0> p && -16<p) => ("Prio: infix "+ -p+" left\n\n")
    case _ => "Prio: Illegal???\n\n"
  }

/**
 * Builds the text of the symbol-information dialog: the abbreviation note, the kind, type, domain
 * and priority of the original symbol, its comment, and a note when the symbol was renamed or
 * actualized in another specification. Each part is empty when it does not apply, and they are
 * joined in that order.
 */
def get_comment_for_op(sel_expr: Expr, sym:Expr, spec_name:String, orig_sym:Option[NumOp], orig_spec_name:String, the_spec:Spec): String = {
  val sig = the_spec.top_csignature
  // The kind is the first comment list of the top signature that contains the original symbol,
  // tried in the order constant, function, partial function, partial predicate, predicate; if none
  // does, the kind is "" with an empty comment.
  val entry : Option[(String,(kiv.expr.NumOp, _ <: String))] = if (orig_sym.nonEmpty) Some(
   orl(("constant",Primitive.assoc(orig_sym.get,sig.constcommentlist())),
     ("function",Primitive.assoc(orig_sym.get,sig.fctcommentlist())),
     ("partial function",Primitive.assoc(orig_sym.get,sig.partialfctcommentlist())),
     ("partial predicate",Primitive.assoc(orig_sym.get,sig.partialprdcommentlist())),
     ("predicate",Primitive.assoc(orig_sym.get,sig.prdcommentlist())),
     ("",(orig_sym.get,""))
   )) else None
  val abb_str = orl(find_and_pp_parser_abbreviation(sel_expr), "");
  val (ty_str1,com_str1) = if (entry.nonEmpty) {
    val oty = entry.get._1
    val com = entry.get._2._2
    val ty = orig_sym.get.typ
    // A symbol counts as unary when its type is a function type with exactly one argument type;
    // this decides how pp_prio reads priorities 1 and -1.
    val unaryfunp = (ty.funtypep && ty.typelist.length == 1)
    val outfixp = orig_sym.get.opp && Outfixsym.outfixsymp(orig_sym.get.opsym)
    val s = Prettyprint.xformat("~A is a ~A in specification ~A.~2%Type: ~A~2%~A~A",
    orig_sym, oty, orig_spec_name, ty,
    if (orig_sym.get.optdomain.isEmpty) "" else Prettyprint.xformat("Domain: ~A~2%", orig_sym.get.optdomain.get),
    pp_prio(orig_sym.get.prioint,outfixp,unaryfunp))
    // An empty comment is shown as " <no comment>"; otherwise commentindent lines up its
    // continuation lines.
    val com_text = if (com=="") " <no comment>" else commentindent(com)
    (s,Prettyprint.lformat("comment:~A~2%",com_text))
  } else ("","")
  // The renaming note appears only when the symbol is seen in a specification other than the one
  // it was declared in.
  val x_str = if (spec_name!=orig_spec_name)  Prettyprint.xformat("~A, signature entry ~A, ~%is renamed/actualized in ~A.",sym,sym.typ,spec_name) else ""
  StringFct.concat(List(abb_str,ty_str1,com_str1,x_str))  
}

/**
 * Rule body for showing information about the symbol in the rule argument: it takes the function
 * of an application or the operation itself, anything else fails with a message. It finds the
 * specification the symbol belongs to, shows its description with five buttons and acts on the
 * button chosen.
 */
def showinfo_rule_arg[A,B,C](seq:A, info:B, testres:C, devinfo0:Devinfo, args:Rulearg) : Devinfo = {
    val e = args.thefma
    val expr = if (e.app) e.fct
    else if (e.opp) e
    else { throw Basicfuns.print_info_anyfail("### show info for symbol ###", Prettyprint.xformat("Sorry, I have no information about ~A.",e)) }
    val sym = expr
    val dvg = devinfo0.devinfodvg
    val unit_info = devinfo0.devinfounitinfo
    val unit_name = unit_info.unitinfoname
    var sysinfo = unit_info.unitinfosysinfo
    val datas = sysinfo.sysdatas
    val siginfo = sysinfo.sysdatas.datasiginfo
    val emptyp = siginfo.isEmpty
    // Symbol-to-specification data is computed from the development graph only when it is still
    // empty, and stored in the returned Devinfo so later calls reuse it.
    if (emptyp) sysinfo = sysinfo.setSysdatas(datas.copy(datasiginfo = dvg.get_ops_and_specname(unit_name.name))
    )
    val devinfo = devinfo0.set_devinfosysinfo(sysinfo)
    // Only instantiated operations are looked up; if the lookup fails, orl yields (false, "").
    val (foundp: Boolean, spec_name: String) = if (sym.instopp) orl(
      (true, ListFct.assocsnd(sym.rawop, sysinfo.sysdatas.datasiginfo)),
      (false, "")
    )
    else (false, "")
    if (!foundp) {
      Basicfuns.print_info("### show info for symbol ###",
        Prettyprint.xformat("Sorry, I cannot find the information for ~A.", sym))
      // When the data had just been computed, the updated Devinfo is returned instead of failing,
      // so the computed data is kept.
      if (!emptyp) throw fail;
      else devinfo
    }
    else {
      val (orig_sym: Option[kiv.expr.NumOp], orig_spec_name: String, the_spec: Spec) = if (sym.instopp)
      dvg.get_original_opandspec(sym.rawop, spec_name, sysinfo.sysdatas.datasiginfo)
      else (None, "", dvg.get_spec_dvg(spec_name))
      val samep = spec_name == orig_spec_name
      val the_com = get_comment_for_op(e, sym, spec_name, orig_sym, orig_spec_name, the_spec);
      // If the dialog cannot be shown, the choice counts as 0, which ends in fail below.
      val res = orl(
        OutputFunctions.print_buttonlist("Show Info", Prettyprint.xformat("### show info for symbol ###~2%~A",
          the_com), List("edit specification", "view specification", "edit sequents", "work on unit", "add theorem")),
        (0, ""))
      // Choices 1 to 5 follow the button list. 1 and 2 throw what edit_unit_dvg and
      // devinput_view_unit_arg return, 3 opens the unit's sequents file in an editor, and 4 and 5
      // queue a work-on-unit or add-theorem command. A fail from choice 3 or from any other choice
      // leaves the Devinfo unchanged through orl.
      val devinfo11: Devinfo = orl(
        res._1 match {
          case 1 => throw devinfo.edit_unit_dvg(new Specname(orig_spec_name))
          case 2 => throw devinfo.devinput_view_unit_arg(new Specname(orig_spec_name))
          case 3 => {
            val file = Prettyprint.lformat("~A~A",devinfo.unitdir(new Specname(orig_spec_name)).truename,GlobalFileDirNames.sequents_file_name);
            kiv.fileio.file.openEditor(file);
            throw fail
          }
          case 4 => {
            val com = new kiv.communication.WorkOnUnitCommand(Some(new Specname(orig_spec_name)))
            val devinfo2 = devinfo.add_currentdevcommands(List(com))
            devinfo2
          };
          case 5 => {
            val com = new kiv.communication.AddTheoremUnitCommand(new Specname(orig_spec_name))
            val devinfo2 = devinfo.add_currentdevcommands(List(com))
            devinfo2
          };
          case _ => throw fail
        },
        devinfo)
      devinfo11
    }
  }

/**
 * Without an argument the test always reports Notestres, and showinfo_rule below always fails.
 */
def  showinfo_test[A,B,C](seq:A, info:B, devinfo:C): Testresult = Notestres;

def  showinfo_rule[A,B,C,D](seq:A, info:B, testres:C, devinfo:D) = throw fail;

/**
 * With an argument the test always reports Oktestres, so showinfo_rule_arg is what runs.
 */
def  showinfo_test_arg[A,B,C,D](seq:A, info:B, devinfo:C, args:D):Testresult = Oktestres

/**
 * Merges two per-unit count lists with ListFct.merge; the combining function adds both counts of
 * two entries for the same unit and fails for entries with different unit names.
 */
def merge_prog_counts[A](c1 : List[Unitstatistics],c2:List[Unitstatistics]) : List[Unitstatistics] = 
	ListFct.merge((x : Unitstatistics,y : Unitstatistics) => if (x._1==y._1) (x._1,x._2+y._2,x._3+y._3) else throw fail,c1,c2);

/**
 * Prints the per-unit table of additional declarations and programs: an "All" row with the summed
 * counts, then one row per unit marked " (m)" for modules and " (s)" otherwise. An empty list
 * gives "".
 */
def pp_extra_decls_progs(res:List[Unitstatistics]) : String = {
  val all_progs = res.map(_._2).sum
	val len_progs = res.map(_._3).sum;
  // The name column is four characters wider than the longest unit name to leave room for the "
  // (m)" or " (s)" suffix.
  val max_name = 4+Primitive.maxlist(res.map(_._1.name.length));
	val pp_all = Prettyprint.lformat("~VA: ~5D   ~11D",max_name,"All",all_progs,len_progs);
  val pp_text = Prettyprint.lformat("~VT  decls   decls-lines   progs   progs-lines",max_name)::
                (pp_all::
                 (for (q<-res) yield
                  {
                   val u = q._1;
                   val name_text = 
                   
                   if (u.modulenamep) 
                    Prettyprint.lformat("~A (m)",u.name) else Prettyprint.lformat("~A (s)",u.name);
                  Prettyprint.lformat("~VA: ~5D   ~11D",max_name,name_text,q._2,q._3);
                }));
  if (res.isEmpty) "" else Prettyprint.lformat( "Additional declarations and programs:~2%"+
                                     "~5T~{~A~^~%~5T~}~2%"
                                   ,pp_text);
}	
	
/**
 * Prints the project table: specification rows (both lists joined) with lines, axioms, ops and
 * sorts, then module rows with lines, socs and procs. Each section's name column is as wide as its
 * longest name.
 */
def pp_project_statistic(stat_res:Dvgstatistics) : String = {
  val spec_res = stat_res._1 ::: stat_res._2; val mod_res = stat_res._3 ::: stat_res._4;
  val max_spec = Primitive.maxlist(spec_res map (_._1.length)); val max_mod = Primitive.maxlist(mod_res map (_._1.length));

 val ppmaxspec = Prettyprint.lformat("~VT  lines  axioms    ops sorts",max_spec);


  val ppotherspecs = for (q <- spec_res) yield    
                        // When the first flag is set the axiom count is printed as "(5)",
                        // otherwise as "5 " with a trailing space, so the column keeps the same
                        // width; library specifications get " (l)" after the name.
                        Prettyprint.lformat("~VA~A: ~5D  ~6@A~A  ~4D ~4D",
                                          max_spec,q._1,if (q._3) " (l)" else "",q._4,
                                          if (q._2) Prettyprint.lformat("(~D",q._5) else Prettyprint.lformat("~D",q._5),
                                          if (q._2) ")" else " ",q._6,q._7);
  val pp_specs = ppmaxspec::ppotherspecs;
  val pp_mods = (Prettyprint.lformat("~VT  lines   socs   procs",max_mod))::
                (for (q <- mod_res) yield
                Prettyprint.lformat("~VA: ~5D   ~4D   ~5D",max_mod,q._1,q._2,q._3,q._4));
  Prettyprint.lformat( "Project statistic~2%~\n"+
                       "               Specifications:~2%"+
                       "~5T~{~A~^~%~5T~}~2%~\n"+
                       "               Modules:~2%"+
                       "~5T~{~A~^~%~5T~}~2%",
                       pp_specs,pp_mods);                        
                                
	}

/**
 * Gathers lemma base statistics for every specification and module unit, splits each group into
 * library and non-library units by the third field, and sorts every part by name. Fields 4 to 7
 * are then summed per part to build labelled summary rows.
 */
def count_all_proofsteps(spec_bases:List[Unitinfo],mod_bases:List[Unitinfo]) : Proofstepstatistics ={
	  val no_modsp=mod_bases.isEmpty;
	  val all_specs = spec_bases map (tri =>(tri._4.lemmabase_statistic(tri._1.name,tri._2,tri._3)));
	  val all_mods = mod_bases map (tri =>(tri._4.lemmabase_statistic(tri._1.name,tri._2,tri._3)));
  	val (lib_specs0,nonlib_specs0) = all_specs.partition(_._3);
  	val (lib_mods0,nonlib_mods0) = all_mods.partition(_._3);
  	val lib_specs = lib_specs0.sortWith((x : (String,Boolean,Boolean,Int,Int,Int,Int),y : (String,Boolean,Boolean,Int,Int,Int,Int)) => x._1<y._1);
  	val nonlib_specs = nonlib_specs0.sortWith((x,y) => x._1<y._1);
  	val lib_mods = lib_mods0.sortWith((x,y) => x._1<y._1);
  	val nonlib_mods = nonlib_mods0.sortWith((x,y) => x._1<y._1);

  	// Example: non-library specifications with 3 and 4 theorems and one library specification with
  	// 2 give nonlibspec_t = 7, libspec_t = 2, and 9 theorems in the total row when there are no
  	// modules.
  	val libspec_t = lib_specs.foldLeft(0)(_ + _._4);  		  	
  	val nonlibspec_t = nonlib_specs.foldLeft(0)(_ + _._4);
  	val libmod_t = lib_mods.foldLeft(0)(_ + _._4);  	  	
  	val nonlibmod_t = nonlib_mods.foldLeft(0)(_ + _._4);  	  	
  	
  	val libspec_p = lib_specs.foldLeft(0)(_ + _._5);  		  	
  	val nonlibspec_p = nonlib_specs.foldLeft(0)(_ + _._5);
  	val libmod_p = lib_mods.foldLeft(0)(_ + _._5);  	  	
  	val nonlibmod_p = nonlib_mods.foldLeft(0)(_ + _._5);  	  	
  	
  	val libspec_ps = lib_specs.foldLeft(0)(_ + _._6);  		  	
  	val nonlibspec_ps = nonlib_specs.foldLeft(0)(_ + _._6);
  	val libmod_ps = lib_mods.foldLeft(0)(_ + _._6);  	  	
  	val nonlibmod_ps = nonlib_mods.foldLeft(0)(_ + _._6);  	  	

  	val libspec_is = lib_specs.foldLeft(0)(_ + _._7);  		  	
  	val nonlibspec_is = nonlib_specs.foldLeft(0)(_ + _._7);
  	val libmod_is = lib_mods.foldLeft(0)(_ + _._7);  	  	
  	val nonlibmod_is = nonlib_mods.foldLeft(0)(_ + _._7);  	  	
  	
 	 val total_7 : Specstatistics = ("total",false,false,
  		(nonlibspec_t + nonlibmod_t + (libspec_t + libmod_t)),
  		(nonlibspec_p + nonlibmod_p + (libspec_p + libmod_p)),
  		(nonlibspec_ps + nonlibmod_ps + (libspec_ps + libmod_ps)),
  		(nonlibspec_is + nonlibmod_is + (libspec_is + libmod_is)));
  		
 	 val all_nonlib_7 : Specstatistics = ("all nonlib",false,false,
  		nonlibspec_t + nonlibmod_t,
  		nonlibspec_p + nonlibmod_p,
  		nonlibspec_ps + nonlibmod_ps,
  		nonlibspec_is + nonlibmod_is);  		

 	 val all_lib_7 : Specstatistics = ("all lib",false,false,
  		libspec_t + libmod_t,
  		libspec_p + libmod_p,
  		libspec_ps + libmod_ps,
  		libspec_is + libmod_is);
 	 val all_specs_7 : Specstatistics = ("all specs",false,false,
 	 	libspec_t + nonlibspec_t,
 	 	libspec_p + nonlibspec_p,
 	 	libspec_ps + nonlibspec_ps,
 	 	libspec_is + nonlibspec_is);
 	 val all_modules_7 : Specstatistics = ("all modules",false,false,
 	 	libmod_t + nonlibmod_t,
 	 	libmod_p + nonlibmod_p,
 	 	libmod_ps + nonlibmod_ps,
 	 	libmod_is + nonlibmod_is);

 	 val lib_specs_7 : Specstatistics = ("lib specs",false,false,
 	 	libspec_t,
 	 	libspec_p,libspec_ps,libspec_is);
 	 val nonlib_specs_7 : Specstatistics = ("nonlib specs",false,false,
 	 	nonlibspec_t,
 	 	nonlibspec_p,nonlibspec_ps,nonlibspec_is);

 	 val lib_mods_7 : Specstatistics = ("lib mods",false,false,
 	 	libmod_t,libmod_p,libmod_ps,libmod_is);
 	 val nonlib_mods_7 : Specstatistics = ("nonlib mods",false,false,
 	 	nonlibmod_t,nonlibmod_p,nonlibmod_ps,nonlibmod_is);

  	
 	 // Without modules only three summary rows are kept, since the module and combined rows would
 	 // repeat the specification figures; otherwise all nine are listed, total first. Unit rows
 	 // come non-library first, then library.
 	 val all = if (no_modsp) List(nonlib_specs_7,lib_specs_7,total_7) 
		  	  	              else List(total_7,all_nonlib_7,all_lib_7,all_specs_7,all_modules_7,nonlib_specs_7,lib_specs_7,nonlib_mods_7,lib_mods_7);
 	 (all, nonlib_specs:::lib_specs, nonlib_mods:::lib_mods);
}

/**
 * Prints one proof-step row with zero counts shown as "-". Library rows shrink the name width by
 * four so that the added " (l)" keeps the colon in line: with max_len 10, "nat" is padded to 6
 * characters and then followed by " (l)".
 */
def pp_proofsteps_one_line(q:Lemmabasestatistics,max_len : Int) : String = 
   	Prettyprint.lformat("~VA~A: ~6@A   ~6@A   ~6@A   ~6@A",
                         if (q._3) max_len-4 else max_len,q._1,if (q._3) " (l)" else "",if (0==q._4) "-" else Prettyprint.pp(q._4,0),if (0==q._5) "-" else Prettyprint.pp(q._5,0),
                         if (0==q._6) "-" else Prettyprint.pp(q._6,0),if (0==q._7) "-" else Prettyprint.pp(q._7,0));

/**
 * Prints the Summary, Specifications and Modules tables, each with the same header and one name
 * column as wide as the longest name across all three; without module rows the Modules section is
 * left out.
 */
def pp_proofsteps(res:Proofstepstatistics) : String = {
	  val (sum_res,spec_res,mod_res)=res;
	  val no_modsp=mod_res.isEmpty;
	  val max_len = Primitive.maxlist((sum_res:::spec_res:::mod_res) map (_._1.length));
  	val pp_sum = (Prettyprint.lformat("~VTtheorems    proof    steps     user",max_len))::
  	             (for (q <- sum_res) yield pp_proofsteps_one_line(q,max_len));
  	val pp_specs = (Prettyprint.lformat("~VTtheorems    proof    steps     user",max_len))::
  	               (for (q <- spec_res) yield pp_proofsteps_one_line(q,max_len));
  	val pp_mods = (Prettyprint.lformat("~VTtheorems    proof    steps     user",max_len))::
  	              (for (q <- mod_res) yield pp_proofsteps_one_line(q,max_len));
    if (no_modsp)
  	Prettyprint.lformat( "Proofs~2%~\n"+
                       "               Summary:~2%"+
                       "~5T~{~A~^~%~5T~}~2%~\n"+
                       "               Specifications:~2%"+
                       "~5T~{~A~^~%~5T~}~2%",
                       pp_sum,pp_specs)
	else    Prettyprint.lformat( "Proofs~2%~\n"+
                       "               Summary:~2%"+
                       "~5T~{~A~^~%~5T~}~2%~\n"+
                       "               Specifications:~2%"+
                       "~5T~{~A~^~%~5T~}~2%~\n"+
                       "               Modules:~2%"+
                       "~5T~{~A~^~%~5T~}~2%",
                       pp_sum,pp_specs,pp_mods);
             
}

                                
}
