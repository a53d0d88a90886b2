/*
 * Maps mouse positions and keyboard moves onto nodes of a displayed proof tree, and sends the GUI
 * events that draw the selection rectangle, report node details and open sequent, history and
 * goalinfo windows. PTTreeinfo holds the mutable state of one tree view and hands each action to
 * its companion object. A hit-test over support.poslist picks the node. print_ext_sequent,
 * print_nosequent and move_rect record the chosen node in support.lastpos. view_sequent,
 * show_history, show_goalinfo and request_popup_menu act only on that stored node, so one of the
 * three must run first. Sequents are pretty-printed with markings for formulas that changed from
 * the parent's sequent and for positions named by the applied rule.
 */
package kiv.gui

import kiv.communication._
import kiv.printer.Prettyprint
import kiv.proof.{Seq, Comment, Goalinfo, History}
import kiv.rule.{Rulearg, Fmapos, Rightloc, Leftloc}
import kiv.util.{Basicfuns, MoreStringFct, Primitive, StringFct, Usererror}

/**
 * id is sent as the tree id in every event built below, so the GUI can route it to the right view.
 */
case class PTTreeinfo (var id:Int,
                       var params:PTParams,
                       var support:PTSupport,
                       var tree:PTTree,
                       var ginfos:List[Goalinfo],
                       var curpremno:Int,
                       var curpremno_x:Int,
                       var curpremno_y:Int,
                       var abbrev:Boolean,
                       var symbexec:Boolean,
                       var wait_mode:Boolean,
                       var current:Boolean,
                       var hidden:Boolean,
                       var painted:Boolean) extends kiv.util.KivType
  {
    /**
     * Each action forwards to the companion object with this instance. print_newsequent passes a
     * null position, so the node is found by hit-testing treex/treey.
     */
    def print_sequent(treex:Int, treey:Int) {PTTreeinfo.print_ext_sequent(this, treex, treey)}
    def print_nosequent(treex:Int, treey:Int) {PTTreeinfo.print_nosequent(this, treex, treey)}
    def print_newsequent(treex:Int, treey:Int) {PTTreeinfo.print_newsequent(this, treex, treey, null)}
    def tree_view_sequent(inNewWindow:Boolean) {PTTreeinfo.view_sequent(this, inNewWindow)}
    def tree_show_history()  {PTTreeinfo.show_history(this)}
    def tree_show_goalinfo() {PTTreeinfo.show_goalinfo(this)}
    def tree_quit() {}
    def move_rect(direction:String, show:Boolean) {PTTreeinfo.move_rect(this, direction, show)}
    def request_popup() {PTTreeinfo.request_popup_menu(this)}
    def set_hidden(hid:Boolean) {hidden = hid}
  }

object PTTreeinfo {
  /**
   * Placeholder instance: id 0, null params, support and tree, no goalinfos, and every flag false
   * except painted.
   */
  val empty_treeinfo = new PTTreeinfo(0, null, null, null, Nil, 0, 0, 0, false, false, false, false, false, true)

  /**
   * Uses the configured node width and height as the hit box for every entry in the support's
   * position list.
   */
  def find_node(x:Int, y:Int, params:PTParams, supp:PTSupport) = {
    val wi = params.nodewidth
    val hei = params.nodeheight
    nearest_position(x, y, wi, hei, supp.poslist)
  }

  /**
   * Returns the first entry, in list order, whose box contains the point, or null if none does.
   * The test is strict on all sides, so edge points miss. Example: an entry at (100,50) with xdist
   * 40 and ydist 20 matches (120,60), with offsets 20 and 10, but not (100,60), because offset 0
   * fails xval > 0.
   */
  def nearest_position(x : Int, y : Int, xdist : Int, ydist : Int, poslist:List[(Int,Int,PTNode)]) = {
    var   i = poslist
    var   minpos = null.asInstanceOf[(Int,Int,PTNode)]
    while (i != Nil && minpos == null)
        {val xval = x - i.head._1
         val yval = y - i.head._2
         if (((xval > 0) && (yval > 0) &&
              (xval < xdist) && (yval < ydist)))
           minpos = i.head
        i = i.tail}
    minpos }

  /**
   * PaintTree turns the node position and the node and gap sizes into a rectangle; its fields are
   * copied into the draw event.
   */
  def draw_rectangle(id:Int, pos:(Int,Int), wi:Int, hei:Int, distwi:Int, disthei:Int) {
    val rectangle = PaintTree.compute_rectangle(id, pos, wi, hei, distwi, disthei)
    DialogFactory.getInstance.jkiv_send_scala(DrawRectangleEvent(rectangle.treeid, rectangle.xcoord, rectangle.ycoord, rectangle.width, rectangle.height))
  }

  def remove_rectangle(id:Int) {
    DialogFactory.getInstance.jkiv_send_scala(RemoveRectangleEvent(id))
  }

  /**
   * A null selection sends an event with every flag false and no history, which clears the node
   * details in the GUI.
   */
  def send_node_info(id:Int, slp:(Int, Int, PTNode), params:PTParams) {
    if (slp == null)
      DialogFactory.getInstance.jkiv_send_scala(TreeNodeInfoEvent(id, false, None, false, false, false, false, false, false, false))
    else {
      val slp_pnode = slp._3
      val tree = slp_pnode.real_tree
      // prune holds when the node's tree is more than a bare sequent, meaning a rule was applied
      // there. z marks an open leaf: no subtrees and not closed.
      val prune = tree != null && !tree.seqp
      val ginfo = slp_pnode.ginfo != null
      val z = slp_pnode.sub_t == Nil & !slp_pnode.closed
      val validation = tree.valtree != null
      val collapsed = slp_pnode.collapsed
      val collapseable = collapsed || slp_pnode.sub_t != Nil
      val comment = slp_pnode.comment
      // A node's comment counts as present only when it is non-empty, but any non-null comment is
      // editable.
      val has_comment = comment != null && comment != ""
      val editable_comment = comment != null

      // History is attached only for nodes with an applied rule whose comment passes cosicommentp.
      val opthistory:Option[History] = if(prune) {
        if(tree.comment.cosicommentp()) {
          val history = tree.comment.comhist
          Some(history)
        } else None
      } else None

      DialogFactory.getInstance.jkiv_send_scala(TreeNodeInfoEvent(id, prune, opthistory, z, ginfo,
        validation, collapsed, collapseable, has_comment, editable_comment))
    }
  }

  /**
   * Collects the formula positions a rule argument names, recursing through nested and list
   * arguments. An intbool argument yields a left position. An ints argument of exactly two numbers
   * yields one left and one right position, for example (2,1) gives left 2 and right 1. Any other
   * argument yields Nil.
   */
  def get_fmaposses_from_arg(arg:Rulearg): List[Fmapos] = {
    if (arg.fmaposargp) List(arg.thefmapos)
    else if (arg.fmaposargargp) arg.thefmapos :: get_fmaposses_from_arg(arg.therulearg)
    else if (arg.fmafmaposargp) List(arg.thefmapos)
    else if (arg.whileinvariantargp) List(arg.thefmapos)
    else if (arg.whileinvariantextargp) List(arg.thefmapos)
    else if (arg.rulearglistp) arg.therulearglist.flatMap(a => get_fmaposses_from_arg(a))
    else if (arg.fmaposlistargp) arg.thefmaposlist
    else if (arg.inserteqargp) List(arg.inserteqfmapos)
    else if (arg.intboolargp) List(Fmapos(Leftloc, arg.intboolint))
    else if (arg.casedargp) List(arg.casedpos)
    else if (arg.exrargp) List(arg.exrpos)
    else if (arg.intsargp && arg.theints.length == 2) List(Fmapos(Leftloc, arg.theints.head), Fmapos(Rightloc, arg.theints(1)))
    else Nil
  }
  val emptyargisrightonelist = List("assign right")

  /**
   * An empty argument is read from the rule name: a name ending in "left" selects left formula 1,
   * one ending in "right" selects right formula 1. Otherwise the explicit positions are used.
   * Rewrite paths serve as a fallback. After that, a list of at least two arguments whose head is
   * an ints argument gives that int list as one path.
   */
  def get_paths_from_arg(rulename:String, arg:Rulearg): List[List[Int]] = {
    val fmaposses = if (arg.emptyargp)
      if (MoreStringFct.string_ends_with(rulename, "left")) List(Fmapos(Leftloc, 1))
      else if (MoreStringFct.string_ends_with(rulename, "right")) List(Fmapos(Rightloc, 1))
      else Nil
    else get_fmaposses_from_arg(arg)

    if(!fmaposses.isEmpty) PaintTreeBasic.fmaposses_to_paths(fmaposses)
    else if(arg.anyrewriteargp) arg.rewritepathsplus._1
    else if(arg.rulearglistp) {
      val rulearglist = arg.therulearglist
      if(!rulearglist.isEmpty && !rulearglist.tail.isEmpty && rulearglist.head.intsargp)
        List(rulearglist.head.theints)
      else Nil
    } else Nil
  }

  //returns ((sequentwidth, sequentheight, prettyprintstringforsequent, markings), contexttree)
  def print_sequent_single(seq:Seq, com:Comment, gi:Goalinfo,
                           previous_seq:Seq):((Int, Int, String, List[Marking]), ContextNode) = {
    // These are shared global printer settings. They stay set after this call and affect later
    // pretty-printing.
    Prettyprint.pp_line_length = PaintTree.sy_sequent_line_length
    PaintTree.pp_tree_abbreviation_mode = true
    var c_tree = null.asInstanceOf[ContextNode]
    // For the null sequent, the goaltype info decides what text is shown, and no markings are
    // produced. The context tree is set only by the xpp_trunc branches and stays null otherwise.
    if (seq == Seq.null_seq) {
      val gti = if (gi != null) gi.goaltypeinfo else null
      val str =  if(gti == null) Prettyprint.xpp_truncated(seq, 0, PaintTreeBasic._max_sequent_lines_, true)
      else if(gti.localdecltypeinfop())  {val pe = Prettyprint.xpp_trunc(gti.theuseddecl, 0, PaintTreeBasic._max_sequent_lines_, true)._1; c_tree = pe.ctxt.ctxttree; pe.out.toString}
      else if(gti.localgentypeinfop()) {val pe = Prettyprint.xpp_trunc(gti.theusedgen, 0, PaintTreeBasic._max_sequent_lines_, true)._1; c_tree = pe.ctxt.ctxttree; pe.out.toString}
      else if(gti.locallessprdtypeinfop()) Prettyprint.xformat("~A : ", List(gti.theusedlessprd)) +
        Prettyprint.xformat("~{~A~^ × ~} well-founded", List(gti.theusedlessprd.typ.typelist))
      else {val pe = Prettyprint.xpp_trunc(seq, 0, PaintTreeBasic._max_sequent_lines_, true)._1; c_tree = pe.ctxt.ctxttree; pe.out.toString}
      // A single line is as wide as its text; any newline makes the width the full line length.
      // Example: "a\nb" has one newline, so width is pp_line_length and height is 2.
      val nls = StringFct.countchar('\n', str)
      val w = if (nls == 0) str.length else Prettyprint.pp_line_length
      val h = 1 + nls
      ((w, h, str, Nil), c_tree)
    }
    else {
      val (pe, truncated) = Prettyprint.xpp_trunc(seq, 0, PaintTreeBasic._max_sequent_lines_, true)
      c_tree = pe.ctxt.ctxttree
      val str = pe.out.toString
      val nls = StringFct.countchar('\n', str)
      val w = if (nls == 0) str.length else Prettyprint.pp_line_length
      val h = 1 + nls
      // Formulas of this sequent absent from the parent's sequent become paths [0,0,i] for the
      // antecedent and [1,0,i] for the succedent. i comes from indexOf, so a formula that occurs
      // twice is marked at its first index.
      val changedfmapaths:List[List[Int]] =
        if (previous_seq != null) {
          val ant_fmas = seq.ant
          val suc_fmas = seq.suc
          val diff_ant = Primitive.detdifference(ant_fmas, previous_seq.ant)
          val diff_suc = Primitive.detdifference(suc_fmas, previous_seq.suc)
          val ant_paths = for (phi <- diff_ant) yield List(0, 0, ant_fmas.indexOf(phi))
          val suc_paths = for (phi <- diff_suc) yield List(1, 0, suc_fmas.indexOf(phi))
          ant_paths ::: suc_paths
        } else Nil

      val appliedpaths:List[List[Int]] =
        if (com != null && com.cosicommentp) {
          val hist = com.comhist
          get_paths_from_arg(hist.histrulename, hist.histrulearg)
        } else Nil

      // The applied and changed paths are split into three disjoint groups so each path gets
      // exactly one mark kind. Example: applied [[0,0,1]] and changed [[0,0,1],[1,0,0]] give
      // RuleChangedMark on [0,0,1], ChangedMark on [1,0,0] and no RuleMark.
      val bothpaths = Primitive.detintersection(appliedpaths, changedfmapaths)
      val onlyappliedpaths = Primitive.detdifference(appliedpaths, bothpaths)
      val onlychangedpaths = Primitive.detdifference(changedfmapaths, bothpaths)
      val warn = !truncated
      val markings = PaintTreeBasic.paths_to_markings(onlychangedpaths, c_tree, ChangedMark, warn) :::
        PaintTreeBasic.paths_to_markings(bothpaths, c_tree, RuleChangedMark, warn) :::
        PaintTreeBasic.paths_to_markings(onlyappliedpaths, c_tree, RuleMark, warn)
      ((w, h, str, markings), c_tree)}
  }

  /**
   * A null position makes the full version hit-test x and y.
   */
  def print_ext_sequent(info:PTTreeinfo, x:Int, y:Int) {print_ext_sequent(info, x,y,null)}

  /*
    build up a window showing the sequent of the
    actual selected node
   */
  def print_ext_sequent(info:PTTreeinfo, x:Int, y:Int, pos0:(Int,Int,PTNode)) = {
    val params = info.params
    val supp = info.support
    val slp = supp.lastpos
    val wi = params.nodewidth
    val hei = params.nodeheight
    val wid = params.distwidth
    val heid = params.distheight
    val pos = if (pos0 != null) pos0 else find_node(x, y, params, supp)
    // A click outside every node drops the existing selection, or does nothing if there was none.
    // A hit, even on the already selected node, redraws the rectangle, resends the node info and
    // reopens the sequent.
    if (pos == null && slp != null)
      {remove_rectangle(info.id)
       slp._3.displayed = false
       supp.lastpos = null}
    else if (pos == null)
      {}
    else
      {pos._3.displayed = true
       if (slp != null) slp._3.displayed = false
       supp.lastpos = pos

       draw_rectangle(info.id, (pos._1, pos._2), wi, hei, wid, heid)
       send_node_info(info.id, pos, params)

       val real = pos._3.real_tree
       val gi = pos._3.ginfo
       val seq = real.concl.asInstanceOf[Seq]
       // A bare-sequent node passes no comment, so it gets no rule markings. The root has an empty
       // treepos and so no parent sequent and no change markings; any other node takes its
       // parent's conclusion through treepos.init.
       val comm = if (real.seqp) null else real.comment
       val tp = pos._3.treepos
       val prevseq = if (tp == Nil) null
      else PaintTree.tree_select(info.tree, tp.init).concl.asInstanceOf[Seq]
       val rname = PaintTree.get_short_comment(pos._3, params)

       val title = params.title
       val valflag = (real.valtree != null)
       val ((width, height, seqstring, markings), contexttree) = print_sequent_single(seq, comm, gi, prevseq)
       // An empty or null title falls back to "Sequent".
       tree_ext_sequent(info.id, seq,
         if(title != null && title != "") title
         else ("Sequent"),
         if (rname != null) rname else "",
         width,
         height,
         valflag, seqstring, markings, contexttree )}
    }

  def tree_ext_sequent(id:Int, seq:Seq, name:String, comm:String, width:Int, height:Int, valflag:Boolean,
                       seq_str:String, markings:List[Marking], ctxt:ContextNode) {
    val tse = ShowTreeSequentEvent(name, id, comm,  Sequent(seq_str, seq, markings, ctxt))
    DialogFactory.getInstance.jkiv_send_scala(tse)
  }

  /**
   * Same selection logic as print_ext_sequent, but no sequent is shown. A hit on the node that is
   * already selected (same tuple by reference) changes nothing and sends no events.
   */
  def print_nosequent(info: PTTreeinfo, x:Int, y:Int) {
    val params = info.params
    val supp = info.support
    val slp = supp.lastpos
    val wi = params.nodewidth
    val hei = params.nodeheight
    val wid = params.distwidth
    val heid = params.distheight
    val pos = find_node(x, y, params, supp)

    if (pos == null && slp != null) {
      remove_rectangle(info.id)
      slp._3.displayed = false
      supp.lastpos = null
    }
    else if (pos == null){}
    else if(slp == null)
    {
      pos._3.displayed = true
      draw_rectangle(info.id, (pos._1, pos._2), wi, hei, wid, heid)
      supp.lastpos = pos
      send_node_info(info.id, pos, params)
    }
    else if (slp ne pos)
    {
      slp._3.displayed = false
      pos._3.displayed = true
      draw_rectangle(info.id, (pos._1, pos._2), wi, hei, wid, heid)
      supp.lastpos = pos
      send_node_info(info.id, pos, params)
    }
  }

  /**
   * Replays the stored selection, passing its tuple directly so no hit-test is needed.
   */
  def view_sequent(info:PTTreeinfo, inNewWindow:Boolean) {
    val supp = info.support
    val slp = supp.lastpos
    if (slp != null) {
      val x = slp._1
      val y = slp._2
      if(!inNewWindow) print_ext_sequent(info, x,y,slp)
      else print_newsequent(info, x,y,slp)}
  }

  /**
   * Opens an additional sequent window without changing the selection or lastpos. Each call
   * increments the global numseqwin counter and uses the new value as the window number.
   */
  def print_newsequent(info:PTTreeinfo, x:Int, y:Int, pos0:(Int,Int,PTNode)) = {
    val params = info.params
    val supp = info.support
    val pos = if (pos0 != null) pos0 else find_node(x, y, params, supp)

    if (pos == null)
      {}
    else
      {val wi = params.nodewidth
       val hei = params.nodeheight
       PaintTree.numseqwin = PaintTree.numseqwin + 1
       val n = PaintTree.numseqwin
       val xk = pos._1
       val yk = pos._2
       val real = pos._3.real_tree
       val gi = pos._3.ginfo
       val tp = pos._3.treepos
       val comm = if (real.seqp) null else real.comment
       val prevseq = if (tp == Nil) null
      else PaintTree.tree_select(info.tree, tp.init).concl.asInstanceOf[Seq]
       val rname = PaintTree.get_short_comment(pos._3, params)
       // The window is placed right of the node: a node at x 100 with width 60 gives xpos 163.
       val xpos = (xk + wi + 3)
       val ypos = (yk + PaintTreeBasic.floor(hei, 2) + 5)
       val valflag = (real.valtree != null)
       val seq = real.concl.asInstanceOf[Seq]
       val ((width, height, seqstring, markings), contexttree) = print_sequent_single(seq, comm, gi, prevseq)
       tree_newsequent(info.id,
         if (rname != null) rname else "", n, xpos, ypos, "Tree.Text", "",
         valflag, seqstring, seq, markings, contexttree)}
    }

  def tree_newsequent(id:Int, name:String, num:Int, x:Int, y:Int, textColor:String,
                      comm:String, valflag:Boolean, seq_str:String, seq:Seq, markings:List[Marking], ctxt:ContextNode) {

    val sse = ShowNewSequentEvent(name, id, textColor, Sequent(seq_str, seq, markings, ctxt), "", num, x, y)
    DialogFactory.getInstance.jkiv_send_scala(sse)
  }



  /**
   * Works only for a selected node whose tree had a rule applied.
   */
  def show_history(info:PTTreeinfo) =
    {val params = info.params
     val supp = info.support
     val pos = supp.lastpos
     val ginfos = info.ginfos
     if (pos == null) ()
     else
       {val pnode = pos._3
        val tree = pnode.real_tree
        if (tree == null || tree.seqp) ()
        else
          {val comm = tree.comment
           val localsimps =
             // When the flag is set, no local simplifier rules are passed to pp_comment.
             if (PaintTree._show_local_simprules_)
               Nil
             else
               {val subtrees = tree.subtr
                val pos2 = pnode.premno
                val pos3 = tree.premno
                // The offset of the node's premise within its tree must not be negative; a
                // negative offset raises a Usererror instead of splitting the subtrees.
                val prempos : Int = pos2 - pos3
                if (prempos < 0)
                  throw Usererror(List("illegal negative premno in show_history"))
                PaintTree.divide_localsr_realsubtr(prempos, subtrees, ginfos)._1}
           val pr_com = PaintTree.pp_comment(comm, localsimps)
           // History and goalinfo windows use number -1 at position (0,0) and carry no sequent,
           // markings or context tree.
           tree_newsequent(info.id, "History", -1, 0, 0, "tree.Text",
             "", false, pr_com, null, Nil, null)}
        }}

  /**
   * Does nothing without a selected node or when that node has no goalinfo.
   */
  def show_goalinfo(info:PTTreeinfo) =
    {val supp = info.support
     val pos = supp.lastpos
     if (pos == null)
       {}
     else
       {val pnode = pos._3
        val ginfo = pnode.ginfo
        if (ginfo == null)
          {}
        else
          {val pr_ginfo = ginfo.pp_goalinfo
           tree_newsequent(info.id, "Goalinfo", -1, 0, 0,
             "tree.Text", "", false, pr_ginfo, null, Nil, null)}}}

  /**
   * The popup request is sent only while a node is selected.
   */
  def request_popup_menu(info:PTTreeinfo) =
    {val params = info.params
     val supp = info.support
     val slp = supp.lastpos
     if (slp == null)
       {}
     else
       {val pnode = slp._3
        val tree = pnode.real_tree
        show_proof_popup(info.id)
        }}

  def show_proof_popup(id:Int) {
    DialogFactory.getInstance.jkiv_send_scala(ShowProofPopupEvent(id))
  }

  /**
   * Keyboard navigation from the selected node. The father is looked up in poslist by the node's
   * treepos minus its last step. The root, identified by reference against supp.nodes, has no
   * father.
   */
  def move_rect(info:PTTreeinfo, direction:String, show:Boolean) =
    {val supp = info.support
     val pnodes = supp.nodes
     val slp = supp.lastpos
     if (slp == null)
       {}
     else
       {val pnode = slp._3
        val newselpnode =
          {val sons = pnode.sub_t
           val father =
             if (pnode eq pnodes)
               null
             else
               {val treepath = pnode.treepos
                val fatherspath = treepath.init
                val fathbag = supp.poslist.find(x => fatherspath == x._3.treepos)
                if(fathbag.isDefined) fathbag.get._3 else null}
           val fathers_sons = if (father == null) Nil else father.sub_t
           val posinfathers_sons = Primitive.position(pnode, fathers_sons)
           direction match
             {case "up" =>
                // "up" prefers the first son that is not closed. Failing that, it takes the first
                // son whose goalinfo is missing or not a closed goal, then the first son. A leaf
                // gives null.
                val res0 = sons.find(x => !x.closed)
                val res1 = if(res0.isDefined) res0 else sons.find(x => x.ginfo == null || !PaintTreeBasic.is_closed_goal(x.ginfo))
                if(res1.isDefined) res1.get
                else if (sons == Nil) null
                else sons.head
              case "down" => father
              case "left" =>
                // Siblings are found by index in the father's son list. Example: at index 2 of
                // four sons, left gives index 1 and right index 3; at index 3, right gives null.
                if (posinfathers_sons > 0) Basicfuns.get(posinfathers_sons - 1, fathers_sons) else null
              case "right" =>
                if (posinfathers_sons < fathers_sons.length - 1)
                  Basicfuns.get(posinfathers_sons + 1, fathers_sons)
                else null
              case _ => null}}
        // A null target leaves the selection unchanged. Otherwise the node is selected through the
        // click path at its abx/aby plus 5 in each direction, because nearest_position rejects
        // points exactly on a box's left or top edge.
        if (newselpnode == null)
          {}
        else if (show)
          {print_ext_sequent(info, 5 + newselpnode.abx, 5 + newselpnode.aby)}
        else
          {print_nosequent(info, 5 + newselpnode.abx, 5 + newselpnode.aby)
          }}}

}
