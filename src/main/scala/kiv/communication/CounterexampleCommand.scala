/*
 * Command that forwards an optional expression list with two flags to Counterexample.
 */
package kiv.communication
import kiv.expr.Expr

case class CounterexampleCommand(arg: Option[(List[Expr], Boolean, Boolean)])
	extends Command with CosiCommand with SubproofCommand {
	/**
	 * The argument-free form sends None.
	 */
	def this() = this(None)
	def apply(kiv: KIVInterface): KIVInterface = kiv.Counterexample(arg)
}
