package app.update

/** Base of the update states published to [UpdateFlows]. Abstract, not sealed, so Java classes can extend it. */
abstract class UpdateState
