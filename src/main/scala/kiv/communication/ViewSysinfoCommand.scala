/*
 * A parameterless command whose apply forwards to KIVInterface.ViewSysinfo and returns that call's
 * result.
 */
package kiv.communication

case class ViewSysinfoCommand()         			      extends Command with CosiCommand { def apply(kiv:KIVInterface) = kiv.ViewSysinfo() }
