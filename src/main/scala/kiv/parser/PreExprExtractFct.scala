/*
 * Gives every parsed pre-expression a family of recursive queries that walk its tree and collect
 * nodes of one kind: variables (all, or only free ones), their optional type annotations, integer
 * and string literals, annotations, return statements, operators, procedure references and
 * metavariables. Each query matches the node's kind and returns a leaf's own contribution. For a
 * compound node it concatenates its parts' results in a fixed order. Programs inside PreWPFma,
 * PreRgbox, PreRgdia and PreVarprogexpr are handed to the program's own query of the same name.
 * Results are plain lists in traversal order, and duplicates are kept. A kind that no case handles
 * raises Typeerror with the node's class name and location.
 */
package kiv.parser

import kiv.expr.Xov
import kiv.printer.Prettyprint
import kiv.util.Primitive._
import kiv.util.ScalaExtensions._
import kiv.util.Typeerror

trait PreExprExtractFct { this: PreExpr =>

  /**
   * An expression yields just itself. The program-side queries rely on this to turn each embedded
   * expression into a one-element list before flatMapping another query over it.
   */
  def getAllPreExprs : List[PreExpr] = List(this)

  /**
   * Starts the walk with nothing bound, so every PreXov that is not under a binder inside this
   * expression is reported.
   */
  def getFreePreXovs : List[PreXov] = this.getFreePreXovs(Nil)

  /**
   * Returns the PreXov occurrences whose xov is not in boundXovs, in left-to-right order with
   * duplicates kept; a binder extends boundXovs only for its body. Example: for a PreEx binding x
   * over the body x = y, with nothing bound, the body is searched with [x], so only the y
   * occurrence comes back.
   */
  def getFreePreXovs(boundXovs: List[Xov]) : List[PreXov] = {
    // the xovs declared by the PreXov elements of a variable list
    def extractXovs(preExprs: List[PreExpr]) = preExprs.filterType[PreXov].map(_.xov)

    (this: @unchecked) match {
      case preXov:PreXov =>
        // The test is on the underlying xov, not on the PreXov wrapper, so any occurrence of a
        // bound variable is dropped regardless of its location.
        if(boundXovs contains preXov.xov) Nil
        else List(preXov)
      // Polymorphic variables, metavariables and nullary nodes never yield a free PreXov; only
      // concrete PreXov nodes do.
      case _:PrePolyXov => Nil
      case _:PrePolyTermmv => Nil
      case _:PreExprMetaVariable => Nil
      case _:NullaryPreExpr => Nil
      case unaryExpr:UnaryPreExpr => unaryExpr.fma.getFreePreXovs(boundXovs)
      case PrimedXov(fma) => fma.getFreePreXovs(boundXovs)
      case binaryExpr:BinaryPreExpr => binaryExpr.fma1.getFreePreXovs(boundXovs) ++ binaryExpr.fma2.getFreePreXovs(boundXovs)
      case wp: PreWPFma => wp.fma.getFreePreXovs(boundXovs) ++ wp.prog.getFreePreXovs(boundXovs)
      // Every rely, guar, inv, prog and fma part is searched under the same boundXovs. The entries
      // of vl bind nothing here and are themselves reported when free.
      case rgbox: PreRgbox => rgbox.rely.getFreePreXovs(boundXovs) ++ rgbox.guar.getFreePreXovs(boundXovs) ++
        rgbox.inv.getFreePreXovs(boundXovs) ++ rgbox.prog.getFreePreXovs(boundXovs) ++ rgbox.fma.getFreePreXovs(boundXovs) ++
        rgbox.vl.getAllPreExprs.flatMap(_.getFreePreXovs(boundXovs))
      case rgdia: PreRgdia => rgdia.rely.getFreePreXovs(boundXovs) ++ rgdia.guar.getFreePreXovs(boundXovs) ++
        rgdia.inv.getFreePreXovs(boundXovs) ++ rgdia.prog.getFreePreXovs(boundXovs) ++ rgdia.run.getFreePreXovs(boundXovs) ++ rgdia.fma.getFreePreXovs(boundXovs) ++
        rgdia.vl.getAllPreExprs.flatMap(_.getFreePreXovs(boundXovs))
      // The function term and each argument all get the same boundXovs, because an application
      // binds nothing.
      case PreAp(term, paramterm) => term.getFreePreXovs(boundXovs) ++ paramterm.flatMap(_.getFreePreXovs(boundXovs))
      // The binder cases match only when the variable list is a PreVl1; any other list shape falls
      // through to the Typeerror case. Only PreXov entries of the list become bound through
      // extractXovs, so a PrePolyXov in the list binds nothing.
      case PreLambda(vl: PreVl1, fma: PreExpr) =>
        fma.getFreePreXovs(detunion_eq(boundXovs, extractXovs(vl.getAllPreExprs)))
      case PreAll(_, vl: PreVl1, fma: PreExpr) =>
        fma.getFreePreXovs(detunion_eq(boundXovs, extractXovs(vl.getAllPreExprs)))
      case PreEx(_, vl: PreVl1, fma: PreExpr) =>
        fma.getFreePreXovs(detunion_eq(boundXovs, extractXovs(vl.getAllPreExprs)))
      // A PreNumexpr whose patnumexpr is null matches none of the cases and ends in Typeerror.
      case p:PreNumexpr if p.patnumexpr != null => p.patnumexpr.getFreePreXovs(boundXovs)
      case _:PreOp | PreNumint(_, _, _) | PreNumstring(_, _, _) | PreTupUpd(_) | PreTupSel(_)  | PreLastExc(_, _)=> Nil
      // Variables listed in vl are reported like ordinary occurrences and do not become bound for
      // prog.
      case PreVarprogexpr(_, vl: PreVl1, prog: PrePExpr, _) => vl.getAllPreExprs.flatMap(_.getFreePreXovs(boundXovs)) ++ prog.getFreePreXovs(boundXovs)
      case s => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '" + s.simpleClassName+"' in PreExpr.getFreePreXovs", this), location)
    }
  }

  /**
   * Same walk as getAllPreAnyXov, keeping only PreXov elements and dropping PrePolyXov.
   */
  def getAllPreXov : List[PreXov] = {
    getAllPreAnyXov.filterType[PreXov]
  }

  /**
   * Unlike getFreePreXovs, nothing is excluded: bound occurrences and the binder's own variable
   * list are both included. The body's variables come first, then the list's.
   */
  def getAllPreAnyXov : List[PreAnyXov] = {
    this match {
      case preXov:PreXov => List(preXov)
      case preXov:PrePolyXov => List(preXov)
      case _:PrePolyTermmv => Nil
      case _:PreExprMetaVariable => Nil
      case _:NullaryPreExpr => Nil
      case unaryExpr:UnaryPreExpr => unaryExpr.fma.getAllPreAnyXov
      case PrimedXov(fma) => fma.getAllPreAnyXov
      case binaryExpr:BinaryPreExpr => binaryExpr.fma1.getAllPreAnyXov ++ binaryExpr.fma2.getAllPreAnyXov
      case wp: PreWPFma => wp.fma.getAllPreAnyXov ++ wp.prog.getAllPreAnyXov
      case rgbox: PreRgbox => rgbox.rely.getAllPreAnyXov ++ rgbox.guar.getAllPreAnyXov ++ rgbox.inv.getAllPreAnyXov ++ rgbox.prog.getAllPreAnyXov ++ rgbox.fma.getAllPreAnyXov ++
        rgbox.vl.getAllPreExprs.flatMap(_.getAllPreAnyXov)
      case rgdia: PreRgdia => rgdia.rely.getAllPreAnyXov ++ rgdia.guar.getAllPreAnyXov ++ rgdia.inv.getAllPreAnyXov ++ rgdia.run.getAllPreAnyXov ++ rgdia.prog.getAllPreAnyXov ++ rgdia.fma.getAllPreAnyXov ++
        rgdia.vl.getAllPreExprs.flatMap(_.getAllPreAnyXov)
      case PreAp(term, paramterm) => term.getAllPreAnyXov ++ paramterm.flatMap(_.getAllPreAnyXov)
      case PreLambda(PreVl1(vl), fma: PreExpr) => fma.getAllPreAnyXov ++ vl.flatMap(_.getAllPreAnyXov)
      case PreAll(_, PreVl1(vl), fma: PreExpr) => fma.getAllPreAnyXov ++ vl.flatMap(_.getAllPreAnyXov)
      case PreEx(_, PreVl1(vl), fma: PreExpr) => fma.getAllPreAnyXov ++ vl.flatMap(_.getAllPreAnyXov)
      case p:PreNumexpr if p.patnumexpr != null => p.patnumexpr.getAllPreAnyXov
      case _:PreOp | PreNumint(_, _, _) | PreNumstring(_, _, _) | PreTupUpd(_) | PreTupSel(_)  | PreLastExc(_, _)=> Nil
      case PreVarprogexpr(_, PreVl1(vl), prog: PrePExpr, _) => vl.flatMap(_.getAllPreAnyXov) ++ prog.getAllPreAnyXov
      case s => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '" + s.simpleClassName+"' in PreExpr.getAllPreAnyXov", this), location)
    }
  }
  
  /**
   * Collects the optional type annotation of each variable and polymorphic term metavariable
   * occurrence, including those in binder lists and vl parts.
   */
  def getAllPreTypes : List[PreType] = {
    this match {
      // Each variable kind contributes its optpretype as a list with zero or one element, so
      // unannotated occurrences add nothing.
      case p: PreXov => p.optpretype.toList
      case p: PrePolyXov => p.optpretype.toList
      case p: PrePolyTermmv => p.optpretype.toList
      case _:PreExprMetaVariable => Nil
      case _:NullaryPreExpr => Nil
      case unaryExpr:UnaryPreExpr => unaryExpr.fma.getAllPreTypes
      case PrimedXov(fma) => fma.getAllPreTypes
      case binaryExpr:BinaryPreExpr => binaryExpr.fma1.getAllPreTypes ++ binaryExpr.fma2.getAllPreTypes
      case wp: PreWPFma => wp.fma.getAllPreTypes ++ wp.prog.getAllPreTypes
      case rgbox: PreRgbox => rgbox.rely.getAllPreTypes ++ rgbox.guar.getAllPreTypes ++ rgbox.inv.getAllPreTypes ++ rgbox.prog.getAllPreTypes ++ rgbox.fma.getAllPreTypes ++
        rgbox.vl.getAllPreExprs.flatMap(_.getAllPreTypes)
      case rgdia: PreRgdia => rgdia.rely.getAllPreTypes ++ rgdia.guar.getAllPreTypes ++ rgdia.inv.getAllPreTypes ++ rgdia.run.getAllPreTypes ++ rgdia.prog.getAllPreTypes ++ rgdia.fma.getAllPreTypes ++
        rgdia.vl.getAllPreExprs.flatMap(_.getAllPreTypes)
      case PreAp(term, paramterm) => term.getAllPreTypes ++ paramterm.flatMap(_.getAllPreTypes)
      case PreLambda(PreVl1(vl), fma: PreExpr) => fma.getAllPreTypes ++ vl.flatMap(_.getAllPreTypes)
      case PreAll(_, PreVl1(vl), fma: PreExpr) => fma.getAllPreTypes ++ vl.flatMap(_.getAllPreTypes)
      case PreEx(_, PreVl1(vl), fma: PreExpr) => fma.getAllPreTypes ++ vl.flatMap(_.getAllPreTypes)
      case p:PreNumexpr if p.patnumexpr != null => p.patnumexpr.getAllPreTypes
      case _:PreOp | PreNumint(_, _, _) | PreNumstring(_, _, _) | PreTupUpd(_) | PreTupSel(_) | PreLastExc(_, _) => Nil
      case PreVarprogexpr(_, PreVl1(vl), prog: PrePExpr, _) => vl.flatMap(_.getAllPreTypes) ++ prog.getAllPreTypes
      case s => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '" + s.simpleClassName+"' in PreExpr.getAllPreTypes", this), location)
    }
  }

  /**
   * Only bodies and program parts are searched here. Binder variable lists and the vl of PreRgbox
   * and PreRgdia are skipped.
   */
  def getAllPreNumint: List[PreNumint] = {
    this match {
      case p: PreNumint => List(p)
      case p: PreXov => Nil
      case p: PrePolyXov => Nil
      case p: PrePolyTermmv => Nil
      case p: PreExprMetaVariable => Nil
      case p: NullaryPreExpr => Nil
      case p: UnaryPreExpr => p.fma.getAllPreNumint
      case PrimedXov(fma) => fma.getAllPreNumint
      case p: BinaryPreExpr => p.fma1.getAllPreNumint ++ p.fma2.getAllPreNumint
      case wp: PreWPFma => wp.fma.getAllPreNumint ++ wp.prog.getAllPreNumint
      case rgbox: PreRgbox => rgbox.rely.getAllPreNumint ++ rgbox.guar.getAllPreNumint ++ rgbox.inv.getAllPreNumint ++ rgbox.prog.getAllPreNumint ++ rgbox.fma.getAllPreNumint
      // PreRgdia additionally searches run, between inv and prog.
      case rgdia: PreRgdia => rgdia.rely.getAllPreNumint ++ rgdia.guar.getAllPreNumint ++ rgdia.inv.getAllPreNumint ++ rgdia.run.getAllPreNumint ++ rgdia.prog.getAllPreNumint ++ rgdia.fma.getAllPreNumint
      case v: PreAp => v.fct.getAllPreNumint ++ v.termlist.flatMap(_.getAllPreNumint)
      // Because of the null guards, a binder missing its list or body matches no case and ends in
      // Typeerror.
      case s: PreLambda if s.vl != null && s.fma != null => s.fma.getAllPreNumint
      case s: PreAll if s.vl != null && s.fma != null => s.fma.getAllPreNumint
      case s: PreEx if s.vl != null && s.fma != null => s.fma.getAllPreNumint
      case s: PreNumexpr if s.patnumexpr != null => s.patnumexpr.getAllPreNumint
      case s: PreOp => Nil
      case s: PreNumstring => Nil
      case p: PreTupUpd => Nil
      case p: PreTupSel => Nil
      case s: PreLastExc => Nil
      // Only prog is searched; the variable list is skipped here, unlike in getAllPreAnyXov.
      case s: PreVarprogexpr if s.vl != null && s.prog != null => s.prog.getAllPreNumint
      case s => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '" + s.simpleClassName+"' in PreExpr.getAllPreNumint", this), location)
    }
  }

  /**
   * Mirrors getAllPreNumint case for case but collects PreNumstring literals, with the same null
   * guards and the same unsearched variable lists.
   */
  def getAllPreNumstring: List[PreNumstring] = {
    this match {
      case p: PreNumstring => List(p)
      case p: PreXov => Nil
      case p: PrePolyXov => Nil
      case p: PrePolyTermmv => Nil
      case p: PreExprMetaVariable => Nil
      case p: NullaryPreExpr => Nil
      case p: UnaryPreExpr => p.fma.getAllPreNumstring
      case PrimedXov(fma) => fma.getAllPreNumstring
      case p: BinaryPreExpr => p.fma1.getAllPreNumstring ++ p.fma2.getAllPreNumstring
      case wp: PreWPFma => wp.fma.getAllPreNumstring ++ wp.prog.getAllPreNumstring
      case rgbox: PreRgbox => rgbox.rely.getAllPreNumstring ++ rgbox.guar.getAllPreNumstring ++ rgbox.inv.getAllPreNumstring ++ rgbox.prog.getAllPreNumstring ++ rgbox.fma.getAllPreNumstring
      case rgdia: PreRgdia => rgdia.rely.getAllPreNumstring ++ rgdia.guar.getAllPreNumstring ++ rgdia.inv.getAllPreNumstring ++ rgdia.run.getAllPreNumstring ++ rgdia.prog.getAllPreNumstring ++ rgdia.fma.getAllPreNumstring
      case v: PreAp => v.fct.getAllPreNumstring ++ v.termlist.flatMap(_.getAllPreNumstring)
      case s: PreLambda if s.vl != null && s.fma != null => s.fma.getAllPreNumstring
      case s: PreAll if s.vl != null && s.fma != null => s.fma.getAllPreNumstring
      case s: PreEx if s.vl != null && s.fma != null => s.fma.getAllPreNumstring
      case s: PreNumexpr if s.patnumexpr != null => s.patnumexpr.getAllPreNumstring
      case s: PreOp => Nil
      case s: PreNumint => Nil
      case p: PreTupUpd => Nil
      case p: PreTupSel => Nil
      case s: PreLastExc => Nil
      case s: PreVarprogexpr if s.vl != null && s.prog != null => s.prog.getAllPreNumstring
      case s => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '" + s.simpleClassName+"' in PreExpr.getAllPreNumstring", this), location)
    }
  }

  /**
   * Expressions hold no annotation directly. Annotations are reached only through the programs
   * embedded in PreWPFma, PreRgbox, PreRgdia and PreVarprogexpr, and those programs' queries do
   * the collecting.
   */
  def getAllPreAnnotations: List[PreAnnotated] = {
    this match {
      case wp: PreWPFma => wp.prog.getAllPreAnnotations ++ wp.fma.getAllPreAnnotations
      // PrimedXov and every variable kind are treated as leaves here and are not descended into.
      case _:NullaryPreExpr | _:PreAnyXov | _:PreExprMetaVariable | _:PrimedXov | _:PreOp | _:PreTupUpd | _:PreTupSel
      | _:PreNumstring | _:PreNumint | _:PreLastExc=> Nil
      case preUnaryExpr:UnaryPreExpr => preUnaryExpr.fma.getAllPreAnnotations
      // Any PreBinder is handled through its fma alone; its variable list is not searched.
      case preBinder:PreBinder => preBinder.fma.getAllPreAnnotations
      case preBinexpr:BinaryPreExpr => preBinexpr.fma1.getAllPreAnnotations++preBinexpr.fma2.getAllPreAnnotations
      case preAp:PreAp => preAp.fct.getAllPreAnnotations ++ (preAp.termlist flatMap (_.getAllPreAnnotations))
      // patnumexpr is dereferenced without a null check here, so it must be set.
      case preNumexpr:PreNumexpr => preNumexpr.patnumexpr.getAllPreAnnotations
      case rgbox: PreRgbox => rgbox.rely.getAllPreAnnotations ++ rgbox.guar.getAllPreAnnotations ++ rgbox.inv.getAllPreAnnotations ++
        rgbox.prog.getAllPreAnnotations ++ rgbox.fma.getAllPreAnnotations
      case rgdia: PreRgdia => rgdia.rely.getAllPreAnnotations ++ rgdia.guar.getAllPreAnnotations ++ rgdia.inv.getAllPreAnnotations ++
        rgdia.run.getAllPreAnnotations ++ rgdia.prog.getAllPreAnnotations ++ rgdia.fma.getAllPreAnnotations
      case vexpr:PreVarprogexpr => vexpr.prog.getAllPreAnnotations
      case s => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '" + s.simpleClassName+"' in PreExpr.getAllPreAnnotations", this), location)
    }
  }

  /**
   * Same traversal as getAllPreAnnotations, collecting the PreReturnProg nodes found inside
   * embedded programs.
   */
  def getAllPreReturns: List[PreReturnProg] = {
    this match {
      case wp: PreWPFma => wp.prog.getAllPreReturns ++ wp.fma.getAllPreReturns
      case _:NullaryPreExpr | _:PreAnyXov | _:PreExprMetaVariable | _:PrimedXov | _:PreOp | _:PreTupUpd | _:PreTupSel
      | _:PreNumstring | _:PreNumint | _:PreLastExc => Nil
      case preUnaryExpr:UnaryPreExpr => preUnaryExpr.fma.getAllPreReturns
      case preBinder:PreBinder => preBinder.fma.getAllPreReturns
      case preBinexpr:BinaryPreExpr => preBinexpr.fma1.getAllPreReturns++preBinexpr.fma2.getAllPreReturns
      case preAp:PreAp => preAp.fct.getAllPreReturns ++ (preAp.termlist flatMap (_.getAllPreReturns))
      case preNumexpr:PreNumexpr => preNumexpr.patnumexpr.getAllPreReturns
      case rgbox: PreRgbox => rgbox.rely.getAllPreReturns ++ rgbox.guar.getAllPreReturns ++ rgbox.inv.getAllPreReturns ++
        rgbox.prog.getAllPreReturns ++ rgbox.fma.getAllPreReturns
      case rgdia: PreRgdia => rgdia.rely.getAllPreReturns ++ rgdia.guar.getAllPreReturns ++ rgdia.inv.getAllPreReturns ++
        rgdia.run.getAllPreReturns ++ rgdia.prog.getAllPreReturns ++ rgdia.fma.getAllPreReturns
      case vexpr:PreVarprogexpr => vexpr.prog.getAllPreReturns
      case s => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '" + s.simpleClassName+"' in PreExpr.getAllPreReturns", this), location)
    }
  }
  
  /**
   * Returns all preops in this expression
   */
  def getAllPreOp : List[PreOp] = {
    // Binder variable lists, the vl of PreRgbox and PreRgdia, and the optional element of
    // PreLastExc are searched as well.
    this match {
      case p:PreOp => List(p)
      case _:PreAnyXov => Nil
      case _:PreExprMetaVariable => Nil
      case _:NullaryPreExpr | PreNumstring(_, _, _) | PreNumint(_, _, _) | PreTupUpd(_) | PreTupSel(_) => Nil
      // This has no null guard on patnumexpr, unlike the variable and literal queries.
      case p:PreNumexpr => p.patnumexpr.getAllPreOp
      case p:UnaryPreExpr => p.fma.getAllPreOp
      case PrimedXov(fma) => fma.getAllPreOp
      case p:BinaryPreExpr => p.fma1.getAllPreOp ++ p.fma2.getAllPreOp
      case wp: PreWPFma => wp.fma.getAllPreOp ++ wp.prog.getAllPreOp
      // Here the formula comes first, then guar, inv, prog, rely and vl. The other queries start
      // with rely.
      case rgbox: PreRgbox => rgbox.fma.getAllPreOp ++ rgbox.guar.getAllPreOp ++ rgbox.inv.getAllPreOp ++ rgbox.prog.getAllPreOp ++ rgbox.rely.getAllPreOp ++ rgbox.vl.getAllPreExprs.flatMap(_.getAllPreOp)
      case rgdia: PreRgdia => rgdia.fma.getAllPreOp ++ rgdia.guar.getAllPreOp ++ rgdia.inv.getAllPreOp ++ rgdia.run.getAllPreOp ++ rgdia.prog.getAllPreOp  ++ rgdia.rely.getAllPreOp ++ rgdia.vl.getAllPreExprs.flatMap(_.getAllPreOp)
      // Operators found in term are run through getAllPreOp a second time together with the
      // arguments. A PreOp yields List(itself), so they pass through unchanged: f(a) with PreOps f
      // and a gives [f, a].
      case PreAp(term, paramterm) => (term.getAllPreOp ++ paramterm).flatMap(_.getAllPreOp)
      // patvarlist1 is searched after the body, so operators in the list follow those in the body.
      // These cases need only a PreVl, not a PreVl1.
      case PreLambda(vl: PreVl, fma: PreExpr) => (fma.getAllPreOp ++ vl.patvarlist1).flatMap(_.getAllPreOp)
      case PreAll(_, vl: PreVl, fma: PreExpr) => (fma.getAllPreOp ++ vl.patvarlist1).flatMap(_.getAllPreOp)
      case PreEx(_, vl: PreVl, fma: PreExpr) => (fma.getAllPreOp ++ vl.patvarlist1).flatMap(_.getAllPreOp)
      case PreVarprogexpr(_, vl: PreVl, prog: PrePExpr, _) => vl.patvarlist1.flatMap(_.getAllPreOp) ++ prog.getAllPreOp
      // Only a PreOp in the optional part is kept; any other element, or None, gives Nil.
      case PreLastExc(_,opt) => opt.toList.collect { case op: PreOp => op }
      case s => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '" + s.simpleClassName+"' in PreExpr.getAllPreOp", this), location)
    }
  }

  /* get all the prereferences to proc's inside this fma ones */
  def getAllPreProc(knownProcs: Map[String, kiv.prog.Proc]) : List[PreProc] = {
    // Only PreWPFma, PreRgbox, PreRgdia and PreVarprogexpr are searched, along with their
    // exceptions parts where they have them. Every other node, compound or not, returns an empty
    // list without descending. knownProcs is passed down unchanged so the program side can resolve
    // names.
    this match {
      case wp: PreWPFma => wp.prog.getAllPreProc(knownProcs) ++ wp.fma.getAllPreProc(knownProcs) ++ wp.exceptions.getAllPreProc(knownProcs)
      case rgbox: PreRgbox => rgbox.prog.getAllPreProc(knownProcs) ++ List(rgbox.rely, rgbox.guar, rgbox.inv, rgbox.fma).flatMap(_.getAllPreProc(knownProcs)) ++ rgbox.exceptions.getAllPreProc(knownProcs)
      case rgdia: PreRgdia => rgdia.prog.getAllPreProc(knownProcs) ++ List(rgdia.rely, rgdia.guar, rgdia.inv, rgdia.run, rgdia.fma).flatMap(_.getAllPreProc(knownProcs)) ++ rgdia.exceptions.getAllPreProc(knownProcs)
      case vexp:PreVarprogexpr => vexp.prog.getAllPreProc(knownProcs)
      case _ => List()
    }
  }

  /**
    * Return all occurring metavariable
    */
  def getAllMetaVars : List[PreMetaVariable] = {
    // Collects PrePolyTermmv and PreExprMetaVariable nodes. Plain and polymorphic variables are
    // matched first and give Nil.
    this match  {
      case _:PrePolyXov => Nil
      case _:PreXov => Nil
      case ppt:PrePolyTermmv => List(ppt)
      case pemv:PreExprMetaVariable => List(pemv)
      case _:NullaryPreExpr => Nil
      case p:UnaryPreExpr => p.fma.getAllMetaVars
      case PrimedXov(fma) => fma.getAllMetaVars
      case p:BinaryPreExpr => p.fma1.getAllMetaVars ++ p.fma2.getAllMetaVars
      case wp: PreWPFma => wp.prog.getAllMetaVars ++ wp.fma.getAllMetaVars
      case rgbox: PreRgbox => rgbox.rely.getAllMetaVars ++ rgbox.guar.getAllMetaVars ++ rgbox.inv.getAllMetaVars ++ rgbox.prog.getAllMetaVars ++ rgbox.fma.getAllMetaVars ++
        rgbox.vl.getAllPreExprs.flatMap(_.getAllMetaVars)
      case rgdia: PreRgdia => rgdia.rely.getAllMetaVars ++ rgdia.guar.getAllMetaVars ++ rgdia.inv.getAllMetaVars ++ rgdia.run.getAllMetaVars ++ rgdia.prog.getAllMetaVars  ++ rgdia.fma.getAllMetaVars ++
        rgdia.vl.getAllPreExprs.flatMap(_.getAllMetaVars)
      case PreAp(term, paramterm) => term.getAllMetaVars ++ paramterm.flatMap(_.getAllMetaVars)
      // Any PreBinder is handled here through its vl and then its fma, with no PreVl1 restriction.
      case pb:PreBinder => pb.vl.getAllMetaVars ++ pb.fma.getAllMetaVars
      case p:PreNumexpr if p.patnumexpr != null => p.patnumexpr.getAllMetaVars
      case _:PreOp | PreNumint(_, _, _) | PreNumstring(_, _, _) | PreTupUpd(_) | PreTupSel(_) | PreLastExc(_,_) => Nil
      // The variable list's metavariables come before those of prog.
      case PreVarprogexpr(_, vl: PreVl, prog: PrePExpr, _) => vl.getAllMetaVars ++ prog.getAllMetaVars
      case s => throw Typeerror(Prettyprint.xformat("Unknown preexpr ~A of type '" + s.simpleClassName+"' in PreExpr.getAllMetaVars", this), location)
    }
  }
}
