/*
 * Parser-side procedure declarations and the actions that turn them into Procdecl values. A
 * PreProcdecl is unpacked into its proc, parameter list and body. The parameters may be
 * rearranged, then everything passes through tinfer_procdecl before mkprocdecl builds the result.
 * Assembly declarations are always rejected with a Parsererror.
 */
package kiv.parser

import kiv.prog._
import kiv.expr._
import kiv.util._
import kiv.printer.Prettyprint
import kiv.prog.ProcPdlConstrs._

/*

Converts to Procdecl.

If no output parameters are given and the proc type has no var
parameters, the given var parameters become output parameters.
   
*/

case class PreProcdecl(preproc : PreProc,
		  	     prefpl : PreFpl,
		  	     preprog : PrePExpr) extends SourceLocation with ExtractPreExprs {
   /**
    * Procedure location first, then parameter and body locations in order.
    */
   override def locations = preproc._loc :: (prefpl.locations ++ preprog.locations)
   def getAllPreExprs = prefpl.getAllPreExprs ++ preprog.getAllPreExprs
}

case class PreAsmProcdecl(procsym : Symbol,
			  prog : PExpr) extends KivType

trait PreprocdeclParserActions {this : Parse =>
  def preprocdeclToProcdecl(preprocdecl : PreProcdecl) : Procdecl = {
    val PreProcdecl(proc, prefpl, preprog) = preprocdecl
    val PreProc(proc1, loc, _) = proc
    // Example: with no out parameters and no var parameters in the proc type, var parameters (x,
    // y) become the out parameters and the var list becomes empty.
    val newfpl =  if(prefpl.foutparams==Nil && proc1.proctype.mvarparams==Nil) 
      prefpl.copy(fvarparams = Nil, foutparams = prefpl.fvarparams) else prefpl
    // Starts from empty maps and a list holding one empty map; the third result is ignored.
    val (prog, fpl, _) = tinfer_procdecl(Some(proc1), SymbolAndLocation(proc1.procsym, loc), preprog, newfpl, Map(), List(Map()), Map());
    mkprocdecl(proc1, fpl, prog)    
  }

  def preasmprocdeclToProcdecl(preasmprocdecl : PreAsmProcdecl) : Procdecl =
   throw Parsererror(Prettyprint.xformat("Trying to parse broken PreAsmProcdecl for proc ~A.", 
					     preasmprocdecl.procsym));
}
