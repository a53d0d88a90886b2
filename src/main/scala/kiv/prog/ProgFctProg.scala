/*
 * Gives Prog structural queries and rewrites by matching on the program's constructor and
 * recursing into its children. The queries are atomicity, collected subprograms, procedure names
 * and calls, and flattened compositions and or-chains. The rewrites are a generic map over direct
 * subprograms and re-association of compositions. progToLabProg appends labelled return
 * annotations wherever the program can end. LabprogToProg strips returns and labels again, turning
 * branches that return into their starred variants. Several matches reject constructors they
 * cannot handle, such as Precall or parallel programs, by throwing Typeerror.
 */
package kiv.prog

import kiv.expr.{PExpr, Xov}
import kiv.util.{Primitive, Typeerror}

trait ProgFctProg { this: Prog =>
  def isAtomic: Boolean = this match {
    case Skip | _:Throw0 => true
    // A parallel assignment is atomic only if none of its assignments has a term that is a program
    // rather than an expression.
    case Parasg1(ass) => !ass.exists(asg => asg.asgp && !asg.term.exprp)
    case p @ Itlif0(bxp, prog1, prog2) =>
      // An if* is atomic only if its test is a plain expression and both branches are atomic.
      p.bxp.exprp && p.prog1.isAtomic && p.prog2.isAtomic
    case Itllet(vdl, prog) => !vdl.exists(vd => vd.vardeclp && !vd.term.exprp) && prog.isAtomic
    case Itlchoose(vl, bxp, prog, prog2) => prog.isAtomic && prog2.isAtomic
    case _: Annotated | _: Labeled3 => optProg.isEmpty || optProg.get.isAtomic
    // Annotations and labels without a program are dropped first. Comp(Annotated(..., None), x:=1)
    // therefore reduces to [x:=1] and is atomic exactly when x:=1 is, while two real statements
    // are never atomic.
    case p @ Comp(_,_) => {val ps = p.flatten_comp.filterNot(x => (x.annotatedp && x.optProg.isEmpty) || (x.labeledp && x.optProg.isEmpty)); ps.isEmpty || (ps.tail.isEmpty && ps.head.isAtomic)}
    case Itlpor(prog1, prog2) => prog1.isAtomic && prog2.isAtomic
    // A return is atomic when it returns nothing or a plain expression.
    case ReturnProg(_, r) => r.isEmpty || r.get.exprp
    case Call(_,_) | If0(_,_,_) | Let(_,_) | AnyWhile(_,_) | Loop(_,_) | TryCatch(_,_) | MatchProg(_,_) |
         When(_) | Choose(_,_,_,_) | Abort => false
    case Por(_,_) | Await(_) | Forall(_,_,_,_) | Pstar(_) | Bcall(_,_,_) | AnyPar(_,_) | Exprprog(_) => false
    case Atomic(_,_,_) => true
    case Pblocked | IntPar(_,_,_,_,_,_) => false
    case Precall(_,_) => throw Typeerror("Illegal Precall in isAtomic")
    case r @ ReturnAsg(_, _) => r.body.isAtomic
  }

  /**
   * The result starts with this program itself. Children are merged with Primitive.detunion, and
   * assignment terms, let terms, tests and call value parameters add subprograms only when they
   * are programs, not plain expressions.
   */
  def subprograms: List[Prog] = {val p=this; p :: (p match {
      case Parasg1(ass) => Primitive.detunionmap((asg:Assign)=>asg.term.subprograms, ass.filter(asg=>asg.asgp&&(!asg.term.exprp)))
      case Skip | Throw0(_,_) | Pblocked | Abort | Await(_) | Exprprog(_) => Nil
      case Atomic(_,_,_) | Loop(_,_) | _: UnaryProg | Forall(_,_,_,_) => p.prog.subprograms
      case Call(_,pl) => Primitive.detunionmap((x:PExpr)=>x.subprograms,pl.avalueparams.filterNot(x=>x.exprp))
      case Bcall(_,pl,_) => Primitive.detunionmap((x:PExpr)=>x.subprograms,pl.avalueparams.filterNot(x=>x.exprp))
      case _: AnyIf => if(p.bxp.exprp) Primitive.detunion(p.prog1.subprograms, p.prog2.subprograms)
                else Primitive.detunion(p.bxp.subprograms,Primitive.detunion(p.prog1.subprograms,p.prog2.subprograms))
      case AnyWhile(bxp,_) => if(bxp.exprp) p.prog.subprograms else Primitive.detunion(bxp.subprograms,p.prog.subprograms)
      case Annotated(_,_,_,optprog) => optprog.toList.flatMap(_.subprograms)
      case Labeled3(_,_,_,_,optprog) => optprog.toList.flatMap(_.subprograms)
      case Comp(_,_) | AnyPar(_,_) | IntPar(_,_,_,_,_,_) | AnyPor(_,_) => Primitive.detunion(p.prog1.subprograms,p.prog2.subprograms)
      case AnyChoose(_,_,_,_) => Primitive.detunion(p.prog.subprograms,p.prog2.subprograms)
      case AnyLet(vdl,_) => Primitive.detunion(p.prog.subprograms,Primitive.detunionmap((vd:Vdecl)=>vd.term.subprograms, vdl.filter(vd=>vd.vardeclp&&(!vd.term.exprp))))
      // Handler programs are deduplicated with distinct before they are merged.
      case TryCatch(prog, handlers) => val handlerProgs = handlers.map(_.prog).distinct
        Primitive.detunion(prog.subprograms, Primitive.detunionmap((x:PExpr)=>x.subprograms,handlerProgs))
      case MatchProg(_, matchCases) => val matchCaseProgs = matchCases.map(_.prog).distinct
        Primitive.detunionmap((x:PExpr)=>x.subprograms,matchCaseProgs)
      case ReturnProg(_, retexp) => Primitive.detunionmap((x:PExpr)=>x.subprograms,retexp.toList)
      case Precall(_,_) => throw Typeerror("Illegal Precall in Prog.subprograms.")
      case ReturnAsg(asss, proc) => p.body.subprograms
    })
  }

  /**
   * The statements of a composition from left to right, whatever its nesting; any other program
   * is its only statement.
   */
  def flatten_comp: List[Prog] = this match {
    // Comp(Comp(a,b),c) gives [a,b,c].
    case Comp(p1, p2) => p1.toProg.flatten_comp ::: p2.toProg.flatten_comp
    case _ => List(this)
  }
  def comp_to_list: List[Prog] = flatten_comp

  /**
   * The first statement of a (nested) composition; of an assignment x := t whose term is a
   * program (a call returning a value), the statement that t starts with; of a body that returns
   * no value (ReturnAsg(None, body), as call right leaves it), the statement the body starts with.
   */
  def leading_seq_stm: Prog = this match {
    case Comp(p1, _) => p1.leading_seq_stm
    // Only a single assignment whose term is itself a program is followed into that term.
    case Parasg1(List(Asg(_, t: Prog))) => t.leading_seq_stm
    case ReturnAsg(None, body) => body.leading_seq_stm
    case _ => this
  }

  /**
   * The alternatives of nested or-programs (Por) from left to right.
   */
  def por_to_list: List[Prog] = this match {
    case Por(p1, p2) => p1.toProg.por_to_list ::: p2.toProg.por_to_list
    case _ => List(this)
  }

  /**
   * The program with f applied to each direct subprogram; f also gets the variables that this
   * program binds there. Tests, terms and declarations stay, and nothing is rebuilt when f returns
   * every subprogram itself.
   */
  def map_subprogs(f: (PExpr, List[Xov]) => PExpr): Prog = {
    // g gives f no bound variables. Only let bodies, the first program of a choose, forall bodies
    // and match cases receive the variables they bind.
    def g(p: PExpr) = f(p, Nil)
    this match {
      case p: BinaryProg => p.BinaryProg(g(p.prog1), g(p.prog2))
      case p: AnyIf => p.AnyIf(p.bxp, g(p.prog1), p.optprog2.map(g))
      case p: AnyWhile => p.AnyWhile(p.bxp, g(p.prog))
      case p: AnyLet => p.AnyLet(p.vdl, f(p.prog, p.vdl.map(_.vari)))
      // Only the first program sees the chosen variables; the second program gets none.
      case p: AnyChoose => p.AnyChoose(p.choosevl, p.simplebxp, f(p.prog, p.choosevl), g(p.prog2))
      case p: UnaryProg => p.UnaryProg(g(p.prog))
      // From here on, a node is rebuilt only when some child came back as a different object
      // (compared with eq), so unchanged subtrees stay shared.
      case Loop(p, cxp) => val sp = g(p); if (sp eq p) this else Loop(sp, cxp)
      case Forall(vl, bxp, p, optrgfair) => val sp = f(p, vl); if (sp eq p) this else Forall(vl, bxp, sp, optrgfair)
      case Atomic(mt, bxp, p) => val sp = g(p); if (sp eq p) this else Atomic(mt, bxp, sp)
      case IntPar(lbl1, p1, lbl2, p2, fair, prec) =>
        val (sp1, sp2) = (g(p1), g(p2))
        if ((sp1 eq p1) && (sp2 eq p2)) this else IntPar(lbl1, sp1, lbl2, sp2, fair, prec)
      case TryCatch(p, handlers) =>
        val shandlers = Primitive.smapcar((h: ExceptionHandler) => h match {
          case OpHandler(op, hp) => val shp = g(hp); if (shp eq hp) h else OpHandler(op, shp)
          case DefaultHandler(hp) => val shp = g(hp); if (shp eq hp) h else DefaultHandler(shp)
        }, handlers)
        val sp = g(p)
        if ((sp eq p) && (shandlers eq handlers)) this else TryCatch(sp, shandlers)
      case MatchProg(matchVar, matchCases) =>
        val scases = Primitive.smapcar((mc: MatchCase) => { val sp = f(mc.prog, mc.matchPat.vars); if (sp eq mc.prog) mc else MatchCase(mc.matchPat, sp) }, matchCases)
        if (scases eq matchCases) this else MatchProg(matchVar, scases)
      case ReturnAsg(optXov, body) => val sbody = g(body); if (sbody eq body) this else ReturnAsg(optXov, sbody)
      case Annotated(optlabel, optaction, al, optprog) =>
        val soptprog = optprog.map(g)
        // orNull turns None into null, so two missing programs compare equal and the node is kept.
        if (soptprog.orNull eq optprog.orNull) this else Annotated(optlabel, optaction, al, soptprog)
      case Labeled3(label, proc, optaction, substlist, optprog) =>
        val soptprog = optprog.map(g)
        if (soptprog.orNull eq optprog.orNull) this else Labeled3(label, proc, optaction, substlist, soptprog)
      case _ => this
    }
  }

  /**
   * Re-associates to the right only along the leftmost spine until the first component is not a
   * composition. Comp(Comp(Comp(a,b),c),d) becomes Comp(Comp(a,b),Comp(c,d)) and then
   * Comp(a,Comp(b,Comp(c,d))); deeper parts are not touched.
   */
  def split_leadingstm: Prog = this match {
    case Comp(Comp(alpha1,alpha2),alpha3) => Comp(alpha1,Comp(alpha2,alpha3)).split_leadingstm
    case _ => this
  }

  /**
   * Holds for skip, for abort, for a parallel assignment whose terms are all expressions and for
   * an acall whose value parameters are all expressions.
   */
  def atstmtp = skipp || abortp ||
    (parasgp && parasgp && assignlist1.forall(x => !x.asgp || x.term.exprp)) ||
    (acallp && apl.avalueparams.forall(_.exprp))

  /**
   * Unlike subprograms, this appends lists with ::: and so keeps duplicates in traversal order. A
   * call contributes its own name before the names inside its program-valued parameters.
   */
  def get_procnames : List[Proc] = {val p=this; p match {
    case Parasg1(ass) => ass.filter(asg=>asg.asgp&&(!asg.term.exprp)).flatMap(asg => asg.term.get_procnames)
    case Skip | Abort | Pblocked | Throw0(_,_) | Await(_) => Nil
    case Exprprog(_) => Nil
    case Call(pn,pl) => pn :: pl.avalueparams.filter(x=>(!x.exprp)).flatMap(_.get_procnames)
    case _: AnyIf => if(p.bxp.exprp) {p.prog1.get_procnames ::: p.prog2.get_procnames}
    else {p.bxp.get_procnames ::: p.prog1.get_procnames ::: p.prog2.get_procnames}
    case AnyLet(vdl,_) => vdl.filter(vd=>vd.vardeclp&&(!vd.term.exprp)).flatMap(vd => vd.term.get_procnames) ::: p.prog.get_procnames
    case Comp(_,_) | IntPar(_,_,_,_,_,_) | AnyPar(_,_) | AnyPor(_,_) => p.prog1.get_procnames ::: p.prog2.get_procnames
    case AnyChoose(_,_,_,_) => p.prog.get_procnames ::: p.prog2.get_procnames
    case AnyWhile(bxp,_)  => if(bxp.exprp) p.prog.get_procnames else bxp.get_procnames ::: p.prog.get_procnames
    case When(_) | Pstar(_) | Loop(_,_) | Atomic(_,_,_) | Forall(_,_,_,_) => p.prog.get_procnames
    case TryCatch(_, handlers) => val l = p.prog.get_procnames
      l ::: handlers.flatMap(h => h.prog.get_procnames)
    case MatchProg(_, matchCases) => matchCases.flatMap(mc => mc.prog.get_procnames)
    case Bcall(pn,pl,_) => pn :: pl.avalueparams.filter(x=>(!x.exprp)).flatMap(_.get_procnames)
    case Precall(_,_) => Nil
    case Annotated(_,_,_,optprog) => optprog.toList.filter(x=> !x.exprp).flatMap(_.get_procnames)
    case Labeled3(_,_,_,_,optprog) => optprog.toList.filter(x=> !x.exprp).flatMap(_.get_procnames)
    case ReturnProg(_, retexp) => retexp.toList.filter(x => !x.exprp).flatMap(_.get_procnames)
    case ReturnAsg(asss, proc) => p.body.get_procnames
  } }

  /**
   * Returns the call nodes themselves (Call, Precall, Bcall) without looking into their
   * parameters; duplicates are kept.
   */
  def get_calls : List[Prog] = { val p=this; p match {
    case Parasg1(ass) => ass.filter(asg=>asg.asgp&&(!asg.term.exprp)).flatMap(asg => asg.term.get_calls)
    case Skip | Abort | Pblocked | Throw0(_,_) | Exprprog(_) | Await(_) => Nil
    case Call(_,_) | Precall(_,_) | Bcall(_,_,_) => List(p)
    case _: AnyIf => (if(!p.bxp.exprp) p.bxp.get_calls else Nil) ::: p.prog1.get_calls ::: p.prog2.get_calls
    case AnyLet(vdl,_)    => vdl.filter(vd=>vd.vardeclp&&(!vd.term.exprp)).flatMap(vd => vd.term.get_calls) ::: p.prog.get_calls
    case Comp(_,_) | IntPar(_,_,_,_,_,_) | AnyPar(_,_) | AnyPor(_,_) => p.prog1.get_calls ::: p.prog2.get_calls
    case AnyChoose(_,_,_,_) => p.prog.get_calls ::: p.prog2.get_calls
    case AnyWhile(bxp,_)  => (if(!bxp.exprp) bxp.get_calls else Nil) ::: p.prog.get_calls
    case Loop(_,_) | Pstar(_) | When(_) | Atomic(_,_,_) | Forall(_,_,_,_) => p.prog.get_calls
    case TryCatch(_, handlers) => val l = p.prog.get_calls
      l ::: handlers.flatMap(h => h.prog.get_calls)
    case MatchProg(_, matchCases) => matchCases.flatMap(mc => mc.prog.get_calls)
    case Annotated(_,_,_,optprog) => optprog.toList.filter(x=> !x.exprp).flatMap(_.get_calls)
    case Labeled3(_,_,_,_,optprog) => optprog.toList.filter(x=> !x.exprp).flatMap(_.get_calls)
    case ReturnProg(_, retexp) => retexp.toList.filter(x => !x.exprp).flatMap(_.get_calls)
    case ReturnAsg(asss, proc) => p.body.get_calls
    } }

  /**
   * Some(p) is the program without returns and labels. None means the program ends in a return,
   * which callers replace by Skip or drop.
   */
  def LabprogToProg:Option[PExpr] = {
    // A branch that returned becomes Skip; one that did not gets Skip prefixed. Both forms are
    // needed by the starred constructs built below.
    def opttoskip(optp:Option[PExpr]) = optp match {case None=>Skip case Some(p)=>Comp(Skip,p)}
    this match {
      case Skip | Abort | Pblocked | Throw0(_,_) => Some(this)
      // If the second part is a return, the whole result is the first part's conversion, which may
      // itself be None. A return in the first part while the second part continues raises
      // Typeerror.
      case Comp(p1,p2) => p2.LabprogToProg match{
        case None => p1.LabprogToProg
        case Some(p2) => Some(Comp(p1.LabprogToProg.getOrElse(throw Typeerror(List("Illegal nonfinal return in LabprogToProg"))),p2))
      }
      case Call(_,_) | Precall(_,_) | Bcall(_,_,_) | Parasg1(_) => Some(this)
      case If0(bxp,prog,optprog2) => {
        val p1=prog.LabprogToProg; val optp2=optprog2 match {case None=>Some(Skip) case Some(p)=>p.LabprogToProg}
        // Stays a plain if only when neither branch returns. A missing else-branch does not
        // return and stays missing in a plain if.
        if(!p1.isEmpty && !optp2.isEmpty) Some(If0(bxp,p1.get,optprog2.flatMap(_ => optp2)))
        else Some(Itlif0(bxp,opttoskip(p1),Some(opttoskip(optp2))))
      }
      // An if* must have an else-branch. Its converted else-branch is passed on as an Option and
      // may be None when it returns.
      case Itlif0(bxp,prog,optprog2) => if(optprog2.isEmpty) throw Typeerror(List("Illegal empty else-branch of if* in LabprogToProg"))
      else Some(Itlif0(bxp,prog.LabprogToProg.getOrElse(throw Typeerror(List("Illegal return in then-branch of if* in LabprogToProg"))),optprog2.get.LabprogToProg))
      // A body that ends in a return becomes Skip in a let*; otherwise its conversion is kept.
      case Let(vdl,prog) => { val prog1=prog.LabprogToProg
        if(prog1.isEmpty) Some(Itllet(vdl,Skip)) // last command is return
        else Some(Let(vdl,prog1.get))
      }
      case Itllet(vdl,prog) => Some(Itllet(vdl,prog.LabprogToProg.getOrElse(throw Typeerror(List("Illegal return in let* in LabprogToProg")))))
      case While(bxp,prog) => Some(While(bxp,prog.LabprogToProg.getOrElse(throw Typeerror(List("Illegal return in while in LabprogToProg")))))
      case Itlwhile(bxp,prog) => Some(Itlwhile(bxp,prog.LabprogToProg.getOrElse(throw Typeerror(List("Illegal return in while* in LabprogToProg")))))
      case Loop(p,cxp) => Some(Loop(p.LabprogToProg.getOrElse(throw Typeerror(List("Illegal return in loop in LabprogToProg"))),cxp))
      case Pstar(p) => Some(Pstar(p.LabprogToProg.getOrElse(throw Typeerror(List("Illegal return in pstar in LabprogToProg")))))
      case When(prog) => Some(When(prog.LabprogToProg.getOrElse(throw Typeerror(List("Illegal return in when in LabprogToProg")))))
      // Parallel programs and expression programs cannot be converted.
      case IntPar(_,_,_,_,_,_) | Exprprog(_) | AnyPar(_,_) => throw Typeerror(List("Illegal program in when in LabprogToProg"))
      case Await(_) => Some(this)
      case Por(p1,p2) => {
        val p1_ = p1.LabprogToProg; val p2_ = p2.LabprogToProg
        // As with If0: the result stays a plain or only if neither alternative returns; otherwise
        // it becomes or* with Skip in place of each returning alternative.
        if(!p1_.isEmpty&& !p2_.isEmpty) Some(Por(p1_.get,p2_.get))
        else Some(Itlpor(opttoskip(p1_),opttoskip(p2_)))
      }
      case Itlpor(p1,p2) => Some(Itlpor(p1.LabprogToProg.getOrElse(throw Typeerror(List("Illegal return in first branch of or* in LabprogToProg"))),p2.LabprogToProg.getOrElse(throw Typeerror(List("Illegal return in second banch of or* in LabprogToProg")))))
      case Atomic(mvt,bxp,prog) => Some(Atomic(mvt,bxp,prog.LabprogToProg.getOrElse(throw Typeerror(List("Illegal return in atomic in LabprogToProg")))))
      case Choose(vl,bxp,p1,p2) => { val p1_ =p1.LabprogToProg;val p2_ =p2.LabprogToProg
        // Same rule as for or: a plain choose only if neither part returns; otherwise a choose*.
        if(!p1_.isEmpty&& !p2_.isEmpty) Some(Choose(vl,bxp,p1.LabprogToProg.get,p2.LabprogToProg.get))
        else Some(Itlchoose(vl,bxp,opttoskip(p1.LabprogToProg),opttoskip(p2.LabprogToProg)))
      }
      case Itlchoose(vl,bxp,prog,prog2) => Some(Itlchoose(vl,bxp,prog.LabprogToProg.getOrElse(throw Typeerror(List("Illegal return in body of choose in LabprogToProg"))),prog2.LabprogToProg.getOrElse(throw Typeerror(List("Illegal return in ifnone-case of choose in LabprogToProg")))))
      case TryCatch(prog, handlers) => Some(TryCatch(prog.LabprogToProg.getOrElse(throw Typeerror(List("Illegal return in bodyNProg of try-catch in LabprogToProg"))),
        handlers.map {
          case OpHandler(op, prog) => OpHandler(op, prog.LabprogToProg.getOrElse(throw Typeerror(List("Illegal return in handler of try-catch in LabprogToProg"))))
          case DefaultHandler(prog) => DefaultHandler(prog.LabprogToProg.getOrElse(throw Typeerror(List("Illegal return in default hanlder of try-catch in LabprogToProg"))))
        }
      ))
      case MatchProg(matchVar, matchCases) => Some(MatchProg(matchVar,matchCases.map(mc => MatchCase(mc.matchPat, mc.prog.LabprogToProg.getOrElse(throw Typeerror(List("Illegal return in case of match in LabprogToProg")))))))
      case Forall(vl,bxp,prog,form) => Some(Forall(vl,bxp,prog.LabprogToProg.getOrElse(throw Typeerror(List("Illegal return in forall in LabprogToProg"))),form))
      case Annotated(_, _, _, optProg) => {
        optProg match {
          // The annotation or label is dropped and only its program is kept; without a program the
          // node is kept as it is.
          case Some(prog) => prog.LabprogToProg
          case None => Some(this)
        }
      }
      case Labeled3(_, _, _, _, optProg) =>
        optProg match {
          case Some(prog) => prog.LabprogToProg
          case None => Some(this)
        }
      // A return converts to None, which the enclosing constructs act on.
      case ReturnProg(_, _) => None
      case ReturnAsg(_, _) => throw Typeerror(List("Illegal return assignment in LabprogToProg"))
    }
  }

  def progToLabProg(label:String,retlab:String):PExpr = {
    // cnt numbers the return annotations in the order they are created, so the labels are label1,
    // label2 and so on.
    var cnt:Int= 0
    def nextLab = { cnt += 1; label+cnt}
    def addret(prog:Prog, optretlab :Option[String]) = optretlab match {
      case None => prog
      // Appends an annotated return to retlab under a fresh label. For progToLabProg("l","r") on
      // Comp(x:=1, y:=2), the result is Comp(x:=1, Comp(y:=2, Annotated(Some("l1"), None, Nil,
      // Some(ReturnProg(Some("r"), None))))).
      case Some(retlab) => Comp(prog,Annotated(Some(nextLab), None, Nil, Some(ReturnProg(Some(retlab), None))))
    }
    def conv(prog:Prog, optretlab :Option[String]):Prog = {
      prog match {
        case Skip | Abort | Pblocked | Throw0(_,_) => addret(prog,optretlab)
        // Only the second part can end the program, so only it receives the return label.
        case Comp(p1,p2) => Comp(conv(p1.asInstanceOf[Prog],None),conv(p2.asInstanceOf[Prog],optretlab))
        case Call(_,_) | Precall(_,_) | Bcall(_,_,_) | Parasg1(_) => addret(prog,optretlab)
        // With a return label, a missing else-branch becomes Skip followed by the return, so both
        // paths end in a return. A missing else of if* is not filled.
        case If0(bxp,prog,optprog2) => If0(bxp,conv(prog.asInstanceOf[Prog],optretlab),optprog2.map(x => conv(x.asInstanceOf[Prog],optretlab)).orElse(optretlab.map(_ => addret(Skip,optretlab))))
        case Itlif0(bxp,prog,optprog2) => Itlif0(bxp,conv(prog.asInstanceOf[Prog],optretlab),optprog2.map(x => conv(x.asInstanceOf[Prog],optretlab)))
        case Let(vdl,prog) => Let(vdl,conv(prog.asInstanceOf[Prog],optretlab))
        case MatchProg(matchVar,matchCases) => MatchProg(matchVar,matchCases.map(mc => MatchCase(mc.matchPat, conv(mc.prog.asInstanceOf[Prog],optretlab))))
        case Itllet(vdl,prog) => Itllet(vdl,conv(prog.asInstanceOf[Prog],optretlab))
        // Loop bodies get no return; the return is appended after the whole loop instead.
        case While(bxp,prog) => addret(While(bxp,conv(prog.asInstanceOf[Prog],None)),optretlab)
        case Itlwhile(bxp,prog) => addret(Itlwhile(bxp,conv(prog.asInstanceOf[Prog],None)),optretlab)
        case Loop(p,cxp) => addret(Loop(conv(p.asInstanceOf[Prog],None),cxp),optretlab)
        case Pstar(p) => addret(Pstar(conv(p.asInstanceOf[Prog],None)),optretlab)
        case When(prog) => When(conv(prog.asInstanceOf[Prog],optretlab))
        case IntPar(_,_,_,_,_,_) | AnyPar(_,_) | Exprprog(_) => throw Typeerror(List("Illegal program in when in ProgToLabprg"))
        case Await(_) => addret(prog,optretlab)
        case Por(p1,p2) => Por(conv(p1.asInstanceOf[Prog],optretlab),conv(p2.asInstanceOf[Prog],optretlab))
        case Itlpor(p1,p2) => Itlpor(conv(p1.asInstanceOf[Prog],optretlab),conv(p2.asInstanceOf[Prog],optretlab))
        case Atomic(mvt,bxp,prog) => Atomic(mvt,bxp,conv(prog.asInstanceOf[Prog],optretlab))
        case p @ Choose(vl,bxp,p1,p2) => Choose(vl,bxp,conv(p1.asInstanceOf[Prog],optretlab),conv(p.prog2.asInstanceOf[Prog],optretlab))
        case p @ Itlchoose(vl,bxp,p1,p2) => Itlchoose(vl,bxp,conv(p1.asInstanceOf[Prog],optretlab),conv(p.prog2.asInstanceOf[Prog],optretlab))
        case TryCatch(prog, handlers) => TryCatch( conv(prog.asInstanceOf[Prog], optretlab), handlers.map{
          case OpHandler(op, prog) => OpHandler(op, conv(prog.asInstanceOf[Prog], optretlab))
          case DefaultHandler(prog) => DefaultHandler(conv(prog.asInstanceOf[Prog], optretlab))
        })
        case Forall(vl,bxp,prog,form) => Forall(vl,bxp,conv(prog.asInstanceOf[Prog],optretlab),form)
        case Annotated(_, _, _, _) | Labeled3(_,_,_,_,_) => throw Typeerror(List("Illegal labelled program in ProgToLabprg"))
        case ReturnProg(_, _) => throw Typeerror(List("Illegal return program in ProgToLabprg"))
        case ReturnAsg(_, _) => throw Typeerror(List("Illegal return assignment in ProgToLabprg"))
      }
    }
    // The whole program gets the return label, so each path that ends it gets an appended return.
    conv(this,Some(retlab))
  }

  /**Trennt die Zuweisungen, deren Argumente unter exprp liegen von dem Rest-Programm. **/
  def split_leading_asgs(vl:List[Xov]):(Option[Prog],Option[PExpr]) = {
    // Result is (leading assignments, rest), and at least one side is defined. When the rest is
    // None, the assignments are Some, which the .get in the composition case relies on.
    val p = this
    // Only parallel assignments whose terms are all expressions can lead. One that shares a
    // variable with vl, as given by vrs_parasg1(Nil), stays in the rest.
    if(p.parasgp && p.parasgp && p.assignlist1.forall(x => !x.asgp || x.term.exprp)) {
      if(!Primitive.disjoint_eq(vl,p.vrs_parasg1(Nil))) (None, Some(p))
      else (Some(p),None)
    } else if (p.compp) {
      // With vl=[x], Comp(y:=1, Comp(x:=2, z:=3)) gives (Some(y:=1), Some(Comp(x:=2, z:=3))). The
      // split continues into prog2 only when prog1 was entirely assignments.
      val (asgs,pr) = p.prog1.split_leading_asgs(vl)
      if (pr.isDefined)
        if (asgs.isDefined) (asgs, Some(Comp(pr.get, p.prog2)))
        else (None,Some(p))
      else {
        val (asgs2,pr2) = p.prog2.split_leading_asgs(vl);
        if (asgs2.isDefined) (Some(Comp(asgs.get, asgs2.get)), pr2)
        else (asgs, pr2)
      }
    } else (None,Some(p))
  }
}
