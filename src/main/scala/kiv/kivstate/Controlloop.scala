package kiv.kivstate

import kiv.proof._
import kiv.rule._
import kiv.util.Basicfuns._
import kiv.util.Primitive._

object Controlloop {

  def compute_goal_differences(seq:Seq, goalinfo : Goalinfo, c_tree : Tree) : List[Fmapos]= {
    //need to check whether this goal was created by using the last rule
    orl({
      val tp0 = goalinfo.goaltreepath.thetreepath
      // At the root, failing makes orl return Nil.
      if (tp0.isEmpty) fail  // no differences if we are at root node.
      else {
        val tp = Treepath(tp0.init)    //need initial segment without last element
        val previous_seq = c_tree.tree_select(tp).concl_2
        val ant_fmas = seq.ant
        val suc_fmas = seq.suc
        val diff_ant = detdifference(ant_fmas, previous_seq.ant)
        val diff_suc = detdifference(suc_fmas, previous_seq.suc)
        // Positions are 1-based; a formula not found gives -1+1=0, removed below.
        val poss_ant = for (phi <- diff_ant) yield ant_fmas.indexOf(phi)+1
        val poss_suc = for (phi <- diff_suc) yield suc_fmas.indexOf(phi)+1
        val poss_ant2 = remove(0, poss_ant)
        val poss_suc2 = remove(0, poss_suc)
        val lelo = Leftloc
        val relo = Rightloc
        (for (n <- poss_ant2) yield Fmapos(lelo, n)) ::: (for (n <- poss_suc2) yield Fmapos(relo, n))
      }
    },
    Nil)
  }

}
