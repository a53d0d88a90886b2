/*
 * Supplies fixed sort, operation and symbol names for generated automaton specifications, and a
 * set of recursive walkers over the bodies of labeled operation declarations (LabOpdecl). Most
 * walkers dispatch on the program constructor, descend through sequences, branches, loops, lets
 * and chooses, treat Annotated nodes as labeled statements, and throw Typeerror for constructs
 * they do not accept. Some walkers collect per-label data: action programs, assertions with
 * in-scope variables, label lists and let/choose variables. inlineAuxiliaryCalls copies auxiliary
 * procedure bodies into their callers and prefixes the copied labels with the caller label and
 * "_"; allInlinedLabels predicts those names and removeInlining strips the prefixes. The rest
 * inspect or simplify atomic and global step programs, and the only mutable maps are local to
 * single calls.
 */
package kiv.automaton

import kiv.expr._
import kiv.parser.{AtomicLabOperation, AuxiliaryLabOperation, GlobalLabOperation}
import kiv.printer.Prettyprint
import kiv.prog.{Procdecl, _}
import kiv.signature.GlobalSig
import kiv.spec.Spec
import kiv.util._

import scala.collection.mutable
import scala.collection.mutable.HashMap

/**
 * Contains symbols and important functions that may be used by automata plugins
 * or other plugins.
 *
 */
object AutomatonSpecUtils {
  
    // Auto generated Opspecs
    val pcSortString = "PC"
    /**
     * Sort names; mkpcTypeSym and mkactionTypeSym append the PC and Action strings to an automaton
     * name to form per-automaton sort symbols.
     */
    val gstateSortString = "GState"
    val lstateSortString = "LState"
    val stateSortString = "State"
    val actionSortString = "Action"
    val invOpString = "Inv"
    val ginvOpString = "GInv"
    val relyOpString = "Rely"
    val linvOpString = "LInv"
    val stepOpString = "Step"
    val initOpString = "Init"
    val validStateOpString = "validstate"
    
    /* Reserved symbols for Procedures / Operations in labop- and opspecs. 
     */
    val pcVarSym = 'pc
    /**
     * Every symbol from here to renOpSym is also listed in reservedAutomatonSyms, so it is kept
     * out of user applications.
     */
    val gstateVarSym = 'gs
    val gstateSym = 'gstate
    val lstateVarSym = 'ls
    val stateVarSym = 's
    val stateConstrSym = 'mkstate
    val actionVarSym = 'a
    val lstatefVarSym = 'lsf
    val pcfVarSym = 'pcf
    val preOpSym = 'pre
    val lstepfOpSym = 'lstepf
    val gstepfOpSym = 'gstepf
    val pcstepfOpSym = 'pcstepf
    val lstepOpSym = 'lstep
    /**
     * Same symbol that mktauSym returns.
     */
    val tauSym = 'τ
    /**
     * Built with Symbol(...) because a leading dot cannot be written as a symbol literal; it has
     * the shape mkSelSym produces, e.g. mkSelSym('left).
     */
    val orActionSelSym = Symbol(".left")
    val absOpSym = 'abs
    val gabsOpSym = 'gabs
    val labsOpSym = 'labs
    val renOpSym = 'ren

    // Symbols which may not be used by the user application
    val reservedAutomatonSyms = List(pcVarSym, gstateVarSym, gstateSym, lstateVarSym, stateVarSym, 
        stateConstrSym, actionVarSym, lstatefVarSym, pcfVarSym, preOpSym,
        lstepfOpSym, gstepfOpSym, pcstepfOpSym, lstepOpSym, tauSym, orActionSelSym,
        absOpSym, gabsOpSym, labsOpSym, renOpSym)

    // trims the final digits from the name of the symbol
    def trimSym(sym : Symbol) : Symbol = Symbol(StringFct.trim_final_digits(sym.name))
    
    /**
     * Appends "init" to the automaton name, e.g. 'Q becomes 'Qinit.
     */
    def mkinitOpSym(asmname : Symbol) : Symbol = Symbol(asmname.name + "init")
    
    /**
     * Selector symbol, e.g. 'x becomes '.x.
     */
    def mkSelSym(sym : Symbol) : Symbol = Symbol("." + sym.name)

    /**
     * Update symbol, e.g. 'x becomes '.x:=.
     */
    def mkSetSym(sym : Symbol) : Symbol = Symbol("." + sym.name + ":=")
    
    def mktauSym = 'τ

    /**
     * Examples for an automaton 'Q and a procedure 'op: 'QAction, 'QPC, 'callop, 'globalop.
     */
    def mkactionTypeSym(asmname : Symbol) : Symbol = Symbol(asmname.name + actionSortString)
    def mkpcTypeSym(asmname : Symbol) : Symbol = Symbol(asmname.name + pcSortString)
    def mkatomicActionOpSym(procSym : Symbol) : Symbol = Symbol("call" + procSym.name)
    def mkglobalActionOpSym(procSym : Symbol) : Symbol = Symbol("global" + procSym.name)
          
    /**
     * Maps the labels of all declarations that are neither atomic nor global label operations
     * to their action programs
     */
    def actionProgByLabel(decllist : List[LabOpdecl]) : HashMap[String, PExpr] = {
      // Declaration types are compared by reference (eq), as singleton markers.
      val normalDecllist = decllist.filterNot(decl =>(decl.labdecltype eq AtomicLabOperation) || (decl.labdecltype eq GlobalLabOperation))
      val resMap = mutable.HashMap[String, PExpr]()
      for (decl <- normalDecllist) {
        // Each body starts under the empty label "", so a call or choice that precedes every
        // labeled statement is stored under "".
        actionProgByLabel_h(decl.declprocdecl.prog, "", resMap)
      }
      // The map is keyed only by label, so a later entry for the same label replaces an earlier
      // one, across declarations too.
      resMap
    }
    
    /**
     * Tracks the label of the innermost enclosing Annotated node and records under it each Atomic,
     * Call, Por and Choose node. Sequences and ifs only pass the label down, and other leaves such
     * as Skip, Parasg1 or ReturnProg add nothing.
     */
    private def actionProgByLabel_h(alpha : PExpr, currLab : String, map : mutable.HashMap[String, PExpr]) : Unit = alpha match {
      case pap:PAp => throw Typeerror("actionProgByLabel_h: " + Prettyprint.xpp(pap) + " not supported as a program.")      
      case expr:Expr => throw Typeerror("actionProgByLabel_h: Expression " + Prettyprint.xpp(expr) + " not supported as a program.")      
      // A labeled statement replaces the current label for its whole body.
      case Annotated(Some(label), _, _, Some(prog1)) => {
        actionProgByLabel_h(prog1, label, map)
      }
      // Reached by an Annotated node that lacks a label or a body.
      case Annotated(_, _, _, _) => throw Typeerror("Illegal annotated program in actionProgByLabel")
      case _:Comp | _:If0 | _:Itlif0 => {
        actionProgByLabel_h(alpha.prog1, currLab, map)
        actionProgByLabel_h(alpha.prog2, currLab, map)
      }
      // The map entry is written after both branches are visited, so the whole choice replaces
      // whatever its branches stored under the same label.
      case _:Por | _:Itlpor => {
        actionProgByLabel_h(alpha.prog1, currLab, map)
        actionProgByLabel_h(alpha.prog2, currLab, map)
        map.put(currLab, alpha)        
      }
      case _:While | _:Itlwhile | _:Let | _:Itllet|  _:Loop => {
        actionProgByLabel_h(alpha.prog, currLab, map)
      }
      // As for Por: the choose node itself is the last entry written for this label.
      case _:Choose | _:Itlchoose => {
        actionProgByLabel_h(alpha.prog, currLab, map)
        actionProgByLabel_h(alpha.prog2, currLab, map)
        map.put(currLab, alpha)
      }
      case _:Atomic | _:Call => {
        map.put(currLab, alpha)
      }
      case _ => ()
    }

    /**
     * Collects the labels of all declarations that are not auxiliary, including the labels
     * of inlined auxiliary procedures, and the labels reached by returns
     */
    def allInlinedLabels(decllist : List[LabOpdecl]) : (List[String], List[String]) = {
      // Auxiliary declarations are only inlined through calls and are not traversed as
      // declarations of their own.
      val (auxdecls, decls) = decllist.partition(_.labdecltype eq AuxiliaryLabOperation)
      // Each pair is (label, optional return label). First components become the internal list;
      // the declarations' own labels followed by the collected return labels form the second list.
      // Example: a body "A: call p" where auxiliary p has "B: return to R" gives internal [A, A_B]
      // and no return label, because returns inside inlined bodies yield None.
      val (internal, external) =
        decls.flatMap(decl => allInlinedLabels_h(decl.declprocdecl.prog, None, auxdecls)).unzip
      (internal, decls.flatMap(_.optlabel) ::: external.flatten)
    }
    
    private def allInlinedLabels_h(alpha : PExpr, caller : Option[String], auxdecls : List[LabOpdecl]) : List[(String, Option[String])] = alpha match {
      case pap:PAp => throw Typeerror("actionProgByLabel_h: " + Prettyprint.xpp(pap) + " not supported as a program.")      
      case expr:Expr => throw Typeerror("actionProgByLabel_h: Expression " + Prettyprint.xpp(expr) + " not supported as a program.")      
      // Outside inlining the return label is passed up; inside an inlined body only the prefixed
      // label is kept.
      case Annotated(Some(label), _, _, Some(ReturnProg(returnlabel, _))) => {
        if (caller.nonEmpty) List((caller.get + "_" + label, None))
        else List((label, returnlabel))
      }
      // A labeled call of an auxiliary procedure contributes its own label and then the labels of
      // the procedure body, prefixed with this label. Nested auxiliary calls chain prefixes, e.g.
      // A_B_C. Calls of other procedures contribute just their label, and an unlabeled Call
      // reaches the error case below.
      case Annotated(Some(label), _, _, Some(Call(proc, _))) => {
        val aux = auxdecls.find(auxdecl => auxdecl.declproc eq proc)
        if (aux.nonEmpty && caller.nonEmpty) (caller.get + "_" + label, None) :: allInlinedLabels_h(aux.get.declprocdecl.prog, Some(caller.get + "_" + label), auxdecls)
        else if (aux.nonEmpty) (label, None) :: allInlinedLabels_h(aux.get.declprocdecl.prog, Some(label), auxdecls)
        else List((label, None))
      }
      case Annotated(Some(label), _, _, Some(prog1)) => {
        // The body keeps the old caller prefix, not this label, so nested labels are not chained
        // here, only through calls.
        if (caller.nonEmpty) (caller.get + "_" + label, None) :: allInlinedLabels_h(prog1, caller, auxdecls)
        else (label, None) :: allInlinedLabels_h(prog1, caller, auxdecls)
      }
      case _:Comp | _:If0 | _:Itlif0 | _:Por | _:Itlpor => allInlinedLabels_h(alpha.prog1, caller, auxdecls) ::: allInlinedLabels_h(alpha.prog2, caller, auxdecls)
      case _:While | _:Itlwhile | _:Let | _:Itllet => allInlinedLabels_h(alpha.prog, caller, auxdecls)      
      case _:Choose | _:Itlchoose => allInlinedLabels_h(alpha.prog, caller, auxdecls) ::: allInlinedLabels_h(alpha.prog2, caller, auxdecls)
      // Unlabeled returns and atomic blocks contribute no labels.
      case Abort | Skip | _:Parasg1 | _:ReturnProg | _:Atomic => Nil
      case _:AnyPar | _:Await | _:Bcall | _:Call | _:Exprprog | _:Forall | _:Pstar | _:Throw0 | _:TryCatch => throw Typeerror("Illegal program in allInlinedLabels_h")
      case _:IntPar | _:Bcall | _:Labeled3 | _:Precall | _:ReturnAsg | _:When | _:Loop| Pblocked | _:MatchProg => throw Typeerror("Illegal program in allInlinedLabels_h")
      case Annotated(_, _, _, _) => throw Typeerror("Illegal annotated program in allInlinedLabels")
    }
    
    // strips the caller prefixes that inlining added to the labels
    def removeInlining(inlined : List[String]) : List[String] = 
      (for (x <-  inlined) yield x.split('_').last).distinct
    
    /* Copies body of inlined auxiliary procedures (and adjusts the labels in return) */
    def inlineAuxiliaryCalls(alpha : PExpr, currLabel : String, currProcdecl : Procdecl, 
        auxDecls : List[LabOpdecl], currCall : Option[Call], callerLabel : Option[String]) : PExpr = alpha match {
      // currLabel is the label of the innermost enclosing labeled statement and becomes the prefix
      // for a call inlined inside it. callerLabel is the prefix for labels copied from an inlined
      // body, currProcdecl the procedure whose body is being walked, and currCall the call being
      // inlined, used for out-parameters.
      case pap:PAp => throw Typeerror("inlineAuxiliaryCalls: " + Prettyprint.xpp(pap) + " not supported as a program.")      
      case expr:Expr => throw Typeerror("inlineAuxiliaryCalls: Expression " + Prettyprint.xpp(expr) + " not supported as a program.")      
      case cp : Comp => {
        val nprog1 = inlineAuxiliaryCalls(cp.prog1, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
        val nprog2 = inlineAuxiliaryCalls(cp.prog2, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
        // Returns the original node when neither part changed, so untouched subtrees are shared by
        // reference instead of rebuilt.
        if ((cp.prog1.eq(nprog1) && cp.prog2.eq(nprog2))) alpha
        else Comp(nprog1, nprog2)
      }
      // Await and Throw0 are returned unchanged here, before the error case further down can be
      // reached.
      case _:Parasg1 | Skip | Abort | _:Atomic | _:Await | _:Throw0 => alpha
      case lp: Loop => {
        val nprog = inlineAuxiliaryCalls(lp.prog, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
        if (lp.prog.eq(nprog)) alpha
        else new Loop(nprog, lp.cxp)
      }
      case tc: TryCatch => {
        val nprog = inlineAuxiliaryCalls(tc.prog, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
        val nhandlers = tc.handlers.map({
          case OpHandler(op, prog) => OpHandler(op, inlineAuxiliaryCalls(prog, currLabel, currProcdecl, auxDecls, currCall, callerLabel))
          case DefaultHandler(prog) => DefaultHandler(inlineAuxiliaryCalls(prog, currLabel, currProcdecl, auxDecls, currCall, callerLabel))
        })
        if (tc.prog.eq(nprog) && tc.handlers.eq(nhandlers)) alpha
        else TryCatch(nprog, nhandlers)
      }
      // Let, while, if, por and choose nodes are rebuilt through their own constructor methods
      // whether or not the children changed.
      case la : AnyLet => {
        val nprog = inlineAuxiliaryCalls(la.prog, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
        la.AnyLet(la.vdl,nprog)
      }
      case fp : AnyWhile => {
        val nprog = inlineAuxiliaryCalls(fp.prog, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
        fp.AnyWhile(fp.bxp, nprog)
      }
      case ie : AnyIf => {
        val nprog1 = inlineAuxiliaryCalls(ie.prog1, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
        val noptprog2 = ie.optprog2.map(p => inlineAuxiliaryCalls(p, currLabel, currProcdecl, auxDecls, currCall, callerLabel))
        ie.AnyIf(ie.bxp, nprog1, noptprog2)
      }
      case ip : AnyPor => {
        val nprog1 = inlineAuxiliaryCalls(ip.prog1, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
        val nprog2 = inlineAuxiliaryCalls(ip.prog2, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
        ip.AnyPor(nprog1, nprog2)
      }
      case ip : AnyChoose => {
        val nprog = inlineAuxiliaryCalls(ip.prog, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
        val nprog2 = inlineAuxiliaryCalls(ip.prog2, currLabel, currProcdecl, auxDecls, currCall, callerLabel)
        ip.AnyChoose(ip.choosevl, ip.simplebxp, nprog, nprog2)
      }
      // Labeled return: the label gets the caller prefix when inside an inlined body.
      case Annotated(Some(lbl), optbody, assertionlist, Some(ReturnProg(optretlabel, optretexpr))) => {
        val nlbl = if (callerLabel.nonEmpty) callerLabel.get + "_" + lbl
        else lbl
        // A "toCaller" return ends an inlined body. It becomes a parallel assignment from the
        // callee's formal out-parameters to the call's actual out-parameters, e.g. call p(x; y)
        // with formals (a; b) yields y := b. This needs currCall to be set, i.e. the return must
        // come from an inlined body, and every actual out-parameter must be a variable (Xov cast).
        if (!optretlabel.isEmpty && optretlabel.get == "toCaller") {
          val asgs = currCall.get.apl.aoutparams.zip(currProcdecl.fpl.foutparams).map(t => new Asg(t._1.asInstanceOf[Xov], t._2))
          if (asgs.nonEmpty) Annotated(Some(nlbl), optbody, assertionlist, Some(Parasg1(asgs)))
          else {
            // Without out-parameters the labeled statement keeps no body.
            Annotated(Some(nlbl), optbody, assertionlist, None)
          }          
        }        
        else {
          Annotated(Some(nlbl), optbody, assertionlist, Some(ReturnProg(optretlabel, optretexpr)))
        }
      }
      case Annotated(Some(lbl), optbody, assertionlist, Some(prog1)) => {
        val nlbl = if (callerLabel.nonEmpty) callerLabel.get + "_" + lbl
        else lbl
        // The prefixed label is passed as currLabel, so a call directly inside this statement
        // prefixes its inlined labels with it.
        val nprog = inlineAuxiliaryCalls(prog1, nlbl, currProcdecl, auxDecls, currCall, callerLabel)      
        
        // When the rewritten body is a sequence, e.g. the parameter assignment plus body from an
        // inlined call, the label wraps only its first part and the rest follows unlabeled at this
        // level.
        val anprog = nprog match {
          case Comp(pa, pb) => Comp(Annotated(Some(nlbl), optbody, assertionlist, Some(pa)), pb)
          case _ => Annotated(Some(nlbl), optbody, assertionlist, Some(nprog))
        }
        anprog
      }
      case ca : Call => {
        // Auxiliary procedures are found by reference equality of the procedure.
        val auxopt = auxDecls.find(x => x.declproc eq ca.proc)
        // not an auxiliary procedure: keep the call
        if (auxopt.isEmpty) alpha
        else {
          val auxDecl = auxopt.get
          // the current label becomes the prefix of the inlined labels
          // Add assignments + inlined body
          val newCallerLabel = Some(currLabel)
          // Binds formal value parameters to the actual arguments, e.g. call p(x; y) with formals
          // (a; b) gives a := x.
          val asgs = auxDecl.declprocdecl.fpl.fvalueparams.zip(ca.apl.avalueparams).map(t => new Asg(t._1, t._2))          
          // The body is walked with currLabel "" and this call's label as prefix, so its labels
          // become e.g. A_B, and its "toCaller" returns use this call's out-parameters.
          val inlinedCall = inlineAuxiliaryCalls(auxDecl.declprocdecl.prog, "", auxDecl.declprocdecl, auxDecls, Some(ca), newCallerLabel)
          if (asgs.nonEmpty) Comp(Parasg1(asgs), inlinedCall)
          else Comp(Skip, inlinedCall)          
        }
      }
      case _: ReturnProg => alpha
      case Annotated(_, _, _, _) => throw Typeerror("Illegal annotated program without body in inlineAuxiliaryCalls")
      case _:AnyPar | _:Await | _:Bcall | _:Call | _:Exprprog | _:Forall | _:Pstar | _:Throw0 | _:TryCatch => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
      case _:IntPar | _:Bcall | _:Labeled3 | _:Precall | _:ReturnAsg | _:When | _:Loop | Pblocked | _:MatchProg => throw Typeerror("Illegal program in inlineAuxiliaryCalls")
    }
    
    /**
     * @return a map from the label of each label declaration to (precond /\ local-assert, list-of-local-vars-in-scope)
     */
    def assertionByLabelDecls(decllist : List[LabOpdecl], statevars : List[Xov], subspecs : List[Spec]) : Map[String, (Expr, List[Xov])] = {
      // Declarations from all subspecifications are searched when a labeled call needs a
      // precondition.
      val specDecls = subspecs.flatMap(sspec => sspec.specdecls)
      val resMap = mutable.HashMap.empty[String, (Expr, List[Xov])]
      for (decl <- decllist) {
        // Formal parameters plus state variables, without duplicates, are in scope from the start
        // of each body.
        assertionByLabelDecls_h(decl.declprocdecl.prog, (decl.declprocdecl.fpl.allparams ++ statevars).distinct, specDecls, resMap)
        // Written after the body walk, so a declaration's own label maps to (true, no variables)
        // even if the body also used that label.
        if (decl.optlabel.nonEmpty)
          resMap.put(decl.optlabel.get, (GlobalSig.true_op, Nil))
      }
      resMap.toMap
    }
        
    /**
     * Walks the body and adds let- and choose-bound variables to okvars for the statements they
     * enclose. Each labeled statement maps to the conjunction of its assertion and, for a call,
     * the callee's precondition, paired with the variables in scope there.
     */
    private def assertionByLabelDecls_h(currProg : PExpr, okvars: List[Xov], specDecls : List[Anydeclaration], 
        map : mutable.HashMap[String, (Expr, List[Xov])]) : Unit = currProg match {
      case pap:PAp => throw Typeerror("assertionByLabelDecls_h: " + Prettyprint.xpp(pap) + " not supported as a program.")      
      case expr:Expr => throw Typeerror("assertionByLabelDecls_h: Expression " + Prettyprint.xpp(expr) + " not supported as a program.")      
      case Skip | Abort | _:Parasg1 | _:Atomic | _:ReturnProg | _:Call => ()
      case _:Comp | _:AnyIf | _:AnyPor  => {
        assertionByLabelDecls_h(currProg.prog1, okvars, specDecls, map)
        assertionByLabelDecls_h(currProg.prog2, okvars, specDecls, map)
      }
      case _:AnyWhile | _:Loop  => {
        assertionByLabelDecls_h(currProg.prog, okvars, specDecls, map)
      }
      case lt:AnyLet => {
        assertionByLabelDecls_h(lt.prog, okvars ++ lt.vdl.map(vdecl => vdecl.vari), specDecls, map)
      }
      case ch:AnyChoose => {
        // Choose-bound variables are in scope only in the first branch, not in the alternative
        // prog2.
        assertionByLabelDecls_h(ch.prog, okvars ++ ch.choosevl, specDecls, map)
        assertionByLabelDecls_h(ch.prog2, okvars, specDecls, map)
      }
      case Annotated(Some(label), _, assertionlist, Some(prog1)) => {
        // Only a single universal cut assertion or none is accepted; no assertion counts as true.
        val assertion = assertionlist match {
          case CutAssertion(UniversalScope, assertion) :: Nil => assertion
          case Nil => GlobalSig.true_op
          case _ => throw Typeerror("This should not happen")
        }
        
        // For a call to an operation declared with a precondition, the precondition's formal
        // parameters are replaced by the actual arguments; a call to any other declaration, or one
        // not found, adds true.
        val prec = if (prog1.callp) {
          val optdecl = specDecls.find(p => p.declproc eq prog1.proc)
          val prec = optdecl.map({
            case decl: Opdeclaration0 => decl.pre.subst(decl.declprocdecl.fpl.allparams, prog1.apl.allparams.map(p => p.toExpr), true, false)
            case _ => GlobalSig.true_op
          })
          prec.getOrElse(GlobalSig.true_op)
        }
        else GlobalSig.true_op
        
        assertionByLabelDecls_h(prog1, okvars, specDecls, map)
        map.put(label, (FormulaFct.mk_t_f_conjunction(List(assertion, prec)), okvars))
      }
      case _:AnyPar | _:Await | _:Bcall | _:Exprprog | _:Forall | _:Pstar | _:Throw0 | _:TryCatch => throw Typeerror("Illegal program in assertionByLabelDecls_h")
      case _:IntPar | _:Bcall | _:Labeled3 | _:Precall | _:ReturnAsg | _:When | _:Loop | Pblocked | _:MatchProg => throw Typeerror("Illegal program in assertionByLabelDecls_h")
      case Annotated(_, _, _, _) => throw Typeerror("Illegal annotated program without label in assertionByLabelDecls_h")
    }
    
    /*
     * @return a list of allocated vars in lets and chooses 
     */
    def allocatedVarsDecls(decllist : List[LabOpdecl]) : List[Xov] = {
      decllist.flatMap(decl => allocatedVarsDecls_h(decl.declprocdecl.prog, Nil))
    }
    
    /*
     * @return a list of allocated vars in lets and chooses 
     */
    private def allocatedVarsDecls_h(currProg : PExpr, vars : List[Xov]) : List[Xov] = currProg match {
      case pap:PAp => throw Typeerror("allocatedVarsDecls_h: " + Prettyprint.xpp(pap) + " not supported as a program.")      
      case expr:Expr => throw Typeerror("allocatedVarsDecls_h: Expression " + Prettyprint.xpp(expr) + " not supported as a program.")      
      case lt:AnyLet => {
        allocatedVarsDecls_h(lt.prog, vars ::: lt.vdl.map(vdecl => vdecl.vari))
      }
      case ch:AnyChoose => {
        Primitive.detunion_eq(allocatedVarsDecls_h(ch.prog, vars ::: ch.choosevl), allocatedVarsDecls_h(ch.prog2, vars))
      }
      case _:Comp | _:AnyIf | _:AnyPor  => {
        Primitive.detunion_eq(allocatedVarsDecls_h(currProg.prog1, vars), allocatedVarsDecls_h(currProg.prog2, vars))
      }
      // Unlike the other walkers, this one also descends into atomic blocks and accepts Labeled3
      // nodes with a body.
      case _:AnyWhile | _:Loop | _:Atomic  => {
        allocatedVarsDecls_h(currProg.prog, vars)
      }
      case Annotated(Some(_), _, _, Some(prg)) => allocatedVarsDecls_h(prg, vars)
      case Labeled3(_, _, _, _, prg) => {
        prg match {
          case Some(prg) => allocatedVarsDecls_h(prg, vars)
          case None => throw Typeerror("Illegal labeled program without body in allocatedVarsDecls")
        }
      }
      case _:Parasg1 | _:ReturnProg | Skip | Abort | _:Call => vars
      case _:AnyPar | _:Await | _:Bcall | _:Call | _:Exprprog | _:Forall | _:Pstar | _:Throw0 | _:TryCatch => throw Typeerror("Illegal program in allocatedVarsDecls")
      case _:IntPar | _:Bcall | _:Precall | _:ReturnAsg | _:When | _:Loop | Pblocked | _:MatchProg => throw Typeerror("Illegal program in allocatedVarsDecls")
      case Annotated(_, _, _, _) => throw Typeerror("Illegal annotated program in allocatedVarsDecls")
    }
        
    /*
     * Returns the label of the return statement of the following internal
     * atomic step program.
     */
    def atomicStepReturnLabel(decl : LabOpdecl) : String = {
      // The body must be a lone return or a sequence whose last element is a return, and that
      // return must carry a label; otherwise this fails.
      decl.declprocdecl.prog match {
        case ReturnProg(returnlabel, _) => returnlabel.get
        case program => {
          val returnStmt = program.comp_to_list.last
          returnStmt.returnlabel.get
        }
      }
    }
    
    /*
     * Replaces the final ReturnProg with Skip in an internal atomic step program.
     */
    def atomicStepProgReturnToSkip(decl : LabOpdecl) : LabOpdecl = {
      // Only the program changes; name, label, declaration type, action, contract and comment are
      // copied into the new declaration.
      val newProg = atomicStepProgReturnToSkip_h(decl.declprocdecl.prog)
      val newPdecl = new Procdecl(decl.declprocdecl.proc, decl.declprocdecl.fpl, newProg)
      new LabOpdecl(decl.declname, decl.optlabel, newPdecl, decl.labdecltype, decl.optaction, decl.contract, decl.declcomment)      
    }
    
    /*
     * Replaces the final ReturnProg with Skip in an internal atomic step program.
     */
    def atomicStepProgReturnToSkip_h(prog : PExpr) : PExpr = prog match {
      case Comp(prog1, prog2) => Comp(prog1, atomicStepProgReturnToSkip_h(prog2))
      case _: ReturnProg => kiv.prog.Skip
      case _ => throw Typeerror("Unexpected illegal atomic program")
    }
    
    def progNextLabels(currProg : PExpr) : List[String] = { 
      progNextLabels_h(currProg)
    }
    
    /**
     * Returns the labels of the first labeled statements that can run at the start of the program.
     * A labeled statement stops the search without looking into its body. In a sequence the second
     * part is consulted only when the first yields no label, e.g. x := 1; L1: ... gives [L1]. Both
     * branches of if, por and choose are concatenated.
     */
    def progNextLabels_h(currProg : PExpr) : List[String] = currProg match {
      case pap:PAp => throw Typeerror("progNextLabels_h: " + Prettyprint.xpp(pap) + " not supported as a program.")
      case expr:Expr => throw Typeerror("progNextLabels_h: Expression " + Prettyprint.xpp(expr) + " not supported as a program.")
      case cp : Comp => {
        val p1l = progNextLabels_h(cp.prog1)
        if (p1l.nonEmpty) p1l
        else progNextLabels_h(cp.prog2)
      }
      case _:AnyIf | _:AnyPor  => {
        progNextLabels_h(currProg.prog1) ::: progNextLabels_h(currProg.prog2)
      }
      case _:AnyWhile | _:Loop | _:AnyLet  => {
        progNextLabels_h(currProg.prog)
      }
      case ch:AnyChoose => {
        progNextLabels_h(ch.prog) ::: progNextLabels_h(ch.prog2)
      }
      case Annotated(Some(label), _, _, Some(_)) => List(label)
      case Annotated(_, _, _, _) => throw Typeerror("Illegal annotated program without body in progNextLabels")
      case _:Parasg1 | _:ReturnProg | Skip | Abort | _:Atomic | _:Call => Nil
      case _:Await => throw Typeerror("Illegal await program in progNextLabels")
      case _:AnyPar | _:Bcall | _:Exprprog | _:Forall | _:IntPar | Pblocked |_: Throw0 | _: TryCatch => throw Typeerror("Illegal program in progNextLabels_h")
      case _:Pstar | _:Labeled3 | _:Precall | _:ReturnAsg | _:When | _:Loop | _:MatchProg=> throw Typeerror("Illegal program in progNextLabels_h")
    }
    
    // Checks if a program is skip or a parallel assignment consisting only of plain assignments
    def simpleProgp(prog : PExpr) : Boolean =
      (prog.skipp || (prog.parasgp) && (prog.assignlist1.forall(asg => asg.asgp)))
      
    // Simplifies an atomic step program that ends in a return, if its body is simple enough
    def optimizedAtomicStepProg(alpha : PExpr) : Option[Prog] = alpha match {
      // Accepts only a lone return or a program followed by a final return. Once a case matches, a
      // body that is not simple gives None instead of trying later cases. Example: if b then x :=
      // 1 else skip; return becomes Itlif(b, x := 1, skip).
      case pap:PAp => throw Typeerror("optimizedAtomicStepProg: " + Prettyprint.xpp(pap) + " not supported as a program.")
      case expr:Expr => throw Typeerror("optimizedAtomicStepProg: Expression " + Prettyprint.xpp(expr) + " not supported as a program.")
      case _: ReturnProg => Some(Skip)
      case Comp(If(bxp, prog1, prog2), _: ReturnProg) =>
        if (simpleProgp(prog1) && simpleProgp(prog2)) Some(Itlif(bxp, prog1, prog2))
        else None
      case Comp(lt: Let, _: ReturnProg) =>
        if (simpleProgp(lt.prog)) Some(new Itllet(lt.vdl, lt.prog))
        else None
      case Comp(p, _: ReturnProg) =>
        if (simpleProgp(p)) Some(p.asInstanceOf[Prog])
        else None
      // Any other program, e.g. one without a final return, is rejected.
      case _: Prog => throw Typeerror("Illegal program in optimizedAtomicStepProg")
    }
    
    // Optimizes a global step program when possible.
    def optimizedGlobalStepProg(alpha : PExpr) : Option[Prog] = {
      
      // Same test as simpleProgp.
      def simpleProg(p : PExpr) : Boolean = {
        (p.skipp || (p.parasgp && p.assignlist1.forall(asg => asg.asgp)))
      }
      
      alpha match {
      case pap:PAp => throw Typeerror("optimizedGlobalStepProg: " + Prettyprint.xpp(pap) + " not supported as a program.")
      case expr:Expr => throw Typeerror("optimizedGlobalStepProg: Expression " + Prettyprint.xpp(expr) + " not supported as a program.")
      case ie : If0 => {
        // An if with a simple then-branch and a simple or missing else-branch becomes an Itlif.
        if (simpleProg(ie.prog1) && (ie.optprog2.isEmpty || simpleProg(ie.optprog2.get))) Some(Itlif(ie.bxp, ie.prog1, alpha.prog2))
        else None
      }
      case la : Let => {
        la.prog match {
          // Calculate assignments directly
          case Parasg1(alist) => {
            // Substitutes each let term for its variable in the assignment right-hand sides,
            // removing the let, e.g. let y = x + 1 in z := y * 2 gives z := (x + 1) * 2.
            val (varl, terml) = la.vdl.map(vdecl => (vdecl.vari, vdecl.term)).unzip
            Some(Parasg1(alist.map(asg => new Asg(asg.vari, asg.term.toExpr.subst(varl, terml.map(t => t.toExpr), true, false)))))            
          }
          case _ => {
            Some(la).filter(simpleProg(_))
          }
        }
      }
      // Any other program is kept only if it is skip or plain assignments.
      case p: Prog => Some(p).filter(simpleProg(_))
    }
  }
    
    // Conservatively determine if a program might end in Skip
    def hasNormalActionReturn(alpha: PExpr) : Boolean = alpha match {
      case pap:PAp => throw Typeerror("hasNormalActionReturn: " + Prettyprint.xpp(pap) + " not supported as a program.")
      case expr:Expr => throw Typeerror("hasNormalActionReturn: Expression " + Prettyprint.xpp(expr) + " not supported as a program.")
      case cp:Comp => hasNormalActionReturn(cp.prog1) || hasNormalActionReturn(cp.prog2)
      case _:Parasg1 | Skip | Abort | _:Atomic | _:Call | _:Loop => false
      case _:AnyLet|_:AnyWhile => hasNormalActionReturn(alpha.prog)
      case _:AnyIf|_:AnyPor => hasNormalActionReturn(alpha.prog1) || hasNormalActionReturn(alpha.prog2)
      case chs : AnyChoose => hasNormalActionReturn(chs.prog) || hasNormalActionReturn(chs.prog2) 
      // A labeled return without action is a normal action return
      case Annotated(Some(label), None, _, Some(_:ReturnProg)) => true
      // A labeled non-return statement is searched inside its body, with or without an action.
      case Annotated(Some(label), None, _, Some(prog1)) => hasNormalActionReturn(prog1)
      // A labeled return with action is not
      case Annotated(Some(label), Some(action), _, Some(_:ReturnProg)) =>  false
      case Annotated(Some(label), Some(action), _, Some(prog1)) =>  hasNormalActionReturn(prog1)
      case _:ReturnProg => false
      case Annotated(_, _, _, _) => throw Typeerror("Illegal annotated program in hasNormalActionReturn")
      case _:Labeled3 => throw Typeerror("hasNormalActionReturn: " + Prettyprint.xpp(alpha) + " not supported as a program.")
      case _:AnyPar|_:Await|_:Bcall|_:Exprprog|_:Forall|_:IntPar|_:Pstar|_:Throw0|_:TryCatch => throw Typeerror("hasNormalActionReturn: " + Prettyprint.xpp(alpha) + " not supported as a program.")
      case _:Bcall|_:Precall|_:ReturnAsg|_:When|_:Loop|Pblocked | _:MatchProg => throw Typeerror("hasNormalActionReturn: " + Prettyprint.xpp(alpha) + " not supported as a program.")
    }
}
