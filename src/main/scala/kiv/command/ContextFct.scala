/*
 * Builds the functions behind context-menu proof rules. Each function takes a sequent, goal info,
 * development state and a context argument, and returns named thunks; forcing a thunk applies a
 * rule and yields a new Devinfo. Path helpers convert context paths to formula positions and back.
 * The carg_ accessors read the context argument, or look the value up in the sequent when the
 * argument does not carry it. Combinators compose these functions, crule_apply shows the user a
 * menu and forces the chosen entry, and adapters wrap KIV and temporal-logic rules.
 */
package kiv.command

import kiv.gui.DialogFct
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, GoalinfoFct, Seq}
import kiv.rule.{Emptyarg, Fmapos, Fmaposarg, Fmaposlistarg, Intsarg, Leftloc, Rightloc, Rulearg, Rulearglist, Testresult}
import kiv.tl.{Genrule, Genrule2Kivrule, OperatorFct, Tlrule, Tlstate}
import kiv.util.Basicfuns._
import kiv.util.Primitive
import kiv.util.Primitive.posfail


object ContextFct {

  type CtxtTestfun    = (Seq, Goalinfo, Devinfo, Ctxtrulearg)  =>  Boolean

  type CtxtTestsubfun = (Seq, Goalinfo, Devinfo, Ctxtarg)  =>  Boolean

  type NamedCtxtapplyfun   = (String, () => Devinfo)

  type NamedCtxtapplyfuns  = List[NamedCtxtapplyfun]

  type CtxtFun    = (Seq, Goalinfo, Devinfo, Ctxtrulearg)   => NamedCtxtapplyfuns

  type CtxtSubfun = (Seq, Goalinfo, Devinfo, Ctxtarg)   => NamedCtxtapplyfuns

  /**
   * Only the first and third elements are used: a head of 0 means the left side, and the third
   * element is zero-based. For example List(1,0,2) gives Fmapos(Rightloc,3). Paths shorter than
   * three fail.
   */
  def cpath_To_fmapos(path:List[Int]) =
    if (path.length < 3) fail
    else Fmapos(if (0 == path.head) Leftloc else Rightloc, 1 + path(2))

  /**
   * Inverse of cpath_To_fmapos, with a middle element of 0: Fmapos(Leftloc,3) gives List(0,0,2).
   */
  def fmapos2path(fpos:Fmapos) =
    if (fpos.theloc.leftlocp) List(0,0,fpos.thepos-1)
    else List(1,0,fpos.thepos-1)

  def cmenu_display[A](menu:List[(String,A)]):(String, A) = menu match {
    case Nil => fail
    case _ => {
      val names   = menu.map (_._1)
      // posfail gives the one-based position of the chosen name, so one is subtracted to index the
      // menu.
      val selname = DialogFct.display_popup_menu[String](names,Nil)
      menu(posfail(selname,names)-1)
    }
 }

  def cmenu_display_dontask[A](menu:List[(String,A)], dontasklist:List[String]):(String, A) = (menu, dontasklist) match {
    // Skips the popup only when the menu has exactly one entry and its name is listed. Every other
    // menu is shown, including single-entry ones.
    case (List((itemname, item)),itemlist) if itemlist.contains(itemname) => (itemname, item)
    case _                                                             => cmenu_display(menu)
  }

  def carg_path(arg:Ctxtarg)  = arg match {
    // Multi-arguments fail here; use carg_paths for them.
    case _ if arg.ctxtbasicargp || arg.ctxttopargp || arg.ctxtxprargp => arg.cargtype_path
    case _ => fail
  }

   def carg_paths(arg:Ctxtarg)  =
    if (arg.ctxtmultargp) arg.cargtype_paths else List(arg.cargtype_path)

  def carg_shiftp(arg:Ctxtarg)  = arg.cargtype_shiftp

  def carg_fpos(arg:Ctxtarg)  =
    // Top and expression arguments store the position; other kinds derive it from the path.
    if (arg.ctxttopargp || arg.ctxtxprargp) arg.cargtype_fpos else cpath_To_fmapos(carg_path(arg))

  def carg_topfma(seq:Seq, arg:Ctxtarg)  =
    if (arg.ctxttopargp || arg.ctxtxprargp) arg.cargtype_topfma else seq.select_fpos(cpath_To_fmapos(carg_path(arg)))

  def carg_xprs(seq:Seq, arg:Ctxtarg)  =
    // Expression arguments store the list. Otherwise the first component of the sequent lookup is
    // used, and an empty result fails.
    if (arg.ctxtxprargp) arg.cargtype_xprs
    else seq.find_expr_to_path(carg_path(arg))._1 match {
      case Nil => fail
      case xprs => xprs
    }

  def carg_xpr(seq:Seq, arg:Ctxtarg) = carg_xprs(seq, arg).last

  /**
   * Computes every field once and passes a Ctxtxprarg, so the wrapped rule's carg_ accessors take
   * the stored branch instead of searching the sequent again. Multi-arguments fail at carg_path.
   */
  def crule_cache_xprs[A](rule: (Seq, Goalinfo, Devinfo, Ctxtarg) => A) =
    (seq:Seq, ginfo:Goalinfo, devinfo:Devinfo, arg:Ctxtarg) => {
      val path   = carg_path(arg)
      val shiftp = carg_shiftp(arg)
      val fpos   = carg_fpos(arg)
      val topfma = carg_topfma(seq,arg)
      val xprs   = carg_xprs(seq,arg)
      rule(seq,ginfo,devinfo,Ctxtxprarg(path, shiftp, fpos,topfma, xprs))
    }

  def crule_apply(rule:CtxtSubfun, seq:Seq, ginfo:Goalinfo, devinfo:Devinfo, arg:Ctxtarg, dontasklist:List[String]):Devinfo = {
    val entries   = rule(seq, ginfo, devinfo, arg)
    // Calling the selected thunk is what performs the rule.
    val selentry  = devinfo.devinfosysinfo.cmenu_display_sysinfo(entries,dontasklist)
    selentry._2()
  }

  def csubrule_flatten (rules:List[CtxtSubfun])
       (seq:Seq, ginfo:Goalinfo, devinfo:Devinfo, arg:Ctxtarg) =
    // Runs every rule through Primitive.mapremove on the same inputs and concatenates the
    // resulting entry lists.
    Primitive.mapremove((x:CtxtSubfun) => x(seq,ginfo,devinfo,arg), rules).flatten

  def crule_flatten (rules:List[CtxtFun])
       (seq:Seq, ginfo:Goalinfo, devinfo:Devinfo, arg:Ctxtrulearg) =
    Primitive.mapremove((x:CtxtFun) => x(seq,ginfo,devinfo,arg), rules).flatten

  def crule_if (tst_f:CtxtTestfun, rule1:CtxtFun, rule2:CtxtFun):CtxtFun =
    (seq:Seq, ginfo:Goalinfo, devinfo:Devinfo, arg:Ctxtrulearg) => {
      // The test is evaluated on each call, with the same inputs the chosen rule receives.
      val rule:CtxtFun = if (tst_f(seq,ginfo,devinfo,arg)) rule1 else rule2
       rule(seq,ginfo,devinfo,arg)
    }

  def csubrule_if(tst_f:CtxtTestsubfun, rule1:CtxtSubfun, rule2:CtxtSubfun) =
    (seq:Seq, ginfo:Goalinfo, devinfo:Devinfo, arg:Ctxtarg) => {
      val rule:CtxtSubfun = if (tst_f(seq,ginfo,devinfo,arg)) rule1 else rule2
       rule(seq,ginfo,devinfo,arg)
    }

  def crule_empty(seq:Seq, ginfo:Goalinfo, devinfo:Devinfo, arg:Ctxtrulearg):NamedCtxtapplyfuns = Nil

  def csubrule_empty(seq:Seq, ginfo:Goalinfo, devinfo:Devinfo, arg:Ctxtarg):NamedCtxtapplyfuns = Nil

  def crule_when (tst_f:CtxtTestfun, rule1:CtxtFun):CtxtFun =
    // When the test is false, the else branch offers no entries.
    crule_if(tst_f,rule1,(seq:Seq,ginfo:Goalinfo,devinfo:Devinfo,arg:Ctxtrulearg) => crule_empty(seq,ginfo,devinfo,arg))

  def csubrule_when(tst_f:CtxtTestsubfun, rule1:CtxtSubfun) =
    csubrule_if(tst_f,rule1,(seq:Seq,ginfo:Goalinfo,devinfo:Devinfo,arg:Ctxtarg) => csubrule_empty(seq,ginfo,devinfo,arg))

  def crule_defer(lbl:String, rule:CtxtSubfun):CtxtSubfun =
    (seq:Seq, ginfo:Goalinfo, devinfo:Devinfo, arg:Ctxtarg) =>
       // Offers one labelled entry. The wrapped rule runs, and its own menu appears, only when
       // that entry is chosen.
       List((lbl, () => crule_apply(rule,seq,ginfo,devinfo,arg,Nil)))

  def ckivrule_app(devinfo0:Devinfo, rname:String, rarg:Rulearg, testres:Testresult):Devinfo =  {
      // A backtrack point is set before the rule is applied.
      val devinfo    = devinfo0.set_a_backtrackpoint_devinfo
      val apply_arg  = Applyrulecmdparam(false, rname, rarg, GoalinfoFct.interactive_heu(), testres)
      devinfo.devinput_apply_rule_arg(apply_arg)
   }

  def shortkivrule2crule(shortkivrule:(String, (Seq, Goalinfo, Devinfo, Rulearg) => Testresult)):CtxtFun = {
    val (rname, rtest) = shortkivrule
    (seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, ctxtarg:Ctxtrulearg) => {
      val rarg       = ctxtarg.cargtype_rulearg
      // The test runs while the menu is being built, so an inapplicable rule fails instead of
      // being offered. Its result is captured for the thunk and not recomputed.
      val testres    = rtest(seq,goalinfo,devinfo,rarg)
      if (testres.notestresp) fail
      else List((rname, () => ckivrule_app(devinfo, rname, rarg, testres)))
    }
  }

  def ctlrule_convert_res[A](name:String, state:Tlstate[A]):Tlstate[A] = {
    state.setSt_thearg(OperatorFct.mkruleoption(name, state.st_thearg))
  }

  def ctlrule_app(rule:Tlrule[List[Seq], List[Seq]], devinfo:Devinfo, path:List[Int],
		  truename:String, appf:()=>Tlstate[List[Seq]]):Devinfo = {
    // The deferred option is computed only when the user selects it.
    val state           = appf()
    Genrule2Kivrule.r2k_execute_result(GoalinfoFct.interactive_heu(), path,rule,
		    				 	devinfo,state,truename)
  }

// Tests whether the temporal logic rule is applicable at the path given in arg and returns
// one named apply function per option. If there is none, it fails.
  def ctlrule_tst(seq:Seq, goalinfo:Goalinfo, devinfo0:Devinfo,
		  rule:Tlrule[List[Seq],List[Seq]], arg:Rulearg):NamedCtxtapplyfuns =  {
    // Expects the layout built by crule_convert2tlarg: an Intsarg path first and the remaining
    // argument second.
    val path                     = arg.therulearglist.head.theints
    val restarg: Rulearg         = arg.therulearglist(1)
    // The state gets the converted path, while ctlrule_app receives the original path.
    val ctxtpath:List[Int]       = seq.ctxt_convert_path_seq(path)
    val weakenp                  = 0
    // One backtrack point is shared by all option thunks.
    val devinfo                  = devinfo0.set_a_backtrackpoint_devinfo
    val opts                     = Genrule.r_test(rule,new Tlstate(List(seq), weakenp, false, ctxtpath, restarg,
							 Nil, List(goalinfo), seq.vars, seq.allvars, devinfo))
    opts match {
      case Nil => fail
      case _   => for(opt <- opts) yield (opt._1, () => ctlrule_app(rule,devinfo,path,opt._1,opt._2))
    }
  }

  def tlrule2crule(tlrule:Tlrule[List[Seq], List[Seq]]):CtxtFun = {
    val fun:CtxtFun = (seq:Seq, goalinfo:Goalinfo, devinfo:Devinfo, ctxtarg:Ctxtrulearg) => {
      // Fails when the system option contextnotlrulesp is set.
      if (devinfo.devinfosysinfo.sysoptions.contextnotlrulesp) fail
      else {
        val rarg          = ctxtarg.cargtype_rulearg
        if (!rarg.tlruleargp) print_error_fail("tlrule2crule: Wrong type of rule argument!")
	    ctlrule_tst(seq,goalinfo,devinfo,tlrule,rarg)
      }
    }
    fun
  }

  def crule_convert2fmaposarg(rule:CtxtFun):CtxtSubfun =
    (seq:Seq, ginfo:Goalinfo, devinfo:Devinfo, ctxtarg:Ctxtarg) => {
      val rarg = Fmaposarg(carg_fpos(ctxtarg))
      rule(seq,ginfo,devinfo,Ctxtrulearg(rarg))
    }

  def crule_convert2tlarg(rule:CtxtFun):CtxtSubfun =
    (seq:Seq, ginfo:Goalinfo, devinfo:Devinfo, ctxtarg:Ctxtarg) => {
      val rarg = Rulearglist(List(Intsarg(carg_path(ctxtarg)),Emptyarg))
      rule(seq,ginfo,devinfo,Ctxtrulearg(rarg))
    }

  def crule_convert2fmaposlistarg(rule:CtxtFun):CtxtSubfun =
    (seq:Seq, ginfo:Goalinfo, devinfo:Devinfo, ctxtarg:Ctxtarg) => {
      // Each path becomes one position, so a multi-argument yields several; any path shorter than
      // three fails.
      val fposses = carg_paths(ctxtarg).map(cpath_To_fmapos)
      val rarg    = Fmaposlistarg(fposses)
      rule(seq,ginfo,devinfo,Ctxtrulearg(rarg))
    }

}
