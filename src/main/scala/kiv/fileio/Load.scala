package kiv.fileio

import java.io.{BufferedInputStream, ByteArrayInputStream, DataInputStream, FileInputStream, ObjectInputStream}
import java.util.zip.GZIPInputStream

import scala.collection.{immutable, mutable}

import kiv.signature.{Adjustsigentry, Currentsig}
import kiv.util.Fileerror

/**
 * Reads an object file written by Save. Each object is built from its class name and fields:
 * through constrtable, which caches the constructor found for a class, or, while convertpop is
 * set, through a converter of convtable (field count and function from the fields to the object)
 * that replaces the constructor of a class whose stored form has changed. A class that is gone
 * is converted by the convertLoad of the object of its name. Every object built is
 * passed through Adjustsigentry, so that signature entries become the ones of the given current
 * signature (or of the global cache without one), and a reference in the file gives back the
 * object read before.
 */
object Load {

  /** the constructors of the classes read so far, by class name, with the field count they take */
  val constrtable: mutable.HashMap[String, (Int, Array[AnyRef] => AnyRef)] = mutable.HashMap.empty

  /**
   * converters for stored objects of old classes, by class name, used while convertpop is set: the
   * number of stored fields and a function from the array of the fields to the object
   */
  val convtable: mutable.HashMap[String, (Int, Nothing => Any)] = mutable.HashMap.empty

  var convertpop: Boolean = false

  /**
   * The errors of a file that is no object file ("not a saved object"), is empty ("Empty file")
   * or has a version that cannot be loaded ("invalid version", the version, "invalid version")
   * are the texts that the converters test for, after the file name that file.load_obj puts first.
   */
  def apply(filename: String, optcsig: Option[Currentsig]): Any = {
    val f = new java.io.File(filename)
    if (f.isFile && f.length == 0) throw Fileerror(List("Empty file"))
    val fin = new FileInputStream(f)
    val in = try new DataInputStream(new BufferedInputStream(new GZIPInputStream(fin)))
             catch {
               case _: java.util.zip.ZipException | _: java.io.EOFException => fin.close(); throw Fileerror(List("not a saved object"))
               case e: Throwable => fin.close(); throw e
             }
    try {
      if (in.readInt() != Save.magic)
        throw Fileerror(List("not a saved object"))
      val version = in.readInt()
      if (version < Save.minimal_version || version > Save.current_version)
        throw Fileerror(List("invalid version", version.toString, "invalid version"))
      in.readBoolean()
      new Reader(in, optcsig).read()
    } finally in.close()
  }

  /**
   * The constructor of the class with that many arguments; for a class that exists no longer in
   * its stored form, the converter that its object gives by convertLoad.
   */
  private def constructor(classname: String, arity: Int): Array[AnyRef] => AnyRef = {
    val constrs = (try { Class.forName(classname).getDeclaredConstructors.toList } catch {
      case _: ClassNotFoundException => Nil
    }).filter(_.getParameterCount == arity)
    if (constrs.nonEmpty) {
      val constr = constrs.head
      constr.setAccessible(true)
      (fields: Array[AnyRef]) => constr.newInstance(fields: _*).asInstanceOf[AnyRef]
    } else {
      val conv = try {
        val module = Class.forName(classname + "$").getField("MODULE$").get(null)
        Some(module.getClass.getMethod("convertLoad").invoke(module).asInstanceOf[(Int, Nothing => Any)])
      } catch { case _: ReflectiveOperationException => None }
      conv match {
        case Some((convarity, fct)) if convarity == arity => fct.asInstanceOf[Array[AnyRef] => AnyRef]
        case Some((convarity, _)) =>
          throw Fileerror(List("Stored object of class " + classname + " has " + arity +
            " fields, but its converter takes " + convarity))
        case None => throw Fileerror(List("Cannot load an object of class " + classname + " with " + arity + " fields"))
      }
    }
  }

  private class Reader(in: DataInputStream, optcsig: Option[Currentsig]) {
    // the objects read so far, in the order in which Save numbered them
    private val objects = new mutable.ArrayBuffer[AnyRef]

    private def done(x: AnyRef): AnyRef = { objects += x; x }

    private def elems(): List[Any] = List.fill(in.readInt())(read())

    private def pairs(): List[(Any, Any)] = elems().grouped(2).map(kv => (kv.head, kv(1))).toList

    private def readString(): String = {
      val chars = new Array[Char](in.readInt())
      for (i <- chars.indices) chars(i) = in.readChar()
      new String(chars)
    }

    def read(): Any = in.readByte().toInt match {
      case Save.NULL => null
      case Save.REF => objects(in.readInt())
      case Save.INT => in.readInt()
      case Save.LONG => in.readLong()
      case Save.DOUBLE => in.readDouble()
      case Save.FLOAT => in.readFloat()
      case Save.SHORT => in.readShort()
      case Save.BYTE => in.readByte()
      case Save.CHAR => in.readChar()
      case Save.BOOLEAN => in.readBoolean()
      case Save.UNIT => ()
      case Save.SYMBOL => Symbol(in.readUTF())
      case Save.STRING => done(readString())
      case Save.BIGINT => done(BigInt(readString()))
      case Save.MODULE => Class.forName(in.readUTF()).getField("MODULE$").get(null)
      case Save.LIST => done(elems())
      case Save.MAP => done(immutable.Map.from(pairs()))
      case Save.SET => done(immutable.Set.from(elems()))
      case Save.VECTOR => done(elems().toVector)
      case Save.MHASHMAP => done(mutable.HashMap.from(pairs()))
      case Save.MHASHSET => done(mutable.HashSet.from(elems()))
      case Save.LISTBUFFER => done(mutable.ListBuffer.from(elems()))
      case Save.ARRAY =>
        val elemclass = in.readUTF() match {
          case "int" => classOf[Int]
          case "long" => classOf[Long]
          case "double" => classOf[Double]
          case "float" => classOf[Float]
          case "short" => classOf[Short]
          case "byte" => classOf[Byte]
          case "char" => classOf[Char]
          case "boolean" => classOf[Boolean]
          case name => Class.forName(name)
        }
        val n = in.readInt()
        val arr = java.lang.reflect.Array.newInstance(elemclass, n)
        for (i <- 0 until n) java.lang.reflect.Array.set(arr, i, read())
        done(arr)
      case Save.JAVA =>
        val bytes = new Array[Byte](in.readInt())
        in.readFully(bytes)
        val ois = new ObjectInputStream(new ByteArrayInputStream(bytes))
        try done(ois.readObject()) finally ois.close()
      case Save.JAVAMAP =>
        val m = Class.forName(in.readUTF()).getDeclaredConstructor().newInstance().asInstanceOf[java.util.Map[Any, Any]]
        for (_ <- 0 until in.readInt()) { val k = read(); m.put(k, read()) }
        done(m)
      case Save.JAVACOLL =>
        val c = Class.forName(in.readUTF()).getDeclaredConstructor().newInstance().asInstanceOf[java.util.Collection[Any]]
        for (_ <- 0 until in.readInt()) c.add(read())
        done(c)
      case Save.OBJECT =>
        val classname = in.readUTF()
        val fields = new Array[AnyRef](in.readInt())
        for (i <- fields.indices) fields(i) = read().asInstanceOf[AnyRef]
        done(Adjustsigentry(build(classname, fields), optcsig, false))
      case tag => throw Fileerror(List("Unknown tag " + tag + " in object file"))
    }

    private def build(classname: String, fields: Array[AnyRef]): AnyRef = {
      val constr = constrtable.get(classname) match {
        case Some((arity, c)) if arity == fields.length => c
        case _ =>
          convtable.get(classname) match {
            case Some((arity, conv)) if convertpop =>
              if (arity != fields.length)
                throw Fileerror(List("Stored object of class " + classname + " has " + fields.length +
                  " fields, but its converter takes " + arity))
              conv.asInstanceOf[Array[AnyRef] => AnyRef]
            case _ =>
              val c = constructor(classname, fields.length)
              constrtable += (classname -> (fields.length, c))
              c
          }
      }
      try constr(fields)
      catch { case e: java.lang.reflect.InvocationTargetException => throw e.getCause }
    }
  }
}
