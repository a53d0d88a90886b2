/*
 * Strips the pl-simplify heuristic info from every goal info in the list.
 */
package kiv.lemmabase

trait TocosiGoalinfoList { self: kiv.proof.GoalinfoList =>
  def update_lemma_goalinfos = goalinfolist map (_ remove_goal_heuristic_info "pl-simplify")
}
