/*
 * Case class that supplies the choose fields; location and token gathering are inherited from
 * PreAnyChoose.
 */
package kiv.parser

case class PreChoose(chooseToken : StringAndLocation, patchoosevl: PreVl, withToken : Option[StringAndLocation], bxp: PreExpr,
                     inToken : StringAndLocation, prog: PrePExpr, ifnoneToken : Option[StringAndLocation], prog2: Option[PrePExpr]) extends PreAnyChoose
