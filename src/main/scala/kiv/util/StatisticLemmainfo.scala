/*
 * Adds statistic and LaTeX report methods to a Lemmainfo0 through a self-type, reading the lemma's
 * stored proof tree bag and proof info bag. count_all_linfo collects counts of heuristics, rules,
 * used lemmas and patterns. latex_one_lemma_veryshort writes a short LaTeX entry for the lemma.
 * mega_statistic_lemma_count builds one table row of proof figures for statistics over a
 * development graph.
 */
package kiv.util

import kiv.expr.Type
import kiv.heuristic.PatternEntry
import kiv.gui.file
import kiv.lemmabase.Lemmainfo0
import kiv.lemmabase.LemmainfoList._
import kiv.proof.Tree
import kiv.proof.GoalinfoList._
import kiv.latex.LatexBasic._
import kiv.latex.LatexSym._
import kiv.printer.Prettyprint._
import kiv.util.Basicfuns._
import kiv.util.ListFct._
import kiv.util.Primitive._
import kiv.util.Statistic._


trait StatisticLemmainfo{ self: Lemmainfo0  =>
// kiv.lemmabase.count_all_linfo:
// |lemmabase.Lemmainfo => lemmabase.Lemmainfo * list (string +++ int)
//                        * list (string +++ int) * list (string +++ int)
//                        * list (heuristic.pattern_entry +++ int)

    def count_all_linfo :
	(Lemmainfo0, List[(String, Int)], List[(String, Int)],
	 List[(String, Int)], List[(PatternEntry, Int)]) =
            {val treeb = lemmaproofbag; 
	     // Each count falls back to Nil when its bag is absent, so a lemma with no loaded proof
	     // gives empty lists instead of failing. Heuristic, rule and pattern counts come from the
	     // tree bag; lemma counts come from the proof info bag.
	     val heus_c = if(treeb.isDefined) treeb.get.heuscount else Nil;
	     val rules_c = if(treeb.isDefined) treeb.get.rulescount else Nil;
	     val lpinfob = lemmaproofinfobag;
	     val lemma_c = if (lpinfob.isDefined) lpinfob.get.proofgoalinfos.lemmacount else Nil;
	     val mod_c = if(treeb.isDefined) treeb.get.patternscount else Nil;
	     // All four lists go through sort_intpairs and are returned with the lemma itself as the
	     // first element of the tuple.
	     val s_heu = sort_intpairs(heus_c);
	     val s_rules = sort_intpairs(rules_c);
	     val s_lemma = sort_intpairs(lemma_c);
	     val s_mod = sort_intpairs(mod_c);
	     (this, s_heu, s_rules, s_lemma, s_mod)};

// writes the lemma name, its goal and the used / used-by lemmas as LaTeX to filename
    def latex_one_lemma_veryshort[A,B](all_lems:List[Lemmainfo0],locks:A,is_spec:B,filename:String){
	val lem_name = self.lemmaname;
	val head = lformat("{\\large\\bf ~A}", latex(lem_name));
	val str = lformat("~A~2%\\medskip~2%~A~2%", head, lemmagoal.pp_latex_goal(false,param_latex_short_text));
	val axip = !proofexistsp  &&  provedp;
	/**
	 * Searches all_lems for the lemmas that directly use this one, so the list passed in decides
	 * what appears under "used by".
	 */
	val used_by = all_lems.directly_usedby_lemmas(List(self.lemmaname));
	val h5 = "";
	/**
	 * The used-lemmas item is written only when a proof exists. A proof that uses no lemmas still
	 * gets the line "no used lemmas."
	 */
	val h6 = if(!proofexistsp) h5
                 else if(usedlemmas.isEmpty) lformat("~A~%\\item       no used lemmas.", h5)
                 else lformat("~A~%\\item       used lemmas  : ~{~A~^, ~}", h5, usedlemmas.map(latex));
        val h7 = if(used_by.isEmpty) h6
		 else lformat("~A~%\\item       used by      : ~{~A~^, ~}", h6, used_by.map(latex));
       var ha = h7;
       // If neither item was produced, the itemize block is left out, which avoids writing an
       // empty itemize environment.
       ha = if(0==h7.length) ""
            else lformat("\\begin{itemize}~2%~A~2%\\end{itemize}", h7);
	val outstr = lformat("~A~A~2%\\medskip~2%", str, ha);
        file.write_til_ok(outstr,filename)};

// for collecting statistics over all proofs of a development graph

    private type Lemmainfostatistic = (String, Int, Int, String, String);

// kiv.lemmabase.mega_statistic_lemma_count
// kiv.lemmabase.Lemmainfo => kiv.lemmabase.lemmainfostatistic
//
//  lemmainfostatistic(latex: String, proof steps: Int, user actions: Int,
//                     automatization: String, induction: String)
//   output: [lemma name, # of proof steps, # of user actions,
//            (How many % are automatic?),
//            induction: the sort of the induction variable if exactly one
//            structural induction/induction was used, else their number,
//            or --- if none was used or no proof is stored]

      def mega_statistic_lemma_count : Lemmainfostatistic =
	// Axioms get no statistic row and raise fail, so callers must skip them or catch the failure.
	if(is_axiom) throw fail
	else
	   {val s = latex(self.lemmaname);
	    val n = proofsteps;        
	    val m = useractions;       
	    val auto = not_percent(useractions, proofsteps);
            // Formats the pair from not_percent as an integer and a decimal part. For example, a
            // pair (87, 5) prints as "87.5 \%".
            val a2 = lformat("~A.~A \\%", auto._1, auto._2);
	    val i = if(proofstoredp)
		      {val lemma_proofb = lemmaproofbag;
		       // Adds up the uses of both induction rules. If there are none the column is "---",
		       // if there is exactly one it holds the type of the induction variable, and
		       // otherwise it holds the count, for example "2".
		       val ind_count =
			if(lemma_proofb.isDefined)
			   lemma_proofb.get.rulecount("structural induction") +
			   lemma_proofb.get.rulecount("induction")
			else 0;
		       if(ind_count == 0) "---"
                       else if(1 == ind_count)
                          {val ind_subtrs =
                               if(lemma_proofb.isDefined)
                                 // Searches the proof for a node whose history rule name matches
                                 // each rule name, giving (node, rule name) pairs. Nodes with a
                                 // "normalize" text comment are skipped quietly, and any other
                                 // non-history comment is logged as an error and treated as a
                                 // non-match.
                                 mapremove((x: String) =>
                                     (lemma_proofb.get.findtree((y: Tree) =>
                                          if(y.comment.cosicommentp)
                                             x == y.comment.comhist.histrulename
                                          else if(y.comment.textp  &&  y.comment.string == "normalize")
                                                false
                                          else {print_error("mega-statistic-lemma-count (1): error");
                                                false}),
                                      x),
                                   List("structural induction","induction"))
                               else Nil;
                          // Exactly one induction was counted, so exactly one rule name must
                          // match. Any other result is reported and fails before head is taken.
                          if(ind_subtrs.length!=1)
                             print_error_fail("mega-statistic-lemma-count (2): error");
                          val ind_subtr = ind_subtrs.head;
                          val hist_rule_args = ind_subtr._1.comment.comhist.histrulearg;

                          // Structural induction takes the type from a term argument or from a
                          // variable-with-varseqs argument, while plain induction takes it from
                          // indvar. Any other argument shape reports an error.
                          val inducvar:Type =
			  if(ind_subtr._2 == "structural induction")
				{if(hist_rule_args.termargp)
				   hist_rule_args.theterm.typ
				 else if(hist_rule_args.varwithvarseqsargp)
				      hist_rule_args.varwithvarseqsvar.typ
				 else print_error_anyfail("mega-statistic-lemma-count (3): error")}
			  else if(ind_subtr._2 == "induction")
				   hist_rule_args.indvar.typ
			  else print_error_anyfail("mega-statistic-lemma-count (4): error");
                          lformat("~A", inducvar)}
                       else lformat("~A", ind_count)}
		      else "---";
	    (s, n, m, a2, i)};

};
