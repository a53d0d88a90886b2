/*
 * Lets the user insert labels into one procedure declaration of the current unit's DataASM
 * specification, as a trait mixed into Devinfo. devinput_add_labels lists the unit's declaration
 * lemmas and passes the chosen lemma name to devinput_add_labels_arg. That method checks the spec
 * and the lemma, proposes label names derived from the procedure name, and asks for one through a
 * dialog whose input LabelInputValidator checks. It then reparses specification.utf8, rewrites the
 * text of each matching declaration and writes the result to newspecification.utf8. Every path
 * ends in a throw, the last one being the info message that tells the user to review and move the
 * new file.
 */
package kiv.command

import kiv.communication.StringInputValidator
import kiv.fileio.file
import kiv.gui.DialogFct
import kiv.kivstate.Devinfo
import kiv.parser.PreDataASMSpec
import kiv.spec.DataASMSpec7
import kiv.util.Basicfuns
import kiv.util.MoreStringFct
import kiv.util.StringFct

trait AddLabelsDevinfo{
  self: Devinfo =>

    def devinput_add_labels : Devinfo = {
      val unit_info = self.get_unitinfo
      val unit_name = self.devinfocurrentunit

      val sysinfo = unit_info.unitinfosysinfo
      val base = unit_info.unitinfobase

      val possiblelinfos = base.thedecllemmas
      val possibleprocs = possiblelinfos.map(_.lemmagoal.goaldecl.proc.procsym.name)

      if(possiblelinfos.isEmpty){
        throw Basicfuns.print_info_anyfail("Add Labels", "There are no procedures to label in "+unit_name.pp_unitname)
      } else {
        // The code treats the returned index as 1-based, so the lemma lookup below subtracts one.
        val (ix,_) = kiv.gui.OutputFunctions.print_buttonlist("Add Labels", "Add labels to which procedure?", possibleprocs)
        val lemname = possiblelinfos(ix-1).lemmaname
        devinput_add_labels_arg(lemname)
      }

    }

    // Rejects a label that is already in existing_names or that ends in a digit, by throwing. Any
    // other name is returned unchanged with an empty second component.
    case class LabelInputValidator(existing_names : List[String]) extends StringInputValidator {
      override def validate(name: String): (String, String) = {
        if (existing_names.contains(name)) throw new Exception ("This label is already used.")
        else if (name.last.isDigit) throw new Exception("Label should not end with a number.")
        else (name, "")
      }
    }

    // The checks run in order: the spec must be a DataASMSpec, the lemma must exist, it must be a
    // declaration goal, and it must not yet be labelled.
    def devinput_add_labels_arg(lemname : String) : Devinfo = {
      val unit_info = self.get_unitinfo
      val unit_name = self.devinfocurrentunit

      val sysinfo = unit_info.unitinfosysinfo
      val base = unit_info.unitinfobase
      val spec = sysinfo.sysdatas.dataspec

      if (!spec.dataasmspecp)
        throw kiv.util.Usererror("Can only add labels to a specification that is a DataASMSpec")
      val asmname0 = spec.asInstanceOf[DataASMSpec7].name.name


      val optlinfo = base.thelemmas.find(_.lemmaname == lemname)
      if (optlinfo.isEmpty)
        throw Basicfuns.print_info_anyfail("Add Labels", "Cannot find lemma named "+lemname+" in "+unit_name.pp_unitname)

      val linfo = optlinfo.get

      if(!(linfo.lemmagoal.declgoalp))
        throw Basicfuns.print_info_anyfail("Add Labels", "Lemma named "+lemname+" in "+unit_name.pp_unitname+" is not a procedure declaration.")

      if(!linfo.isUnlabeledDecllemma)
        throw Basicfuns.print_info_anyfail("Add Labels", "Lemma named "+lemname+" in "+unit_name.pp_unitname+" is already labelled")

      val procdecl = linfo.lemmagoal.goaldecl

      val procname0 = procdecl.proc.procsym.name

      // The ASM name plus an underscore is stripped from the front, so with ASM "M" the name
      // "M_run" becomes "run".
      val procname1 = if(MoreStringFct.string_begins_with(procname0, asmname0+"_"))
        MoreStringFct.string_postfix(procname0, asmname0+"_")
      else
        procname0

      val procname = StringFct.trim_final_digits(procname1)

      // A name ending in '#' is offered both without and with it. For "run#" the proposals are
      // "run" and "run#", and the capitalized "Run#" is added below.
      val proposedprocnames0 = if(procname.last == '#'){
        List(procname.init, procname)
      } else {
        List(procname)
      }

      // a capitalized variant of the name is proposed last
      val proposedprocnames = proposedprocnames0 ::: (if(procname.head.isUpper){
        Nil
      } else {
        List(procname.substring(0,1).toUpperCase +  procname.substring(1))
      })

      val forbiddens = List()
      val title = "Label Name"
      val lbl = "Type or select a label to use for procedure "+procname
      val validator = LabelInputValidator(forbiddens)

      // Each proposal is paired with itself, so the text shown and the value returned are the same
      // string.
      val labelname = DialogFct.select_elem(title, lbl, proposedprocnames.zip(proposedprocnames), validator, true)

      val dir = self.unitdir(unit_name)

      val file_name = kiv.fileio.Directory.concdir(dir.truename, "/specification.utf8")

      val dvg = self.devinfodvg
      val good_specs = dvg.getokdevspecs
      val spec_dvg = dvg.get_spec_dvg(unit_name.name)


      val str0 = kiv.fileio.file.read_file_into_string(file_name)

      // carriage returns are replaced by blanks
      val str = str0.replace(MoreStringFct.int_To_char(13), " ")

      // The file is parsed against the devgraph's ok specs, so only a PreDataASMSpec reaches the
      // labelling branch.
      val (prespec, toSpecfun) = kiv.parser.Parse.parse_prespec(str, good_specs)
      val loadedsp = toSpecfun(unit_name.name)

      var text = str

      prespec match{
        case predataspec : PreDataASMSpec => {
          val declsWithAsserts = predataspec.declsWA
          val decls = declsWithAsserts.flatMap(_.preASMDecls)

          for(dec <- decls){
            // The match uses procname1, the name after prefix stripping and before digit trimming.
            // Each matching declaration relabels the accumulated text in turn.
            if(dec.procsym.sym.name == procname1){
              val preProg =  dec.preprog
              text = kiv.parser.LabelPreProg.labelPreProg(text, preProg, labelname)
            }
          }

          // The original specification.utf8 is left untouched, and the result goes to a separate
          // file.
          file.overwrite(text, dir.truename+"/newspecification.utf8")

          throw Basicfuns.print_info_anyfail("Add Labels", """New specification has been written to newspecification.utf8.
                    Please check and move to specification.utf8, then reload the specification""")
        }

        case _ => throw kiv.util.Usererror("Can not add labels to a specification that is not a DataASMSpec")
      }
    }
}
