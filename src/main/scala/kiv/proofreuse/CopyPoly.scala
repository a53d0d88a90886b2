/*
 * Copies the sequents file and proofs of each installed, non-library specification from a source
 * project into a target project. Existing sequents files are kept, and copyproofs skips any proofs
 * directory that still has content.
 */
package kiv.proofreuse

import kiv.fileio.file
import kiv.project.DevgraphFct

object CopyPoly {

  def main(args: Array[String]) {
    val sourcedir = "?/lib/separation"
    val projectdir = "?/lib/polyseparation"
    // The development graph is loaded relative to the current directory, so this cd must come
    // first.
    file.cd(projectdir)
    val dvg = DevgraphFct.load_devgraph_til_ok()
    dvg.devspeclist foreach {case devsp => 
      if (devsp.libp)
        System.out.println("Ignoring library "+devsp.specname)
      else if (devsp.specspec.isEmpty)
        System.err.println("Left out non-installed spec "+devsp.specname)
      else {
      val sp = devsp.specspec.get
      val sourcefile = sourcedir+"/specs/"+sp.specname+"/sequents.utf8"
      val targetfile = projectdir+"/specs/"+sp.specname+"/sequents.utf8"
      if (file.file_existsp(targetfile))
        System.err.println("Skipping existing sequents file "+devsp.specname)
      else {
        System.out.println("Copying sequents file "+devsp.specname)
        file.copyfile(sourcefile, targetfile, false)
      }
      System.out.println("Copying proofs for "+devsp.specname)
      val sourceproofs = sourcedir+"/specs/"+sp.specname+"/proofs/"
      val targetproofs = MakePolymorphic.targetdir+"/specs/"+sp.specname+"/proofs/"
      copyproofs(sourceproofs, targetproofs)
      }
    }
  }

  def copyproofs(srcdir: String, destdir: String) {
    if (!file.directory_p(srcdir)) System.err.println("Sourcedir does not exist: "+srcdir) else
    {
      // Removing an old Base lets a directory that held only that file count as empty below.
      if (!file.directory_p(destdir)) file.mkdir(destdir) else
      if (file.file_existsp(destdir+"/Base"))
      {
        System.out.println("Deleting old base in: "+destdir)
        file.delete_file(destdir+"/Base")
      }
    // Any remaining entry blocks the whole copy, so existing proof files are left untouched.
    if (!file.list_directory(destdir).isEmpty) System.err.println("Leaving out nonempty proofs dir: "+destdir)
    else {
      val children = file.list_directory(srcdir)
      System.out.println("Copying proofs to: "+destdir)
      // Both directory arguments end in a slash, so plain concatenation forms the child paths.
      children foreach {case child => file.copyfile(srcdir+child, destdir+child, false)}
    }
    }
  }

}
