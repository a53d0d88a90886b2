/*
 * Heuristics that pick a formula of a sequent for a case distinction and pass its position, as a
 * Casedarg, to heu_switch. h_ite_split handles if-then-else formulas. It takes the first
 * non-propositional one in the succedent, then in the antecedent. Otherwise it counts how often
 * each if-then-else test occurs on both sides and picks a formula with a most frequent test.
 * h_pl_cased_both and h_dl_cased scan the propositional or the other formulas in a fixed order of
 * connectives. Positions are 1-based, and 0 means nothing was found.
 */
package kiv.heuristic

import scala.annotation.tailrec
import kiv.proof.{Goalinfo, Maingoaltype, Seq}
import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.rule.{Leftloc, Rightloc, Oktestres, Fmapos, Casedarg, Proprules}
import kiv.rule.Fmaloc
import kiv.util.Primitive
import kiv.heuristic.HeuristicSwitch.{heu_switch}
import kiv.util.Basicfuns.{fail, orl}

object CaseDistinction {

  /**
   * Returns the 1-based position of the first formula Proprules accepts for an if-then-else split;
   * indexWhere gives -1 on no match, so the position is then 0.
   */
  def get_first_ite_pos[A](fmalist : List[Expr], side : Fmaloc, mgt : A) =
  {val pos = fmalist.indexWhere( varfma => Proprules good_for_cased_any_ite varfma ) + 1 
    	Fmapos(side,pos)
  }

  /**
   * Turns such a position into at most one formula: empty for 0, else the element at position
   * minus one.
   */
  def get_first_ite(fmas : List[Expr], wpos : Fmapos) = {
  if(wpos.thepos == 0) List() 
  else List(fmas(wpos.thepos-1))
  }
  
     // Collects the if-then-else test of each formula, the first part of split_ite_h, through
     // Primitive.mapremove.
     def get_ite_tests(fmalist: List[Expr]) : List[Expr] = 
    	  Primitive.mapremove(( phi : Expr ) => phi.split_ite_h._1, fmalist)
     
    // counts the occurrences of pi in restfmalist and collects the other elements in fmalist
    @tailrec
    def count_and_remove[A](pi : A, nr : Int, fmalist : List[A], 
    		                   	restfmalist : List[A]) : Tuple2[Tuple2[A,Int],List[A]] = 
    		                   		// Example: pi = a, nr = 1, restfmalist = [b, a, c] gives ((a,
    		                   		// 2), [c, b]); the other elements come back reversed.
    		                   		if ( restfmalist.isEmpty ) Tuple2[Tuple2[A,Int],List[A]](Tuple2[A,Int](pi,nr),fmalist )
    		                   		else if ( pi == restfmalist.head ) 
    								count_and_remove(pi,nr+1,fmalist,restfmalist.tail) 
    								else count_and_remove(pi,nr,restfmalist.head::fmalist,restfmalist.tail)
	
    		  
    		  // Pairs each distinct element with its number of occurrences under ==. Example: [a,
    		  // b, a, c] yields (a, 2), then make_count_list([c, b]) adds (c, 1), (b, 1).
    		  def make_count_list[A]( restfmalist : List[A] ) : List[Tuple2[A,Int]] =    		                   		
	if ( restfmalist.isEmpty )  List() 	
	else { 
	    val pi = restfmalist.head
	    val piandnrandrestfmalist = count_and_remove( pi, 1 , List(), restfmalist.tail)
	    val piandnr = piandnrandrestfmalist._1
	    val rest_fmasandnrs = make_count_list( piandnrandrestfmalist._2 ) 
	    piandnr :: rest_fmasandnrs
	}
	
	// finds the element with the highest count and whether that count is reached only once
	@tailrec
	def get_highest_fma[A](fmalist : List[Tuple2[A,Int]], 
			                   	pi : A, nr : Int, 
			                   	uniquep : Boolean) : Tuple2[A,Tuple2[Int,Boolean]] = 
			                     		// A strictly larger count takes over and resets uniqueness
			                     		// to true, while an equal count keeps the earlier element
			                     		// and sets it to false. Example: [(c, 1), (b, 1)] from (a,
			                     		// 2, true) gives (a, (2, true)); from (a, 1, true) it
			                     		// gives (a, (1, false)).
			                     		if (fmalist.isEmpty) Tuple2[A,Tuple2[Int,Boolean]](pi, Tuple2[Int,Boolean] (nr,uniquep) ) else {
			                     		val nextfma = fmalist.head._1
			                     		val next_nr = fmalist.head._2
			                     		if ( next_nr > nr ) get_highest_fma(fmalist.tail, nextfma, next_nr, true) 
			                     		else if (next_nr == nr ) get_highest_fma(fmalist.tail, pi, nr, false) 
			                     		else get_highest_fma(fmalist.tail, pi, nr, uniquep)
			                     		 
			                     	}
	  // Position on side of the first formula whose if-then-else test equals pi, found by
	  // Primitive.posfail_if.
	  def find_ite(pi : Expr,
			                   	fmalist : List[Expr],
			                   	side : Fmaloc) = new Fmapos(side,
			                   			Primitive.posfail_if(( varfma : Expr ) => orl((varfma.split_ite_h._1 == pi) , false), fmalist ))
			                   			
	/**
	 * Like find_ite, but a test contained anywhere in testlist matches, which serves ties for the
	 * highest count.
	 */
	def find_ite_in( testlist : List[Expr], fmalist : List[Expr],	side : Fmaloc ) =
	  new Fmapos(side, Primitive.posfail_if(( varfma : Expr ) => orl( (testlist.contains(
	      varfma.split_ite_h._1)) , false ), fmalist ) )
	  
	def h_ite_split(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Devinfo = { 
		val mgt = goalinfo.goaltype == Maingoaltype		
		val fst_suc_ite_pos = get_first_ite_pos(seq.suc, Rightloc, mgt)		
		val fst_ant_ite_pos = get_first_ite_pos(seq.ant, Leftloc, mgt)  
	  
		val fst_suc_ite = get_first_ite(seq.suc, fst_suc_ite_pos)
		val fst_ant_ite = get_first_ite(seq.ant, fst_ant_ite_pos)
    
	  // A non-propositional succedent if-then-else is chosen first; the final else branch takes
	  // the first antecedent one when it is non-propositional.
	  if  ( fst_suc_ite_pos.thepos != 0 && !fst_suc_ite(0).plfmap ) 
      		heu_switch("case distinction",Some( Casedarg(fst_suc_ite_pos,List())), 
    		      		         Some(Oktestres),"if-then-else split", 
    		      		         seq,goalinfo,devinfo) 
    	else if  ( fst_ant_ite_pos.thepos == 0 || fst_ant_ite(0).plfmap ) 
    	  // Reached when the antecedent has no if-then-else or its first one is propositional;
    	  // with none on either side the heuristic fails.
    	  if (fst_suc_ite_pos.thepos == 0 && fst_ant_ite_pos.thepos == 0 ) fail 
    	  else {
    	    val ant_ite_test_list = get_ite_tests(seq.ant)
    	    val suc_ite_test_list = get_ite_tests(seq.suc)
    	    // Tests of both sides are counted together, so a test shared by several formulas
    	    // scores higher.
    	    val ite_test_list = ant_ite_test_list ::: suc_ite_test_list
    	    val countlist   = make_count_list(ite_test_list)   
    	    // The head of countlist seeds the search and only its tail is scanned.
    	    val (testfma,(nr,uniqp))  = get_highest_fma(countlist.tail, countlist.head._1 
    	        									, countlist.head._2 ,true)
    	    // A unique winner is looked up in the succedent first, then in the antecedent; on a
    	    // tie every test with the top count is accepted.
    	    val fmapos = if (uniqp) orl( find_ite(testfma,seq.suc,Rightloc), 
    		                             find_ite(testfma,seq.ant,Leftloc)) 
    		                             else { val testlist1 =  countlist.filter(fmaandnr => fmaandnr._2 == nr )
    		                                    val testlist2 = Primitive fsts testlist1
    		                                    orl( find_ite_in(testlist2,seq.suc,Rightloc), 
    		                                         find_ite_in(testlist2,seq.ant,Leftloc))
    		                                  }
    		heu_switch("case distinction",Some( Casedarg(fmapos,List())), 
    		      		         Some(Oktestres),"if-then-else split", 
    		      		         seq,goalinfo,devinfo) }
    	else heu_switch("case distinction",Some(Casedarg(fst_ant_ite_pos,List())),
    			                Some(Oktestres), "if-then-else split",
    			                seq, goalinfo,devinfo)
	}

	/**
	 * Returns the 1-based position of the first conjunction on side, or fails when there is none;
	 * the getters below also add offset.
	 */
	def get_first_con(fmalist : List[Expr], side : Fmaloc) =
	  {val pos = fmalist.indexWhere( _.conp ) + 1 
	  if ( pos == 0 ) fail else Fmapos(side,pos)}
	
	def get_first_dis(fmalist : List[Expr], side : Fmaloc, 
			              offset : Int) =
			                {val pos = fmalist.indexWhere( _.disp ) + 1 
	  if ( pos == 0 ) fail else Fmapos(side,pos + offset)}
	

  def get_first_equiv(fmalist : List[Expr], side : Fmaloc, offset :Int) =
    { val pos = fmalist.indexWhere( _.equivp ) + 1 
    if ( pos == 0 ) fail else Fmapos(side,pos + offset) }
	    
	def get_first_imp(fmalist : List[Expr], side : Fmaloc, offset :Int) = 
	  {val pos = fmalist.indexWhere( _.impp ) + 1
	  if ( pos == 0 ) fail else Fmapos(side,pos + offset)}
	
	/**
	 * Matches a negation whose body is a conjunction; the next getter does the same for
	 * equivalences.
	 */
	def get_first_neg_con(fmalist : List[Expr], side : Fmaloc,offset :Int) =
	  {val pos = fmalist.indexWhere( varfma => varfma.negp && varfma.fma.conp ) + 1
	  if ( pos == 0 ) fail else Fmapos(side,pos + offset)}
	
	def get_first_neg_equiv(fmalist : List[Expr], side : Fmaloc, offset : Int) =
	  {val pos = fmalist.indexWhere( varfma => varfma.negp && varfma.fma.equivp ) + 1
	  if ( pos == 0) fail else Fmapos(side,pos+offset)}
	
	def h_pl_cased_both( weakp : Boolean, seq : Seq, 
			                            goalinfo : Goalinfo, 
			                            devinfo : Devinfo ) : Devinfo =      
	{
	  // Splits each side into propositional formulas (plfmap) and the rest.
	  val (ant_pls,ant_dls) = seq.ant.partition( _.plfmap)
	  val (suc_pls,suc_dls) = seq.suc.partition( _.plfmap)	  
	  // In weak mode any non-propositional formula on either side makes the heuristic fail.
	  if ( weakp && (ant_dls.nonEmpty || suc_dls.nonEmpty) ) fail
	  else{
	    // Preference: succedent conjunction, succedent equivalence, then antecedent negated
	    // conjunction, negated equivalence, disjunction, equivalence, implication; the Boolean
	    // marks the antecedent.
	    val (phi,leftp) = orl( (Primitive.find((f: Expr) => f.conp,suc_pls),false),
	    					     (Primitive.find((f: Expr) => f.equivp,suc_pls),false),	    					   
	                   (Primitive.find((varfma: Expr) => varfma.negp && varfma.fma.conp, ant_pls),true ),
	                   (Primitive.find((varfma: Expr) => varfma.negp && varfma.fma.equivp , ant_pls),true),
			 								(Primitive.find((f: Expr) => f.disp,ant_pls),true ),
					 						(Primitive.find((f: Expr) => f.equivp,ant_pls),true),
					 						(Primitive.find((f: Expr) => f.impp,ant_pls),true) )
					 						// indexOf on the whole side gives the position in the
					 						// full list, not in the partition.
					 						val fmapos = if (leftp) Fmapos(Leftloc,seq.ant.indexOf(phi)+1)
					 						else	Fmapos(Rightloc,seq.suc.indexOf(phi)+1)
					 						// Unlike the if-then-else split, no test result is
					 						// passed.
					 						heu_switch("case distinction",Some(Casedarg(fmapos,List())),
					 								None,"pl case distinction",seq,goalinfo,devinfo)
  }}
	/**
	 * h_pl_cased needs a wholly propositional sequent; h_pl_cased_strong only ignores the other
	 * formulas.
	 */
	def h_pl_cased( seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo ) = h_pl_cased_both(true, seq, goalinfo, devinfo)
	def h_pl_cased_strong( seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo ) = h_pl_cased_both(false, seq, goalinfo, devinfo)
	
	def h_dl_cased( seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo ) = 
	{
	  // Only non-propositional formulas are scanned, and negated cases are not tried.
	  val ant_dls = seq.ant.filterNot(_.plfmap)
	  val suc_dls = seq.suc.filterNot(_.plfmap)
	  val (phi,leftp) = orl( (Primitive find((f: Expr) => f.conp, suc_dls),false),
	    						(Primitive find((f: Expr) => f.equivp, suc_dls),false), 
	  (Primitive find((f: Expr) => f.disp, ant_dls),true),
	  (Primitive find((f: Expr) => f.equivp , ant_dls),true),
	 (Primitive find((f: Expr) => f.impp , ant_dls),true) )
	 val fmapos = if (leftp) Fmapos(Leftloc,seq.ant.indexOf(phi)+1)
	 else Fmapos(Rightloc,seq.suc.indexOf(phi)+1)
		heu_switch("case distinction",Some(Casedarg(fmapos,List())),
					None,"dl case distinction",seq,goalinfo,devinfo)
	  
	}

}
