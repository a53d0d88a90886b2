/*
 * Parsed choose program holding variables, an optional with-condition, a body, and an optional
 * ifnone keyword and second body.
 */
package kiv.parser

case class PreItlchoose(chooseToken: StringAndLocation, patchoosevl: PreVl, withToken: Option[StringAndLocation],
                        bxp: PreExpr, inToken: StringAndLocation, prog: PrePExpr, ifnoneToken: Option[StringAndLocation], prog2: Option[PrePExpr]) extends PreAnyChoose
