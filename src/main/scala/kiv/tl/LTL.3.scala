package kiv.tl

import kiv.util.{Basicfuns, Hashval}
import kiv.tl.Genrule.r_make

/**
 * Each single-rule function below calls its primitive's test at once and defers only the
 * application to a thunk. A test that throws therefore rejects the rule while the option list is
 * being built, and the application runs only when a caller forces the entry. Every one of them
 * returns exactly one option.
 */
object LTL {

  // Applies rule to the state below the next operator and lifts each result back up
  def anonfunLtlWnxLem1[A, B](rule : Tlrule[A, B]) : Tlrule[A, B] = 
          // The lifted rule gets an empty name and the weak-next hash value. The labels of its
          // options are copied unchanged from the inner rule's options.
          Genrule.r_make("", 
		   (state : Tlstate[A]) => {val (downstate,mt) = ltl_wnx_lem0.prims_downfun(state)
					    val opts = rule.r_func(downstate)
					    // An inner rule with no options becomes a failure here, so a lifted rule
					    // never hands its caller an empty option list.
					    if (opts.isEmpty) 
					      throw Basicfuns.fail
					    else
					      // The inner options keep their order and labels. Each thunk closes over
					      // state and mt, so forcing it later lifts against the state seen by this
					      // call. Forcing it twice reruns both the inner step and the lift.
					      opts.map((opt) =>
					    	       (opt._1,
					    		() => {val rulestate = opt._2.apply()
					    		      // The lift must use the same lemma object as the descent,
					    		      // because mt was produced by that object's prims_downfun and
					    		      // is only read back by its prims_upfun.
					    		      val upstate = ltl_wnx_lem0.prims_upfun(state,mt,rulestate)
					    		      upstate}))
					  },
		   Hashval.hashval_wnx)

  /**
   * rulearg is computed once, outside the thunk, so the application reuses what the test found
   * instead of searching the state again.
   */
  def anonfunLtlWnx1[A](state : Tlstate[A]) = {val rulearg = ltl_wnx0.primr_testfunc(state)
  				  List((ltl_wnx0.primr_name,() => ltl_wnx0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlWnxSafe1[A](state : Tlstate[A]) = {val rulearg = ltl_wnx_safe0.primr_testfunc(state)
  			       List((ltl_wnx_safe0.primr_name,() => ltl_wnx_safe0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlWnxTrue1[A](state : Tlstate[A]) = {val rulearg = ltl_wnx_true0.primr_testfunc(state)
  			       List((ltl_wnx_true0.primr_name,() => ltl_wnx_true0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlWnxFalse1[A](state : Tlstate[A]) = {val rulearg = ltl_wnx_false0.primr_testfunc(state)
  			        List((ltl_wnx_false0.primr_name,() => ltl_wnx_false0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlLstWnx1[A](state : Tlstate[A]) = {val rulearg = ltl_lst_wnx0.primr_testfunc(state)
  			      List((ltl_lst_wnx0.primr_name,() => ltl_lst_wnx0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlWnxDnfNew1[A](state : Tlstate[A]) = {val rulearg = ltl_wnx_dnf_new0.primr_testfunc(state)
  				List((ltl_wnx_dnf_new0.primr_name,() => ltl_wnx_dnf_new0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlWnxCnfNew1[A](state : Tlstate[A]) = {val rulearg = ltl_wnx_cnf_new0.primr_testfunc(state)
  				List((ltl_wnx_cnf_new0.primr_name,() => ltl_wnx_cnf_new0.primr_appfunc(state,rulearg)))}
  
  // Applies rule to the state below the strong next and lifts each result back up
  def anonfunLtlSnxLem1[A, B](rule : Tlrule[A, B]) : Tlrule[A, B] = 
          // This is the same down, apply and up pattern as the weak-next wrapper. It uses
          // ltl_snx_lem0 in both directions and takes the strong-next hash value.
          Genrule.r_make("", 
		   (state: Tlstate[A]) => 
		     {val (downstate,mt) = ltl_snx_lem0.prims_downfun(state)
			    val opts = rule.r_func(downstate)
			    if (opts.isEmpty) 
			      // An empty option list from the inner rule is reported as failure, not passed
			      // on.
			      throw Basicfuns.fail
			    else
			      opts.map((opt) => (opt._1,
						 () => {val rulestate = opt._2.apply()
							// The original state is lifted with the mt from the matching descent,
							// not downstate.
							val upstate = ltl_snx_lem0.prims_upfun(state,mt,rulestate)
							upstate}))
			  },
			  Hashval.hashval_snx)

  def anonfunLtlSnx1[A](state: Tlstate[A]) = {val rulearg = ltl_snx0.primr_testfunc(state)
  				 List((ltl_snx0.primr_name,() => ltl_snx0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlSnxTrue1[A](state: Tlstate[A]) = {val rulearg = ltl_snx_true0.primr_testfunc(state)
  			       List((ltl_snx_true0.primr_name,() => ltl_snx_true0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlSnxFalse1[A](state: Tlstate[A]) = {val rulearg = ltl_snx_false0.primr_testfunc(state)
  			        List((ltl_snx_false0.primr_name,() => ltl_snx_false0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlLstSnx1[A](state: Tlstate[A]) = {val rulearg = ltl_lst_snx0.primr_testfunc(state)
  			      List((ltl_lst_snx0.primr_name,() => ltl_lst_snx0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlSnxDnfNew1[A](state: Tlstate[A]) = {val rulearg = ltl_snx_dnf_new0.primr_testfunc(state)
  				 List((ltl_snx_dnf_new0.primr_name,() => ltl_snx_dnf_new0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlSnxCnfNew1[A](state: Tlstate[A]) = {val rulearg = ltl_snx_cnf_new0.primr_testfunc(state)
  				 List((ltl_snx_cnf_new0.primr_name,() => ltl_snx_cnf_new0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlLtIte11[A](state: Tlstate[A]) = {val rulearg = ltl_lt_ite_10.primr_testfunc(state)
  			       List((ltl_lt_ite_10.primr_name,() => ltl_lt_ite_10.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwev1[A](state: Tlstate[A]) = {val rulearg = ltl_alwev0.primr_testfunc(state)
  			   List((ltl_alwev0.primr_name,() => ltl_alwev0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwevIte1[A](state: Tlstate[A]) = {val rulearg = ltl_alwev_ite0.primr_testfunc(state)
  				List((ltl_alwev_ite0.primr_name,() => ltl_alwev_ite0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwevNotLast1[A](state: Tlstate[A]) = {val rulearg = ltl_alwev_not_last0.primr_testfunc(state)
  				    List((ltl_alwev_not_last0.primr_name,() => ltl_alwev_not_last0.primr_appfunc(state,rulearg)))}
  
  // Applies rule to the state below the always and lifts each result back up
  def anonfunLtlAlwLem1[A, B](rule: Tlrule[A, B]) : Tlrule[A, B] = 
       // This is the same pattern for always. Descent and lift both go through ltl_alw_lem0 so
       // that mt stays consistent.
       r_make("", 
	      (state : Tlstate[A]) => 
		{val(downstate,mt) = ltl_alw_lem0.prims_downfun(state)
		     val opts = rule.r_func(downstate)
		     if (opts.isEmpty)
		       // An empty option list from the inner rule is reported as failure, not passed on.
		       throw Basicfuns.fail
		     else 
		       opts.map((opt) => (opt._1,
					  () => {val rulestate = opt._2.apply()
						 // The original state is lifted with the mt from the matching descent, not
						 // downstate.
						 val upstate = ltl_alw_lem0.prims_upfun(state,mt,rulestate)
						 upstate}))
		   },
              Hashval.hashval_alw)
  
  def anonfunLtlAlw1[A](state: Tlstate[A]) = {val rulearg = ltl_alw0.primr_testfunc(state)
  				 List((ltl_alw0.primr_name,() => ltl_alw0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwSafe1[A](state: Tlstate[A]) = {val rulearg = ltl_alw_safe0.primr_testfunc(state)
  			       List((ltl_alw_safe0.primr_name,() => ltl_alw_safe0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwTrue1[A](state: Tlstate[A]) = {val rulearg = ltl_alw_true0.primr_testfunc(state)
  			       List((ltl_alw_true0.primr_name,() => ltl_alw_true0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwFalse1[A](state: Tlstate[A]) = {val rulearg = ltl_alw_false0.primr_testfunc(state)
  			        List((ltl_alw_false0.primr_name,() => ltl_alw_false0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwLast1[A](state: Tlstate[A]) = {val rulearg = ltl_alw_last0.primr_testfunc(state)
  			      List((ltl_alw_last0.primr_name,() => ltl_alw_last0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwAlw1[A](state: Tlstate[A]) = {val rulearg = ltl_alw_alw0.primr_testfunc(state)
  			     List((ltl_alw_alw0.primr_name,() => ltl_alw_alw0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwEvAlw1[A](state: Tlstate[A]) = {val rulearg = ltl_alw_ev_alw0.primr_testfunc(state)
  				List((ltl_alw_ev_alw0.primr_name,() => ltl_alw_ev_alw0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwUnls1[A](state: Tlstate[A]) = {val rulearg = ltl_alw_unls0.primr_testfunc(state)
  			      List((ltl_alw_unls0.primr_name,() => ltl_alw_unls0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwSus1[A](state: Tlstate[A]) = {val rulearg = ltl_alw_sus0.primr_testfunc(state)
  			     List((ltl_alw_sus0.primr_name,() => ltl_alw_sus0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwWnx1[A](state: Tlstate[A]) = {val rulearg = ltl_alw_wnx0.primr_testfunc(state)
  			     List((ltl_alw_wnx0.primr_name,() => ltl_alw_wnx0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwNeg1[A](state: Tlstate[A]) = {val rulearg = ltl_alw_neg0.primr_testfunc(state)
  			     List((ltl_alw_neg0.primr_name,() => ltl_alw_neg0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlLstAlw1[A](state: Tlstate[A]) = {val rulearg = ltl_lst_alw0.primr_testfunc(state)
  			     List((ltl_lst_alw0.primr_name,() => ltl_lst_alw0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlNotAlw1[A](state: Tlstate[A]) = {val rulearg = ltl_not_alw0.primr_testfunc(state)
  			     List((ltl_not_alw0.primr_name,() => ltl_not_alw0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlNotAlwEv1[A](state: Tlstate[A]) = {val rulearg = ltl_not_alw_ev0.primr_testfunc(state)
  				List((ltl_not_alw_ev0.primr_name,() => ltl_not_alw_ev0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlAlwPos1[A](state: Tlstate[A]) = {val rulearg = ltl_alw_pos0.primr_testfunc(state)
  				List((ltl_alw_pos0.primr_name,() => ltl_alw_pos0.primr_appfunc(state,rulearg)))}
  
  // Applies rule to the state below the eventually and lifts each result back up
  def anonfunLtlEvLem1[A, B](rule : Tlrule[A, B]): Tlrule[A, B] = 
          // This is the same pattern for eventually, using ltl_ev_lem0 in both directions.
          Genrule.r_make("", 
		   (state: Tlstate[A]) => 
 	             {val(downstate,mt) = ltl_ev_lem0.prims_downfun(state)
			  val opts = rule.r_func(downstate)
			  if (opts.isEmpty)
			    // An empty option list from the inner rule is reported as failure, not passed on.
			    throw Basicfuns.fail
			  else 
			    opts.map((opt) => (opt._1,
					       () => {val rulestate = opt._2.apply()
						      // The original state is lifted with the mt from the matching
						      // descent, not downstate.
						      val upstate = ltl_ev_lem0.prims_upfun(state,mt,rulestate)
						      upstate}))
			},
			  Hashval.hashval_ev)
  
  def anonfunLtlEv1[A](state: Tlstate[A]) = {val rulearg = ltl_ev0.primr_testfunc(state)
  			 List((ltl_ev0.primr_name,() => ltl_ev0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlEvLive1[A](state: Tlstate[A]) = {val rulearg = ltl_ev_live0.primr_testfunc(state)
  			       List((ltl_ev_live0.primr_name,() => ltl_ev_live0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlEvTrue1[A](state: Tlstate[A]) = {val rulearg = ltl_ev_true0.primr_testfunc(state)
  			       List((ltl_ev_true0.primr_name,() => ltl_ev_true0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlEvFalse1[A](state: Tlstate[A]) = {val rulearg = ltl_ev_false0.primr_testfunc(state)
  			        List((ltl_ev_false0.primr_name,() => ltl_ev_false0.primr_appfunc(state,rulearg)))} 

  def anonfunLtlEvEv1[A](state: Tlstate[A]) = {val rulearg = ltl_ev_ev0.primr_testfunc(state)
			   List((ltl_ev_ev0.primr_name,() => ltl_ev_ev0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlEvSnx1[A](state: Tlstate[A]) = {val rulearg = ltl_ev_snx0.primr_testfunc(state)
  			    List((ltl_ev_snx0.primr_name,() => ltl_ev_snx0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlEvPos1[A](state: Tlstate[A]) = {val rulearg = ltl_ev_pos0.primr_testfunc(state)
  			    List((ltl_ev_pos0.primr_name,() => ltl_ev_pos0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlLstEv1[A](state: Tlstate[A]) = {val rulearg = ltl_lst_ev0.primr_testfunc(state)
  			     List((ltl_lst_ev0.primr_name,() => ltl_lst_ev0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlEvNeg1[A](state: Tlstate[A]) = {val rulearg = ltl_ev_neg0.primr_testfunc(state)
  				    List((ltl_ev_neg0.primr_name,() => ltl_ev_neg0.primr_appfunc(state,rulearg)))}
  
  // Applies rule to the state below the until and lifts each result back up
  def anonfunLtlUntlLem11[A, B](rule: Tlrule[A, B]) : Tlrule[A, B] = Genrule.r_make("", 
	   (state: Tlstate[A]) => {val(downstate,mt) = ltl_untl_lem_10.prims_downfun(state)
				     // This is the first of two until wrappers. Both carry hashval_until and
				     // differ only in the lemma object that moves between the outer and inner
				     // state.
				     val opts = rule.r_func(downstate)
				     if (opts.isEmpty)
				       // An empty option list from the inner rule is reported as failure, not
				       // passed on.
				       throw Basicfuns.fail
				     else 
				       opts.map((opt) => (opt._1,
							  () => {val rulestate = opt._2.apply()
								 // Lifting has to go through ltl_untl_lem_10, the object whose
								 // descent produced mt. Mixing it with the second until lemma
								 // would pair an mt with the wrong lift.
								 val upstate = ltl_untl_lem_10.prims_upfun(state,mt,rulestate)
								 upstate}))},
				       Hashval.hashval_until)
  
  // Applies rule to the state below the until and lifts each result back up
  def anonfunLtlUntlLem21[A, B](rule: Tlrule[A, B]) : Tlrule[A, B] =  Genrule.r_make("", 
	   (state: Tlstate[A]) => {val (downstate,mt) = ltl_untl_lem_20.prims_downfun(state)
				    // This is the second until wrapper. It shares hashval_until with the first, so
				    // the hash value alone does not tell the two apart.
				    val opts = rule.r_func(downstate)
				    if (opts.isEmpty)
				      // An empty option list from the inner rule is reported as failure, not
				      // passed on.
				      throw Basicfuns.fail
				    else 
				      opts.map((opt) => (opt._1,
							 () => {val rulestate = opt._2.apply()
								// Lifting has to go through ltl_untl_lem_20, matching the descent
								// above.
								val upstate = ltl_untl_lem_20.prims_upfun(state,mt,rulestate)
								upstate}))
       				      },
				      Hashval.hashval_until)

  def anonfunLtlUntl1[A](state: Tlstate[A]) = {val rulearg = ltl_untl0.primr_testfunc(state)
  				  List((ltl_untl0.primr_name,() => ltl_untl0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlLive1[A](state: Tlstate[A]) = {val rulearg = ltl_untl_live0.primr_testfunc(state)
  				 List((ltl_untl_live0.primr_name,() => ltl_untl_live0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlTrue11[A](state: Tlstate[A]) = {val rulearg = ltl_untl_true_10.primr_testfunc(state)
  				 List((ltl_untl_true_10.primr_name,() => ltl_untl_true_10.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlFalse11[A](state: Tlstate[A]) = {val rulearg = ltl_untl_false_10.primr_testfunc(state)
  				  List((ltl_untl_false_10.primr_name,() => ltl_untl_false_10.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlTrue21[A](state: Tlstate[A]) = {val rulearg = ltl_untl_true_20.primr_testfunc(state)
  				 List((ltl_untl_true_20.primr_name,() => ltl_untl_true_20.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlFalse21[A](state: Tlstate[A]) = {val rulearg = ltl_untl_false_20.primr_testfunc(state)
  				  List((ltl_untl_false_20.primr_name,() => ltl_untl_false_20.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlLstUntl1[A](state: Tlstate[A]) = {val rulearg = ltl_lst_untl0.primr_testfunc(state)
  			      List((ltl_lst_untl0.primr_name,() => ltl_lst_untl0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlNeg11[A](state: Tlstate[A]) = {val rulearg = ltl_untl_neg_10.primr_testfunc(state)
  				List((ltl_untl_neg_10.primr_name,() => ltl_untl_neg_10.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlPos21[A](state: Tlstate[A]) = {val rulearg = ltl_untl_pos_20.primr_testfunc(state)
   				List((ltl_untl_pos_20.primr_name,() => ltl_untl_pos_20.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlCnd1[A](state: Tlstate[A]) = {val rulearg = ltl_untl_cnd0.primr_testfunc(state)
  			      List((ltl_untl_cnd0.primr_name,() => ltl_untl_cnd0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlCnfNew1[A](state: Tlstate[A]) = {val rulearg = ltl_untl_cnf_new0.primr_testfunc(state)
  				List((ltl_untl_cnf_new0.primr_name,() => ltl_untl_cnf_new0.primr_appfunc(state,rulearg)))}
  
  def anonfunLtlUntlIte21[A](state: Tlstate[A]) = {val rulearg = ltl_untl_ite_20.primr_testfunc(state)
  				List((ltl_untl_ite_20.primr_name,() => ltl_untl_ite_20.primr_appfunc(state,rulearg)))}
  
  
  /**
   * This test and the one for the last-state variant below both call ltl_lgth_dnf_tst, so both
   * accept the same states.
   */
  def anonfunLtlLgthDnf01[A](state: Tlstate[A]) = ltl_lgth_dnf_tst(state)
  def anonfunLtlLgthDnf1[A](state: Tlstate[A]) = {val rulearg = ltl_lgth_dnf0.primr_testfunc(state)
   				List((ltl_lgth_dnf0.primr_name,() => ltl_lgth_dnf0.primr_appfunc(state,rulearg)))}
  
   // This reuses the plain length-DNF test rather than a test of its own.
   def anonfunLtlLgthLastDnf01[A](state: Tlstate[A]) = ltl_lgth_dnf_tst(state)
   def anonfunLtlLgthLastDnf1[A](state: Tlstate[A]) = {val rulearg = ltl_lgth_last_dnf0.primr_testfunc(state)
   				    List((ltl_lgth_last_dnf0.primr_name,() => ltl_lgth_last_dnf0.primr_appfunc(state,rulearg)))}

   // Unlike its neighbours, this test takes a pair of Any instead of a Tlstate.
   def anonfunLtlLgthLastCnf01(obj : (Any,Any)) = ltl_lgth_cnf_tst(obj)
   def anonfunLtlLgthLastCnf1[A](state: Tlstate[A]) = {val rulearg = ltl_lgth_last_cnf0.primr_testfunc(state)
   				    List((ltl_lgth_last_cnf0.primr_name,() => ltl_lgth_last_cnf0.primr_appfunc(state,rulearg)))}
  
   // Applies rule to the state below the unless and lifts each result back up
   def anonfunLtlUnlsLem11[A, B](rule: Tlrule[A, B]): Tlrule[A, B] = 
           // This is the first of two unless wrappers. Both carry hashval_unless and differ only
           // in the lemma object used for descent and lift.
           Genrule.r_make("", 
		   (state: Tlstate[A]) => {val(downstate,mt) = ltl_unls_lem_10.prims_downfun(state)
					    val opts = rule.r_func(downstate)
					    if (opts.isEmpty)
					      // An empty option list from the inner rule is reported as failure, not
					      // passed on.
					      throw Basicfuns.fail
					    else 
					      opts.map((opt) => (opt._1,
								 () => {val rulestate = opt._2.apply()
									// Lifting has to go through ltl_unls_lem_10, the object whose
									// descent produced mt.
									val upstate = ltl_unls_lem_10.prims_upfun(state,mt,rulestate)
									upstate}))},
				       Hashval.hashval_unless)
  
   // Applies rule to the state below the unless and lifts each result back up
   def anonfunLtlUnlsLem21[A, B](rule: Tlrule[A, B]): Tlrule[A, B] = 
           // This is the second unless wrapper. It shares hashval_unless with the first.
           Genrule.r_make("", 
		   (state: Tlstate[A]) => {val(downstate,mt) = ltl_unls_lem_20.prims_downfun(state)
					    val opts = rule.r_func(downstate)
					    if (opts.isEmpty)
					      // An empty option list from the inner rule is reported as failure, not
					      // passed on.
					      throw Basicfuns.fail
					    else 
					      opts.map((opt) => (opt._1,
								 () =>{val rulestate = opt._2.apply()
								       // Lifting has to go through ltl_unls_lem_20, matching the
								       // descent above.
								       val upstate = ltl_unls_lem_20.prims_upfun(state,mt,rulestate)
								       upstate}))},
				       Hashval.hashval_unless)
       
   def anonfunLtlUnls1[A](state: Tlstate[A]) = {val rulearg = ltl_unls0.primr_testfunc(state)
  				   List((ltl_unls0.primr_name,() => ltl_unls0.primr_appfunc(state,rulearg)))}
  
   // The rely-guarantee rules follow the same pattern: the test is run eagerly and the application
   // is deferred into a one-element option list.
   def anonfunLtlRelyguar1[A](state: Tlstate[A]) = {val rulearg = ltl_relyguar0.primr_testfunc(state)
  				       List((ltl_relyguar0.primr_name,() => ltl_relyguar0.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlRelyguar21[A](state: Tlstate[A]) = {val rulearg = ltl_relyguar20.primr_testfunc(state)
  				        List((ltl_relyguar20.primr_name,() => ltl_relyguar20.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlUnlsSafe1[A](state: Tlstate[A]) = {val rulearg = ltl_unls_safe0.primr_testfunc(state)
   				       List((ltl_unls_safe0.primr_name,() => ltl_unls_safe0.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlRelyguarSafe1[A](state: Tlstate[A]) = {val rulearg = ltl_relyguar_safe0.primr_testfunc(state)
  					    List((ltl_relyguar_safe0.primr_name,() => ltl_relyguar_safe0.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlRelyguar2Safe1[A](state: Tlstate[A]) = {val rulearg = ltl_relyguar2_safe0.primr_testfunc(state)
  					     List((ltl_relyguar2_safe0.primr_name,() => ltl_relyguar2_safe0.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlUnlsTrue11[A](state: Tlstate[A]) = {val rulearg = ltl_unls_true_10.primr_testfunc(state)
  				  List((ltl_unls_true_10.primr_name,() => ltl_unls_true_10.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlUnlsFalse11[A](state: Tlstate[A]) = {val rulearg = ltl_unls_false_10.primr_testfunc(state)
  				   List((ltl_unls_false_10.primr_name,() => ltl_unls_false_10.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlUnlsTrue21[A](state: Tlstate[A]) = {val rulearg = ltl_unls_true_20.primr_testfunc(state)
  				  List((ltl_unls_true_20.primr_name,() => ltl_unls_true_20.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlUnlsFalse21[A](state: Tlstate[A]) = {val rulearg = ltl_unls_false_20.primr_testfunc(state)
  				   List((ltl_unls_false_20.primr_name,() => ltl_unls_false_20.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlUnlsNeg11[A](state: Tlstate[A]) = {val rulearg = ltl_unls_neg_10.primr_testfunc(state)
  				List((ltl_unls_neg_10.primr_name,() => ltl_unls_neg_10.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlUnlsPos21[A](state: Tlstate[A]) = {val rulearg = ltl_unls_pos_20.primr_testfunc(state)
  				    List((ltl_unls_pos_20.primr_name,() => ltl_unls_pos_20.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlLstUnls1[A](state: Tlstate[A]) = {val rulearg = ltl_lst_unls0.primr_testfunc(state)
  			      List((ltl_lst_unls0.primr_name,() => ltl_lst_unls0.primr_appfunc(state,rulearg)))}
  
   def anonfunLtlUnlsCnfNew1[A](state: Tlstate[A]) = {val rulearg = ltl_unls_cnf_new0.primr_testfunc(state)
  				  List((ltl_unls_cnf_new0.primr_name,() => ltl_unls_cnf_new0.primr_appfunc(state,rulearg)))}

}
