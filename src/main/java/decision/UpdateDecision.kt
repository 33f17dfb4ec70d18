package decision

/** Base of the update decisions (NoUpdate, OptionalUpdate, ForcedUpdate). Abstract, not sealed, so Java classes can extend it. */
abstract class UpdateDecision
