package kiv.spec

import kiv.util.KivType
import kiv.util.StringFct.{labelless, trim_final_digits}

/**
 * A range of labels from fromlabel to tolabel (both included); a single label is the range from
 * it to itself. A label is a prefix followed by a number (e.g. "P3"), and labels of one procedure
 * share their prefix.
 */
case class LabelRange(fromlabel: String, tolabel: String) extends KivType {
  /** Both ends of the range carry the label prefix prefix. */
  def matchesPrefix(prefix: String): Boolean =
    trim_final_digits(fromlabel) == prefix && trim_final_digits(tolabel) == prefix

  /** The same range with the prefix of both ends replaced by newprefix. */
  def replPrefix(newprefix: String): LabelRange =
    LabelRange(newprefix + fromlabel.substring(trim_final_digits(fromlabel).length),
               newprefix + tolabel.substring(trim_final_digits(tolabel).length))

  /** The labels of labels that lie in the range. */
  def matchedlabels(labels: List[String]): List[String] =
    labels.filter(l => !labelless(l, fromlabel) && !labelless(tolabel, l))
}
