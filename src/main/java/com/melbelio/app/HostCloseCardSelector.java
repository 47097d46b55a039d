package com.melbelio.app;

import java.util.List;

/**
 * Matches active notification cards to an ongoing row by its tag and operation token.
 */
final class HostCloseCardSelector {
    static final class Card {
        final String rowTag;
        final String operationToken;
        final boolean foregroundId;
        final boolean owned;

        Card(String rowTag, String operationToken, boolean foregroundId, boolean owned) {
            this.rowTag = rowTag;
            this.operationToken = operationToken;
            this.foregroundId = foregroundId;
            this.owned = owned;
        }

        boolean shows(String tag, String token) {
            return owned && tag.equals(rowTag) && token.equals(operationToken);
        }
    }

    private HostCloseCardSelector() {}

    /**
     * True when the owned card under the fixed foreground id already shows this row.
     */
    static boolean updatesForeground(String tag, String token, List<Card> cards) {
        for (Card card : cards) {
            if (card.foregroundId && card.shows(tag, token)) return true;
        }
        return false;
    }

    /**
     * Index, in the order of the given cards, of the owned card that shows this row: the
     * fixed-id card first, then a tagged one; -1 when none does.
     */
    static int adoptionIndex(String tag, String token, List<Card> cards) {
        for (int index = 0; index < cards.size(); index += 1) {
            if (cards.get(index).foregroundId && cards.get(index).shows(tag, token)) return index;
        }
        for (int index = 0; index < cards.size(); index += 1) {
            if (cards.get(index).shows(tag, token)) return index;
        }
        return -1;
    }
}
