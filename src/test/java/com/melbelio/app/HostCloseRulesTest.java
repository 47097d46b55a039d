/*
 * Checks three rule helpers that run without a device: the ledger's check of the grants policy,
 * the card selector's adoption choice, and the witness policy's gate on API level and flags.
 * applyWithPolicy builds a fresh ledger and gives it a host context for a random document. It then
 * applies an empty grant list that carries only the policy under test and returns the result code.
 */
package com.melbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class HostCloseRulesTest {
  private static String applyWithPolicy(String policy) throws Exception {
    String document = UUID.randomUUID().toString();
    HostCloseLedger ledger = HostCloseLedger.decode(null);
    ledger.hostContext(new JSONObject().put("schemaVersion", 2).put("documentId", document),
        "k".repeat(43));
    return ledger.apply(new JSONObject("{schemaVersion:2,revision:1,origin:'https://origin.example'}")
        .put("documentId", document).put("grants", new JSONArray())
        .put("policy", new JSONObject(policy)), System.currentTimeMillis()).getString("code");
  }

  @Test
  public void policyIsExactlyTwoPositiveSafeIntegers() throws Exception {
    // 3e4 parses as a double equal to 30000, so a whole number written in exponent form is still
    // accepted.
    assertEquals("grants_applied", applyWithPolicy("{nativeRequestTimeoutMs:5000,retryFloorMs:3e4}"));
    // Refused cases: zero, a fraction, 2^53 (one past the largest integer a double holds exactly),
    // a string, a missing field and an extra field.
    for (String policy : new String[] {
        "{nativeRequestTimeoutMs:0,retryFloorMs:30000}",
        "{nativeRequestTimeoutMs:5000,retryFloorMs:2.5}",
        "{nativeRequestTimeoutMs:5000,retryFloorMs:9007199254740992}",
        "{nativeRequestTimeoutMs:5000,retryFloorMs:'30000'}",
        "{nativeRequestTimeoutMs:5000}",
        "{nativeRequestTimeoutMs:5000,retryFloorMs:30000,extra:1}"}) {
      assertEquals(policy, "invalid_payload", applyWithPolicy(policy));
    }
  }

  @Test
  public void cardSelectorAdoptsTheFixedIdCardFirst() {
    HostCloseCardSelector.Card tagged = new HostCloseCardSelector.Card("t", "k", false, true);
    HostCloseCardSelector.Card fixed = new HostCloseCardSelector.Card("t", "k", true, true);
    HostCloseCardSelector.Card foreign = new HostCloseCardSelector.Card("t", "k", true, false);
    // Both cards match "t" and "k", and the one whose third argument is true wins, giving index 1.
    // When that card's fourth argument is false, the selector falls back to index 0. A key that
    // matches no card gives -1.
    assertEquals(1, HostCloseCardSelector.adoptionIndex("t", "k", List.of(tagged, fixed)));
    assertEquals(0, HostCloseCardSelector.adoptionIndex("t", "k", List.of(tagged, foreign)));
    assertEquals(-1, HostCloseCardSelector.adoptionIndex("t", "other", List.of(tagged, fixed)));
    assertTrue(HostCloseCardSelector.updatesForeground("t", "k", List.of(tagged, fixed)));
    assertFalse(HostCloseCardSelector.updatesForeground("t", "k", List.of(tagged, foreign)));
  }

  @Test
  public void suppressedForegroundOnlyFromApi33WithDeniedPermission() {
    // True only at level 33 with all three flags true; lowering the level or clearing any one flag
    // turns it false.
    assertTrue(HostCloseWitnessPolicy.suppressedForegroundAllowed(33, true, true, true));
    assertFalse(HostCloseWitnessPolicy.suppressedForegroundAllowed(32, true, true, true));
    assertFalse(HostCloseWitnessPolicy.suppressedForegroundAllowed(33, false, true, true));
    assertFalse(HostCloseWitnessPolicy.suppressedForegroundAllowed(33, true, false, true));
    assertFalse(HostCloseWitnessPolicy.suppressedForegroundAllowed(33, true, true, false));
  }
}
