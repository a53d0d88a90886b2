/*
 * Analyses an Mterm into statistic trees: one per oppart entry, followed by the varpart results.
 */
package kiv.util

import kiv.util.Statistic.analyse_oppart
import kiv.util.Statistic.analyse_varpart
import kiv.rewrite.Mterm
import kiv.proof.Ntree
import kiv.simplifier.Csimprule

trait StatisticMterm{
	self: Mterm =>

  def analyse_mterm:List[Ntree[(String,Int,Int,List[Csimprule])]] =
      oppart.map(analyse_oppart).toList ::: varpart.map(analyse_varpart)
}
