/*
 * Walks a project directory tree and rewrites each stored object file through load hooks that can
 * rename sorts, operations, variables and procedures according to the tables below. Each hook is a
 * pair: a field count and a function that rebuilds the object from its loaded fields. main
 * registers the Op hook in Load.convtable, then convertrec visits files through convertfile.
 * convertfile loads with renaming on, saves the result, then reloads with renaming off and
 * compares. The shared convertingload flag switches the renaming between those two loads.
 */
package kiv.fileio

import kiv.expr.Expr
import kiv.expr.Op
import kiv.expr.Type
import kiv.expr.Xov
import kiv.printer.Prettyprint._
import kiv.prog.Proc
import kiv.prog.ProcType
import kiv.util.{Fileerror, MoreStringFct, StringFct}

/*
This file helps with converting KIV files.
*/

object convertStoreMap {

/**
 * Read by every hook; when false, table lookups are skipped and symbols are kept. convertfile
 * clears it for the check reload and sets it back to true even if that reload throws.
 */
var convertingload = true

/**
 * Pairs of old and new sort name; unlike the other tables, entries carry no type test.
 */
val convertsorts = List[(String, String)]()

// Each entry: the old name, the new name, and a type test that restricts
// the conversion to entries with appropriate types.
val convertops: List[(String, String, Type => Boolean)] = List()

/**
 * Each entry: old procedure name, new name, and a test on the procedure type.
 */
val convertprocs: List[(String, String, ProcType => Boolean)] = List()

/**
 * The first element is compared with the variable name after trailing digits are trimmed, so one
 * entry can cover a whole numbered family.
 */
val convertxovs: List[(String, String, Type => Boolean)] = List() 
              

/**
 * When true, converted objects overwrite their source file; when false they go to dummyfile.
 */
var doconvert = true
val project_to_convert = "/home/kiv/v9/projects/NVM/DMSQ-newsig" 
val dummyfile = "/home/exampleuser/mp"
    
 
 

/**
 * Accept everything; usable as the test of a table entry that should apply regardless of type.
 */
def notypetest(ty : Type) = true
def noproctypetest(mo : ProcType) = true


// --------------------- main function ---------------------------


def main(args : Array[String]) : Unit =
{
 doconvert = true
 // The hook must be registered before the walk, since loads consult convtable.
 Load.convtable.put("kiv.expr.Op", convertOp)
 Load.convertpop = true
 convertrec(project_to_convert, 10) 
 System.out.println("Finished successfully")
}




 
// ----------- map conversion -------

// The first field must always be a symbol.
// The conversion function must return the new structure which must be of the same 
// class as the input. 

def convertSort : (Int, Array[AnyRef]=>AnyRef) = 
(2, fields => {
 // The second field is read as an Int and passed unchanged to Type.mktyco.
 val sosym0 = fields(0).asInstanceOf[Symbol]
 val ty       =  fields(1).asInstanceOf[Int]




 val optsoreplso = 
   if(convertingload) convertsorts.find(x=>x._1 == sosym0.name) else None

 // An entry ("a", "b") turns 'a into 'b; names without an entry keep their symbol.
 val sosym = if(optsoreplso.isEmpty) sosym0 else Symbol(optsoreplso.get._2)
 if(sosym != sosym0) {System.out.println("Converted "+sosym0+" to "+sosym)}


 Type.mktyco(sosym, ty)}
)   


def convertOp : (Int, Array[AnyRef]=>AnyRef) = 
(4, fields => {
 val opsym0 = fields(0).asInstanceOf[Symbol]
 val ty       =  fields(1).asInstanceOf[Type]
 val prio = fields(2).asInstanceOf[Int] 
 val optdom = fields(3).asInstanceOf[Option[Expr]]

 val optopreplop = 
   if(convertingload) convertops.find(x=>x._1 == opsym0.name) else None

 // Renames only when an entry matches the name and its test accepts the type; otherwise the
 // original symbol is kept.
 val opsym = if(optopreplop.isEmpty || !optopreplop.get._3(ty)) 
              opsym0 else Symbol(optopreplop.get._2)
 if(opsym != opsym0) {System.out.println("Converted "+opsym0+":"+xpp(ty)+" to "+opsym)}
 Op(opsym, ty, prio, optdom)}
)   

def convertXov : (Int, Array[AnyRef]=>AnyRef)  = 
(3, fields => {
 val sym0 =  fields(0).asInstanceOf[Symbol]
 // The rest of the old name after this prefix is appended to the new name: if trimming "x12" gives
 // "x", an entry from "x" to "y" yields "y12".
 val prefixstr = StringFct.trim_final_digits(sym0.name)
 val ty =  fields(1).asInstanceOf[Type]
 val flex =  fields(2).asInstanceOf[Boolean]

 val optxreplx = 
   if(convertingload) convertxovs.find(x=>x._1 == prefixstr) else None

 val sym = if(optxreplx.isEmpty || !optxreplx.get._3(ty)) 
              sym0 else Symbol(optxreplx.get._2+sym0.name.drop(prefixstr.length))
 if(sym != sym0) {System.out.println("Converted "+sym0+":"+xpp(ty)+" to "+sym)}
 Xov(sym, ty, flex)}
)  

def convertProc : (Int, Array[AnyRef]=>AnyRef) = 
(3, fields => {
 val procsym0 = fields(0).asInstanceOf[Symbol]
 val md       = fields(1).asInstanceOf[ProcType]
 val determp  = fields(2).asInstanceOf[Boolean]

 val proctoreplproc = 
   if(convertingload) convertprocs.find(x=>x._1 == procsym0.name) else None

 // As for ops, the entry's test sees the procedure type and can veto the rename.
 val procsym = if(proctoreplproc.isEmpty || !proctoreplproc.get._3(md)) 
                 procsym0 else Symbol(proctoreplproc.get._2)
 if(procsym != procsym0) {System.out.println("Converted "+procsym0+":"+xpp(md)+" to "+procsym)}
 Proc(procsym, md, determp)}
)    

// --------------- Loop over files ------------

def convertrec(dir : String, depth : Int) : Unit = {
  val content = file.list_directory(dir)
  // Entries are bare names, so each is joined to dir before the directory test.
  val (dirs, files) = content.partition(x=> file.directory_p(dir+"/"+x))
  val okdirs = dirs.filter(okdir)
  val okfiles = files.filter(okfile)
  val fullfiles = okfiles.map(x=>dir+"/"+x)
  val subdirs  = okdirs.map(x=>dir+"/"+x)
  // At depth 0 with subdirectories left, a loud warning is printed, this directory's files are
  // still converted, and the walk then returns without descending.
  if(depth == 0 && subdirs != List()){
      System.err.println("*****************************************************************")
      System.err.println("*****************************************************************")
      System.err.println("  Hitting maxdepth for directory "+dir)   
      System.err.println("*****************************************************************")
      System.err.println("*****************************************************************")
     }
  // Files of a directory are handled before its subdirectories.
  fullfiles.foreach(file=>convertfile(file))
  if(depth == 0) return () 
  subdirs.foreach(subdir=>
                {System.out.println("Converting directory "+subdir); convertrec(subdir, depth - 1)})         
}


def convertfile(filename : String) : Unit = {
  System.out.println("Converting file "+filename)
  // A Fileerror whose second string is "not a saved object" or "Empty file" is skipped silently;
  // "invalid version" reports the third string; other errors are printed. Every failure yields
  // null, and then nothing is saved.
  val content = try{ file.load_obj(None, filename)} 
                catch { case x : Fileerror =>  {  val li  = x.errorstringlist
                                                  if(li.length > 1  && li(1)== "not a saved object")  { } 
                                                  else if(li.length > 1  && li(1)== "Empty file")  { } 
                                                  else if(li.length > 2  && li(1)== "invalid version")
                                                       System.err.println("Loading "+filename+" not possible, version = "+li(2))
                                                  else System.err.println("Loading "+filename+" crashed with Fileerror: "+li); 
                                                  null
                                                  } 
                        case _ : Throwable => System.err.println("Loading "+filename+" crashed.")
                                  null
                } 
  if(content != null) {
  val targetfile = if(doconvert) filename else dummyfile
  try{
     // A save failure is reported and rethrown; convertrec does not catch it, so it ends the whole
     // walk.
     Save(content, targetfile,  true)  }
  catch { case x : Throwable => System.err.println("Saving converted "+filename+" did not work.")
                     throw x
        }
  val oksave = true
  if(oksave){
  // Reloads without renaming so the result can be compared with what was saved.
  val content2 = try {convertingload = false
                      val x = Load(targetfile,None) 
                      convertingload = true; x}
                catch { case x : Throwable => convertingload= true
                                 System.err.println("Loading converted "+filename+" did not work.")
                                 throw x}
   // A mismatch is only reported; the walk goes on.
   if(content != content2) System.err.println("Converting "+filename+" failed")
  }}
}

def okdir(dirname : String) = true 
def okfile(filename : String) : Boolean =
{
  // Rejects files by suffix, then by exact name; since convertrec passes bare entry names, the
  // exact names match in every directory.
  if(MoreStringFct.string_ends_with(filename, ".utf8")) return false
  if(MoreStringFct.string_ends_with(filename, ".utf8~")) return false
  if(MoreStringFct.string_ends_with(filename, ".xml")) return false
  if(MoreStringFct.string_ends_with(filename, ".xsl")) return false
  if(MoreStringFct.string_ends_with(filename, ".tex")) return false
  if(MoreStringFct.string_ends_with(filename, ".tex~")) return false
  if(MoreStringFct.string_ends_with(filename, ".pdf")) return false
  if(MoreStringFct.string_ends_with(filename, ".out")) return false
  if(MoreStringFct.string_ends_with(filename, ".ps")) return false
  if(MoreStringFct.string_ends_with(filename, ".tex")) return false
  if(MoreStringFct.string_ends_with(filename, ".aux")) return false
  if(MoreStringFct.string_ends_with(filename, ".log")) return false
  if(MoreStringFct.string_ends_with(filename, ".sty")) return false
  if(MoreStringFct.string_ends_with(filename, ".cls")) return false
  if(MoreStringFct.string_ends_with(filename, ".png")) return false
  if(MoreStringFct.string_ends_with(filename, ".txt")) return false

  if(filename == "config") return false
  if(filename == "config~") return false
  if(filename == "devgraph.status") return false
  if(filename == "declarations") return false  
  if(filename == "devGraphHiddenNodes") return false
  if(filename == "libraries") return false
  if(filename == "libraries.bak") return false
  if(filename == "heuristics") return false
  return true
}
}
