/*
 * Rebuilds an expression bottom-up so that its types and operations become polymorphic: types go
 * through their own make_polymorphic with an element name, heap-specific operations are rewritten
 * to list and tuple operations, and other symbols are renamed through heapauxmap. When
 * withcurrentsig is set, each rebuilt operation is resolved against the current signature by
 * matching its new instance type; otherwise a fresh cached operation is built. The shared settings
 * refargtype, withcurrentsig, elemname and topspecpoly steer every step, and
 * make_polymorphic_norefpair changes refargtype only for the length of one call. check_types then
 * walks a result and throws check_error at the first operation missing from the signature or the
 * first ill-typed application.
 */
package kiv.proofreuse

import kiv.expr._
import kiv.expr.OpXovConstrs._
import kiv.proofreuse.MakePolymorphic._
import kiv.signature.GlobalSig._
import kiv.util.Basicfuns._
import kiv.util.ScalaExtensions._

/**
 * The self-type makes every pattern match below run on the Expr this trait is mixed into.
 */
trait MakePolymorphicExpr { this : Expr =>
/**
 * refargtype is a shared setting, so it is saved, set to typevara for this one conversion, and put
 * back before the result is returned.
 */
def make_polymorphic_norefpair : Expr = {val ra = refargtype; refargtype = typevara; val res = make_polymorphic; refargtype = ra; res }
/**
 * With topspecpoly, the empty element name is tried first; that attempt throws fail when an
 * operation finds no signature match, and orl is also handed the attempt with elemname.
 */
def make_polymorphic : Expr = if (topspecpoly) orl({mk_polymorphic("")}, {mk_polymorphic(elemname) }) else mk_polymorphic(elemname)

/**
 * Structural recursion that threads elemna unchanged into every subterm, type, variable and
 * exception specification.
 */
def mk_polymorphic(elemna : String) : Expr = this match {

// Numerals carry no convertible type and are returned as they are.
case iop: InstOp if iop.numeralp => iop
case iop: InstOp =>
 val InstOp(op@Op(sym,ty,prio,optdom),ity) = iop
 // ADR_DUMMY becomes the null constant of type refof(typevara), instantiated at adrtype; the
 // original instance type is dropped.
 if (op.opsym.name == "ADR_DUMMY") new InstOp(mkcachedop(Symbol("null"),refof(typevara),0,None),adrtype)
 else {
 // hd and tl on reflist become the list selectors, other symbols are renamed via heapauxmap
 val (sym1,prio1) =
   // Only hd and tl whose first argument type is reflist and whose prio is -1 become list
   // selectors with prio 1, e.g. hd : reflist → ref turns into .head; any other symbol is looked
   // up in heapauxmap and kept if absent.
   if (sym == Symbol("hd") && ty.funtypep && ty.typelist.head.tyco.tycosym.name == "reflist" && prio == -1) (Symbol(".head"),1)
   else if (sym == Symbol("tl") && ty.funtypep && ty.typelist.head.tyco.tycosym.name == "reflist" && prio == -1) (Symbol(".tail"),1)
   else (heapauxmap.getOrElse(sym, sym),prio)
 // Built from the shared elemname, not from elemna, so the c check below compares against the same
 // type whichever name is passed in.
 val elemtype = Type.mktyap(Type.mkrawtyco(Symbol(elemname),0),Nil)
 // A pair constructor (× into pair, or ×× into objaux) becomes the 2-tuple constructor, typed by
 // the converted declared type rather than the instance type.
 if ((sym1 == Symbol("×") && ty.funtypep && ty.typ.tyco.tycosym.name== "pair")|| (sym1 == Symbol("××") && ty.funtypep && ty.typ.tyco.tycosym.name== "objaux")) { val pty = ty.make_polymorphic(elemna); new InstOp(mktupconstr(2),pty) }
 else 
 // First selectors (.1 on pair, .obj on objaux) become tuple selector 1 of 2.
 if ((sym1 == Symbol(".1") && ty.funtypep && ty.typelist.head.tyco.tycosym.name== "pair")|| (sym1 == Symbol(".obj") && ty.funtypep && ty.typelist.head.tyco.tycosym.name== "objaux")) { val pty = ty.make_polymorphic(elemna); new InstOp(mktupsel(1,2),pty) }
 else
 // Second selectors (.2 on pair, .aux on objaux) become tuple selector 2 of 2.
 if ((sym1 == Symbol(".2") && ty.funtypep && ty.typelist.head.tyco.tycosym.name== "pair")|| (sym1 == Symbol(".aux") && ty.funtypep && ty.typelist.head.tyco.tycosym.name== "objaux")) { val pty = ty.make_polymorphic(elemna); new InstOp(mktupsel(2,2),pty) }
 else
 {
 // the special constant c : elem becomes the head of the empty list
 if (withcurrentsig && sym1 == Symbol("c") && ty == elemtype) {
   // Candidates for the empty list: nullary [] entries of type list applied to exactly typevara.
   val curops2 = current_sig_entries(Symbol("[]")).filterType[Op]
   val curops3 = curops2.filter(op => !op.typ.funtypep && op.typ.tyco.tycosym.name == "list" && op.typ.tyco.tycoarity == 1 && op.typ.typeargs.head == typevara)
   // Only a message is printed; control falls through to the general operation handling below.
   if (curops3.isEmpty) System.err.println("Could not find head operation for special constant c: elem")
   else {
     val emptylist = curops3.head
     val tysub = Map(typevara -> elemtype)
     val curops = current_sig_entries(Symbol(".head")).filterType[Op]
     // A .head counts only if its argument type is exactly the chosen empty list's type and its
     // result becomes elemtype once typevara is replaced by elemtype.
     val curops1 = curops.filter(op => op.typ.funtypep && op.typ.typ.typesubst(tysub) == elemtype && op.typ.typelist.head == emptylist.typ)
     if (curops1.nonEmpty) {
       val headop = curops1.head
       // Leaves mk_polymorphic at once: c : elem becomes .head([]), both operations instantiated
       // with typevara set to elemtype.
       return ExprConstrs.mkap(new InstOp(headop,headop.typ.typesubst(tysub)),List(new InstOp(emptylist,emptylist.typ.typesubst(tysub))))
     }
     // No head selector was found, so c is handled like any other constant below.
     System.err.println("Could not find head selector for special constant c: elem")
   }
 }
 // The converted instance type is what signature candidates must match and what the result is
 // instantiated at.
 val sity = ity.make_polymorphic(elemna)
 // Without a current signature the operation is rebuilt directly from the renamed symbol,
 // converted type, prio and converted optional domain.
 if (!withcurrentsig) new InstOp(mkcachedop(sym1,ty.make_polymorphic(elemna),prio1,
 optdom.map(_.mk_polymorphic(elemna))),sity) 
 else {
  //update the following line when new tuple stuff is used !
  val curops = if (!op.tupconstropp && !op.tupselopp && !op.tupupdopp) current_sig_entries(op.opsym).filterType[Op] else List(op) 
  // A candidate qualifies when its declared type can be matched against the new instance type
  // sity.
  val correctops = curops.filter(op => op.typ.typematch(sity).nonEmpty)
  if (correctops.nonEmpty)
  {
   // On ambiguity every candidate is reported and the first one in signature order is used.
   if (correctops.tail.nonEmpty) {System.err.println("Several possibilities to"+
   		       "adjust "+sym1.name+" : "+ty); 
                          for(correctop <- correctops) 
                              System.err.println(" "+correctop.opsym.name+" : "+correctop.typ)}  
   new InstOp(correctops.head,sity)  
  } else if (elemna=="") throw fail else 
  {
    System.err.println("Could not adjust "+sym1.name+" : "+ty); 
    // Types mentioning the streamstream sort are converted with the empty element name, all others
    // with elemna.
    val streamraw = if (elemna != "" && !ty.sorts_of_type.map(_.tycosym.name).contains("streamstream")) elemna else ""
    // The resulting operation is built directly and need not be an entry of the current signature.
    new InstOp(mkcachedop(sym1,ty.make_polymorphic(streamraw),prio1,
    optdom.map(_.mk_polymorphic(streamraw))),sity)
  } 
 }}}
 // The destructuring expects exactly three arguments (test, then, else); the node is rebuilt
 // through the Ite pattern.
 case Ap(fct,termlist) if fct.iteopp => 
  val List(polytest,polythn,polyels) = termlist.map(_.mk_polymorphic(elemna))
  FormulaPattern.Ite(polytest,polythn,polyels)
 case Ap(fct,termlist) if fct.modfunopp => 
  // The modfun operator is recreated from the converted function's type so that its own type
  // follows the new argument types.
  val polyfun :: polyargs = termlist.map(_.mk_polymorphic(elemna))
  Ap(mkmodfun_op(polyfun.typ),polyfun :: polyargs)
 case Ap(fct,termlist) => Ap(fct.mk_polymorphic(elemna),termlist.map(_.mk_polymorphic(elemna)))
 case Xov(xs, typ, ind) => mkcachedxov(xs, typ.make_polymorphic(elemna), ind)
 // Bound variables are Xov, and the Xov case returns a cached Xov, so the cast holds for
 // well-formed binders.
 case All(vl,fma) => All(vl.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]), fma.mk_polymorphic(elemna))
 case Ex(vl,fma) => Ex(vl.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]), fma.mk_polymorphic(elemna))
 case Lambda(vl,lambdaexpr) => Lambda(vl.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]), lambdaexpr.mk_polymorphic(elemna))
 case Numexpr(t) => Numexpr(t.mk_polymorphic(elemna)) 
 case OldXov(v) => OldXov(v.mk_polymorphic(elemna).asInstanceOf[Xov])
 // Exception specifications are converted by mk_polymorphic_excs with the same element name.
 case Boxe(prog,fma,e) => Boxe(prog.mk_polymorphic(elemna), fma.mk_polymorphic(elemna),mk_polymorphic_excs(e,elemna))
 case Diae(prog,fma,e) => Diae(prog.mk_polymorphic(elemna), fma.mk_polymorphic(elemna),mk_polymorphic_excs(e,elemna))
 case Sdiae(prog,fma,e) => Sdiae(prog.mk_polymorphic(elemna), fma.mk_polymorphic(elemna),mk_polymorphic_excs(e,elemna))
 case Rgbox0(vl,rely,guar,inv,prog,fma,e) => 
   Rgbox0(vl.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]), rely.mk_polymorphic(elemna), guar.mk_polymorphic(elemna), 
            inv.mk_polymorphic(elemna), prog.mk_polymorphic(elemna), fma.mk_polymorphic(elemna),mk_polymorphic_excs(e,elemna))
 case Rgdia0(vl,rely,guar,inv,run,prog,fma,e) => 
    Rgdia0(vl.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]), rely.mk_polymorphic(elemna), guar.mk_polymorphic(elemna), 
           inv.mk_polymorphic(elemna),run.mk_polymorphic(elemna), prog.mk_polymorphic(elemna), fma.mk_polymorphic(elemna),mk_polymorphic_excs(e,elemna))
 case Varprogexpr(vl,p) =>
   Varprogexpr(vl.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]), p.mk_polymorphic(elemna))
// Temporal operators carry no types of their own; only their operands are converted.
case Until(l,r) => Until(l.mk_polymorphic(elemna),r.mk_polymorphic(elemna))
case Unless(l,r) => Unless(l.mk_polymorphic(elemna),r.mk_polymorphic(elemna))
case Sustains(l,r) => Sustains(l.mk_polymorphic(elemna),r.mk_polymorphic(elemna))
case Tlprefix(l,r) => Tlprefix(l.mk_polymorphic(elemna),r.mk_polymorphic(elemna))
case Alw(f) => Alw(f.mk_polymorphic(elemna))
case Ev(f) => Ev(f.mk_polymorphic(elemna))
case Pall(f) => Pall(f.mk_polymorphic(elemna))
case Pex(f) => Pex(f.mk_polymorphic(elemna))
case Snx(f) => Snx(f.mk_polymorphic(elemna))
case Wnx(f) => Wnx(f.mk_polymorphic(elemna))
// Primed and double-primed variables wrap an Xov, so the converted result is cast back.
case Prime(e) => Prime(e.mk_polymorphic(elemna).asInstanceOf[Xov])
case Dprime(e) => Dprime(e.mk_polymorphic(elemna).asInstanceOf[Xov]) 
 // Blocked and Laststep hold no subterms and are returned unchanged.
 case Blocked => this 
 case Laststep => this
 // Operations listed in LastExc are converted as Op values, not as expressions.
 case LastExc(e) => LastExc(e.map(_.make_polymorphic(elemna).asInstanceOf[Op])) 
 case Star(e) => Star(e.mk_polymorphic(elemna))
}

  

/**
 * Returns normally only if every checked node passes; the first failure throws check_error with
 * the offending term.
 */
def check_types : Unit = this match {
     case iop: InstOp if iop.numeralp => ()
     // Tuple operations are accepted without a signature lookup.
     case InstOp(op,_) if op.tupconstropp || op.tupselopp || op.tupupdopp => ()
     // The operation, with its exact type, must be among the signature entries for its symbol.
     case InstOp(op,_) if !current_sig_entries(op.opsym).filterType[Op].contains(op) =>
		 throw check_error(this," is not in currentsig")
     case InstOp(_,_) => ()
     case Ap(fct,termlist) =>
		 if (!fct.typ.funtypep)
			throw check_error(fct," does not have function type")
		 // Argument types must equal the parameter types exactly, with no instantiation: a
		 // function of int × int → bool applied to one int fails here.
		 if (fct.typ.typelist != (termlist.map(_.typ)))
			throw check_error(this," is an illtyped application")
                 // Subterms are checked after the node itself; the map is run only for its side
                 // effects.
                 fct.check_types; termlist.map(_.check_types)
     // Variables, and the variable lists of binders below, are not checked.
     case Xov(_,_,_) => ()
     case All(vl,fma) => fma.check_types
     case Ex(vl,fma) => fma.check_types
     case Lambda(vl,lambdaexpr) => lambdaexpr.check_types
     case Numexpr(t) => t.check_types
     case OldXov(_) => ()
     // For each exception specification the formula is checked, and an operation-based one must
     // name a non-tuple operation present in the signature.
     case Boxe(prog,fma,e) => prog.check_types; fma.check_types;
                                     for(ex <- e) {
                                                    ex.fma.check_types;                   
                                                    if(ex.opexceptionp) {
                                                           val op = ex.asInstanceOf[OpExceptionSpecification].op
                                                           if(!op.tupconstropp && !op.tupselopp && !op.tupupdopp) {
                                                             val curops = current_sig_entries(op.opsym).filterType[Op]
                                                             if (!curops.contains(op))
                                                               throw check_error(op.toInstOp," is not in currentsig")
                                                           }
                                                    }
                                     }
     case Diae(prog,fma,e) => prog.check_types; fma.check_types;
                                     for(ex <- e) {
                                                    ex.fma.check_types;                   
                                                    if(ex.opexceptionp) {
                                                           val op = ex.asInstanceOf[OpExceptionSpecification].op
                                                           if(!op.tupconstropp && !op.tupselopp && !op.tupupdopp) {
                                                             val curops = current_sig_entries(op.opsym).filterType[Op]
                                                             if (!curops.contains(op))
                                                               throw check_error(op.toInstOp," is not in currentsig")
                                                           }
                                                    }
                                     }
     case Sdiae(prog,fma,e) => prog.check_types; fma.check_types;
                                     for(ex <- e) {
                                                    ex.fma.check_types;                   
                                                    if(ex.opexceptionp) {
                                                           val op = ex.asInstanceOf[OpExceptionSpecification].op
                                                           if(!op.tupconstropp && !op.tupselopp && !op.tupupdopp) {
                                                             val curops = current_sig_entries(op.opsym).filterType[Op]
                                                             if (!curops.contains(op))
                                                               throw check_error(op.toInstOp," is not in currentsig")
                                                           }
                                                    }
                                     }
     // Rely, guarantee, invariant, program, formula and exception specifications are checked; the
     // variable list is not.
     case Rgbox0(vl,rely,guar,inv,prog,fma,exc) => rely.check_types; guar.check_types; inv.check_types; prog.check_types; fma.check_types;
                                     for(ex <- exc) {
                                                    ex.fma.check_types;                   
                                                    if(ex.opexceptionp) {
                                                           val op = ex.asInstanceOf[OpExceptionSpecification].op
                                                           if(!op.tupconstropp && !op.tupselopp && !op.tupupdopp) {
                                                             val curops = current_sig_entries(op.opsym).filterType[Op]
                                                             if (!curops.contains(op))
                                                               throw check_error(op.toInstOp," is not in currentsig")
                                                           }
                                                    }
                                     }
     case Rgdia0(vl,rely,guar,inv,run,prog,fma,exc) => rely.check_types; guar.check_types; inv.check_types; run.check_types; prog.check_types; fma.check_types;
                                     for(ex <- exc) {
                                                    ex.fma.check_types;                   
                                                    if(ex.opexceptionp) {
                                                           val op = ex.asInstanceOf[OpExceptionSpecification].op
                                                           if(!op.tupconstropp && !op.tupselopp && !op.tupupdopp) {
                                                             val curops = current_sig_entries(op.opsym).filterType[Op]
                                                             if (!curops.contains(op))
                                                               throw check_error(op.toInstOp," is not in currentsig")
                                                           }
                                                    }
                                     }
     case Varprogexpr(vl,p) => p.check_types
     case Until(l,r) => l.check_types; r.check_types
     case Unless(l,r) => l.check_types; r.check_types
     case Sustains(l,r) => l.check_types; r.check_types
     case Tlprefix(l,r) => l.check_types; r.check_types
     case Alw(f) => f.check_types
     case Ev(f) => f.check_types
     case Pall(f) => f.check_types
     case Pex(f) => f.check_types
     case Snx(f) => f.check_types
     case Wnx(f) => f.check_types
     // Primed variables, Blocked, Laststep and the operations in LastExc are not checked.
     case Prime(_) => ()
     case Dprime(_) => ()
     case Blocked => ()
     case Laststep => ()
     case LastExc(opl) => ()
     case Star(e) => e.check_types
}
}
