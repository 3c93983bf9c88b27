/*
 * Two callbacks; onOutcome's argument is untyped, so implementers must cast it themselves.
 */
package activity;

import choice.ChoiceDetails;

// Receives an activity's outcome, and the user's alternative-billing choice made in the billing flow.
public interface OutcomeListener {
  void onOutcome(Object outcome);

  void onUserSelectedAlternativeBilling(ChoiceDetails details);
}
