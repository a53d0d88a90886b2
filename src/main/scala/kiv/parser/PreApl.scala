/*
 * Holds a parsed application's value, var and out argument lists and gathers their expressions.
 */
package kiv.parser

import kiv.util.KivType

case class PreApl(avalueparams: List[PrePExpr],
                  avarparams: List[PreExpr],
                  aoutparams: List[PreExpr]) extends KivType with SourceLocation with ExtractPreExprs {

    def getAllPreExprs = avalueparams.flatMap(_.getAllPreExprs) ++ avarparams ++ aoutparams

}
