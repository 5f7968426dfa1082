// Stand-in for the package scala.annotation.effects of the effect-checking compiler plugin, which
// no registry serves. Its annotations carry no behaviour; restrict narrows the privileges available
// to its block at run time, the dynamic check that colls measures.
package scala.annotation.effects

import scala.annotation.StaticAnnotation
import scala.util.DynamicVariable

sealed trait Privilege

class simpleNoIO extends StaticAnnotation
object simpleNoIO extends Privilege

class simpleInput extends StaticAnnotation
object simpleInput extends Privilege

class simpleOutput extends StaticAnnotation
object simpleOutput extends Privilege

class pure extends StaticAnnotation
class unknown extends StaticAnnotation
class noIO extends StaticAnnotation

class restrict extends StaticAnnotation
object restrict {
  private val available = new DynamicVariable[Set[Privilege]](Set(simpleNoIO, simpleInput, simpleOutput))

  /** Runs block with the available privileges narrowed to privileges, and returns its value. */
  def apply[A](privileges: Set[Privilege])(block: => A): A =
    available.withValue(available.value intersect privileges)(block)

  /** Runs first, then second, both under the narrowed privileges, and returns the value of second. */
  def apply[A, B](privileges: Set[Privilege])(first: => A)(second: => B): B =
    apply(privileges) { first; second }
}
