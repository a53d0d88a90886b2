/*
 * Supports a proof heuristic that splits a goal into cases over the constructors of a variable's
 * sort. It reads axioms to find which argument positions of recursively defined operations change
 * in recursive calls. It orders operations and sorts by hierarchies, builds the constructor case
 * formulas for a chosen variable, picks which variable to split and scores goals. Small list
 * helpers feed these steps: pairwise append, cross product, position search and Boolean list
 * merging. Apart from mk_constructor_cut, which reads the data specification from the system info
 * and earlier cut variables from the goal info, the functions only compute from their arguments.
 */
package kiv.rule

import scala.language.postfixOps

import kiv.expr._
import kiv.expr.ExprConstrs.mkap
import kiv.expr.Exprfuns.{mkeq, mkneg}
import kiv.heuristic._
import kiv.kivstate.Systeminfo
import kiv.lemmabase._
import kiv.printer.Prettyprint.lformat
import kiv.proof._
import kiv.signature.GlobalSig
import kiv.spec._
import kiv.util.Basicfuns.{fail, orl, print_error_anyfail}
import kiv.util.ListFct.{assocsnd, sort_intpairs}
import kiv.util.Primitive._
import kiv.util.Typeerror

import scala.annotation.tailrec

object ConstructorCutFct {

  val mk_empty_lcntexheuinfo: Lheuinfo = Lcntexinfo(Nil)
  val mk_empty_lrewriteinfo: Lheuinfo  = Lrewriteinfo(Nil, Nil)

  def append_pali[A,B](pali1:(List[A],List[B]),pali2:(List[A],List[B])) =
    (pali1._1:::pali2._1,pali1._2:::pali2._2)
  /**
   * Concatenates list pairs component by component, from the right. An empty input gives
   * (Nil,Nil), and a single pair is returned unchanged.
   */
  def mk_append_pali[A,B](lilist:List[(List[A],List[B])]):(List[A],List[B]) =
    if(lilist.isEmpty) (Nil,Nil)
    else
    if(lilist.tail.isEmpty) lilist.head
    else
      append_pali(lilist.head,mk_append_pali(lilist.tail))

  /**
   * Pairs each element of li1, in order, with every element of li2, so [a,b] and [1,2] give
   * (a,1),(a,2),(b,1),(b,2).
   */
  def crossproduct_tuples_h[A,B](li1:List[A],li2:List[B]):List[(A,B)] =
    if(li1.isEmpty) Nil
    else{
      val res1 = for (ele<-li2) yield (li1.head,ele)
      val res2 = crossproduct_tuples_h(li1.tail,li2)
      res1:::res2
    }
  def crossproduct_tuples[A,B](li1:List[A],li2:List[B]):List[(A,B)] =
    if(li1.isEmpty || li2.isEmpty) Nil
    else
      crossproduct_tuples_h(li1,li2)

  /**
   * Keeps the pairs of li1 that do not occur in li2, in order and with their duplicates, comparing
   * both components with ==.
   */
  def difference_specop_tuples[A,B](li1:List[(A,B)],li2:List[(A,B)]):List[(A,B)] =
    if(li1.isEmpty) Nil
    else
    if(!li2.exists(ele=>ele._1==li1.head._1 && ele._2==li1.head._2)) li1.head::difference_specop_tuples(li1.tail,li2)
    else
      difference_specop_tuples(li1.tail,li2)

  /**
   * Returns the first element of sortli that occurs in li, so earlier entries of sortli rank
   * higher. An empty li yields the last entry of sortli, and an li that shares no element with
   * sortli makes head throw.
   */
  def maxelem[A](li:List[A],sortli:List[A]):A =
  // of the elements of li in sorthier returns the highest
    if(li.isEmpty) sortli.last else sortli.filter(ele => li.contains(ele)).head

  // 1-based position of the first maximal element
  @tailrec def max_pos_h(ele:Int,li:List[Int],the_pos:Int,last_pos:Int):Int =
    // ele is the largest value so far, the_pos is its position and last_pos is the position just
    // examined. Only a strictly greater value moves the_pos, so [3,7,7,2] gives 2.
    if(li.isEmpty) the_pos
    else{
      val carli = li.head
      val cdrli = li.tail
      val npos  = last_pos + 1
      if(ele<carli) max_pos_h(carli,cdrli,npos,npos) else max_pos_h(ele,cdrli,the_pos,npos)}

  def max_pos(li:List[Int]):Int =
    // An empty list fails because there is no position to return.
    if(li.isEmpty) fail else max_pos_h(li.head,li.tail,1,1)

  /**
   * Collects predicate symbols, not whole atoms, reachable through connectives, quantifiers and
   * temporal operators. Any other formula, such as an equation, contributes nothing.
   */
  def get_all_prds_from_fma(the_fma:Expr) : List[Expr] =
    if(the_fma.predp)
      List(the_fma.prd)
    else if(the_fma.negp || the_fma.allp || the_fma.exp || the_fma.diap || the_fma.boxp || the_fma.alwp || the_fma.evp || the_fma.snxp || the_fma.wnxp || the_fma.pallp || the_fma.pexp)
      get_all_prds_from_fma(the_fma.fma)
    else if(the_fma.disp || the_fma.conp || the_fma.impp || the_fma.equivp || the_fma.untilp || the_fma.unlessp || the_fma.sustainsp || the_fma.tlprefixp)
      get_all_prds_from_fma(the_fma.fma1):::get_all_prds_from_fma(the_fma.fma2)
    else if(the_fma.itep)
      List(get_all_prds_from_fma(the_fma.fma1),get_all_prds_from_fma(the_fma.fma2),get_all_prds_from_fma(the_fma.fma3)).flatten
    else
      Nil

  /**
   * Flattens a formula into its atoms (predicate applications, true, false and equations),
   * descending through the same operators and also through rely/guarantee formulas. Unlike
   * get_all_prds_from_fma, it throws on any other kind of formula instead of skipping it.
   */
  def fmas_of_fma(the_fma:Expr):List[Expr] =
    if(the_fma.predp || the_fma.truep || the_fma.falsep || the_fma.eqp)
      List(the_fma)
    else if(the_fma.negp || the_fma.allp || the_fma.exp || the_fma.diap || the_fma.boxp || the_fma.alwp || the_fma.evp || the_fma.snxp || the_fma.wnxp || the_fma.pallp || the_fma.pexp)
      fmas_of_fma(the_fma.fma)
    else if(the_fma.disp || the_fma.conp || the_fma.impp || the_fma.equivp || the_fma.untilp || the_fma.unlessp || the_fma.sustainsp)
      fmas_of_fma(the_fma.fma1):::fmas_of_fma(the_fma.fma2)
    else if(the_fma.itep)
      fmas_of_fma(the_fma.fma1):::fmas_of_fma(the_fma.fma2):::fmas_of_fma(the_fma.fma3)
    else if(the_fma.rgdiap || the_fma.rgboxp)
      List(fmas_of_fma(the_fma.rely),fmas_of_fma(the_fma.guar),fmas_of_fma(the_fma.fma)).flatten
    else throw print_error_anyfail(lformat("unknown type of fma ~A",the_fma))

  /**
   * Pairs li with posli element by element and orders the pairs by their integer key with
   * sort_intpairs.
   */
  def sort_after_poslist[A](li:List[A],posli:List[Int]):List[(A,Int)] = {
    val pairli = Map2((ele1:A,ele2:Int)=>(ele1,ele2),li,posli)
    sort_intpairs(pairli)
  }

  /**
   * Weights each operation by 1 plus the index in sortli of the highest-ranked sort in its type,
   * orders the operations by that weight and reverses the result.
   */
  def sort_after_sorthier(specopli:List[Expr],sortli:List[TyCo]):List[Expr] = {
    val highest_sort  = for(aspecop<-specopli) yield maxelem(aspecop.typ.sorts_of_type,sortli)
    val sort_weight   = for(asort  <-highest_sort) yield (1+ indexOf_eq(sortli,asort))
    val res           = sort_after_poslist(specopli,sort_weight)
    res.map(x=>x._1).reverse
  }

  /**
   * Weights each variable by 1 plus the index of its own type in sortli and orders by that weight,
   * without reversing.
   */
  def sort_vars_after_sorthier(varli:List[Expr],sortli:List[Type]):List[Expr] = {
    val res = sort_intpairs(for(avar <- varli) yield (avar,1+indexOf_eq(sortli,avar.typ)))
    res.map(x=>x._1)
  }

  /**
   * Orders operations top-down from pairs (a,b). Each round emits the first components of pairs
   * whose first component never occurs as a second, plus second components that no longer occur in
   * the remaining pairs. For example, [(f,g),(g,h)] emits f, then g and h ordered by
   * sort_after_sorthier. Operations that appear in no pair are never emitted.
   */
  def topsort_specops(pali:List[(Expr,Expr)],sorthier:List[TyCo]):(List[Expr],List[(Expr,Expr)]) = {
    @tailrec def topsort_specops_h(pali:List[(Expr,Expr)],order:List[Expr],conflli:List[(Expr,Expr)]):(List[Expr],List[(Expr,Expr)]) =
      if(pali.isEmpty) (order,conflli)
      else{
        val greatest = pali.filterNot(pa1=>pali.exists(pa2=>(pa2._2 == pa1._1)))
        // A round with no such pair is reported as a cycle; this includes a pair (f,f).
        if(greatest.isEmpty) throw print_error_anyfail(lformat("Cycle in function hierarchy"))
        val rest = difference_specop_tuples(pali,greatest)
        // The bottom operations are never first components, so without this step they would never
        // enter the order.
        val nomore = snds(greatest).filterNot(x=>rest.exists(pa=>pa._1 == x || pa._2 ==x))
        val new_ord = sort_after_sorthier(fsts(greatest):::nomore distinct,sorthier)
        topsort_specops_h(rest,order:::new_ord,conflli)
      }
    topsort_specops_h(pali,Nil,Nil)
  }

  def same_parameter(pred1:Expr,pred2:Expr):List[Boolean] =
    Map2((pa1:Expr,pa2:Expr) => (pa1==pa2),pred1.termlist,pred2.termlist)

  /**
   * ANDs the Boolean lists position by position. If lengths differ the result is Nil, which then
   * mismatches every nonempty list above it, so a single arity mismatch empties the whole result.
   */
  def merge_boollist_con(lili:List[List[Boolean]]):List[Boolean] =
    if(lili.isEmpty) Nil
    else
      if(lili.tail.isEmpty) lili.head
      else{
        val res = merge_boollist_con(lili.tail)
        if(res.length == lili.head.length)
          Map2((x:Boolean,y:Boolean) => x&&y,lili.head,res)
        else
          Nil
      }

  /**
   * Counts positions from actpos, which the wrapper sets to 1. For example, [false,true,true]
   * gives [2,3].
   */
  def true_positions_of_list_h(boolli:List[Boolean],actpos:Int):List[Int] =
  // returns the numbers of the positions of the 'true' s in boolli
    if(boolli.isEmpty) Nil
    else
      if(boolli.head) actpos::true_positions_of_list_h(boolli.tail,1+actpos)
      else
        true_positions_of_list_h(boolli.tail,1+actpos)

  def true_positions_of_list(boolli:List[Boolean]):List[Int] =
    true_positions_of_list_h(boolli,1)

  /**
   * Every occurrence of the same predicate in the body is compared argument by argument with the
   * head. The equality lists are ANDed and negated, leaving the positions that differ in some
   * recursive call. Head p(x,y) with body p(x,s(y)) gives [true,false], then [false,true], so [2].
   * A body without a recursive call gives Nil.
   */
  def get_recursive_pos_of_pred(pred:Expr,body:Expr):List[Int] ={
    val body_fmas = fmas_of_fma(body)
    val pred_in_body = body_fmas.filter(phi => phi.predp && phi.prd==pred.prd)
    val same_paramss = for(x<-pred_in_body) yield same_parameter(pred,x)
    val rec_pos = merge_boollist_con(same_paramss).map(x=>{!x})
    true_positions_of_list(rec_pos)
  }

  /**
   * Works as for predicates, taking the recursive calls from the function terms in body that use
   * the head's function. Anything other than two function terms gives Nil.
   */
  def get_recursive_pos_of_fct(the_fct:Expr,body:Expr):List[Int] =
    if(the_fct.fcttermp && body.fcttermp) {
      val fct_terms = the_fct.termlist
      val body_terms = body.terms_of_expr(false,false)
      val rec_terms = body_terms.filter(x=>x.fcttermp && the_fct.fct==x.fct)
      val same_paramss = for(x<-rec_terms) yield same_parameter(the_fct,x)
      val rec_pos = merge_boollist_con(same_paramss).map(x=>{!x})
      true_positions_of_list(rec_pos)
    }
    else
      Nil

  /**
   * Joins the recursive positions of all given specifications with mk_union.
   */
  def recursive_positions_of_all_specops(specli:List[Spec]):List[(Expr,List[Int])] = {
    val rec_specops = for(x<-specli) yield x.recursive_positions_of_specops
    mk_union(rec_specops)
  }

  /**
   * For a function or predicate, takes the first group in sort_hier that contains one of its
   * argument sorts. It then returns, as ListFct.positions reports them, where that group's sorts
   * sit in the argument list. Numerals and other operations give Nil.
   */
  def highest_parameter_sort_position_of_sysop(asysop:NumOp,sort_hier:List[List[TyCo]]):List[Int] = {
    val params =
      if(asysop.numeralp) Nil
      else if(asysop.fctp || asysop.prdp) asysop.argtypes
      else Nil
    if(params.isEmpty) Nil
    else{
      val highest_sorts0 = sort_hier.filter(asortli => asortli.exists(aso=>params.contains(aso)))
      if (highest_sorts0.isEmpty) Nil
      else {
        val highest_sorts = highest_sorts0.head
        highest_sorts.flatMap(hiso=>kiv.util.ListFct.positions(hiso,params))
      }
    }
  }

  def all_ops_with_cut_positions(sorthier:List[List[TyCo]],a_spec:Spec,allrecdefs: List[RecDef]):(List[(Op,List[Int])],List[(Op,List[Int])]) = {
    //returns two lists, the first contains the recursive ops with the corresponding recpositions
    //the second contains the non-recursive ops with the highest parametersort of sorthier
    val rec_opswp = mapremove((rd:RecDef) =>
      if(!rd.recposses.isEmpty && rd.recposses != Some(0))
        rd.defop match {
          // Definitions whose defined operation is not a plain Op fail, so mapremove leaves them
          // out, just like definitions with empty recursion positions.
          case DefOp(o:Op) => (o,rd.recposses)
          case _ => fail
        }
      else fail, allrecdefs)
    val all_ops = a_spec.specops
    val not_rec_ops = detdifference_eq(all_ops,rec_opswp.map(x=>x._1))
    val not_rec_opswp = for(aspop <-not_rec_ops) yield (aspop,highest_parameter_sort_position_of_sysop(aspop,sorthier))
    (rec_opswp,not_rec_opswp)
  }

  /**
   * Builds one case formula per constructor of the_var's sort, each paired with false, and returns
   * the generator it used.
   */
  def mk_constructor_cut(the_var:Expr,seq:Seq,goalinfo:Goalinfo,gens:List[Gen],sysinfo:Systeminfo):
  (List[(Expr,Boolean)],Option[Gen])  = {
    val the_spec            = sysinfo.sysdatas.dataspec
    val all_lemmas          = sysinfo.sysdatas.speclemmabases
    val predicate_variables = the_spec.specvars
    val vsort               = the_var.typ
    val (iops,freegp,opt_selgen) =
      // A tuple sort has a single tuple constructor over its component types. It is treated as
      // free, and no generator is returned.
      if(vsort.tupletypep){
        (InstOp(GlobalSig.mktupconstr(vsort.typeargs.length),Type.mkfuntype(vsort.typeargs,vsort))::Nil,true,None)
       }
      else{
        // Otherwise the first generated-by clause for the sort is used, with its type substitution
        // applied to every constant and function. If there is none, a Typeerror is thrown.
        val gentysubsts = Structure.find_gens(gens,vsort)
        if(gentysubsts.isEmpty)
          throw Typeerror(List("Internal error: Cannot find generated-by clause for type"+vsort.pp_type))
        val (the_gen,tysubst) = gentysubsts.head
        ((the_gen.genconstlist:::the_gen.genfctlist).map(x=>InstOp(x,x.typ.typesubst(tysubst))),the_gen.freep,Some(the_gen))
      }
    val patvars = the_var.vars:::seq.vars:::the_spec.specvars
    val cutpairs =
      orl(goalinfo.get_goal_heuristic_info("constructor cut").cutvarlist,Nil)
    val cutvarli = orl(assocsnd(the_var,cutpairs),Nil)
    val already_usedvs = fsts(cutpairs)
    // Fresh argument variables must avoid every variable of the sequent and every variable already
    // split on in this goal, as recorded under the constructor cut heuristic info.
    val forbvars = detunion_eq(seq.allvars,already_usedvs)
    // Keeps constructors whose result is the variable's sort: the result type of a function type,
    // or the constant's own type.
    val iopsofsort = iops.filter(iop => {(if (!iop.typ.funtypep) iop.typ else iop.typ.typ) == vsort})
    (for(iop <- iopsofsort) yield {
      // A constant c gives the_var = c. A function f gives the_var = f(v1,...,vn) with fresh
      // variables, one per argument type.
      if (!iop.typ.funtypep)
        (mkeq(the_var, iop), false)
      else {
        val soli      = iop.typ.typelist
        val newvli    = kiv.expr.Variables.get_new_vars_for_types(soli, for(so <- soli) yield false, patvars, forbvars, true)
        val neqs      = if(freegp) Nil else for(dv <- newvli.filter(x => x.typ == the_var.typ)) yield mkneg(mkeq(the_var, dv))
        // for a non-free generator, the new arguments of the variable's sort must differ from the variable
        (if(freegp) mkeq(the_var, mkap(iop,newvli)) else FormulaFct.mk_conjunction(mkeq(the_var, mkap(iop,newvli))::neqs),false)
      }
    },opt_selgen)
  }

  /**
   * Collects top-level applications in the sequent, taking both sides of equations as well as
   * atoms. For each operation listed in rec_poss it keeps the arguments at the recursion
   * positions; positions are 1-based, hence apos-1. Operations not in rec_poss make find fail and
   * are dropped by mapremove. The survivors are ordered by 1 plus their index in specop_hier.
   */
  def sort_top_ops(seq:Seq,specop_hier:List[NumOp],rec_poss:List[(Op,List[Int])]):List[(Op,List[Expr])] ={
    val top_fmas  = seq.ant:::seq.suc
    val ttop_ops  = top_fmas.flatMap(afma=>{
       if(afma.eqp){
         val t1 = afma.term1
         val t2 = afma.term2
         if(t1.fcttermp && t1.fct.instopp){
           if(t2.fcttermp && t2.fct.instopp)
             List((t1.fct.rawop.asInstanceOf[Op],t1.termlist),(t2.fct.rawop.asInstanceOf[Op],t2.termlist))
           else
             List((t1.fct.rawop.asInstanceOf[Op],t1.termlist))
         }
         else if(t2.fcttermp && t2.fct.instopp)
           List((t2.fct.rawop.asInstanceOf[Op],t2.termlist))
         else
           Nil
       }
       else
         if(afma.predp && afma.fct.instopp)
           List((afma.prd.rawop.asInstanceOf[Op],afma.termlist))
         else
           Nil})
    val reltop_ops  = mapremove((top_op: (Op, List[Expr]))=>{
      val the_poss = find((rec_def: (Op, List[Int])) => top_op._1==rec_def._1,rec_poss)._2
      (top_op._1,the_poss.map(apos=>top_op._2(apos-1)))
    },ttop_ops)
    val valtop_ops = reltop_ops.map(top_op => {
      val val_top_op = 1+ indexOf_eq(specop_hier,top_op._1)
      (top_op,val_top_op)
    })
    sort_intpairs(valtop_ops).map(x=>x._1)
  }

  /**
   * Sums, over the top applications whose recursion arguments contain avar, the position_test
   * value of the hierarchy group holding the operation. A variable found in no recursion argument
   * scores 0.
   */
  def give_value_after_rec_pos[A](avar:Xov,top_spops:List[(A,List[Expr])],specophier:List[List[A]]):Int = {
    val some_spops    = mapremove((aspoppa: (A, List[Expr]))=>{
      val vars = aspoppa._2.flatMap(x=>x.vars)
      if(vars.contains(avar)) aspoppa._1 else fail},top_spops)
    val op_vals       = for(aop<-some_spops) yield {position_test((li: List[A])=>li.contains(aop),specophier)}
    op_vals.sum
  }

  def best_cut_var[A] (seq:Seq,genvars:List[Xov],cutpas:List[(Xov,List[A])],sort_hier:List[List[TyCo]],
                       specop_hier:List[List[NumOp]],rec_poss:List[(Op,List[Int])],oneconst_sorts:List[Type]):Xov =
    // First choice is the first variable whose sort is in oneconst_sorts. Otherwise every variable
    // is scored and the first highest score wins. If genvars is empty, both branches fail.
    orl(
      {
        val thevars = genvars.filter(avar=> contains_eq(oneconst_sorts,avar.typ.toSort))
        if(thevars.isEmpty) fail
        thevars.head
      }
      ,{
        val sorttop_ops = sort_top_ops(seq,specop_hier.flatten,rec_poss)
        val cutvars     = cutpas.map(x=>x._1)
        val cutquant    = cutpas.map(x=>x._2)
        val recvals     = genvars.map(avar => give_value_after_rec_pos(avar,sorttop_ops,specop_hier))
        val sortvals    = genvars.map(avar => {position_test((li: List[TyCo]) =>li.contains(avar.typ),sort_hier)})
        // The cut count is the number of entries listed for the variable in cutpas, or 0 if it was
        // never cut.
        val cutvals     = genvars.map(avar => orl({val pos =posfail(avar,cutvars); cutquant(pos-1).length} ,0))
        // If cutpas is empty, norm2, norm3 and every cut count are 0, so every score is 0 and the
        // first variable wins. An empty rec_poss leads to the same result.
        val norm1       = rec_poss.length *     sort_hier.length
        val norm2       = cutvars.length *      sort_hier.length
        val norm3       = cutvars.length *      rec_poss.length
        // Higher weighted recursion values and lower weighted sort and cut sums win: with recval 0,
        // norm1 = 6 and norm3 = 6, sortval 1 and
        // cutval 0 give -6, while sortval 2 and cutval 1 give -18. Ties keep the first variable.
        val varvals     = Map3((x:Int,y:Int,z:Int)=>(x*norm2 - (y*norm3 + z*norm1)),recvals,sortvals,cutvals)
        val pos         = max_pos(varvals)
        genvars(pos-1)
      })

  /**
   * Returns the goal number with a score of 0 when no free variable has a generated sort.
   * Otherwise the score is the sum of the terms below. For example, with hierlen 3, a main goal at
   * depth 2 and 6 such variables, the score is 120+6+30+180 plus the operation sum.
   */
  def goal_value(seq:Seq,ginfo:Goalinfo,gheuinfo:Cntexheuinfo):(Int,Int) ={
    val hierarchy     = gheuinfo.specopshierarchy
    val notfreegens   = fsts(gheuinfo.notfree_gens)
    val gen_sorts     = (notfreegens:::gheuinfo.free_gens).map(x=>x.gensortlist).flatten
    val hierlen       = hierarchy.length
    val depth         = ginfo.goaltreepath.thetreepath.length
    val fvs           = distinct_eq(seq.free.filter(avar => gen_sorts.contains(avar.typ)))
    val spops         = seq.currentsig.totaloplist   // all operations
    // Each operation of the signature adds hierlen minus the position_test value of its hierarchy
    // group.
    val value_li      = for(spop1<-spops) yield hierlen-position_test((li: List[Op]) =>li.contains(spop1),hierarchy)
    val mainval       = if(ginfo.goaltype == Maingoaltype) 40*hierlen else 0
    val value         = if(fvs.isEmpty) 0 else
      mainval+
        depth*hierlen+
        (if(fvs.length>5) ((fvs.length-5)*(fvs.length-5)*hierlen)*10 else 0)+
        fvs.length*hierlen*10+
        value_li.foldLeft(0)(_+_)

    (ginfo.goalno,value)}
}
