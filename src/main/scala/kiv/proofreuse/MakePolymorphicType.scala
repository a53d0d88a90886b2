/*
 * Turns a concrete type into a polymorphic one by replacing known type constructors with type
 * variables or generic containers, steered by an element name. make_polymorphic picks the element
 * name, dropping "cell" when the type mentions no heap, then hands off to mk_polymorphic. That
 * method first fixes an element type from the name, then recurses through function types and type
 * applications. Each nullary constructor is mapped to a generic form, with the MakePolymorphic
 * tables as fallback, while other applications get their arguments rewritten.
 */
package kiv.proofreuse

import kiv.expr.{Funtype, TyAp, TyCo, TyOv, Type}
import kiv.signature.GlobalSig
import kiv.util.Typeerror
import kiv.util.ScalaExtensions._

trait MakePolymorphicType {
  this: Type =>

  //
  // #####  MAKE-POLYMORPHIC
  //
  import MakePolymorphic._

  /**
   * Starts from the default element name elemname.
   */
  def make_polymorphic: Type = make_polymorphic(elemname)

  /**
   * True when the type is heap or heap-aux, or has such a type among its arguments at any depth;
   * for example a list of heap gives true through tyargs.exists.
   */
  def heaptypep : Boolean = this match {
    case TyOv(_) => false
    case TyAp(TyCo(Symbol(na),_),tyargs) =>
      na == "heap" || na == "heap-aux" || tyargs.exists(_.heaptypep)
  }

  /**
   * A "cell" request on a heap-free type is turned into the empty name, so no cell wrapping
   * happens there.
   */
  def make_polymorphic(elemna0: String): Type = {
    val elemna = if (elemna0 == "cell" && !this.heaptypep) "" else elemna0
    mk_polymorphic(elemna)
  }

  def mk_polymorphic(elemna: String): Type = {
    // The empty name gives typevara. "node" and "cell" wrap typevara only when this type is itself
    // a heap application. Any unlisted name becomes a nullary constructor of that name.
    val elemtype = elemna match {
      case ""       => GlobalSig.typevara
      case "node"   => if (this.tyapp && this.tyco.tycosym.name == "heap") nodeof(GlobalSig.typevara)
      else GlobalSig.typevara
      case "cell"   => if (this.tyapp && this.tyco.tycosym.name == "heap") cellof(GlobalSig.typevara)
      else GlobalSig.typevara
      case "cstate" => typevarcs
      case "astate" => typevaras
      case "state"  => MakePolymorphic.typevars
      case "action" => GlobalSig.typevara
      case "raction" => GlobalSig.typevara
      case _        => Type.mktyap(Type.mkrawtyco(Symbol(elemna), 0),List())}
    this match {
      // Argument and result types are rewritten with the same element name.
      case Funtype(tylist,ty) =>
        Type.mkfuntype(tylist.map((x: Type) => x.mk_polymorphic(elemna)),
          ty.mk_polymorphic(elemna))
      case TyOv(_) => this
      case TyAp(co,list) =>
        val tyconame = co.tycosym.name
        val tyargs = list
        val arity = co.tycoarity
        (tyconame, arity, list) match {
          // Vector and graph arguments are rewritten with nocell(elemna) rather than elemna.
          case ("vector", 1, List(tyarg)) => arrayof(tyarg.mk_polymorphic(nocell(elemna)))
          case ("graph", 1, List(tyarg)) => graphof(tyarg.mk_polymorphic(nocell(elemna)))
          case ("streamstream",0,List()) => if(elemna=="") streamof(streamof(elemtype))
          else streamof(streamof(GlobalSig.typevara))
          case ("streamlist",0,List()) => if(elemna=="") listof(elemtype)
          listof(streamof(elemtype))
          case ("store",0,List()) => storeof(elemtype,GlobalSig.typevarb)
          case ("pair",0,List()) => pairof(GlobalSig.typevara,GlobalSig.typevarb)
          case ("objaux",0,List()) => pairof(GlobalSig.typevara,GlobalSig.typevarb)
          case ("elem",0,List()) => if(elemna != "cell") elemtype
          else cellof(GlobalSig.typevara)
          case ("data",0,List()) => GlobalSig.typevarb
          case ("tree",0,List()) => treeof(GlobalSig.typevara)
          // Only a bintree argument, which gives a store from addresses, or an fnode argument,
          // which gives a heap, is accepted; anything else raises Typeerror.
          case ("adrheap",1,List(ty)) =>
            if (ty.tyapp && ty.tyco.tycosym.name == "bintree")
              storeof(adrtype,ty)
            else if (ty.tyapp && ty.tyco.tycosym.name == "fnode")
              heapof(ty)
            else throw Typeerror("Illegal type " + ty +
              " found in make_polymorphic")
          case ("address",0,List()) => adrtype
          // The plain cell type is kept only when withcurrentsig holds and the current signature
          // has exactly one cell constructor, of arity 0.
          case ("cell",0,List()) => if(withcurrentsig){
            val cursos = GlobalSig.current_sig_entries('cell).filterType[TyCo]
            if (cursos.length==1 && cursos.head.tycoarity == 0) mkty0("cell")
            else cellof(GlobalSig.typevara)           }
          else cellof(GlobalSig.typevara)
          case ("heap",0,List()) =>
            // For example, elemna "node" gives a heap of nodes of typevara.
            val objtype = if(elemna=="node") nodeof(GlobalSig.typevara)
            else if (elemna=="cell") cellof(GlobalSig.typevara)
            else GlobalSig.typevara
            heapof(objtype)
          case ("ref",0,List()) =>
            val objtype = if(elemna=="node") nodeof(GlobalSig.typevara)
            else if (elemna=="cell") cellof(GlobalSig.typevara)
            else mkty0("hnode")
            refof(objtype)
          case ("heap-aux",0,List()) =>
            val objtype = if(elemna=="cell") pairof(cellof(GlobalSig.typevara),GlobalSig.typevarb)
            else if (elemna=="node") pairof(nodeof(GlobalSig.typevara),GlobalSig.typevarb)
            else pairof(GlobalSig.typevara,GlobalSig.typevarb)
            heapof(objtype)
          case ("obj",0,List()) => GlobalSig.typevara
          case ("aux",0,List()) => GlobalSig.typevarb
          case ("pcstate",0,List()) => pairof(typevarcs,MakePolymorphic.typevars)
          case ("pastate",0,List()) => pairof(typevaras,MakePolymorphic.typevars)
          // Other nullary constructors in containerofelemtype take the element type as argument.
          // Otherwise the container1, container2 and container3 tables are searched in that order,
          // and with no match the type stays unchanged.
          case (_,0,List()) => if(containerofelemtype.contains(tyconame)) mkty1(tyconame,elemtype)
          else container1types.find(_._1 == tyconame) match {
            case Some((_,container,elemty)) => mkty1(container,elemty)
            case None => container2types.find(_._1 == tyconame) match {
              case Some((_,container,elemty1,elemty2)) => mkty2(container,elemty1,elemty2)
              case None => container3types.find(_._1 == tyconame) match {
                case Some((_,container,elemty1,elemty2,elemty3)) => mkty3(container,elemty1,elemty2,elemty3)
                case None => this
              }
            }
          }
          // Arguments of heap keep elemna, while all other constructors pass nocell(elemna) down.
          case _     => if(tyconame=="heap") Type.mktyap(co,tyargs.map(_.mk_polymorphic(elemna)))
          else Type.mktyap(co,tyargs.map(_.mk_polymorphic(nocell(elemna))))
        }
    }
  }
}
