/*
 * Builds the closures the simplifier calls to rewrite an application of an operation, predicate or
 * equation, given the expression environment, the instance types and the argument list; a closure
 * returns the rewritten expression, or null when nothing applies. The shape of each closure is
 * fixed when it is built, from the operation's associativity and commutativity rules, whether it
 * is polymorphic, and whether a numeric evaluation function exists. Matching itself goes to
 * Matcher, over mterms, bottom tests or type-indexed maps. When a result needed the commutativity
 * or associativity of the operation, that rule is pushed onto the environment's used-rule record.
 */
package kiv.rewrite

import kiv.expr._
import kiv.signature.GlobalSig._
import kiv.simplifier._
import kiv.util.Typeerror
import InstallCode._
import RewriteLoops.reduce_numfun
import Rewriter._

object GenRewriteFun {

  /**
   * Matcher gets a null top operation here, so only one plain mterm match over the whole argument
   * list is tried, with none of the swapped or flattened retries used below.
   */
  def gen_eq_function(argli0len: Int, thetopsym: Type, mter: Mterm) =
    (expenv: SimpExpEnv,arglist: List[Expr]) => {
      val matcher = new Matcher(null, arglist, expenv)
      matcher.matchMterm(arglist, mter)
    }

  /* The following functions generate functions for theory simplifier
 rules. */

  def gen_prdrw_function(topop: NumOp, optpredant: Option[Cont], optpredsuc: Option[Cont]) = {
    // The numeric function is read once, when the closure is built, not on each call.
    val optnumf = topop.optnumfun
    // A missing antecedent or succedent content becomes a closure that always yields null, so the
    // per-call dispatch below needs no Option test.
    val antfun = if (optpredant.isEmpty)
      (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => null: Expr
    else gen_rw_function(topop, optpredant.get, None)
    val sucfun = if (optpredsuc.isEmpty)
      (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => null: Expr
    else gen_rw_function(topop, optpredsuc.get, None)
    optnumf match {
      case Some(numfun) =>
        (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
          // Numeric evaluation runs only for a non-empty list of numerals, and it comes before any
          // rule. A null result from numfun falls through to the rule closure chosen by env_antp.
          val numres = if (!arglist.isEmpty && arglist.forall(a => a.numeralp))
            numfun(arglist)
          else null
          if (numres != null) numres
          else if (expenv.env_antp)
            antfun(expenv, itys, arglist)
          else
            sucfun(expenv, itys, arglist)
        }
      // With no numeric function, each call goes straight to the antecedent or succedent closure.
      case _ => (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
        if (expenv.env_antp)
          antfun(expenv, itys, arglist)
        else
          sucfun(expenv, itys, arglist)

      }
    }
  }

  /**
   * The trivial-equation tables are two-level maps: the first key is the raw operator of the left
   * side, the second that of the right side, and the value is the rule that closes the case.
   */
  def gen_eqrw_function(optpredant: Option[Cont], optpredsuc: Option[Cont], triveqant_pl: Map[NumOp, Map[NumOp, Csimprule]], triveqsuc_pl: Map[NumOp, Map[NumOp, Csimprule]]) = {
    val antfun = if (optpredant.isEmpty)
      (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => null: Expr
    else gen_rw_function(eq_rop, optpredant.get, None)
    val sucfun = if (optpredsuc.isEmpty)
      (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => null: Expr
    else gen_rw_function(eq_rop, optpredsuc.get, None)
    (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
      // For equality the numeric function comes from the first instance type on each call, so itys
      // must be non-empty.
      val optnumf = itys.head.optnumfun
      val numres = if (!optnumf.isEmpty && !arglist.isEmpty && arglist.forall(a => a.numeralp))
        optnumf.get.apply(arglist)
      else null
      if (numres != null) numres
      else {
        // Unless the numeral case returned, this reads the first two arguments, so at least two
        // are required. A null pair skips the table lookup.
        val op1op2 = oppairornull(arglist.head, arglist.tail.head)
        if (expenv.env_antp)
          if (op1op2 != null) {
            val op1entry = triveqant_pl.getOrElse(op1op2._1.rawop, null)
            val ur = if (op1entry != null) op1entry.getOrElse(op1op2._2.rawop, null) else null
            // A hit in the table rewrites the equation to false_op and records the rule. For
            // example, if triveqant_pl(c1)(c2) holds rule r, an equation whose sides give raw ops
            // c1 and c2 becomes false in the antecedent, and r is marked as used.
            if (ur != null) {
              expenv.env_used.pushUsedRule(ur); false_op
            } else antfun(expenv, itys, arglist)
          } else antfun(expenv, itys, arglist)
        else if (op1op2 != null) {
          val op1entry = triveqsuc_pl.getOrElse(op1op2._1.rawop, null)
          val ur = if (op1entry != null) op1entry.getOrElse(op1op2._2.rawop, null) else null
          if (ur != null) {
            expenv.env_used.pushUsedRule(ur); false_op
          } else
            sucfun(expenv, itys, arglist)
        } else
          sucfun(expenv, itys, arglist)
      }

    }
  }

  /* Constructs a rewrite function from a Bothcont or an Mtypecont. The rewrite
function is essentially used to rewrite instances of the top
operation or type and to match against the bottom tests. If such a
test matches, its result is applied to the arguments. Otherwise the mterm or
mtypes are matched. */

  def gen_rw_function(topop: NumOp, cont: Cont, optnumfun: Option[List[Expr] => Expr]) = {
    // A polymorphic operation, one with type variables, must come with an Mtypecont; a monomorphic
    // one must come with a Bothcont. Any other combination raises Typeerror.
    val tyvs = topop.typ.typevars
    // is_assocp and is_commp are Options holding the rule to record whenever the closure relies on
    // that property.
    val ass = topop.is_assocp
    val comm = topop.is_commp
    cont match {
      case Simplcont(simpllist) =>
        throw Typeerror(List("Internal error in gen_rw_function: not a Bothcont"))
      case Mtermcont(_) =>
        throw Typeerror(List("Internal error in gen_rw_function: not a Bothcont"))
      case Bothcont(simpllist, mterm) => {
        if (!tyvs.isEmpty)
          throw Typeerror(List("Internal error in gen_rw_function: not an Mtypecont for polymorphic op " + topop.opsym.name + ":" + topop.typ.pp_type))
        // The numeric function is the explicit parameter, not topop.optnumfun; gen_prdrw_function
        // passes None, so its closures never evaluate numerals here.
        optnumfun match {
          case Some(numfun) =>
            if (ass.isEmpty)
              if (comm.isEmpty)
                (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
                  val matcher = new Matcher(topop, arglist, expenv)
                  // Bottom tests are tried first, over the whole argument list. A match yields a
                  // function that mknbetaap_flat applies to the arguments. Numeral evaluation and
                  // the mterm come only after the tests fail.
                  val res1 = matcher.matchMterm_bottomtests(simpllist, false, false)
                  if (res1 != null)
                    expenv.mknbetaap_flat(res1, arglist)
                  else if (arglist.isEmpty) null
                  else {
                    val numres = if (arglist.forall(a => a.numeralp))
                      numfun(arglist)
                    else null
                    if (numres != null) numres
                    else
                      matcher.matchMterm(arglist, mterm)
                  }
                }
              else
                (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
                  val matcher = new Matcher(topop, arglist, expenv)
                  val res1 = matcher.matchMterm_bottomtests(simpllist, false, false)
                  if (res1 != null) expenv.mknbetaap_flat(res1, arglist)
                  else if (arglist.isEmpty) null
                  else {
                    val numres = if (arglist.forall(a => a.numeralp))
                      numfun(arglist)
                    else null
                    if (numres != null) numres
                    else {
                      val res2 = matcher.matchMterm(arglist, mterm)
                      if (res2 != null) res2 else {
                        // Commutative retry: the first two arguments are swapped, so (a, b, c) is
                        // matched as (b, a, c). Only a success through the swap records the
                        // commutativity rule.
                        val res3 = matcher.matchMterm(arglist.tail.head :: arglist.head :: arglist.tail.tail, mterm)
                        if (res3 == null) null
                        else {
                          expenv.env_used.pushUsedRule(comm.get)
                          res3
                        }
                      }
                    }
                  }
                }
            else
              (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
                val matcher = new Matcher(topop, arglist, expenv)
                // For an associative operation, bottom tests without acargs are checked against
                // the plain arguments. Those with acargs are checked later, against the flattened
                // first pair.
                val (simpllist01, simpllist11) = simpllist.partition(a => a.acargs.isEmpty)
                val res1 = matcher.matchMterm_bottomtests(simpllist01, false, false)
                if (res1 != null)
                  expenv.mknbetaap_flat(res1, arglist)
                else if (arglist.isEmpty) null
                else {
                  // The first two arguments are flattened into one operand list of the associative
                  // operation. X0 is var because it is replaced by the reduced list when numerals
                  // fold.
                  var X0 = topop.flatten_a_op(arglist.take(2))
                  // reduce_numfun is told whether the operation is commutative. A non-null result
                  // means numerals were folded, which counts as using associativity and, if
                  // present, commutativity.
                  val RX0 = reduce_numfun(numfun, X0, !comm.isEmpty)
                  if (RX0 != null) {
                    if (comm.isEmpty)
                      expenv.env_used.pushUsedRule(ass.get)
                    else {
                      expenv.env_used.pushUsedRule(ass.get)
                      expenv.env_used.pushUsedRule(comm.get)
                    }
                    X0 = RX0
                  }
                  // If folding left a single operand, that operand is returned at once.
                  if (X0.tail.isEmpty)
                    X0.head
                  else {
                    val restargli = arglist.tail.tail
                    // matcher1 carries the flattened list X0. A match of the acargs tests is
                    // applied only to the arguments from the third one on (restargli), since the
                    // first two are already covered by X0.
                    val matcher1 = new Matcher(topop, arglist, expenv, List(X0))
        val res2 = matcher1.matchMterm_bottomtests(simpllist11, comm.isEmpty, true)
        if (res2!=null) expenv.mknbetaap_flat(res2,restargli) else {
          val res3 = if (!restargli.isEmpty) matcher1.matchMterm(restargli,mterm) else null
          if (res3!=null) res3 else {
            // If no rule matched but numerals were folded, the reduced operands are rebuilt into
            // an associative term and applied to the remaining arguments, so the folding still
            // counts as a rewrite.
            if (RX0==null) null else expenv.mknbetaap_flat(topop.toInstOp.mkassocterm(RX0), restargli)
          }
        } }
                }
              }
          // Same structure as the numeric branch, without numeral evaluation and without folding
          // the flattened pair.
          case None =>
            if (ass.isEmpty)
              if (comm.isEmpty)
                (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
                  val matcher = new Matcher(topop, arglist, expenv)
        val res1 = matcher.matchMterm_bottomtests(simpllist,false,false)
        if (res1!=null) expenv.mknbetaap_flat(res1, arglist)
        else if (arglist.isEmpty) null 
        else matcher.matchMterm(arglist,mterm)
                  }
              else
                (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
                  val matcher = new Matcher(topop, arglist, expenv)
        val res1 = matcher.matchMterm_bottomtests(simpllist,false,false)
        if (res1!=null) expenv.mknbetaap_flat(res1, arglist)
        else if (arglist.isEmpty) null 
        else {
          val res2 = matcher.matchMterm(arglist,mterm)
          if (res2!=null) res2 else {
            val res3 = matcher.matchMterm(arglist.tail.head::arglist.head::arglist.tail.tail,mterm)
          if (res3==null) null
          else {
            expenv.env_used.pushUsedRule(comm.get)
            res3 }
          } }
                }
            else
              (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
                val matcher = new Matcher(topop, arglist, expenv)
                val (simpllist01, simpllist11) = simpllist.partition(a => a.acargs.isEmpty)
                val res1 = matcher.matchMterm_bottomtests(simpllist01, false, false)
                if (res1 != null) expenv.mknbetaap_flat(res1, arglist)
                else if (arglist.isEmpty) null
                else {
                  val X0 = topop.flatten_a_op(arglist.take(2))
                  val restargli = arglist.tail.tail
                  val matcher1 = new Matcher(topop, arglist, expenv, List(X0))
                  val res2 = matcher1.matchMterm_bottomtests(simpllist11, comm.isEmpty, true)
                  if (res2 != null) expenv.mknbetaap_flat(res2, restargli)
                  else {
                    if (!restargli.isEmpty)
                      matcher1.matchMterm(restargli, mterm)
                    else null
                  }
                }
              }
        }

        

      }
      // The polymorphic case matches through type-indexed maps, keyed by the first instance type,
      // with the remaining instance types passed along.
      case Mtypecont(tycopart, tyovpart) => {
        if (tyvs.isEmpty)
          throw Typeerror(List("Internal error in gen_rw_function: Mtypecont for monomorphic op " + topop.opsym.name + ":" + topop.typ.pp_type))
        val ass = topop.is_assocp
        val comm = topop.is_commp
        if (ass.isEmpty)
          if (comm.isEmpty)
            (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
              val matcher = new Matcher(topop, arglist, expenv)
              // The first match, with Nil arguments, plays the role of the bottom tests; its
              // result is applied to the arguments. The second match passes the arguments
              // themselves.
              val res1 = matcher.matchACtype(itys.head, itys.tail, tycopart, tyovpart, Nil, true)
              if (res1 != null)
                expenv.mknbetaap_flat(res1, arglist)
              else if (arglist.isEmpty) null
              else
                matcher.matchACtype(itys.head, itys.tail, tycopart, tyovpart, arglist, true)
            }
          else
            (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
              val matcher = new Matcher(topop, arglist, expenv)
              val res1 = matcher.matchACtype(itys.head, itys.tail, tycopart, tyovpart, Nil, true)
              if (res1 != null) expenv.mknbetaap_flat(res1, arglist)
              else if (arglist.isEmpty) null
              else {
        val res2 = matcher.matchACtype(itys.head, itys.tail, tycopart, tyovpart, arglist, true)
          if (res2!=null) res2 else {
            val res3 = matcher.matchACtype(itys.head,itys.tail,tycopart,tyovpart,
              arglist.tail.head::arglist.head::arglist.tail.tail,true)
          if (res3==null) null
          else {
            expenv.env_used.pushUsedRule(comm.get)
            res3 }
          }
              }
            }
        else
          (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
            val matcher = new Matcher(topop, arglist, expenv)

            val res1 =
              // The two calls differ in their trailing flags: Some(false) for the pass over the
              // unflattened arguments, Some(true) for the pass over the flattened first pair, in
              // parallel with the acargs split in the Bothcont branch.
              matcher.matchACtype(itys.head, itys.tail, tycopart, tyovpart, Nil, true, false, false, Some(false))
            if (res1 != null) expenv.mknbetaap_flat(res1, arglist)
            else if (arglist.isEmpty) null
            else {
              val X0 = topop.flatten_a_op(arglist.take(2))
              val restargli = arglist.tail. //drop the first two elements of arglist
                        tail
              val matcher1 = new Matcher(topop, arglist, expenv, List(X0))
              val res2 = matcher1.matchACtype(itys.head, itys.tail,
                tycopart, tyovpart, Nil, true, comm.isEmpty, true, Some(true))
              if (res2 != null) expenv.mknbetaap_flat(res2, restargli)
              else {
                if (!restargli.isEmpty)
                  matcher1.matchACtype(itys.head, itys.tail, tycopart, tyovpart, restargli, true)
                else null
              }
            }
          }
      }
      
    }
  }

  /**
   * Propagates null: a missing function yields null instead of a beta application.
   */
  def mkxbetaap(fun: Expr, expenv: SimpExpEnv, tl: List[Expr]) =
    if (fun != null) expenv.mkbetaap(fun, tl) else null

  /**
   * Dispatches on the content kind. A Simplcont is accepted only for a call with no arguments and
   * no instance types; a Bothcont raises Typeerror.
   */
  def gen_prd_fw_function(thetopsym: NumOp, cont: Cont) =
    cont match {
      case Mtermcont(mter) => 
          gen_prdfw_function(thetopsym, mter)
      case Simplcont(simpllist) =>
        (expenv: SimpExpEnv, itys: List[Type], args: List[Expr]) => {
          if (!args.isEmpty) throw Typeerror(List("Internal error: gen_prd_fw_function called with non-empty args and Simplcont"))
          if (!itys.isEmpty) throw Typeerror(List("Internal error: gen_prd_fw_function called with non-empty instance types and Simplcont"))
          match_fwsimpls(simpllist,expenv)
        }
      case Bothcont(_,_) => throw Typeerror(List("Internal error: gen_prd_fw_function called with Bothcont"))
      case Mtypecont(tycopart,tyovpart) =>
        gen_polyprdfw_function(thetopsym,tycopart,tyovpart)
    }

  /**
   * Monomorphic forward closures must get an empty itys. The associative variant needs at least
   * two arguments: it flattens the first two into the Matcher and matches the mterm against the
   * rest.
   */
  def gen_prdfw_function(thetopfct: NumOp, mter: Mterm) = {
    val ass = thetopfct.is_assocp
    val comm = thetopfct.is_commp
    if (!ass.isEmpty) 
        (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
          if (!itys.isEmpty) throw Typeerror(List("Nonempty list of instance types in gen_prdfw_function"))
          val matcher = new Matcher(thetopfct, arglist, expenv, List(thetopfct.flatten_a_op(arglist.take(2))))
          matcher.matchMterm(arglist.tail.tail, mter)
      }
    else if (!comm.isEmpty) 
        (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
          if (!itys.isEmpty) throw Typeerror(List("Nonempty list of instance types in gen_prdfw_function"))
          val matcher = new Matcher(thetopfct, arglist, expenv)
            val res = matcher.matchMterm(arglist, mter)
          if (res!=null) res else {
            // The swapped retry uses a new Matcher, and it records the commutativity rule only on
            // success.
            val matcher1 = new Matcher(thetopfct, arglist, expenv)
            val res2 = matcher1.matchMterm(arglist.tail.head :: arglist.head :: arglist.tail.tail, mter)
          if (res2!=null) {
            expenv.env_used.pushUsedRule(comm.get)
            res2 } else null
          }
        }
    else
        (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
          if (!itys.isEmpty) throw Typeerror(List("Nonempty list of instance types in gen_prdfw_function"))
      val matcher = new Matcher(thetopfct, arglist, expenv)
      matcher.matchMterm(arglist,mter)
        }
  }

  /**
   * Polymorphic counterpart of gen_prdfw_function. Each variant requires at least one instance
   * type and matches through the type-indexed maps.
   */
  def gen_polyprdfw_function(thetopfct: NumOp, tycomap: Map[TyCo, Cont], tyovmap: List[((TyOv, Boolean), Cont)]) = {
    val ass = thetopfct.is_assocp
    val comm = thetopfct.is_commp
    if (!ass.isEmpty) 
        (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
          if (itys.isEmpty) throw Typeerror(List("Empty list of instance types in gen_polyprdfw_function"))
          val matcher = new Matcher(thetopfct,arglist,expenv,List(thetopfct.flatten_a_op(arglist.take(2))))
          matcher.matchACtype(itys.head,itys.tail,tycomap,tyovmap,arglist.tail.tail,true)
        }
    else if (!comm.isEmpty) 
        (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
          if (itys.isEmpty) throw Typeerror(List("Empty list of instance types in gen_polyprdfw_function"))
          val matcher = new Matcher(thetopfct,arglist,expenv)
          val res = matcher.matchACtype(itys.head,itys.tail,tycomap,tyovmap,arglist,true)
	if (res!=null) res else {
	  val matcher1 = new Matcher(thetopfct,arglist,expenv)
	  val res2 = matcher1.matchACtype(itys.head,itys.tail,tycomap,tyovmap,
		arglist.tail.head :: arglist.head :: arglist.tail.tail, true)
	  if (res2!=null) {
	    expenv.env_used.pushUsedRule(comm.get)
	    res2 } 
          else null
	}
        }
    else
      (expenv: SimpExpEnv, itys: List[Type], arglist: List[Expr]) => {
          if (itys.isEmpty) throw Typeerror(List("Empty list of instance types in gen_polyprdfw_function"))
	  val matcher = new Matcher(thetopfct,arglist,expenv)
	  matcher.matchACtype(itys.head,itys.tail,tycomap,tyovmap,arglist,true)
        }
  }

  // As in gen_eq_function, the Matcher has no top operation, and the whole argument list is
  // matched once.
  def gen_eqfw_function(ty: Type, mter: Mterm) = {
    val thetopfct = null
    (expenv: SimpExpEnv, arglist: List[Expr]) => {
      val matcher = new Matcher(thetopfct, arglist, expenv)
      matcher.matchMterm(arglist, mter)
    }
  }

  // Default rewrite for an operation without simplifier rules: only numeric evaluation, and no
  // numeric function means the closure always returns null.
  def gen_rwop_default(op: Op): (SimpExpEnv,List[Type],List[Expr])=>Expr = {
    op.optnumfun match {
      case None => (expenv,itys,args) => null
      case Some(numfun) => {
	val ass = op.is_assocp
	if (!ass.isEmpty) {
	  val comm = op.is_commp
	  
	  (expenv,itys,args) => {
	    // Here all arguments are flattened, not just the first two. A fold records the rules and
	    // returns the single remaining operand or a rebuilt associative term; no fold returns
	    // null.
	    var X0 = op.flatten_a_op(args)
	    val RX0 = reduce_numfun(numfun,X0,!comm.isEmpty)
	    if (RX0!=null) {
	      if (comm.isEmpty)
		expenv.env_used.pushUsedRule(ass.get)
	      else {
		expenv.env_used.pushUsedRule(ass.get)
		expenv.env_used.pushUsedRule(comm.get)
	      }
	      X0 = RX0
	      if (X0.tail.isEmpty)
		X0.head
	      else if (RX0==null) null else op.toInstOp.mkassocterm(RX0)
	    } else null
	  }
	} else (expenv,itys,args) => {
	  // A non-associative operation is evaluated only when the argument list is non-empty and
	  // every argument is a numeral.
	  if (args.isEmpty || !args.forall(a=>a.numeralp)) null else numfun(args) }
      }
    }
  }

  // Evaluates an equation only for exactly two numerals, using the numeric function of the first
  // instance type.
  def eqop_default(expenv:SimpExpEnv,itys:List[Type],args: List[Expr]): Expr =
    if (args.length==2 && args.forall(e=>e.numeralp))
      itys.head.optnumfun match {
	case None => null
	case Some(numfun) => numfun(args)
      }
    else null

  // Variant taking the numeric function explicitly. Its non-associative branch has no emptiness
  // test, so an empty list passes forall and numfun is called on Nil.
  def gen_rwop_default(op: Op, optnumfun: Option[List[Expr]=>Expr]): (SimpExpEnv,List[Type],List[Expr])=>Expr = 
    if (!optnumfun.isEmpty) {
      val numfun = optnumfun.get
      val ass = op.is_assocp
      if (!ass.isEmpty) {
        val comm = op.is_commp

        (expenv, itys, args) => {
         var X0 = op.flatten_a_op(args)
          val RX0 = reduce_numfun(numfun, X0, !comm.isEmpty)
          if (RX0 != null) {
            if (comm.isEmpty)
              expenv.env_used.pushUsedRule(ass.get)
            else {
              expenv.env_used.pushUsedRule(ass.get)
              expenv.env_used.pushUsedRule(comm.get)
            }
            X0 = RX0
      if (X0.tail.isEmpty) X0.head 
      else if (RX0==null) null else op.toInstOp.mkassocterm(RX0)
          }
          else null
        }
      }
      else (expenv, itys, args) => {
        if (args.forall(a => a.numeralp)) numfun(args) else null
      }
    } else (expenv,itys,args) => null

  // Evaluation by the type's numeric function, again applied whenever every argument is a numeral,
  // which includes an empty list.
  def gen_type_default(typ: Type): (SimpExpEnv,List[Expr]) =>Expr = 
    typ.optnumfun match {
      case sth @ Some(_) => (expenv,args) => 
        if (args.forall(_.numeralp)) sth.get.apply(args) else null
      case _ => (expenv,args) => null
    }

  // Always returns null, so this default never rewrites.
  def gen_modfunrw_default(ty: Type): (SimpExpEnv, List[Expr]) => Expr = (expenv: SimpExpEnv, es: List[Expr]) => null

}
