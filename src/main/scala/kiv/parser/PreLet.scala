/*
 * Parsed let form, with the same fields as PreItllet but a separate type.
 */
package kiv.parser


case class PreLet(letToken : StringAndLocation, patvdl : PreVdl, inToken : StringAndLocation, prog : PrePExpr) extends PreAnyLet
