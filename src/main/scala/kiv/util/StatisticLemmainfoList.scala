package kiv.util

import kiv.fileio.Directory
import kiv.lemmabase.Basicfuns.load_proofinfo_til_ok
import kiv.lemmabase.Basicfuns.load_tree_til_ok
import kiv.lemmabase.Lemmainfo0
import kiv.lemmabase.LemmainfoList
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.proof.Proofinfo
import kiv.proof.Tree
import kiv.printer.Prettyprint.lformat

trait StatisticLemmainfoList {
	self: LemmainfoList =>

  def iterate_over_proofinfos_h[A](todo_fun:(Proofinfo,A,Lemmainfo0) => A,value:A,lem_dir:Directory): A =
      // An empty list ends the recursion and returns the accumulated value unchanged.
      if(lemmainfolist.isEmpty) value
      else if(!lemmainfolist.head.proofexistsp) lemmainfolist.tail.iterate_over_proofinfos_h(todo_fun,value,lem_dir)
      else {
        val linfo=lemmainfolist.head
        // The path is the directory's truename directly followed by the entry's file name, with no
        // separator inserted.
        val file_name = lformat("~A~A",lem_dir.truename,linfo.infofilename)
        val info=load_proofinfo_til_ok(None, file_name)
        val new_value = todo_fun(info,value,linfo)
        lemmainfolist.tail.iterate_over_proofinfos_h(todo_fun,new_value,lem_dir) }

  def iterate_over_proofs_h[A](todo_fun:(Tree,A,Lemmainfo0) => A,value:A,lem_dir:Directory): A =
      if(lemmainfolist.isEmpty) value
      else if(!lemmainfolist.head.proofexistsp) lemmainfolist.tail.iterate_over_proofs_h(todo_fun,value,lem_dir)
      else {
        val linfo=lemmainfolist.head
        val file_name = lformat("~A~A",lem_dir.truename,linfo.prooffilename)
        val tree=load_tree_til_ok(file_name)
        val new_value = todo_fun(tree,value,linfo)
        lemmainfolist.tail.iterate_over_proofs_h(todo_fun,new_value,lem_dir) }
}
