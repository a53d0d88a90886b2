package kiv.heuristic

import kiv.expr._
import kiv.fileio.file
import kiv.instantiation.Instlist
import kiv.kivstate.Devinfo
import kiv.kivstate.Systeminfo
import kiv.parser.Parse
import kiv.printer.{Prettyprint => Pp}
import kiv.project.{Specname, WorkOnUnit}
import kiv.proof.{Seq, Goalinfo}
import kiv.rewrite.Simpllist
import kiv.rule.{Oktestres, Termarg}
import kiv.signature.GlobalSig
import kiv.signature.DefNewSig.new_xov_list
import kiv.simplifier.UnfoldLemmaEntry
import kiv.spec.{AnyDefOp, RecCall}
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util.Typeerror

/**
 * Test run of the PL Unfold heuristic on a few sequents over list-del
 */
object unfoldtest {
  def main(args: Array[String]): Unit = {
    file.cd("?/lib/basic")
    val specname = "list-del"
    val devinfo = WorkOnUnit.workonunit(new Specname(specname), false)

    val seq1 = Parse.parse_seq("pos(a, x) = 7 \u22a6  pos(a, b ' + x) = 3", Nil, GlobalSig.readcurrentsig)
    val res1 = Some((Parse.parse_expr("pos(a, b ' + x)", Nil, GlobalSig.readcurrentsig), "recinseq"))
    val seq2 = Parse.parse_seq(" \u22a6  pos(a, b ' + x) = 3", Nil, GlobalSig.readcurrentsig)
    val res2 = None
    val seq3 = Parse.parse_seq(" \u22a6  pos(a, b ' + c ' + []) = 3", Nil, GlobalSig.readcurrentsig)
    val res3 = Some((Parse.parse_expr("pos(a, b ' + c ' + [])", Nil, GlobalSig.readcurrentsig), "concrete"))
    val seq4 = Parse.parse_seq(" \u22a6  sublist(m, n, x) = y", Nil, GlobalSig.readcurrentsig)
    val res4 = Some((Parse.parse_expr("sublist(m, n, x)", Nil, GlobalSig.readcurrentsig), "nonrec"))
    val seq5 = Parse.parse_seq(" a = b \u22a6  pos(a, b ' + x) = 2", Nil, GlobalSig.readcurrentsig)
    val res5 = Some((Parse.parse_expr("pos(a, b ' + x)", Nil, GlobalSig.readcurrentsig), "norec"))

    val li = List((seq1, res1), (seq2, res2), (seq3, res3), (seq4, res4), (seq5, res5))
    for ((s, r) <- li) {
      val res = orl(PLUnfold.h_plunfold_h(s, Goalinfo.default_goalinfo, devinfo, true, true, true, false),
                    throw Typeerror(List("unexpected failure")))
      if (res != r)
        println(Pp.xformat("unfolding ~A gave ~A instead of ~A", s, res, r))
    }
    println("DONE")
  }
}

/**
 * PL Unfold heuristic
 */
object PLUnfold {
  var debugpluf = false

  /** Funktionen fuer PLUnfold Heuristik */

  def h_plunfold(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo) = {

    val optterm = orl(h_plunfold_h(seq, goalinfo, devinfo, true, true, true, false), throw Typeerror(List("unexpected failure")))

    // No candidate makes the heuristic fail instead of calling unfold.
    if (optterm.isEmpty) {
      throw fail
    }

    val heu_under = "PLUnfold"
    HeuristicSwitch.heu_switch("unfold", Some(new Termarg(optterm.get._1)), Some(Oktestres), heu_under, seq, goalinfo, devinfo)
  }

  /**
   * Return Some((expr, posinfo))
   * --> If the result is None : the heuristic can not be applied
   * --> Otherwise:
   *         -- posinfo is nonrec:     unfold expr because it is on the sequent and 
   *                                     is not recursively defined
   *         -- posinfo is norec:      unfold expr because it is on the sequent and 
   *                                     leads to no more unfolds in the future
   *         -- posinfo is concrete:   unfold expr because it is on the sequent and 
   *                                     leads to concrete recursions (they can be evaluated)
   *         -- posinfo is recinseq:   unfold expr because it is on the sequent and leads to
   *                                     further recursions also on the sequent
   *         -- posinfo is once:       unfold expr on basis of that we can unfold it once more
                                          (we never try to unfold the same expression twice)
   */
  def h_plunfold_h(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, unfoldconcrete : Boolean,
                   unfoldifnorec : Boolean, unfoldifrecarg : Boolean, unfoldonce : Boolean) : Option[(Expr, String)] = {
            
    val sysinfo              = devinfo.get_unitinfo.unitinfosysinfo
    val unfoldlemmaht        = sysinfo.sysdatas.unfoldlemmas
    val (seqopargsant, seqopargssuc) = seq.opargsrec            
    // Antecedent equations with a variable on either side are not candidates; all succedent
    // occurrences are.
    val seqopargs            = detunion((seqopargsant.filterNot(x => {val e = x._2; e.eqp &&
                                                                    (e.term1.xovp || e.term2.xovp)})), seqopargssuc)
    val exprsofseq           = seqopargs.map(x => x._2)

    
    val seqdefops = seq.defops
    
    if (debugpluf)
      println(Pp.xformat("seqdefops = ~{~A~^, ~}", seqdefops))
    
    val (usesht, usersofht)  = devinfo.get_unitinfo.unitinfosysinfo.sysdatas.defophierarchy

    // Determine all topdefops in sequent
    val topdefops            = seqdefops.filter (
      seqdop => {val users = usersofht.getOrElse(seqdop, new collection.mutable.HashSet[AnyDefOp]())
                 val uses = usesht.getOrElse(seqdop, new collection.mutable.HashSet[AnyDefOp]())
                 // An operation is top only if every operation in the sequent that uses it is also
                 // used by it. Mutual recursion keeps both operations; a plain caller in the
                 // sequent removes the callee.
                 users.forall(dop2 => !seqdefops.contains(dop2)  || uses.contains(dop2))})
    
    if (debugpluf)
      println(Pp.xformat("topdefops = ~{~A~^, ~}", topdefops))
    
    val topopargs            = seqopargs.filter(x => topdefops.contains(x._1))

    // all ofs that we can unfold with the info leading to the unfold infos
    val unfoldable           = topopargs.flatMap( x => {
      // The lemma table is keyed by operation and the number of argument lists, so curried uses of
      // different depth are separate entries.
      val optentry = unfoldlemmaht.get((x._1, x._3.length));
      optentry.map(y => (x, y))})

    // nonrec: functions that are not recursively defined, rec: functions that are recursively defined
    val (nonrec, rec)        = unfoldable.partition( x => x._2.reccalls.forall(_.isEmpty))
  
    // *** Begin selection of function that will be unfolded

    // 1. Fall: Unfold functions that are not recursive
    if (!nonrec.isEmpty)
      // The first non-recursive candidate wins, following sequent order.
      return Some((nonrec.head._1._2, "nonrec"))

    // no non recursively defined functions -- return None if no further requirements specified
    if (rec.isEmpty)
      return None
    if (! (unfoldconcrete || unfoldifnorec || unfoldifrecarg || unfoldonce))
      return None

    // Determine information about recursive functions
    val sqvars     = seq.vars
    val recflags   = rec.map (x => leadstorecursion(x, seq, goalinfo, sysinfo, exprsofseq, sqvars))
    if (debugpluf)
      println(Pp.xformat("recflags for ~{~A~^, ~}:~% ~{~A~^, ~}", rec, recflags))

    // 2. Fall: unfold recursive operation but end up in final case
    if (unfoldifnorec) {
      // Indices into recflags match rec, because map keeps order.
      val posnonrec = recflags.indexWhere(x => x._1)
      if (posnonrec != -1)
        return Some((rec(posnonrec)._1._2,"norec"))
    }

    // 3. Fall: unfold recursive operation on concrete data structure
    if (unfoldconcrete) {                                                    
      val optconcrete = rec.find (x => {
        val firstargs = x._1._3.head
        val recposses = x._2.recposses
        // Recursion positions are 1-based into the first argument list. Positions List(2) on (a, b
        // ' + x) select b ' + x; with no positions, every first argument is checked.
        val recargs = if (recposses.isEmpty) firstargs else recposses.map(pos => firstargs(pos - 1))
        // Concrete means no free variable of an argument has that argument's type. For example, b
        // ' + c ' + [] has no list variable and is concrete; in b ' + x the list variable x blocks
        // it.
        recargs.forall (e => e.free.forall (v => v.typ != e.typ))
      })
      if (!optconcrete.isEmpty)
        return Some((optconcrete.get._1._2,"concrete"))
    }

    // 4. Fall: unfold recursive operation where further recursive ops on the sequent    
    val posrecinseq = recflags.indexWhere(x => x._2)
    if (posrecinseq != -1)
      return Some((rec(posrecinseq)._1._2,"recinseq"))

    if (!unfoldonce)
      return None

    // In order to ensure termination: Find all expressions that have been unfolded so far
    val alreadyunfolded = orl(goalinfo.get_goal_heuristic_info("PLUnfold").cutfmalist, Nil)
    // A stored formula that is no operation application makes opargsinst fail, and that failure
    // becomes this Typeerror.
    val unfoldeddefops  = orl(alreadyunfolded.map (x => x.opargsinst._1),
                              throw Typeerror(List("Interal error: Illegal unfolded expressions in heuristic PLUnfold")))

    // Operations already unfolded are skipped, so "once" picks each operation at most once and
    // terminates.
    val recnotyetunfolded =  rec.filterNot (x => {unfoldeddefops.contains(x._1._1)}  )
    if (recnotyetunfolded.isEmpty)
      return None

    // 5. Fall: Unfold once more
    return Some((recnotyetunfolded.head._1._2, "once"))
  }

  def leadstorecursion(x: ((AnyDefOp, Expr, List[List[Expr]], Map[TyOv, Type]), UnfoldLemmaEntry), seq: Seq, ginfo: Goalinfo, sysinfo: Systeminfo, exprsofseq: List[Expr], sqvars: List[Xov]) : (Boolean,Boolean) = {
    val ((op, e, args, instlist), ufentry) = x
    val ufvs                = ufentry.vars
    val critvars            = detintersection_eq(ufvs, sqvars)
    val newvars             = new_xov_list(critvars, sqvars, sqvars, true)
    
    // Determine all cases that might be interesting
    val cases_impossible_inseq = FlatMap2  ((ocall: Expr, rcalls: List[RecCall]) =>
          for (rcall <- rcalls) yield {
            reccallpossible(e, args, seq, exprsofseq, critvars, newvars, ocall, rcall, ginfo, sysinfo)
          }, ufentry.calls, ufentry.reccalls)

    // No recursive call is possible in any case, so unfolding reaches only base cases. With no
    // cases at all, forall is vacuously true and the result is also (true,false).
    if (fsts(cases_impossible_inseq).forall(x => x)) {
      return (true,false)
    } else
      // Impossible cases report false as their second flag, so recursion counts as on the sequent
      // only if every case's call is possible, unblocked and found literally among the sequent's
      // expressions.
      return (false,snds(cases_impossible_inseq).forall(x => x))
  }

  def reccallpossible(e : Expr, curargs : List[List[Expr]], seq : Seq, exprsofseq: List[Expr], critvars : List[Xov], 
                      newvars: List[Xov], ocall : Expr, rcall : RecCall,
                      ginfo : Goalinfo, sysinfo : Systeminfo) : (Boolean,Boolean) = {

    val ocalledargsflat = ocall.opargsinst._2.flatten
    val curargsflat     = curargs.flatten

    // A type or length mismatch makes the case count as possible but not on the sequent.
    if (ocalledargsflat.map(_.typ) != curargsflat.map(_.typ)) {
       System.err.println("Warning: params of recursive call disagree in types or length with those of original call")
       return  (false, false)
    }

    // Lemma variables that also occur in the sequent are renamed first, so they cannot be captured
    // by the sequent's variables.
    val renocalledargsflat = ocalledargsflat.map(_.replace(critvars, newvars, false))
    val rentests           = rcall.tests.map(_.replace(critvars, newvars, false))
    // The antecedent is extended with "current argument = lemma argument" equations and the
    // renamed recursion tests. If this sequent closes with no premises, that case's recursion
    // cannot occur here.
    val testseq            = new Seq(seq.ant ::: Map2((x, y) => FormulaPattern.Eq(x,y), curargsflat, renocalledargsflat) ::: rentests, seq.suc)           

    if (testseq.predlogic_test(ginfo, sysinfo)._1.premno == 0)
      return (true,false)

    else if (!rcall.blockedvars.isEmpty) {
      return (false,false)
    } else {
      return (false, orl({
        // Any failure to match or instantiate yields false through orl.
        val (Instlist(sub, tysub), _) = e.acmatch_expr(ocall, Simpllist.null_acilist)
        val substrcall   = rcall.calledexpr.inst(sub, tysub, false, false)
        exprsofseq.contains(substrcall)
      }, false)
      )}
  }
}
