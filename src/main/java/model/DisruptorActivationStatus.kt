/*
 * Lists the states a DisruptorActivationModel's status can take.
 */
package model

enum class DisruptorActivationStatus {
  PENDING, ACTIVE, FINISHED, ERROR
}
