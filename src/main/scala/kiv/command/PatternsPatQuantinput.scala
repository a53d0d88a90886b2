/*
 * Formats a quantifier input for printing as a bracketed comma list, appending " and discard" when
 * the discard flag is set; anything else prints a placeholder.
 */
package kiv.command
import kiv.mvmatch._
import kiv.printer.Prettyprint

trait PatternsPatQuantinput {
    self: PatQuantinput =>
        def fpatquant = {
          self match {
            case PatQuanttermlist(quants) => Prettyprint.xformat(" [~{~A~^, ~}]", quants)
            case PatExtquanttermlist(quants, _, disc, _) => if (disc) Prettyprint.xformat(" [~{~A~^, ~}] and discard", quants) else  Prettyprint.xformat(" [~{~A~^, ~}]", quants)
            case _ => Prettyprint.xformat("<some program>")
          }}
}
