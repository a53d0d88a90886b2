/*
 * Builds and takes apart programs and the program formulas that hold them. It covers compositions
 * of optional or listed statements, diamond, strong-diamond and box formulas chosen by an existing
 * formula's kind, and the programs and procedures collected from formulas and sequents. It also
 * counts source instructions and splits leading annotations off statement lists. The functions
 * keep no state and call each other only through recursion and folds.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.Prettyprint
import kiv.proof.Seq
import kiv.util.{Basicfuns, Primitive, Usererror}

object ProgFct {
/**
 * A missing side yields the other side unchanged; two missing sides yield None.
 */
def mk_compound(cmd1:Option[Prog],cmd2:Option[Prog]):Option[Prog] = if(cmd1.isEmpty) cmd2 else if(cmd2.isEmpty) cmd1 else Some(Comp(cmd1.get, cmd2.get))
def mk_compound_pexpr(cmd1:Option[PExpr],cmd2:Option[PExpr]):Option[PExpr] = if(cmd1.isEmpty) cmd2 else if(cmd2.isEmpty) cmd1 else Some(Comp(cmd1.get, cmd2.get))
def mk_compound2(cmd1:Option[Prog],cmd2:Prog):Prog = if(cmd1.isEmpty) cmd2 else Comp(cmd1.get,cmd2)
def mk_compound_pexpr2(cmd1:Option[PExpr],cmd2:PExpr):PExpr = if(cmd1.isEmpty) cmd2 else Comp(cmd1.get,cmd2)
def PAsg(x : Xov, t : Expr): Prog = Parasg1(List(Asg(x,t)))
/**
 * Builds a right-nested composition: [a,b,c] becomes mkcomp(a, mkcomp(b,c)). The empty list yields
 * Skip and a one-element list yields its element.
 */
def mk_comp(stms:List[Prog]):Prog = if(stms.isEmpty) Skip
else if(stms.tail.isEmpty) stms.head
else ProgConstrs.mkcomp(stms.head,mk_comp(stms.tail))
def mk_comp(stms:List[PExpr]):PExpr = if(stms.isEmpty) Skip
else if(stms.tail.isEmpty) stms.head
else ProgConstrs.mkcomp(stms.head,mk_comp(stms.tail))
/** mk_comp of a non-empty list of program expressions */
def mk_comp_2(stms:List[PExpr]):PExpr = mk_comp(stms)

/**
 * The modality comes from old_fma: diamond when old_fma is a diamond, strong diamond when it is a
 * strong diamond, and box for any other formula, not only for boxes.
 */
def mkprogfma(old_fma:Expr)(the_prog:PExpr,rest_fma:Expr, exceptions: List[ExceptionSpecification]) : Expr =
      if( old_fma.diap ) ExprConstrs.mkdia(the_prog,rest_fma, exceptions)
      else if( old_fma.sdiap ) ExprConstrs.mksdia(the_prog,rest_fma, exceptions)
      else ExprConstrs.mkbox(the_prog,rest_fma, exceptions)
def mkcprogfma(old_fma:Expr)(the_prog:PExpr,rest_fma:Expr, exceptions: List[ExceptionSpecification]) : Expr =
      if( old_fma.diap ) ExprConstrs.mkcdia(the_prog,rest_fma, exceptions)
      else if( old_fma.sdiap ) ExprConstrs.mkcsdia(the_prog,rest_fma, exceptions)
      else ExprConstrs.mkcbox(the_prog,rest_fma, exceptions)

/**
 * Folds from the right, so [p1,p2] with rest phi becomes mod(p1, mod(p2, phi)), where every layer
 * has old_fma's modality and the same exceptions.
 */
def mkprogsfma(old_fma:Expr,some_progs:List[Prog],rest_fma:Expr, exceptions: List[ExceptionSpecification]):Expr =
      some_progs.foldRight(rest_fma)( (the_prog,the_rest_fma) =>
                               mkprogfma(old_fma)(the_prog,the_rest_fma,exceptions) )

/**
 * Left-to-right leaves of a composition tree: Comp(Comp(a,b),c) gives [a,b,c].
 */
def unmerge_fma_h(stm:PExpr):List[PExpr] = if(stm.compp) unmerge_fma_h(stm.prog1) ::: unmerge_fma_h(stm.prog2) else List(stm)
def get_procdecl_for_name_h(pdll:List[Procdecl], pcall:Proc)  : Procdecl =
  // Matches the procedure by reference (eq), not by structural equality, and fails through
  // Basicfuns.fail when no declaration matches.
  pdll.find(_.proc eq pcall).getOrElse(Basicfuns.fail)

def get_procdecl_for_name_h(pdll:List[Anydeclaration], pcall:Proc)  : Anydeclaration =
  pdll.find(x=>x.declprocdecl.proc eq pcall).getOrElse(Basicfuns.fail)

def get_procs_of_flist(flist : List[Expr]) : List[Proc] =
    if( flist.isEmpty ) List[Proc]()
    else  Primitive.detunion(flist.head.get_procs_of_fma,get_procs_of_flist(flist.tail))

    /**compute all programs in thefma **/
    def get_progs_of_fma(thefma : Expr) : List[Prog] = 
      if( thefma.atfmap || thefma.lastp ) List[Prog]()
    else if( thefma.diap || thefma.boxp || thefma.sdiap )
      // The modality's program is merged with those of its body formula; rgbox, rgdia and
      // varprogexpr contribute only their own program.
      Primitive.detunion(List(thefma.prog.asInstanceOf[Prog]),get_progs_of_fma(thefma.fma))
    else if( thefma.negp || thefma.exp || thefma.allp || 
             thefma.alwp || thefma.evp || thefma.snxp || thefma.wnxp || 
	     thefma.pallp || thefma.pexp )
      get_progs_of_fma(thefma.fma)
    else if( thefma.itep )
      Primitive.detunion(get_progs_of_fma(thefma.fma1),
		Primitive.detunion(get_progs_of_fma(thefma.fma2),
				   get_progs_of_fma(thefma.fma3)))
    else if( thefma.conp || thefma.disp || thefma.impp || thefma.equivp ||
	     thefma.untilp || thefma.unlessp || thefma.sustainsp )
      Primitive.detunion(get_progs_of_fma(thefma.fma1), get_progs_of_fma(thefma.fma2))
    else if( thefma.rgboxp || thefma.rgdiap || thefma.varprogexprp ) List(thefma.prog.asInstanceOf[Prog])
    else if( thefma.blockedp ) List()
    else List()

 /**returns the progs of all formulas in fmas that are not plfmas (without duplicates). **/
  def get_progs_of_fmas(fmas: List[Expr]):List[Prog] =
    // Formulas for which plfmap holds add nothing.
    fmas.foldLeft(List(): List[Prog])((res,phi) => 
				      if( phi.plfmap ) res 
				      else Primitive.detunion(res,get_progs_of_fma(phi)))

  def get_real_progs_of_fmas(fmas: List[Expr]): List[Prog] =
    // Drops every program that is an acall or a composition made only of acalls.
    get_progs_of_fmas(fmas).filterNot(stm => stm.acallp||stm.flatten_comp.forall(_.acallp))

  def get_real_progs_of_seqs(seqs:List[Seq]): List[Prog] = {
    val fmas = seqs.flatMap(seq => seq.ant:::seq.suc)
    get_progs_of_fmas(fmas).filterNot(stm=>stm.acallp||stm.flatten_comp.forall(_.acallp))
  }

  // Counts one per node. Atomic statements give 1, unary constructs 1 plus their body, and binary
  // ones 1 plus both parts, so Comp(x:=1, Skip) gives 3. An interleaving counts only with PrecSame
  // precedence; anything else raises Usererror.
  def source_code_instructions_stm(stm:Prog):Int =
    if(stm.atstmtp) 1 else
    if(stm.letp || stm.whilep || stm.loopp || stm.awaitp || stm.breakp || stm.atomicp) 1 + source_code_instructions_stm(stm.prog.asInstanceOf[Prog]) else
    if(stm.compp || stm.ifp|| (stm.intparp && (stm.precedence eq PrecSame)) || stm.sparp || stm.aparp || stm.porp)
      1 + (source_code_instructions_stm(stm.prog1.asInstanceOf[Prog]) + source_code_instructions_stm(stm.prog2.asInstanceOf[Prog]))
    else if(stm.choosep) 1 + (source_code_instructions_stm(stm.prog.asInstanceOf[Prog]) + source_code_instructions_stm(stm.prog2.asInstanceOf[Prog]))
    else throw new Usererror(List(Prettyprint.lformat("Unexpected statement in source-code-instructions-stm:~%~A",stm)))

  def source_code_instructions_pdl(procdecllist:List[Procdecl]) =
    // Each declaration adds 1 plus its body count: bodies counting 3 and 1 give 1+(0+3)=4, then
    // 1+(4+1)=6.
    procdecllist.foldLeft(0)((sci, proc_decl) => 1 + (sci + source_code_instructions_stm(proc_decl.prog.asInstanceOf[Prog])))

  // Takes leading annotations that carry no program. An annotation that carries one ends the scan:
  // it is returned without its program, and the program goes to the front of the rest. [A1(None),
  // A2(Some p), q] gives ([A1, A2 without p], [p, q]).
  def splitAtFirstNonAnnotationO(stms: List[PExpr]):(List[Annotated], List[PExpr]) = {
    if (stms.isEmpty) (Nil, Nil)
    else if (stms.head.annotatedp) {
      val ann = stms.head.asInstanceOf[Annotated]
      val optprog = ann.optProg
      if (optprog.nonEmpty)
        (List(ann.copy(optProg = None)), optprog.get :: stms.tail)
      else {
        val (anns, nonanns) = splitAtFirstNonAnnotationO(stms.tail)
        (ann :: anns, nonanns)
      }
    }
    else (Nil, stms)
  }

  /** Reihenfolge der Annotationen bleibt erhalten **/
  def splitAtFirstNonAnnotation(stms: List[PExpr]):(List[Annotated], List[PExpr]) = {
    // Performs the same steps as splitAtFirstNonAnnotationO, keeping annotations in input order.
    if (stms.isEmpty) (Nil, Nil)
    else if (stms.head.annotatedp) {
      val ann = stms.head.asInstanceOf[Annotated]
      val optprog = ann.optProg
      if (optprog.nonEmpty)
        (List(ann.copy(optProg = None)), optprog.get :: stms.tail)
      else {
        val (anns, nonanns) = splitAtFirstNonAnnotation(stms.tail)
        (ann :: anns, nonanns)
      }
    }
    else (Nil, stms)
  }
}
