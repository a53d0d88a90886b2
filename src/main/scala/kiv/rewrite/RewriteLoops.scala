/*
 * Provides search and rebuild helpers for rewriting under associative (A) and
 * associative-commutative (AC) operators, with null meaning "no match" throughout. Most walkers
 * pick an element, subset or prefix of an argument list and pass it with the remaining arguments
 * to a callback, stopping at the first non-null result. The equal_mod_* matchers save the rule
 * bookkeeping in expenv.env_used and restore it whenever no result is produced. The reduce_*
 * functions fold pairs of numerals with a supplied function, and call_assocfct/call_acfct re-apply
 * or rebuild an operator term after a split.
 */
package kiv.rewrite

import kiv.expr._
import kiv.gui.DialogFct
import kiv.simplifier._
import kiv.rewrite.Rewriting._
import kiv.util.Basicfuns._
import kiv.util.Primitive._

object RewriteLoops {

  /**
   * Finds the first argument equal (by ==) to new_acop and calls fun on the others in their
   * original order, e.g. [a, c, b] with c matching gives fun([a, b]); null if none is equal.
   */
  def loop_for_constant(new_acop : InstOp, acargs : List[Expr], fun : ((List[Expr]) => Expr)) : Expr = {
    var rargs = acargs
    var iargs : List[Expr] = Nil
    while(!rargs.isEmpty){
      val acarg = rargs.head
      if(acarg == new_acop){
        return fun(iargs reverse_::: rargs.tail) }
      rargs = rargs.tail
      iargs = acarg :: iargs }

    null }

  /**
   * Only the first numeral is offered; whatever fun returns, including null, ends the search.
   */
  def find_any_numeral(arglist : List[Expr], fun : ((Expr, List[Expr]) => Expr)) : Expr = {
    var rargs = arglist
    var iargs : List[Expr] = Nil
    while(!rargs.isEmpty){
      val acarg = rargs.head
      if(acarg.numeralp)
        return fun(acarg, iargs reverse_::: rargs.tail)
      rargs = rargs.tail
      iargs = acarg :: iargs }
    null }

  /**
   * Unlike find_any_numeral, every position is tried in turn until fun gives a non-null result;
   * the rest list keeps the original order.
   */
  def loop_for_ap(acargs : List[Expr], fun : ((Expr, List[Expr]) => Expr)) : Expr = {
    var racargs = acargs
    var iacargs : List[Expr] = Nil
    while(!racargs.isEmpty){
      val new_acarg = racargs.head
      racargs = racargs.tail
      val res = fun(new_acarg, iacargs reverse_::: racargs)
      if(res != null) return res
      iacargs = new_acarg :: iacargs }
    null }

  /**
   * Only applications with exactly n arguments are offered to fun; other arguments are skipped but
   * stay in the rest list.
   */
  def loop_for_anyap(acargs : List[Expr], n : Int, fun : ((Expr, List[Expr]) => Expr)) : Expr = {
    var racargs = acargs
    var iacargs : List[Expr] = Nil
    while(!racargs.isEmpty){
      val new_acarg = racargs.head
      racargs = racargs.tail
      if(new_acarg.app && new_acarg.termlist.length == n){
        val new_acargs = iacargs reverse_::: racargs
        val res = fun(new_acarg, new_acargs)
        if(res != null) return res }
      iacargs = new_acarg :: iacargs }
    null }




  /**
   * Each pattern term must consume a distinct argument, so a term repeated in termlist needs as
   * many matching arguments, and at least nrrest arguments must remain for fun. Example: termlist
   * [x, y], acargs [y, z, x], nrrest 1 passes the length check (3 >= 3) and calls fun([z]).
   */
  def equal_mod_ac_sublist(expenv : SimpExpEnv, termlist : List[Expr], acargs : List[Expr], fun : ((List[Expr]) => Expr), nrrest : Int) : Expr =
    if(acargs.length < termlist.length + nrrest) null
    else {
      val saved_ur = expenv.env_used.usedrules
      val saved_rn = expenv.env_used.usedrulno
      // Acmatch is seeded with the current rule usage so that rules used by eql_mod_ac are
      // collected and read back at the end.
      Acmatch.init_acmatch(expenv.env_used.usedrules, expenv.env_used.usedrulno)
      var racargs = acargs
      var rterms = termlist
      var res : Expr = null
      var stop = false
      while(!stop && !rterms.isEmpty){
        val te = rterms.head
        rterms = rterms.tail
        // Matching is greedy: the first argument equal modulo AC is taken and never reconsidered.
        val acarg = racargs.find(a => a.eql_mod_ac(te))
        if(acarg.isDefined)
          racargs = remove_equal_once(acarg.get, racargs)
        else
          stop = true }
      // Collected usage is stored even when matching failed; the block below undoes it if no
      // result comes back.
      val (us,ur) = Acmatch.get_acmatch_usedrules
      expenv.env_used.usedrules = us
      expenv.env_used.usedrulno = ur
      if(!stop){
        res = fun(racargs) }
      if(res == null){
        expenv.env_used.usedrules = saved_ur
        expenv.env_used.usedrulno = saved_rn }
      res }

  /**
   * Order matters here: pattern term k must match argument k, so termlist must match a prefix of
   * aargs, and fun gets the arguments after that prefix.
   */
  def equal_mod_a_sublist(expenv : SimpExpEnv, termlist : List[Expr], aargs : List[Expr], fun : ((List[Expr]) => Expr), nrrest : Int) : Expr = {
    val len = termlist.length
    if(aargs.length < len + nrrest) null
    else{
      val saved_ur = expenv.env_used.usedrules
      val saved_rn = expenv.env_used.usedrulno
      Acmatch.init_acmatch(expenv.env_used.usedrules, expenv.env_used.usedrulno)
      var res : Expr = null
      var i = 0
      var stop = false
      // i is incremented before use, so get is called with positions 1 to len.
      while(!stop && i < len){
        i+=1
        if(!(get(i, termlist).eql_mod_ac(get(i, aargs))))
          stop = true
      }
      val (us,ur) = Acmatch.get_acmatch_usedrules
      expenv.env_used.usedrules = us
      expenv.env_used.usedrulno = ur

      if(!stop){
        res = fun(aargs.drop(len)) }
      if(res == null){
        expenv.env_used.usedrules = saved_ur
        expenv.env_used.usedrulno = saved_rn }
      res }}






/*test if any subst of acargs up to set size starting with low size fold to a change 
 * argument calls fun(new_arg, rest_args) if subset has found -> assumes ac operator 
 */

  def gen_search_ac(acargs : List[Expr], acsym : InstOp, low : Int, high : Int, fun : ((Expr, List[Expr]) => Expr)) : Expr = {
    DialogFct.check_stop_overflow(acsym)

    val len = acargs.length

    // Subset sizes are capped to limit the search: with more than 6 arguments at most 3 (low 1) or
    // low+2, otherwise at most 4 or low+3. Example: 8 arguments, low 1, high 5 tries sizes 1 to 3.
    val high0 = if(len > 6){
       if(low == 1)
          if(high > 3) 3
          else high
       else 
          {if(high - low > 2) low + 2
          else high }}
    else 
       if(low == 1)
        if(high > 4) 4
        else high
       else{
	 if(high - low > 3) low + 3
	 else high }
    var i = low
    // All subsets of one size are tried before any larger size.
    while(i <= high0){
      val res = gen_search_ac_h(Nil, acargs, len, acsym, i, fun, Nil)
      if (res != null) return res
      i = i+1 }
    null }


  /**
   * Chooses count arguments recursively: either take the head into permargs or, if enough
   * arguments remain (acarglen > count), skip it into alreadytried. acarglen must equal
   * acargs.length. For [a, b, c] and count 2 the order is {a,b} rest [c], {a,c} rest [b], {b,c}
   * rest [a].
   */
  def gen_search_ac_h(alreadytried : List[Expr], acargs : List[Expr], acarglen : Int, acsym : InstOp, count : Int, fun : ((Expr, List[Expr]) => Expr), permargs : List[Expr]) : Expr = {
   DialogFct.check_stop_overflow(acsym)

    if(count == 0) 
      // The rest is the skipped args, reversed back, followed by the unvisited ones.
      return fun(acsym.mkrevassocterm(permargs), alreadytried reverse_::: acargs)
    // permargs is built in reverse, hence mkrevassocterm when count reaches 0.
    var res = gen_search_ac_h(alreadytried, acargs.tail, acarglen -1, acsym, count-1, fun, acargs.head :: permargs)
    if(res == null && acarglen > count)
      res = gen_search_ac_h(acargs.head :: alreadytried, acargs.tail, acarglen -1, acsym, count, fun, permargs)
    return res }

  
  
  /**
   * Tries prefixes of lengths low to high as one operator term, passing the remaining suffix to
   * fun.
   */
  def gen_search_a(acargs : List[Expr], acsym : InstOp, low : Int, high : Int, fun : ((Expr, List[Expr]) => Expr)) : Expr = {
    var i = low
    while(i <= high){
      DialogFct.check_stop_overflow(acsym)
      
      val res = fun(acsym.mkassocterm(acargs.take(i)), acargs.drop(i))
      if(res != null) return res
      i = i+1 }
    null }

  /**
   * With com, all numerals are folded in any pairing and put before the non-numerals; otherwise
   * only neighbouring numerals may fold. Null means nothing was folded.
   */
  def reduce_numfun(numfun : ((List[Expr]) => Expr), arglist : List[Expr], com : Boolean) : List[Expr] = 
    if(com){
      val (numops,nonnumops) = arglist.partition(_.numeralp)
      if(numops.isEmpty) null
      else{
        val rednumops = reduce_ac_numfun(numfun, numops)
        if(rednumops == null) null
        else append(rednumops, nonnumops) }}
    else reduce_a_numfun(numfun, arglist.head, arglist.tail)

  /**
   * Reduces the tail first, then tries to fold arg with the new head and keeps folding the result
   * rightwards. If numfun folds 1 and 2 into 3, [1, 2, x] becomes [3, x]; null means no change.
   */
  def reduce_a_numfun(numfun : ((List[Expr]) => Expr), arg : Expr, arglist : List[Expr]) : List[Expr] =
    if(arglist.isEmpty) null
    else{
      val redargli = reduce_a_numfun(numfun, arglist.head, arglist.tail)
      val rargli = if(redargli == null) arglist else redargli
      if(arg.numeralp && rargli.head.numeralp){
        val redarg12 = numfun(List(arg, rargli.head))
        if(redarg12 != null){
          val res = reduce_a_numfun(numfun, redarg12, rargli.tail)
          if(res != null) res
          else redarg12 :: rargli.tail }
        else if (redargli == null) null
        else arg :: redargli}
      else if (redargli == null) null
      else arg :: redargli}
      
  
  /**
   * Reduces the tail, then tries the head against any remaining numeral, not just its neighbour;
   * null if neither step changed anything.
   */
  def reduce_ac_numfun(numfun : ((List[Expr]) => Expr), numargs : List[Expr]) : List[Expr] =
    if(numargs.isEmpty) null
    else {
      val rednumargs = reduce_ac_numfun(numfun, numargs.tail)
      val rnumargs = if(rednumargs == null) numargs.tail else rednumargs
      val res = reduce_ac_numfun_h(numfun, numargs.head, rnumargs, Nil)
      if(res != null) res
      else if(rednumargs == null) null
      else numargs.head :: rednumargs }

  def reduce_ac_numfun_h(numfun : ((List[Expr]) => Expr), numarg : Expr, numargs : List[Expr], triedargs : List[Expr]) : List[Expr] =
    if(numargs.isEmpty) null
    else {
      val redarg = numfun(List(numarg, numargs.head))
      if(redarg != null){
        // A folded value is retried against every other numeral, including those skipped before,
        // so chains of folds are found.
        val tryagainargs = (triedargs reverse_::: numargs.tail)
        val res = reduce_ac_numfun_h(numfun, redarg, tryagainargs, Nil)
        if(res != null) res
        else redarg :: tryagainargs }
      else reduce_ac_numfun_h(numfun, numarg, numargs.tail, numargs.head :: triedargs) }



  /**
   * Calls fun(suffix, prefix) for split points 0 to len-1 while the suffix is non-empty, e.g. [a,
   * b, c] with len 2 gives fun([a,b,c], []) then fun([b,c], [a]).
   */
  def loop_thru_start(acargs : List[Expr], len : Int, fun : ((List[Expr], List[Expr]) => Expr)) : Expr = {
    var i = 0
    var restn : List[Expr] = acargs
    var firstn : List[Expr] = Nil
    while(!restn.isEmpty && i < len){
      val res = fun(restn, firstn)
      if(res != null) return res
      firstn = firstn :+ restn.head
      restn = restn.tail
      i=i+1 }
    null}


  /**
   * Tries fct on arg0 and the operator term of the rest; on failure returns the flat term. A lone
   * argument that is already an fct application is re-applied to its own arguments.
   */
  def call_assocfct(expenv : SimpExpEnv, fct : InstOp, arg0 : Expr, right : List[Expr]) : Expr = 
    if(!right.isEmpty){
      val res = apply_n(fct, List(arg0, fct.mkassocterm(right)), expenv)
      if(res != null) res else fct.mkassocterm(arg0 :: right)
    }
    else if(arg0.app){
      if(arg0.fct == fct){
        val res = apply_n(fct, arg0.termlist, expenv)
        if(res != null) res else arg0
      }
      else arg0
    }
    else arg0

  /**
   * As call_assocfct, but a non-empty left part becomes the first operand, with arg0 and right
   * joined as the second.
   */
  def call_acfct(expenv : SimpExpEnv, fct : InstOp, left : List[Expr], arg0 : Expr, right : List[Expr]) : Expr = 
    if(!left.isEmpty){
      val res = apply_n(fct, List(fct.mkassocterm(left), fct.mkassocterm(arg0 :: right)), expenv)
      if(res != null) res
      else fct.mkassocterm(append(left, arg0 :: right)) }
    else if(!right.isEmpty){
      val res = apply_n(fct, List(arg0, fct.mkassocterm(right)), expenv)
      if(res != null) res 
      else fct.mkassocterm(arg0 :: right) }
    else if(arg0.app){
      if(arg0.fct == fct){
        val res = apply_n(fct, arg0.termlist, expenv)
        if(res != null) res else arg0 }
      else arg0 }
    else arg0




}
