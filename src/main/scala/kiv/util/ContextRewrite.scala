/*
 * Trims a position path (a list of child indices) through an expression, program or sequent down
 * to the prefix that context rewriting follows, and returns that prefix with the node it ends at
 * as a rule argument. Expressions, program expressions, pseudo applications and programs each have
 * a method that matches on the node, reads the head index, picks a child and calls the matching
 * method on it. As the recursion unwinds, xcons and xappend put the consumed indices back in front
 * of the returned path. An empty path, or an index into a part that is not followed, returns the
 * current node with an empty path, so the prefix ends at that node.
 */
package kiv.util 

import kiv.expr._
import kiv.prog._
import kiv.rule.Rulearg    
import kiv.rule.Fmaarg
import kiv.rule.Progarg
import kiv.util.ContextRewrite._

object ContextRewrite{  
  /**
   * Puts one consumed index in front of a child's result path and passes the reached node through
   * unchanged, so each recursion level rebuilds its own step.
   */
  def xcons[B](no : Int, path_fmaprog : ( List[Int], B)) : ( List[Int], B ) = 
    (no :: path_fmaprog._1, path_fmaprog._2) 
  /**
   * Does the same as xcons for several indices at once, used where one case consumes a fixed group
   * such as List(1,0,i).
   */
  def xappend[B](li: List[Int], path_fmaprog : ( List[Int], B)) : ( List[Int], B ) = 
    ( li ::: path_fmaprog._1, path_fmaprog._2) 
  /**
   * Wraps a program-level node as a Progarg, while mkepair below wraps a formula or term as a
   * Fmaarg, so the caller can tell which kind of node the path ends at.
   */
  def mkppair(path : List[Int], alpha : PExpr) : (List[Int], Rulearg) = 
    (path, Progarg(alpha)) 
  def mkepair(path : List[Int], phi : Expr) : (List[Int], Rulearg) = 
    (path, Fmaarg(phi))     
}

/* ------------------------------ Context RewGr -> Paths ----------------------------- */ 
 
trait ContextRewriteExpr 
{ self: Expr =>

  /**
   * Returns the followed prefix of path and the node reached; an empty path means this expression
   * itself is the target.
   */
  def ctxt_conv_path(path : List[Int]) : (List[Int], Rulearg) = 
   if(path.isEmpty) mkepair(Nil,this) 
   else  
   this match { 
   // Atomic expressions have no children to follow, so the leftover indices are kept on the path
   // rather than cut off.
   case _: Xov | _:LastExc | _: Prime | _:Dprime | _:InstOp | Laststep | Blocked | _: Numexpr => mkepair(path, this)   
   // Index 1 continues into the embedded program through the program dispatcher; any other index
   // stops here.
   case Varprogexpr(_, p) => if(path.head == 1) p.ctxt_conv_path_pexpr( path.tail ) else mkepair(Nil, this)
   // Index 1 followed by an argument number i descends into argument i. For example, List(1,2,0)
   // on a three-argument application whose third argument is a variable gives (List(1,2,0), that
   // variable). A bare 1 or a head of 0 stops here, and any other head throws Brancherror.
   case Ap(_, termlist) => if(path.head == 0) mkepair(Nil, this)
                        else { if(path.head == 1) if(path.tail.isEmpty) mkepair(Nil, this) 
                                                  else xcons(path.head, xcons(path(1), termlist(path(1)).ctxt_conv_path( path.drop(2) )))
                               else throw Brancherror()}
   // Index 0, the bound part, stops here. Every other head goes into the body and is written back
   // as 1.
   case Binder(_, body) => if(path.head == 0) mkepair(Nil, this)
                        else xcons(1, body.ctxt_conv_path( path.tail ))
   // Index 0 stops, 1 is the formula, and n of 2 or more is the formula of exception n-2, so
   // exception indices are shifted by the two fixed slots.
   case WPFma(_, fma, exceptions) => path.head match
	                              { case 0 => mkepair(Nil, this)
	                                case 1 => xcons(1, fma.ctxt_conv_path( path.tail))
                                        case n => xcons(n, exceptions(n-2).fma.ctxt_conv_path( path.tail)) }
    
   // Slots 1 to 5 are rely, guarantee, invariant, program and post formula; n of 6 or more selects
   // exception n-6. Only slot 4 goes through the program dispatcher.
   case Rgbox0(_, rely, guar, inv, prog, fma, exceptions) => path.head match
	                                                  { case 0 => mkepair(Nil, this)
	                                                    case 1 => xcons(1, rely.ctxt_conv_path( path.tail))
                                                            case 2 => xcons(2, guar.ctxt_conv_path( path.tail))
	                                                    case 3 => xcons(3, inv.ctxt_conv_path( path.tail))
	                                                    case 4 => xcons(4, prog.ctxt_conv_path_pexpr( path.tail))
	                                                    case 5 => xcons(5, fma.ctxt_conv_path( path.tail))
                                                            case n => xcons(n, exceptions(n-6).fma.ctxt_conv_path( path.tail)) }

   // This case has one more slot (run at 4) than the box case, so program, formula and exception
   // indices move up by one and exceptions start at 7.
   case Rgdia0(_, rely, guar, inv, run, prog, fma, exceptions) =>   path.head match
	                                                  { case 0 => mkepair(Nil, this)
	                                                    case 1 => xcons(1, rely.ctxt_conv_path( path.tail))
                                                            case 2 => xcons(2, guar.ctxt_conv_path( path.tail))
	                                                    case 3 => xcons(3, inv.ctxt_conv_path( path.tail))
	                                                    case 4 => xcons(4, run.ctxt_conv_path( path.tail))
	                                                    case 5 => xcons(5, prog.ctxt_conv_path_pexpr( path.tail))
	                                                    case 6 => xcons(6, fma.ctxt_conv_path( path.tail))
                                                            case n => xcons(n, exceptions(n-7).fma.ctxt_conv_path( path.tail)) }
    // There is only one child, so the head is consumed and written back as 0 whatever its value.
    case UnaryTLFma(fma) => xcons(0, fma.ctxt_conv_path( path.tail ))      
    // Head 0 selects the first operand; any other head goes to the second and is recorded as 1.
    case BinaryTLFma(fma1, fma2) => if(path.head == 0) xcons(0, fma1.ctxt_conv_path( path.tail )) else xcons(1, fma2.ctxt_conv_path( path.tail ))
    // Reaching this kind of variable on a non-empty path counts as a bad branch.
    case _: OldXov => throw Brancherror()   
  }  
}

trait ContextRewritePExpr { self: PExpr =>

  /**
   * Sends each program expression to the walker for its own kind, so child calls in the other
   * traits need not know the child's kind.
   */
  def ctxt_conv_path_pexpr(path : List[Int]) : (List[Int], Rulearg) =  
  this match {
  case expr: Expr => expr.ctxt_conv_path(path)
  case pap: PAp => pap.ctxt_conv_path_pap(path)
  case prog: Prog => prog.ctxt_conv_path_prog(path)       
  }  
}

/* ------------------------------ Pseudo Application ----------------------------- */
trait ContextRewritePAp
{ self: PAp =>
 /**
  * Index 0 enters the function part, and 1 followed by i enters argument i. Other heads throw
  * Brancherror.
  */
 def ctxt_conv_path_pap(path : List[Int]) : (List[Int], Rulearg) = 
   if(path.isEmpty) mkppair(path, this)
   else { val PAp(fct, termlist) = self
     if(path.head == 0) xcons(path.head, fct.ctxt_conv_path_pexpr( path.tail)) 
     else { if(path.head == 1) if(path.tail.isEmpty) ??? 
                               else xcons(path.head, xcons(path(1), termlist(path(1)).ctxt_conv_path_pexpr( path.drop(2) )))
            else throw Brancherror()
          } }       
}

trait ContextRewriteProg 
{ self: Prog =>

 /* ------------------------------ Programs ----------------------------- */
  def ctxt_conv_path_prog(path : List[Int]) : (List[Int], Rulearg) = 
  // An empty path marks this program itself as the target, wrapped as a Progarg.
  if(path.isEmpty) mkppair(path, self)
  else
  self match {
    // Index 0 is the test and 1 is the then-branch. Any other head goes to the else-branch,
    // recorded as 2, and a missing else-branch is walked as Skip.
    case If0(bxp, prog1, optprog2) => path.head match
                                      { case 0 => xcons(0, bxp.ctxt_conv_path_pexpr( path.tail))
                                        case 1 => xcons(1, prog1.ctxt_conv_path_pexpr( path.tail))
                                        case _ => xcons(2, optprog2.getOrElse(Skip).ctxt_conv_path_pexpr( path.tail)) }        
    case Itlif0(bxp, prog1, optprog2) => path.head match
                                         { case 0 => xcons(0, bxp.ctxt_conv_path_pexpr( path.tail))
                                           case 1 => xcons(1, prog1.ctxt_conv_path_pexpr( path.tail))
                                           case _ => xcons(2, optprog2.getOrElse(Skip).ctxt_conv_path_pexpr( path.tail)) }
    // Only the protected body (index 0) is followed. The handler part stops the path here.
    case TryCatch(prog1, _) => path.head match
                                      { case 0 => xcons(0, prog1.ctxt_conv_path_pexpr( path.tail))
                                        case _ => mkppair(Nil, self) }
    
    // The head selects a case by position. An index past the last case stops here and does not
    // throw.
    case MatchProg(_, cases) => if(path.head < cases.length)
                                xcons(path.head, cases(path.head).prog.ctxt_conv_path_pexpr( path.tail))
                                else mkppair(Nil, self)
    
    case AnyWhile(bxp, prog) => path.head match
                                        { 
                                        case 0 => xcons(0, bxp.ctxt_conv_path_pexpr( path.tail))
                                        case _ => xcons(1, prog.ctxt_conv_path_pexpr( path.tail)) }

    // Only the shape 0,0,i,1,… descends, into the term of the i-th binding, with prefix
    // List(0,0,i,1). Other paths under 0 stop here, and any other head goes into the body as 1.
    case m @ AnyLet(vl, prog) =>  if(path.head == 0) {
                                  if(path.length > 3 && path(1) == 0 && path(3) == 1){
                                  val i = path(2) 
                                  val tau = m.vdl(i).term
                                  xappend(List(0,0,i,1), tau.ctxt_conv_path_pexpr(path.drop(4)))
                                  }
				   else mkppair(Nil, self) }
                                  else xcons(1, prog.ctxt_conv_path_pexpr( path.tail))   

    // The head is consumed but not written back, so the returned path starts at the formula's own
    // indices.
    case Exprprog(fma) => fma.ctxt_conv_path( path.tail )
    
    // Assignments and await statements are not followed inside, so the path ends at them.
    case _: Parasg1 |  _:Await => mkppair(Nil, self)
     
    // Index 0, the variable list, stops here. 1 walks the condition as an expression, 2 is the
    // first program, and any higher head is the second program, recorded as 3.
    case AnyChoose(vl, simplebxp, prog, prog2) => path.head match
                                                 { case 0 => mkppair(Nil, self)
                                                   case 1 => xcons(1, simplebxp.ctxt_conv_path( path.tail ))
                                                   case 2 => xcons(2, prog.ctxt_conv_path_pexpr( path.tail))
                                                   case _ => xcons(3, prog2.ctxt_conv_path_pexpr( path.tail)) }
    
    case Forall(vl, simplebxp, prog, _) => path.head match
                                        { case 0 => mkppair(Nil, self)
                                          case 1 => xcons(1, simplebxp.ctxt_conv_path( path.tail ))
                                          case _ => xcons(2, prog.ctxt_conv_path_pexpr( path.tail)) }
          
    // Only 1,0,i,… descends, into value parameter i, with prefix List(1,0,i). The length check
    // guarantees that path(2) exists.
    case Call(proc, apl) =>    if(path.length > 2 && path.head == 1 && path(1) == 0){
                               val i = path(2) 
                               val tau = apl.avalueparams(i)
                               xappend(List(1,0,i), tau.ctxt_conv_path_pexpr(path.drop(3)))
                               }
			       else mkppair(Nil, self) 
			       
    // Uses the same rule as Call, so both call forms give the same paths into value parameters.
    case Bcall(proc, apl, _) =>    if(path.length > 2 && path.head == 1 && path(1) == 0){
                               val i = path(2) 
                               val tau = apl.avalueparams(i)
                               xappend(List(1,0,i), tau.ctxt_conv_path_pexpr(path.drop(3)))
                               }
			       else  mkppair(Nil, self)
    
    case Atomic(_, bxp, prog) => path.head match
                                 { case 0 => xcons(0, bxp.ctxt_conv_path( path.tail ))
                                   case _ => xcons(1, prog.ctxt_conv_path_pexpr( path.tail)) }
    
    case UnaryProg(prog) => xcons(0, prog.ctxt_conv_path_pexpr( path.tail))
                                   
    // Labels (0 and 2) are walked as expressions and programs (1 and 3) through the dispatcher.
    // Any other head throws Brancherror, unlike the other two-child cases here.
    case IntPar(lbl1, prog1, lbl2, prog2, _, _) => path.head match
					     { case 0 => xcons(0, lbl1.ctxt_conv_path( path.tail ))
					       case 1 => xcons(1, prog1.ctxt_conv_path_pexpr( path.tail))
                                               case 2 => xcons(2, lbl2.ctxt_conv_path( path.tail ))
                                               case 3 => xcons(3, prog2.ctxt_conv_path_pexpr( path.tail))
                                               case _ => throw Brancherror() 
					     }
                                   
    case BinaryProg(prog1, prog2) => path.head match
                                        { case 0 => xcons(0, prog1.ctxt_conv_path_pexpr( path.tail))
                                          case _ => xcons(1, prog2.ctxt_conv_path_pexpr( path.tail)) }
    
    case Loop(_, prog) => path.head match
                          { case 0 => xcons(0, prog.ctxt_conv_path_pexpr( path.tail))
                            case _ => mkppair(Nil, self) }
    
    // Like atomic expressions, these programs have no children, so leftover indices stay on the
    // path.
    case Pblocked | Skip | Abort | _:Throw0 => mkppair(path, self)
    
    // Only slot 3 is followed, and only when a program is present; otherwise the path ends at this
    // node.
    case Annotated(_, _, _, optprog) =>    if(path.head == 3 && optprog.isDefined) xcons(3, optprog.get.ctxt_conv_path_pexpr( path.tail))
                                              else mkppair(Nil, self)
    case Labeled3(_, _, _, _, optprog) =>   if(path.head == 3 && optprog.isDefined) xcons(3, optprog.get.ctxt_conv_path_pexpr( path.tail))
                                   else mkppair(Nil, self)
    // Index 1 enters the returned expression when there is one; a bare return, or any other index,
    // stops here.
    case ReturnProg(_, returnexpr) => if(path.head == 1 && returnexpr.nonEmpty) xcons(1, returnexpr.get.ctxt_conv_path_pexpr( path.tail))
                                   else mkppair(Nil, self)
    case ReturnAsg(asss, body) => if(path.head == 1) xcons(1, body.ctxt_conv_path_pexpr( path.tail))
                                  else mkppair(Nil, self)
    // Program calls of this kind are not expected here and throw Typeerror.
    case Precall(_,_) =>   throw Typeerror(List("ctxt_conv_path called with precall")) 
   }
}

/**
 * A context path of a sequent (as the printer marks it): side (0 antecedent, 1 succedent), 0,
 * the formula's index, then the path into the formula, kept for as far as it can be followed.
 */
trait ContextRewriteSeq
{ self: kiv.proof.Seq =>

  /**
   * Returns only the adjusted path and drops the node reached, so callers get a position that can
   * be followed in the sequent.
   */
  def ctxt_convert_path_seq(path : List[Int]) : List[Int] =
    // Paths with fewer than three elements do not yet point into a formula and are returned
    // unchanged.
    if (path.lengthCompare(3) < 0) path
    else {
      // Head 0 picks the antecedent and any other value the succedent. path(2) is the formula
      // index, and path(1) is not read.
      val fma = (if (path.head == 0) self.ant else self.suc)(path(2))
      // Keeps the three sequent indices and appends the formula's trimmed path. For example,
      // List(1,0,2,0,5) on a succedent formula that stops at index 0 gives List(1,0,2).
      path.take(3) ::: fma.ctxt_conv_path(path.drop(3))._1
    }
}
