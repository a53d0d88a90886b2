package kiv.parser

import kiv.printer.Prettyprint
import kiv.util.Typeerror

object LabelPreProg {
  /**
    * The function takes the string of a KIV sequent and an unlabeled program preProg.
    * In the string, it labels all lines that correspond to >= 1 sequents
    * in symbolic execution where the sequents are "essential", e.g. are neither
    * internal if subparts (except one branch) nor internal loop sequents.
    * Also, some optional parameters influence the generation of the labels.
    *
    * The numbers are zero-padded to space_for_labels digits (e.g. for space_for_labels=2,
    * "L01 :- " until "L99 :- ").
    *
    * Lines that already start with labelPrefix are left unchanged. Unlabeled lines between
    * the first and the last labeled line are indented to the width of a label.
    *
    * This function can be used to synchronize programs and sequents, especially for
    * sequents with a lot of symbolic execution.
    *
    * @return the labeled text
    */
  def labelPreProg(text: String, preProg: PrePExpr, labelPrefix: String = "L",
                   startIndex: Int = 1, space_for_labels: Int = 2) = {
    // With space_for_labels=2 this gives "%02d", so index 7 is printed as "07".
    val formatter = "%0" + space_for_labels.toString + "d"

    val separator = " :- "
    val first_label = startIndex
    // This starts one below startIndex, so the first label produced is startIndex.
    var lastIndex = first_label - 1

    // Java's split drops trailing empty strings, so trailing blank lines are not restored by
    // mkString. A "\r" before each newline stays in the line.
    val lines = text split "\n"

    var firstLine = -1
    var lastLine = -1

    def getAndIncreaseIndex() = {
      lastIndex += 1
      // Checked after incrementing, so the last usable index is 10^space_for_labels - 1. With
      // space_for_labels=2, index 99 passes and index 100 throws.
      if(lastIndex >= scala.math.pow(10, space_for_labels))
        throw new IllegalArgumentException("space_for_labels is too small.")
      java.lang.String.format(formatter, java.lang.Integer.valueOf(lastIndex))
    }

    def startsWithLabel(lineIndex: Int) = lines(lineIndex) startsWith labelPrefix

    def labelLine(lineIndex: Int) {
      if(! startsWithLabel(lineIndex))
        // loc.line is used directly as an index into lines, so a location outside the text throws.
        // A line that already carries the prefix keeps its text and uses up no number, but still
        // widens the firstLine..lastLine range.
        lines(lineIndex) = labelPrefix + getAndIncreaseIndex() + separator + lines(lineIndex)

      if(firstLine == -1) {
        firstLine = lineIndex
      }
      lastLine = lineIndex
    }

    /**
      * Indents the text of the given line by the width of a label.
      */
    def indentLine(lineIndex: Int) {
      // The width matches a label exactly. With prefix "L" and two digits, 2 + 1 + 4 = 7 spaces,
      // the width of "L01 :- ".
      lines(lineIndex) = " " * (space_for_labels + labelPrefix.length + separator.length) + lines(lineIndex)
    }

    // labelFirst decides only whether this construct's own first line is labeled. Loops, Itl ifs,
    // Itl whiles, Itl chooses and assignments label their line regardless.
    def labelPre(p: PrePExpr, labelFirst: Boolean) {
      def notImplemented(): Unit = throw Typeerror("Unexpected program in labelPreProg:" +  Prettyprint.xpp(p), p.location)

      p match {
        case PreSkip(StringAndLocation(_, loc)) =>
          if(labelFirst) labelLine(loc.line)

        case PreAbort(StringAndLocation(_, loc)) =>
          if(labelFirst) labelLine(loc.line)
        case PrePblocked(_) => notImplemented()
        case PrePstar(_, _) => notImplemented()
        case PreWhen(_, _) => notImplemented()

        case PreAtomic(_, _, _, _) => notImplemented()

        case PreComp(a, b) =>
          labelPre(a, labelFirst)
          // The second part of a composition always gets its first line labeled. The first part is
          // labeled only if the caller asked for it.
          labelPre(b, true)

        case PreRpar(_, _) =>
          // left unlabeled
        case PreSpar(_, _) => notImplemented()
        case PreApar(_, _) => notImplemented()
        case PrePor(a, _, b) =>
          labelPre(a, true)
          labelPre(b, true)
        case PreItlpor(a, _, b) =>
          // The Itl variants pass false, so their branches' first lines are left unlabeled unless
          // those constructs label themselves unconditionally.
          labelPre(a, false)
          labelPre(b, false)
        case PreIntPar(_, _, _, _, _, _) => notImplemented()

        case PreIf(StringAndLocation(_, ifLocation), _, _, prog1, _, prog2) =>
          if(labelFirst) labelLine(ifLocation.line)
          labelPre(prog1, true)
          prog2 match {
            case Some(actualProg2) => labelPre(actualProg2, true)
            case None =>
          }

        case PreItlIf(StringAndLocation(_, ifLocation), _, _, prog1, _, prog2) =>
          labelLine(ifLocation.line)
          labelPre(prog1, false)
          prog2 match {
            case Some(actualProg2) => labelPre(actualProg2, false)
            case None =>
          }

        case PreWhile(StringAndLocation(_, whileLocation), _, _, prog) =>
          if(labelFirst) labelLine(whileLocation.line)
          labelPre(prog, true)

        case PreItlWhile(StringAndLocation(_, whileLocation), _, _, prog) =>
          labelLine(whileLocation.line)
          labelPre(prog, false)

        case PreProgmv(_, _) => notImplemented()

        case PreParasg1(patassignlist1) =>
          // This throws on an empty assignment list. Otherwise the line of the first expression of
          // the first assignment is labeled.
          val firstAssign = patassignlist1.head
          val firstExpr = firstAssign.getAllPreExprs.head
          labelLine(firstExpr.locations.head.line)
        case PreParasgmv(_, _) => notImplemented()
        case PreParasg3(_, _, _) => notImplemented()

        case PreLoop(StringAndLocation(_, loopLocation), prog, _, _) =>
          labelLine(loopLocation.line)
          labelPre(prog, true)

        case PreCall(proc, _) =>
          if(labelFirst) labelLine(proc._loc.line)

        case PrePrecall(procsym, _) =>
          if(labelFirst) labelLine(procsym.loc.line)

        case PreBcall(proc, _, _) =>
          if(labelFirst) labelLine(proc._loc.line)

        case PreChoose(StringAndLocation(_, chooseLocation), _, _, _, _, prog, _, prog2) =>
          if(labelFirst) labelLine(chooseLocation.line)
          labelPre(prog, true)
          prog2 match {
            case Some(actualProg2) => labelPre(actualProg2, true)
            case None =>
          }

        case PreItlchoose(StringAndLocation(_, chooseLocation), _, _, _, _, prog, _, prog2) =>
          labelLine(chooseLocation.line)
          labelPre(prog, false)
          prog2 match {
            case Some(actualProg2) => labelPre(actualProg2, false)
            case None =>
          }

        case PreForall(StringAndLocation(_, _), _, _, _, _, _, _) => notImplemented()

        case PreLet(StringAndLocation(_, letLocation), _, _, prog) =>
          if(labelFirst) labelLine(letLocation.line)
          labelPre(prog, true)

        case PreItllet(StringAndLocation(_, letLocation), _, _, prog) =>
          if(labelFirst) labelLine(letLocation.line)
          labelPre(prog, false)

        case PreReturnProg(_, _, _, _) => notImplemented()

        case PreAnnotated(None, _, _, optProg, _) =>
          // no optlabels
          if(optProg.nonEmpty)
            labelPre(optProg.get, true)
        case PreAnnotated(_, _, _, _, _) => notImplemented()

        case PreLabeled(_, _, _, _) => notImplemented()
        case PreExprprog(_, _, _) => notImplemented()
        case PreAwait(_, _) => notImplemented()

        case _: Interleaving => notImplemented()

        case PreThrow(_, _) => notImplemented()
        case PreTryCatch(_, _, _, _) => notImplemented()
        case PrePAp(_, _) => notImplemented()
      }
    }
    labelPre(preProg, true)

    // If nothing was labeled, no line is indented.
    if(firstLine != -1) {
      for(i <- firstLine to lastLine) {
        if(! startsWithLabel(i)) {
          indentLine(i)
        }
      }
    }
    lines.mkString("\n")
  }

}
