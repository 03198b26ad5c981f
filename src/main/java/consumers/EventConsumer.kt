/*
 * Names a Consumer of events of type T without adding members.
 */
package consumers

import java.util.function.Consumer

interface EventConsumer<T> : Consumer<T>
