/*
 * Empty object whose Koin-derived id and name identify one scope.
 */
package unnamed

object DisruptorScope {
}
