/*
 * Parsed variable declarations, either a variable with a term or a variable alone, expose their
 * expressions, tokens and locations by concatenating those of their parts, variable first.
 */
package kiv.parser

import kiv.util.KivType

/**
 * Sealed, so a match over declarations needs to handle only the two forms below.
 */
sealed abstract class PreVdecl extends KivType with SourceLocation
                                        with ExtractPreExprs
                                        with ExtractTokens

//
// Parsed Variable Declaration:
//

case class PreVardecl(val patvar : PreExpr, val patterm: PrePExpr) extends PreVdecl
{
 override def locations = patvar.locations ++ patterm.locations

 /**
  * The variable heads the list, followed by whatever expressions the term yields.
  */
 def getAllPreExprs = patvar :: patterm.getAllPreExprs

 def progTokens = patvar.progTokens:::patterm.progTokens
 def labelTokens = patvar.labelTokens:::patterm.labelTokens
 def keywordTokens = patvar.keywordTokens:::patterm.keywordTokens
}

//
// Parsed Regular Variable Declaration:
//

case class PreRvardecl(val patvar : PreExpr) extends PreVdecl
{
 override def locations = patvar.locations

 def getAllPreExprs = List(patvar)

 def progTokens = patvar.progTokens
 def labelTokens = patvar.labelTokens
 def keywordTokens = patvar.keywordTokens

}
