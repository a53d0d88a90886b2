package kiv.proof

import kiv.util.KivType

/**
 * A proof shown in a tree window beside the current one: the window's id, whether the window
 * stays open when the proof ends, the tree with its proof info, and the lemma (and version) it
 * is the proof of.
 */
case class Treewininfo(treewinid : Int,
                       treewinkeepp : Boolean,
                       treewintree : Tree,
                       treewininfo : Proofinfo,
                       treewinname : String,
                       treewinversionp : Boolean,
                       treewinversion : String) extends KivType
