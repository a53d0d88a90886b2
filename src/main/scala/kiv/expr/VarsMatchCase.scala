/*
 * Collects a match case's variables from its program and its pattern, separately or together. vrs
 * gathers the program's variables first, then the pattern's.
 */
package kiv.expr

import kiv.prog._

trait VarsMatchCase {self: MatchCase =>
	def vrs_matchcasepat(vars: List[Xov]): List[Xov] =
			self.matchPat.vrs(vars)

	def vrs_matchcaseprog(vars: List[Xov]): List[Xov] =
			self.prog.vrs(vars)

	def vrs(vars: List[Xov]): List[Xov] =
		self.matchPat.vrs(self.prog.vrs(vars))

	def progvrs_matchcaseprog(progvrs: List[Xov]): List[Xov] =
			self.prog.progvrs(progvrs)
}
